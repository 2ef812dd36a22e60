/*
 * Signs in to Google Drive through the installed-app OAuth flow, then lists, uploads and downloads
 * files, sending progress text to a ProgressUI on the JavaFX thread. authenticate must succeed
 * first, because it fills the shared credential and service fields that every other public method
 * uses. Authorization runs on a worker thread and waits at most 30 seconds, and the tokens are
 * stored in the tokens folder so later runs can reuse them. Uploads are resumable and sent in
 * small chunks. Downloads stream into a local file on a separate thread while the caller waits,
 * and both check the ProgressUI cancel flag as they go.
 */
package elvitia.google;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import elvitia.lang.LangLoader;
import elvitia.model.ProgressUI;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

public class GoogleDrive {
    private static final String APPLICATION_NAME = "Elvitia";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    /**
     * FileDataStoreFactory stores the authorized tokens here, so a later authorize call can find a
     * stored credential instead of opening the browser again; the path is the root folder string
     * with "tokens" appended directly.
     */
    private static final String TOKENS_DIRECTORY_PATH = FileHelper.rootFolder() + "tokens";

    /**
     * DRIVE_FILE only grants access to files this app created or opened, so ListFiles and
     * downloads only reach those files.
     */
    private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE_FILE);
    /**
     * There is no leading slash, so getResourceAsStream looks for this name in the elvitia/google
     * package on the classpath.
     */
    private static final String CREDENTIALS_FILE_PATH = "credentials.json";
    /**
     * Both stay null until authenticate succeeds; ListFiles, uploadFile and
     * downloadFileWithInterrupt call service without checking it.
     */
    public Drive service;
    public Credential credential;
    /**
     * Holds the last whole percentage seen during a download; downloadFileWithInterrupt resets it
     * to 0 at the start of each download.
     */
    private int last_progress = 0;

    /**
     * Creates an authorized Credential object.
     *
     * @param HTTP_TRANSPORT The network HTTP Transport.
     * @return An authorized Credential object, or null if authorization fails or times out.
     * @throws IOException If the credentials.json file cannot be found.
     */
    private Credential getCredentials(final NetHttpTransport HTTP_TRANSPORT) throws IOException {
        // Load client secrets.
        InputStream in = GoogleDrive.class.getResourceAsStream(CREDENTIALS_FILE_PATH);
        // A missing resource is thrown as FileNotFoundException, which authenticate catches as an
        // IOException, logs, and turns into a false result.
        if (in == null) {
            throw new FileNotFoundException("Resource not found: " + CREDENTIALS_FILE_PATH);
        }
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
        // Build flow and trigger user authorization request.
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(
                HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, SCOPES)
                .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY_PATH)))
                .setAccessType("offline")
                .build();
        // The receiver listens on the fixed local port 8888 for the OAuth redirect; any failure
        // inside authorize, such as that port being busy, comes back as an ExecutionException.
        LocalServerReceiver receiver = new LocalServerReceiver.Builder().setPort(8888).build();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Credential credit = null;

        // authorize blocks until the user finishes consent in the browser, so it runs on the
        // executor to allow a bounded wait; "user" is the key the credential is stored and looked
        // up under.
        Future<Credential> authTask = executor.submit(() -> new AuthorizationCodeInstalledApp(flow, receiver).authorize("user"));
        try {
            // If the wait times out, credit stays null and the method returns null.
            credit = authTask.get(30, TimeUnit.SECONDS);

        } catch (TimeoutException e) {
            // Handle timeout scenario
            try {
                // Stopping the receiver releases port 8888 after a timeout, so a later
                // authenticate call can bind it again.
                receiver.stop();
            } catch (IOException io_exception) {
                Logger.log(true, io_exception);
            }
        } catch (InterruptedException | ExecutionException e) {
            Logger.log(true, e);
        } finally {
            // shutdownNow interrupts the worker if it is still inside authorize; each call creates
            // its own executor, so nothing is reused.
            executor.shutdownNow();
        }
        return credit;
    }

    /**
     * Creates the credential only while it is null, and the Drive service only once a credential
     * exists; after a success, repeated calls reuse both. For example, a first call that times out
     * returns false, and the next call runs the whole browser flow again.
     */
    public boolean authenticate() {
        try {
            final NetHttpTransport HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
            if (credential == null)
                credential = getCredentials(HTTP_TRANSPORT);
            if (service == null && credential != null)
                service = new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setApplicationName(APPLICATION_NAME)
                        .build();
            // A true result means both fields are set; the transport made above is only kept if
            // this call builds the service.
            return credential != null;
        } catch (GeneralSecurityException | IOException e) {
            Logger.log(true, e);
        }
        return false;
    }

    /**
     * Fetches a single page of at most 30 files with only the id, name and size fields; the
     * nextPageToken is requested but not followed. Returns null on an IOException.
     */
    public List<com.google.api.services.drive.model.File> ListFiles() {
        FileList result;
        try {
            result = service.files().list()
                    .setPageSize(30)
                    .setFields("nextPageToken, files(id, name, size)")
                    .execute();
            return result.getFiles();
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Creates a Drive file named after the local file and tagged as application/zip, and returns
     * whether the request completed. Every UI change goes through Platform.runLater so this method
     * can run off the JavaFX thread.
     */
    public boolean uploadFile(File filePath, ProgressUI progressUI) {

        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(filePath.getName());

        FileContent mediaContent = new FileContent("application/zip", filePath);

        Platform.runLater(() -> {
            progressUI.getSection().setText(LangLoader.texts[679]);
        });

        try {
            Drive.Files.Create createRequest = service.files().create(fileMetadata, mediaContent)
                    .setFields("id");

            MediaHttpUploader uploader = createRequest.getMediaHttpUploader();
            // Turning off direct upload makes the upload resumable, so the listener below fires
            // after each chunk and cancellation is checked between chunks.
            uploader.setDirectUploadEnabled(false);
            // Uses the library's smallest allowed chunk size, which gives the most frequent
            // progress updates and cancel checks.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setProgressListener(uploader1 -> {
                if (progressUI.getCancel()) {
                    // The exception thrown here aborts the upload and reaches the catch below, so
                    // a cancelled upload returns false.
                    throw new IOException("Upload canceled by user.");
                }
                switch (uploader1.getUploadState()) {
                    case INITIATION_STARTED -> Platform.runLater(() -> {
                        progressUI.getPercent().setText(LangLoader.texts[680]); // Initializing
                    });
                    case MEDIA_IN_PROGRESS -> {
                        // getProgress is the uploaded fraction from 0 to 1; for example, 0.4237
                        // becomes 42.37 and is shown as "42.37%".
                        double progress = uploader1.getProgress() * 100;
                        Platform.runLater(() -> {
                            progressUI.getPercent().setText(String.format("%.2f%%", progress));
                        });
                    }
                    case MEDIA_COMPLETE -> {
                        Platform.runLater(() -> {
                            progressUI.getPercent().setText("100%");
                        });
                    }
                }
            });

            // setFields("id") limits the response to the new file's id, which is printed to
            // standard output.
            com.google.api.services.drive.model.File file = createRequest.execute();
            System.out.println(file.getId());
            return true;
        } catch (IOException e) {
            Logger.log(true, e);
            return false;
        }
    }

    /**
     * Runs downloadFileWithInterrupt on a new single-thread executor, but future.get has no
     * timeout, so the caller still blocks until the download ends. Exceptions are logged and the
     * method returns false.
     */
    public boolean downloadFile(String filePath, String fileID, long fileSize, ProgressUI progressUI) {

        Platform.runLater(() -> {
            progressUI.getSection().setText(LangLoader.texts[373]);
            progressUI.getPercent().setText(LangLoader.texts[680]);
        });

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Callable<Boolean> task = () -> {
            return downloadFileWithInterrupt(filePath, fileID, fileSize, progressUI);
        };

        Future<Boolean> future = executorService.submit(task);
        Boolean result = false;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.log(true, e);
        } finally {
            executorService.shutdown();
        }

        return result;
    }

    /**
     * Streams the Drive file's media into filePath and returns true only if the cancel flag is
     * clear once the loop ends. FileOutputStream creates or overwrites the target file.
     */
    public boolean downloadFileWithInterrupt(String filePath, String fileID, long fileSize, ProgressUI progressUI) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        last_progress = 0;
        try {
            HttpResponse response = service.files().get(fileID).executeMedia();
            inputStream = response.getContent();
            outputStream = new FileOutputStream(filePath);

            // Reads in buffers the size of the upload chunk.
            byte[] buffer = new byte[MediaHttpUploader.MINIMUM_CHUNK_SIZE];
            int bytesRead;
            long totalBytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Cancel is checked after each read and before the write, so a cancelled download
                // leaves a partly written file and returns false.
                if (progressUI.getCancel()) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // A fileSize of 0 or less skips progress display entirely; for example, 3,000,000
                // of 10,000,000 bytes gives 30.
                if (fileSize > 0) {
                    int progress = (int) ((totalBytesRead * 100) / fileSize);
                    // A UI update is posted only when the whole percentage changes, so there are
                    // at most about 100 runLater calls per download.
                    if (progress != last_progress) {
                        Platform.runLater(() -> progressUI.getPercent().setText(last_progress + "%"));
                        last_progress = progress;
                    }
                }
            }
            // This is also false when cancel was set after the last chunk was written.
            return !progressUI.getCancel();
        } catch (IOException e) {
            Logger.log(true, e);
            return false;
        } finally {
            // Each stream is closed in its own try block, so a failure closing the input does not
            // skip closing the output.
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Logger.log(true, e);
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }
}
