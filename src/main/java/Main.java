/*
 * Starts a JavaFX desktop app. main stores the run directory in Container.run_path before
 * launching, because every data file path built in start depends on it. start sets up the stage,
 * profile, logging, shutdown cleanup and screen scaling. It then parses the database script and
 * rule files on a background thread and shows the intro or login page. Each page is loaded from
 * FXML into a VBox, styled from the profile and placed in a transparent scene on the shared stage.
 */
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.utility.SQLFileParser;
import elvitia.utility.UILoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Main extends Application {


	VBox root;



	public static void main(String[] args) {
		// A first argument overrides the working directory as the base for db.sql and the rules
		// folder.
		if (args != null && args.length > 0) {
			Container.run_path = args[0];
		} else {
			// Get the current relative path
			Path currentRelativePath = Paths.get("");
			Container.run_path = currentRelativePath.toAbsolutePath().toString();
		}

		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		System.setProperty("prism.lcdtext", "false");

		primaryStage.setResizable(false);
		primaryStage.getIcons().add(new Image("elvitia/resource/logo_small.png"));

		ProfileHelper.initial();
		Logger.initialize();

		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			Logger.log(true, (Exception) throwable);
		});


		Container.stage = primaryStage;
		// On hide, the database connection is closed and any error is ignored, then go_process is
		// destroyed if present, and finally the JVM is ended.
		primaryStage.setOnHidden(e -> {
			if (DBHandler.dbc != null) try {
				DBHandler.dbc.close();
			}
			catch (Exception ignored) {}
			if(Container.go_process != null) Container.go_process.destroy();
			Platform.exit();
			System.exit(0);
		});

		Resolution.Width = Screen.getPrimary().getBounds().getWidth();
		Resolution.Height = Screen.getPrimary().getBounds().getHeight();



		// Scale is measured against a 1920x1080 base. For example, a 2560x1440 screen gives
		// 2560/1920 ≈ 1.333 on both axes.
		if(ProfileHelper.isResponsive()){
			Resolution.scaleX = Resolution.Width / 1920D;
			Resolution.scaleY = Resolution.Height / 1080D;
		} else {
			Resolution.scaleX = 1;
			Resolution.scaleY = 1;
		}


		// Parsing runs off the FX thread, so the window can appear before it finishes. An
		// IOException at any step logs and skips all later steps.
		Thread.startVirtualThread(()->{
			Columns.initializePerson();
			Columns.initializeEntity();
			SQLFileParser parser;
			try {
				parser = new SQLFileParser();
				parser.parseSQLFile(Container.run_path +File.separator+"db.sql");
				parser.makeSubj();
				parser.loadRulesLCTR(Container.run_path +File.separator+"rules"+File.separator+"lctr.txt");
				parser.loadRulesEFTR(Container.run_path +File.separator+"rules"+File.separator+"eftr.txt");
				parser.loadRulesSTR(Container.run_path +File.separator+"rules"+File.separator+"str.txt");
			} catch (IOException e) {
				Logger.log(true,e);
			}
		});
		// The loader must exist before navigate, since goPage loads every page through it.
		Resolution.uiLoader = new UILoader();

		navigate();
	}

	public void navigate() {

		if (!ProfileHelper.getIntro()) {
			goPage("controller_intro");
		} else {
			goPage("controller_login");
		}

		// JavaFX only allows initStyle before the stage is first shown.
		Container.stage.initStyle(StageStyle.TRANSPARENT);

		Container.stage.show();
	}

	private void goPage(String page) {
		try {
			// If loading fails, the error is logged and no scene is set.
			root = Resolution.uiLoader.loadVBOX("elvitia/utility/view/" + page + ".fxml");
			root.getStylesheets().add(ProfileHelper.getStyle());

			Container.stage.setTitle("Elvitia");

			Scene scene = new Scene(root);
			// Fully transparent fill for the transparent stage
			scene.setFill(Color.color(0, 0, 0, 0));
			Container.stage.setScene(scene);

		} catch (IOException ex) {
			Logger.log(true, ex);
		}

	}

	private void printStacks(Process proc){
		try {
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

			// Read the output from the command
			String s;

			System.out.println("Here is the standard output of the command:\n");
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}

			// Read any errors from the attempted command
			System.out.println("Here is the standard error of the command (if any):\n");
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}

		}
		catch (IOException e){
			Logger.log(true, e);
		}
	}

}
