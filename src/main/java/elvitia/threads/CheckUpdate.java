/*
 * Runs off the UI thread to POST the platform and a token as JSON to the version endpoint and
 * reads the whole reply. If the reply is non-empty and its version is above 235, it switches to
 * the FX thread to show an update dialog. That dialog's update button opens a progress stage wired
 * to a DownloadUpdate, which then runs on a virtual thread, and the stage's cancel button sets
 * that download's stop flag. Errors are passed to Logger.log, and a connection that was opened is
 * disconnected in finally on every path.
 */
package elvitia.threads;

import org.json.JSONObject;
import elvitia.lang.LangLoader;
import elvitia.statics.AdminHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.net.ssl.HttpsURLConnection;

public class CheckUpdate implements Runnable {
    @Override
    public void run() {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://updates.example/rest/lastversion");
            connection = (HttpsURLConnection) url.openConnection();
            // Output must be enabled or getOutputStream cannot send the JSON body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10000);
            connection.connect();

            JSONObject jsonObject = new JSONObject();
            // Only the first word of the OS name is sent, e.g. "Windows 11" becomes "Windows" and
            // "Mac OS X" becomes "Mac".
            jsonObject.put("platform",System.getProperty("os.name").split(" ")[0]);
            jsonObject.put("token",AdminHandler.token_key);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();

            InputStream input = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            // An empty reply shows nothing; a non-empty one must be a JSON object or the
            // constructor throws into the catch.
            if (!result.toString().isEmpty()) {
                JSONObject json = new JSONObject(result.toString());
                // Stages may only be built on the FX application thread, so the version check and
                // dialog are deferred there with the parsed JSON captured.
                Platform.runLater(() -> {
                    if (json.getInt("version") > 235)
                        showUpdate(json);
                });

            }

        }catch (Exception exc) {
            Logger.log(false,exc);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }


    private void showUpdate(JSONObject jsonObject) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setTitle("ElviTia Update");
        stage.getIcons().add(new Image("elvitia/resource/logo_small.png"));
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_update.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());
            Label vname = ((Label)vBox.lookup("#update_vname"));
            ScrollPane scrollPane = (ScrollPane) vBox.lookup("#scp");
             Label features = ((Label)scrollPane.getContent().lookup("#update_features"));
            Button update = ((Button)vBox.lookup("#update_ok"));

            //nav
            StackPane nav_close = (StackPane) vBox.lookup("#nav_close");
            // Hover swaps in a red background and white close icon; leaving restores the default
            // style and gray icon.
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(
                        new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(
                        new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> {
                stage.close();
            });

            String version = jsonObject.getString("version");
            // Formats the first three characters as dotted digits, e.g. "236" gives "V2.3.6"; a
            // longer string keeps only its first three characters.
            version = "V" + version.charAt(0) + "." + version.charAt(1) + "." + version.charAt(2);
            vname.setText(version);
            // Turns literal backslash-n sequences in the details text into real line breaks.
            features.setText(jsonObject.getString("details").replace("\\n","\n"));
            // The progress stage and download are started before this dialog closes.
            update.setOnMouseClicked(event -> {
                showProgress();
                stage.close();
            });



            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            Logger.log(false,e);
        }
    }

    private void showProgress() {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setTitle("ElviTia Update");
        stage.getIcons().add(new Image("elvitia/resource/logo_small.png"));
        DownloadUpdate downloadUpdate = new DownloadUpdate();
        downloadUpdate.setStage(stage);
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_upload.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());
            // Controls are taken by child index, so this relies on the layout order in
            // stage_upload.fxml: label at 0, progress bar at 2, cancel at 3.
            Label label = (Label) vBox.getChildren().get(0);
            label.setText(LangLoader.texts[730]);
            ProgressBar progressBar = (ProgressBar) vBox.getChildren().get(2);

            downloadUpdate.setProgressBar(progressBar);

            Button cancel = (Button) vBox.getChildren().get(3);
            // Cancel only raises the flag; the download loop notices it on its next read and stops
            // writing.
            cancel.setOnMouseClicked(event -> {
                downloadUpdate.setStop(true);
            });

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            Logger.log(false,e);
        }
        // The download thread is started even if loading the layout failed and was logged above.
        Thread.startVirtualThread(downloadUpdate);
    }
}
