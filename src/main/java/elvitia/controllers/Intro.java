/*
 * Drives the first-run setup wizard, whose pages are the children of the container StackPane and
 * are shown one at a time according to current_page. Before the install page it offers a language
 * choice that relaunches the app, a day/night switch and a staff-type choice; the staff type can
 * jump straight to login. Entering page 5 starts a database installer on a virtual thread, which
 * polls a log file and then hands off on the JavaFX thread to makeDBUser, importDB (for OS values
 * other than 1) and makeAppUser. The fields current_page, preparing and db_installed carry the
 * wizard and install state between these steps.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class Intro implements Initializable {
    public ChoiceBox<String> intro_lang;
    public ImageView lang_flag, morning, admin_pic;
    public HBox back_butt, next_butt;
    public StackPane container;
    public Pane mode_pane;
    public VBox parent;
    public ChoiceBox<String> intro_staff;
    public TextField db_uname, db_pass, app_uname, app_pass;
    public MyLabel save_txt;
    public ProgressBar save_pbar;
    public StackPane nav_min, nav_close;
    /**
     * Index of the single visible child of container, from 0 to 5; backPage and nextPage show the
     * neighbouring page before hiding the current one and then step this value.
     */
    int current_page = 0;
    /**
     * True from arriving on page 5 until makeAppUser succeeds; while it is set, Next on page 5
     * does nothing.
     */
    boolean preparing;
    /**
     * Written by the installer polling threads and read as their loop condition; the loop ends
     * once a log line contains "Install Done".
     */
    boolean db_installed;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // back_butt holds its image at child 0 and its label at child 1; next_butt has them the
        // other way round, so the indexes below differ between the two.
        back_butt.setOnMouseClicked(event -> backPage());
        back_butt.setOnMouseEntered(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));
            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });
        next_butt.setOnMouseClicked(event -> nextPage());
        next_butt.setOnMouseEntered(event -> {
            ((ImageView) next_butt.getChildren().get(1)).setImage(new Image("elvitia/resource/next_white.png"));
            next_butt.getChildren().get(0).getStyleClass().clear();
            next_butt.getChildren().get(0).getStyleClass().add("Label-back-white");
        });
        next_butt.setOnMouseExited(event -> {
            ((ImageView) next_butt.getChildren().get(1)).setImage(new Image("elvitia/resource/next_green.png"));
            next_butt.getChildren().get(0).getStyleClass().clear();
            next_butt.getChildren().get(0).getStyleClass().add("Label-back-green");
        });
        // The saved language is preselected before the listener is attached, so this initial
        // selection does not trigger the relaunch below.
        if (ProfileHelper.getLang().equals("fr"))
            intro_lang.getSelectionModel().select(1);
        else
            intro_lang.getSelectionModel().select(0);
        // Changing the language restarts the application
        intro_lang.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            // Index 0 stores "en" and index 1 stores "fr"; any other index skips both cases but
            // still reaches the relaunch.
            switch (newValue.intValue()) {
                case (0) -> {
                    lang_flag.setImage(new Image("elvitia/resource/currencies/ca.png"));
                    ProfileHelper.setLang("en");
                }
                case (1) -> {
                    lang_flag.setImage(new Image("elvitia/resource/currencies/fr.png"));
                    ProfileHelper.setLang("fr");
                }
            }
            // setLang runs before Run.bat is launched, so the stored language is already in place
            // when the current JVM exits.
            FileHelper.openFile("Run.bat", false);
            System.exit(0);
        });
        // Passing false only brings the switch visuals and stylesheet in line with the saved mode;
        // clicks pass true, which also flips the saved flag.
        changeDarkMode(false);
        mode_pane.setOnMouseClicked(event -> changeDarkMode(true));

        // Index 0 of this choice fades admin_pic in, and index 1 lets page 2 skip setup and go to
        // login (see nextPage).
        String[] columns = {LangLoader.texts[299], LangLoader.texts[300]};
        intro_staff.setItems(FXCollections.observableArrayList(columns));

        intro_staff.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            Timeline timeline = new Timeline();
            // Each selection change builds a new 500 ms fade; only index 0 targets opacity 1, so
            // any other index, including -1, fades the picture out.
            if (newValue.intValue() == 0)
                timeline.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(admin_pic.opacityProperty(), 1)));
            else
                timeline.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(admin_pic.opacityProperty(), 0)));
            timeline.play();
        });
        // Creates the per-user elvitia folder in the home directory, where both installers look
        // for log_db.txt.
        File file = new File(System.getProperty("user.home") + File.separator + "elvitia");
        if (!file.exists())
            file.mkdir();

        Container.stage.setResizable(false);
        nav_min.setOnMouseEntered(event -> {
            nav_min.setStyle("-fx-background-color: #47cbff; -fx-background-radius:2;");
            ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_white.png"));
        });
        nav_min.setOnMouseExited(event -> {
            nav_min.setStyle(null);
            ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_gray.png"));
        });
        nav_min.setOnMouseClicked(event -> Container.stage.setIconified(true));

        nav_close.setOnMouseEntered(event -> {
            nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
        });
        nav_close.setOnMouseExited(event -> {
            nav_close.setStyle(null);
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
        });
        // The stage closes first, then the shared connection, if one was opened, is closed with
        // any error ignored, and then the JavaFX runtime and the JVM stop.
        nav_close.setOnMouseClicked(event -> {
            Container.stage.close();
            if (DBHandler.dbc != null) {
                try {
                    DBHandler.dbc.close();
                } catch (Exception ignore) {
                }
            }
            Platform.exit();
            System.exit(0);
        });
    }

    /**
     * After this runs, the local isDark always equals the opposite of the saved flag. With saved
     * false and change_orig false, it is true: the day image and morning show and the button moves
     * to 15 * scaleX. With saved false and change_orig true, the saved flag becomes true, the
     * local is false, the night image shows and the button moves to 50 * scaleX.
     */
    private void changeDarkMode(boolean change_orig) {
        boolean isDark = !ProfileHelper.isDark;
        if (change_orig) {
            isDark = !isDark;
            ProfileHelper.setDark(!ProfileHelper.isDark);
        }
        // The switch pane is expected to hold the night image, the day image and the sliding
        // button at children 0, 1 and 2.
        Node night = mode_pane.getChildren().get(0);
        Node day = mode_pane.getChildren().get(1);
        Node button = mode_pane.getChildren().get(2);

        Timeline timeline_night = new Timeline();
        Timeline timeline_day = new Timeline();
        Timeline timeline_button = new Timeline();
        Timeline timeline_morning = new Timeline();

        if (isDark) {
            timeline_night.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(night.opacityProperty(), 0)));
            timeline_day.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(day.opacityProperty(), 1)));
            timeline_morning.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(morning.opacityProperty(), 1)));
            timeline_button.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(button.layoutXProperty(), 15 * Resolution.scaleX)));
        } else {
            timeline_night.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(night.opacityProperty(), 1)));
            timeline_day.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(day.opacityProperty(), 0)));
            timeline_morning.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(morning.opacityProperty(), 0)));
            timeline_button.getKeyFrames().add(new KeyFrame(new Duration(250), new KeyValue(button.layoutXProperty(), 50 * Resolution.scaleX)));
        }
        timeline_night.play();
        timeline_day.play();
        timeline_button.play();
        timeline_morning.play();
        // The stylesheet is replaced after the flag may have changed, so getStyle is read against
        // the updated setting.
        parent.getStylesheets().clear();
        parent.getStylesheets().add(ProfileHelper.getStyle());
    }

    /**
     * Requires current_page to be at least 1; stepping back to page 0 hides back_butt, which keeps
     * the index from reaching -1.
     */
    private void backPage() {
        if (current_page == 1)
            back_butt.setVisible(false);
        container.getChildren().get(current_page - 1).setVisible(true);
        container.getChildren().get(current_page).setVisible(false);
        current_page--;
    }

    private void nextPage() {
        if (current_page == 0)
            back_butt.setVisible(true);
        // Leaving page 4 hides Back, so the install page at index 5 has no way back.
        if (current_page == 4) {
            back_butt.setVisible(false);
        }
        // On page 2, selection index 1 marks the intro as done and opens login without any
        // database setup, index -1 shows a message and stays, and index 0 carries on to the
        // credential pages.
        if (current_page == 2 && intro_staff.getSelectionModel().getSelectedIndex() == 1) {
            ProfileHelper.setIntro(true);
            goLogin();
            return;
        } else if (current_page == 2 && intro_staff.getSelectionModel().getSelectedIndex() == -1) {
            showSnack(LangLoader.texts[312]);
            return;
        }

        if (current_page == 3) {
            // The database password must be at least 8 characters; a username of exactly "root"
            // (case-sensitive) is rejected.
            if (db_uname.getText().isEmpty() || db_pass.getText().isEmpty() || db_pass.getText().length() < 8) {
                showSnack(LangLoader.texts[313]);
                return;
            } else if (db_uname.getText().equals("root")) {
                showSnack("\"root\" is not allowed as username");
                return;
            }
        }
        // The app account follows the same rule: both fields are filled and the password has 8 or
        // more characters.
        if (current_page == 4 && (app_uname.getText().isEmpty() || app_pass.getText().isEmpty() || app_pass.getText().length() < 8)) {
            showSnack(LangLoader.texts[313]);
            return;
        }
        // Page 5 is the last page, so Next there opens login once preparing has been cleared.
        if (current_page == 5) {
            if (preparing)
                return;
            goLogin();
            return;
        }
        container.getChildren().get(current_page + 1).setVisible(true);
        container.getChildren().get(current_page).setVisible(false);
        current_page++;

        // preparing is set before the installer thread starts. OS value 1 selects installDBWindows
        // and any other value selects installDBMac.
        if (current_page == 5) {
            preparing = true;
            if (ProfileHelper.OS != 1)
                installDBMac();
            else
                installDBWindows();
        }
    }

    /**
     * Replaces the scene on the shared stage with the login view, using a transparent fill; if
     * loading fails it logs the error and the wizard stays on screen.
     */
    private void goLogin() {
        try {
            Parent root = Resolution.uiLoader.loadParent("elvitia/utility/view_norm/controller_login.fxml");
            root.getStylesheets().add(ProfileHelper.getStyle());
            Scene scene = new Scene(root);
            scene.setFill(Color.color(0, 0, 0, 0));
            Container.stage.setScene(scene);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Runs on the JavaFX thread, queued by an installer. It connects to exdb as root and stores
     * the connection in DBHandler.dbc, which makeAppUser later uses and closes. If the connection
     * fails, a message containing "Connection refused" selects text 274 and any other failure
     * selects text 275; the method then returns with preparing still true.
     */
    private void makeDBUser() {
        try {
            DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://localhost:" + DBHandler.db_port + "/exdb", "root", "root");
        } catch (Exception e) {
            if (e.getLocalizedMessage().contains("Connection refused"))
                showSnack(LangLoader.texts[274]);
            else
                showSnack(LangLoader.texts[275]);
            Logger.log(true, e);
            return;
        }

        // Escape backslashes and quotes for use inside SQL string literals
        String db_user = db_uname.getText().replace("\\", "\\\\").replace("'", "''");
        // Example: a typed name it's\x becomes it''s\\x inside the quoted literal.
        String db_password = db_pass.getText().replace("\\", "\\\\").replace("'", "''");

        // Creates the account both for localhost and for any host ('%') and grants it every
        // privilege on all databases. With IF NOT EXISTS, a name that already exists keeps its old
        // password.
        String[] queries = {"CREATE USER IF NOT exists '" + db_user + "'@'localhost' IDENTIFIED BY '" + db_password + "'",
                "CREATE USER IF NOT exists '" + db_user + "'@'%' IDENTIFIED BY '" + db_password + "'",
                "GRANT ALL ON *.* TO '" + db_user + "'@'localhost'",
                "GRANT ALL ON *.* TO '" + db_user + "'@'%'",
                "FLUSH PRIVILEGES;"
        };

        // Each statement has its own try, so a failing statement is logged and the remaining ones
        // still run.
        for (String query : queries) {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement(query);
                statement.executeUpdate();
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }

        // The unescaped text is what gets saved to the profile.
        ProfileHelper.setUserNameDB(db_uname.getText());
        ProfileHelper.setPasswordDB(db_pass.getText());
        save_txt.setText(LangLoader.texts[305]);
        if (ProfileHelper.OS != 1)
            importDB();
        makeAppUser();
    }

    /**
     * Reads standard output to its end and then standard error, so it returns only after the
     * process has closed both streams.
     */
    private void printStacks(Process proc) {
        try {
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            String s;
            System.out.println("Here is the standard output of the command:\n");
            while ((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            System.out.println("Here is the standard error of the command (if any):\n");
            while ((s = stdError.readLine()) != null) {
                System.out.println(s);
            }
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Inserts the 'Manager' row with bound parameters, so no manual escaping is needed here. The
     * password is stored as the result of Container.makeSHA512. On an insert failure it shows the
     * error and returns, leaving dbc open and preparing set. On success it closes the connection,
     * hides the progress bar, clears preparing and marks the intro done.
     */
    private void makeAppUser() {
        // The runLater calls queue the text changes, so text 304 and then text 301 appear after
        // the current JavaFX task ends.
        Platform.runLater(() -> save_txt.setText(LangLoader.texts[304]));
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `users`(`name`, `username`, `password`) VALUES ('Manager', ?, ?)");
            statement.setString(1, app_uname.getText());
            statement.setString(2, Container.makeSHA512(app_pass.getText()));
            statement.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
            showSnack("Error: " + e.getLocalizedMessage());
            return;
        }
        try {
            DBHandler.dbc.close();
        } catch (Exception ignore) {
        }
        Platform.runLater(() -> {
            save_txt.setText(LangLoader.texts[301]);
            save_pbar.setVisible(false);
        });
        preparing = false;
        ProfileHelper.setIntro(true);
    }

    /**
     * Works on a virtual thread. It recreates an empty log, launches install_db.bat from the
     * working directory, and re-reads the whole log every 3 seconds. An empty log keeps it
     * polling. A log reading "Install Done" ends the loop after that pass. Any other line shows an
     * error with that line and ends the thread with db_installed still false, so the next step
     * never starts.
     */
    public void installDBWindows() {
        Thread.startVirtualThread(() -> {
            File file = new File(System.getProperty("user.home") + File.separator + "elvitia" + File.separator + "log_db.txt");
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.log(true, e);
                return;
            }
            // Launched on a separate virtual thread so this thread reaches the polling loop
            // however long openFile takes.
            Thread.startVirtualThread(() -> FileHelper.openFile(Paths.get(".").toAbsolutePath().normalize() + File.separator + "install_db.bat", false));

            Platform.runLater(() -> save_txt.setText(LangLoader.texts[302]));
            // Poll the installer log until it reports success or an error
            while (!db_installed) {
                try {
                    Thread.sleep(3000);
                    if (file.exists()) {
                        FileInputStream is = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        String line;

                        while ((line = reader.readLine()) != null) {
                            if (line.contains("Install Done")) {
                                db_installed = true;
                            } else {
                                showSnack(LangLoader.texts[332] + "\nError:" + line);
                                return;
                            }
                        }

                    }
                } catch (InterruptedException | IOException e) {
                    Logger.log(true, e);
                }
            }
            try {
                file.delete();
            } catch (Exception ignore) {
            }
            // makeDBUser reads text fields and sets labels, so it is queued onto the JavaFX
            // thread.
            Platform.runLater(() -> {
                save_txt.setText(LangLoader.texts[303]);
                makeDBUser();
            });
        });
    }

    /**
     * Runs Container.run_path/install_db and polls log_db.txt every 3 seconds, as the Windows path
     * does, but without first clearing the log. On a line other than "Install Done" it deletes the
     * log and calls itself, which starts a new thread and relaunches the installer while the
     * current thread returns. Retries continue until a run succeeds.
     */
    public void installDBMac() {
        Thread.startVirtualThread(() -> {
            File file = new File(System.getProperty("user.home") + File.separator + "elvitia" + File.separator + "log_db.txt");
            FileHelper.openFile(Container.run_path + File.separator + "install_db", false);

            Platform.runLater(() -> save_txt.setText(LangLoader.texts[302]));
            // Poll the installer log; on an error the installation is started again
            while (!db_installed) {
                try {
                    Thread.sleep(3000);
                    if (file.exists()) {
                        FileInputStream is = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        String line;

                        while ((line = reader.readLine()) != null) {
                            if (line.contains("Install Done")) {
                                db_installed = true;
                            } else {
                                showSnack(LangLoader.texts[332]);
                                reader.close();
                                file.delete();
                                installDBMac();
                                return;
                            }
                        }

                    }
                } catch (InterruptedException | IOException e) {
                    Logger.log(true, e);
                }
            }

            Platform.runLater(() -> {
                save_txt.setText(LangLoader.texts[303]);
                makeDBUser();
            });
        });
    }

    /**
     * Feeds db.sql to the mariadb client through bash as root. The path is wrapped in double
     * quotes so spaces in run_path survive, and printStacks then drains the command's output.
     */
    public void importDB() {
        try {
            String sql_db = Container.run_path + File.separator + "db.sql";
            Process proc = Runtime.getRuntime().exec(new String[]{"/bin/bash", "-c",
                    "mariadb -u root -proot < \"" + sql_db + "\""
            });
            printStacks(proc);
        } catch (IOException e) {
            Logger.log(true, e);
        }

    }

    /**
     * Can be called from any thread because all window work is queued with runLater. The message
     * view is expected to hold a Label at child 0 and an HBox at child 1 whose first child is the
     * OK button. Load errors are logged with a false flag.
     */
    private void showSnack(String message) {
        Platform.runLater(() -> {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setResizable(false);
            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_message.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());
                Label label = (Label) pane.getChildren().get(0);
                label.setText(message);

                HBox hBox = (HBox) pane.getChildren().get(1);
                Button ok = (Button) hBox.getChildren().get(0);
                // The click is consumed so it does not also reach the pane's handler, which copies
                // the message.
                ok.setOnMouseClicked(event -> {
                    stage.close();
                    event.consume();
                });

                pane.setOnMouseClicked(event -> Container.copyText(message, pane, stage));
                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);
                stage.initOwner(Container.stage);
                stage.show();
                ok.setOnKeyPressed(key -> {
                    if (key.getCode().equals(KeyCode.ENTER)) {
                        stage.close();
                    }
                });

                // Focus is requested after show so Enter on the OK button closes the window
                // straight away.
                ok.requestFocus();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        });
    }
}
