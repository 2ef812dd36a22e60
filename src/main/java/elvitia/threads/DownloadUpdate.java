/*
 * Downloads the update archive with a GET, streams it to downloads/latest.zip under the root
 * folder while posting progress to a bar on the FX thread, then unzips it into downloads/latest
 * and offers a restart. setStage and setProgressBar must be called before run, because run closes
 * the stage and the copy loop updates the bar. The public stop flag, set from the cancel button,
 * ends copying and skips extraction.
 */
package elvitia.threads;

import elvitia.google.ZipUtility;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DownloadUpdate implements Runnable {
    Stage stage;
    ProgressBar progressBar;
    /**
     * Written from the FX thread by the cancel handler and read in the copy loop on the download
     * thread.
     */
    public boolean stop = false;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public void run() {
        String fileUrl = "https://updates.example/update/version/latest";
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(fileUrl))
                    .GET()
                    .build();

            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

            if (response.statusCode() == 200) {
                // Falls back to -1 when the server sends no Content-Length, in which case the bar
                // is never updated.
                long totalSize = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                saveToFile(response.body(), totalSize);
                System.out.println("Download completed: " + fileUrl);
            } else {
                System.err.println("Failed to download file. HTTP Status: " + response.statusCode());
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Download error: " + e.getMessage());
        } finally {
            // Closes the progress stage on the FX thread whatever the outcome, including a non-200
            // status or an I/O error.
            Platform.runLater(()->stage.close());
        }
    }

    private void saveToFile(InputStream inputStream, long totalSize) throws IOException {
        Path downloadsDir = Path.of(FileHelper.rootFolder() + "downloads" + File.separator);
        Files.createDirectories(downloadsDir);
        String fileName = "latest.zip";
        Path outputFile = downloadsDir.resolve(fileName);
        try (OutputStream outputStream = Files.newOutputStream(outputFile);
                BufferedInputStream bis = new BufferedInputStream(inputStream)) {

            byte[] buffer = new byte[4096];
            long downloadedSize = 0;
            int bytesRead;
            // The read happens before the stop check, so after cancel one more chunk may be read
            // but is not written.
            while ((bytesRead = bis.read(buffer)) != -1 && !stop) {
                outputStream.write(buffer, 0, bytesRead);
                downloadedSize += bytesRead;
                if (totalSize > 0) {
                    // Fraction of bytes received, e.g. 1,048,576 of 4,194,304 gives 0.25.
                    double progress = (double) downloadedSize / totalSize;
                    Platform.runLater(()->progressBar.setProgress(progress));
                }
            }
        }
        // After a cancel the partial file is neither reported nor extracted.
        if (!stop) {
            System.out.println("File saved: " + outputFile);
            Path extracted = Path.of(FileHelper.rootFolder() + "downloads" + File.separator + "latest" + File.separator);
            boolean success = new ZipUtility().unzip(outputFile.toString(), extracted.toString());
            if (success) {
                Platform.runLater(this::showSucceed);
            } else
                Container.controller.showSnack(LangLoader.texts[719]);
        }
        // The zip is removed whether it was extracted, failed to extract, or was cancelled,
        // leaving only the extracted folder on success.
        new File(outputFile.toString()).delete();
    }

    /**
     * Asks whether to restart; OK closes this dialog, launches the delayed relaunch and closes the
     * main stage, while Cancel only closes the dialog.
     */
    private void showSucceed() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_exit.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            ((Label) pane.getChildren().get(0)).setText(LangLoader.texts[725] + "\n" +
                    LangLoader.texts[726]);
            Button ok = ((Button) pane.lookup("#butt_ok"));
            ok.setText(LangLoader.texts[724]);
            Button cancel = ((Button) pane.lookup("#butt_cancel"));
            ok.setOnMouseClicked(event -> {
                stage.close();
                Restart();
                Container.stage.close();
            });
            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    void Restart() {
        try {
            // A relaunch is started only when ProfileHelper.OS is 1; otherwise nothing is started.
            if (ProfileHelper.OS == 1) {
                String path = Container.run_path + File.separator + "Elvitia.exe";
                // relaunch after a short delay so the current instance can exit first
                ProcessBuilder processBuilder = new ProcessBuilder(
                        "cmd", "/c", "timeout /t 5 & \"" + path + "\""
                );
                processBuilder.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
