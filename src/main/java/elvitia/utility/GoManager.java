/*
 * Starts one of three external executables (counter.exe, officer.exe or admin.exe) as a child
 * process held in the shared Container.go_process field, and builds the transparent window where
 * the user picks an org key and starts or stops that process. Before each launch, the tasklist
 * output is searched for the executable name; on a match, taskkill forces it down and the code
 * pauses 500 ms. A virtual thread echoes the child's merged output, waits for it to exit and then
 * clears Container.go_process; the officer and admin paths also close the window on the JavaFX
 * thread. startOnlineAccess creates a Stage, so it has to be called on the JavaFX application
 * thread.
 */
package elvitia.utility;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import elvitia.lang.LangLoader;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class GoManager {
    /**
     * Window built by startOnlineAccess, which replaces it on every call; the process watchers
     * read it to close the window, and it stays null until startOnlineAccess has run, hence their
     * null checks.
     */
    Stage stage;


    // Method to check if a process is running by executable name
    private static boolean isProcessRunning(String processName) {
        // Returns false both when the name is absent and when tasklist cannot be started; in the
        // second case the IOException is logged first.
        try {
            // Run the 'tasklist' command to list all running processes
            Process process = new ProcessBuilder("tasklist").start();

            // Read the output of the tasklist command
            InputStream inputStream = process.getInputStream();
            // The "\\A" delimiter makes the whole stream one token, so next() returns all of
            // tasklist's output; it blocks until tasklist closes its stdout, and empty output
            // becomes "" through the hasNext check.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String output = scanner.hasNext() ? scanner.next() : "";

            // Check if the output contains the process name
            return output.contains(processName);
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return false;
    }

    // Method to terminate a process by name
    private static void terminateProcess(String processName) {
        try {
            // /F forces termination and /IM selects by executable name; start() does not wait for
            // taskkill to finish, which is why callers sleep afterwards.
            ProcessBuilder builder = new ProcessBuilder("taskkill", "/F", "/IM", processName);
            builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns as soon as the child has started; a virtual thread does all reading and waiting, so
     * the caller never blocks on the child.
     */
    public void runCounter() {
        try {

            String exePath = "counter.exe";

            // Check if the process is already running
            if (isProcessRunning(exePath)) {
                System.out.println(exePath + " is running. Terminating it...");
                terminateProcess(exePath);  // Terminate the process if running

                // Wait for a moment to ensure it's terminated
                Thread.sleep(500);
            }

            ProcessBuilder processBuilder = new ProcessBuilder(List.of(exePath));
            // With stderr merged into stdout, a single reader drains both, and the child cannot
            // stall on a full, unread error pipe.
            processBuilder.redirectErrorStream(true);
            Container.go_process = processBuilder.start();
            Thread.startVirtualThread(() -> {
                try {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Container.go_process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process the line
                            System.out.println(line);

                            // Destroying the child closes its output, so readLine then returns
                            // null, the loop ends and waitFor below collects the exit code.
                            if (line.startsWith("Failed to connect to VPS")) {
                                Container.go_process.destroy();
                            }
                        }
                    } catch (IOException e) {
                        Logger.log(true, e);
                        Container.go_process = null;
                    }
                    int exitCode = Container.go_process.waitFor();
                    Container.go_process = null;
                    System.out.println("Process exited with code: " + exitCode);
                } catch (Exception e) {
                    Logger.log(true, e);
                    Container.go_process = null;
                }

            });

        } catch (Exception e) {
            Logger.log(true, e);
            Container.go_process = null;
        }
    }

    /**
     * Same launch pattern as runCounter, but with arguments, and the window is closed when the
     * child ends or when starting it fails.
     */
    public void runOfficer() {
        try {

            String exePath = "officer.exe";

            // Check if the process is already running
            if (isProcessRunning(exePath)) {
                System.out.println(exePath + " is running. Terminating it...");
                terminateProcess(exePath);  // Terminate the process if running

                // Wait for a moment to ensure it's terminated
                Thread.sleep(500);
            }

            List<String> command = new ArrayList<>();
            command.add(exePath);
            command.add("--OA=1");
            command.add("--ORG=" + Container.ORG);
            // An ID of 0 is treated as unset and the --OID flag is left out; for example, ORG
            // "abc" and ID 42 give officer.exe --OA=1 --ORG=abc --OID=42, while ID 0 gives only
            // the first three parts.
            if (ProfileHelper.myID != 0)
                command.add("--OID=" + ProfileHelper.myID);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            Container.go_process = processBuilder.start();  // Start the process
            Thread.startVirtualThread(() -> {
                try {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Container.go_process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Process the line
                            System.out.println(line);
                        }
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                    int exitCode = Container.go_process.waitFor();
                    Container.go_process = null;
                    System.out.println("Process exited with code: " + exitCode);
                    // Stage methods must run on the JavaFX thread and this code runs on the
                    // virtual thread, so the close is posted with runLater.
                    if (stage != null)
                        Platform.runLater(() -> {
                            stage.close();
                        });
                } catch (Exception e) {
                    Logger.log(true, e);
                    Container.go_process = null;
                    if (stage != null)
                        Platform.runLater(() -> {
                            stage.close();
                        });
                }
            });
        } catch (Exception e) {
            Logger.log(true, e);
            Container.go_process = null;
            if (stage != null)
                Platform.runLater(() -> {
                    stage.close();
                });
        }
    }

    /**
     * Everything, including the tasklist check, the sleep and the blocking reads, runs inside one
     * virtual thread, so the click handler that calls this returns at once and the UI stays
     * responsive.
     */
    private void runAdmin(String token, String org, StackPane oa_butt) {
        Thread.startVirtualThread(() -> {
            String exePath;
            try {
                exePath = "admin.exe";

                // Check if the process is already running
                if (isProcessRunning(exePath)) {
                    System.out.println(exePath + " is running. Terminating it...");
                    terminateProcess(exePath);  // Terminate the process if running

                    // Wait for a moment to ensure it's terminated
                    Thread.sleep(500);
                }

                List<String> command = new ArrayList<>();
                command.add(exePath);

                // Add command line arguments token and org
                command.add("--token=" + token);
                // The token and org reach the child only as command-line flags; for example, token
                // "t1" and org "abc" give admin.exe --token=t1 --org=abc.
                command.add("--org=" + org);

                // Create the ProcessBuilder
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.redirectErrorStream(true);
                Container.go_process = processBuilder.start();  // Start the process

                // Handle output
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(Container.go_process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Process the line
                        System.out.println(line);

                        if (line.startsWith("Failed to connect to VPS")) {
                            Container.go_process.destroy();
                        }
                    }
                } catch (IOException e) {
                    Logger.log(true, e);
                    Container.go_process = null;
                }

                // Wait for the process to exit
                int exitCode = Container.go_process.waitFor();
                Container.go_process = null;
                System.out.println("Process exited with code: " + exitCode);

                // After process ends, perform UI operations on the JavaFX thread
                Platform.runLater(() -> {

                    ((ImageView) oa_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/web_gray.png"));
                    // Whether the child ends normally or an exception occurs, the first child of
                    // oa_butt, which must be an ImageView, is reset to the gray icon and the
                    // window is closed.
                    if (stage != null)
                        stage.close();
                });
            } catch (Exception e) {
                Logger.log(true, e);
                Platform.runLater(() -> {
                    ((ImageView) oa_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/web_gray.png"));
                    if (stage != null)
                        stage.close();
                });
                Container.go_process = null;
            }
        });
    }

    /**
     * Builds the window from FXML, wires every control, fills the org key and shows the window
     * owned by the main stage; the start and stop buttons drive the launch methods through the
     * shared Container.go_process.
     */
    public void startOnlineAccess(StackPane oa_butt, boolean isAdmin) {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_online_access.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button cancel, start, stop;
            cancel = (Button) pane.lookup("#oa_cancel");
            start = (Button) pane.lookup("#oa_start");
            stop = (Button) pane.lookup("#oa_stop");
            TextField org_key = (TextField) pane.lookup("#oa_org_key");

            StackPane generate, copy, nav_min, nav_close;
            generate = (StackPane) pane.lookup("#oa_generate");
            copy = (StackPane) pane.lookup("#oa_copy");
            nav_min = (StackPane) pane.lookup("#nav_min");
            // The hover handlers swap the background and icon, and exiting resets both, so the
            // hover look never stays behind after the pointer leaves.
            nav_min.setOnMouseEntered(event -> {
                nav_min.setStyle("-fx-background-color: #47cbff; -fx-background-radius:2;");
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_white.png"));
            });
            nav_min.setOnMouseExited(event -> {
                nav_min.setStyle(null);
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_gray.png"));
            });
            nav_min.setOnMouseClicked(event -> stage.setIconified(true));

            nav_close = (StackPane) pane.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());


            // The saved org is shown first; an admin with no saved org gets a generated one, while
            // a non-admin asks the manager for its org over the socket.
            org_key.setText(ProfileHelper.getORG());
            if (isAdmin) {
                if (org_key.getText().isEmpty())
                    org_key.setText(Container.makeRND());
            } else {
                // Get Org
                AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                    @Override
                    public void messageReceived(String type, int id, JSONArray jsonArray) {
                        if (type.equals("ORG")) {
                            String org = jsonArray.getString(0);
                            // The text field update is posted to the JavaFX thread, so it is
                            // applied there whichever thread delivers the socket message.
                            Platform.runLater(() -> {
                                org_key.setText(org);
                            });
                        }
                    }

                    @Override
                    public void loginStatus(boolean logged, String message, String user_db, String pass_db) {

                    }

                    @Override
                    public void sanctionAnswered(String status) {

                    }
                });
                // The request goes out after the handler is in place, so a reply that arrives has
                // a handler to reach.
                AdminHandler.managerIO.new SendMessage("ORG").start();
            }

            generate.setOnMouseClicked(event -> {
                // A new key cannot be generated while a child process exists; the user sees a
                // snack message instead, so the key shown stays the one the running process was
                // started with.
                if (Container.go_process != null) {
                    Container.controller.showSnack(LangLoader.texts[601]);
                    return;
                }
                org_key.setText(Container.makeRND());
            });
            copy.setOnMouseClicked(event -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(org_key.getText());
                clipboard.setContent(content);

                Popup popup = new Popup();
                // autoFix keeps the popup on screen, and autoHide dismisses it on outside clicks;
                // the exit handler below also hides it.
                popup.setAutoFix(true);
                popup.setAutoHide(true);

                VBox tooltipUI = new VBox();
                try {
                    tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/tooltip.fxml");
                } catch (IOException exc) {
                    Logger.log(false, exc);
                }
                tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
                Label title = (Label) tooltipUI.getChildren().get(0);
                title.setText(LangLoader.texts[420]);

                popup.getContent().add(tooltipUI);

                // Each click installs a new exit handler, replacing the one before, so it always
                // hides the most recent popup.
                copy.setOnMouseExited(event1 -> popup.hide()); // Hide on mouse leave

                Bounds boundsInScene = copy.localToScene(copy.getBoundsInLocal());
                // The copy node's scene bounds plus the stage position give screen coordinates at
                // the node's right edge; for example, scene maxX 300 with stage x 100 places the
                // popup at x 400.
                popup.show(copy, boundsInScene.getMaxX() + stage.getX(), boundsInScene.getMinY() + stage.getY());
            });

            Hyperlink privacy, terms;
            privacy = (Hyperlink) pane.lookup("#oa_pp");
            terms = (Hyperlink) pane.lookup("#oa_tu");
            privacy.setOnMouseClicked(event -> {
                openLink("privacy");
            });
            terms.setOnMouseClicked(event -> {
                openLink("terms");
            });
            cancel.setOnMouseClicked(event -> {
                stage.close();
            });
            start.setOnMouseClicked(event -> {
                // An empty key makes the click do nothing, so the lines below always run with a
                // non-empty key.
                if (org_key.getText().isEmpty())
                    return;
                if (Container.go_process != null)
                    Container.go_process.destroy();
                // Container.ORG must be set before runOfficer, because runOfficer reads it to
                // build the --ORG argument.
                Container.ORG = org_key.getText();
                if (org_key.getText().isEmpty())
                    org_key.setText(Container.makeRND());

                // An admin always launches admin.exe with the stored token; a non-admin launches
                // officer.exe when no child is recorded, and otherwise writes to the existing
                // child's stdin through contactOfficer.
                if (isAdmin) {
                    runAdmin(AdminHandler.token_key, org_key.getText(), oa_butt);
                } else if (Container.go_process == null) {
                    runOfficer();
                } else {
                    contactOfficer();
                }
                // A preferred width of 0 collapses start and cancel, and -1 (USE_COMPUTED_SIZE)
                // lets stop take its natural width, switching the window into its running state.
                start.setPrefWidth(0);
                cancel.setPrefWidth(0);
                stop.setPrefWidth(-1);
                ((ImageView) oa_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/web_green.png"));
                // The key is saved only after a launch has been requested, so the next time the
                // window opens it is prefilled with this key.
                ProfileHelper.setORG(org_key.getText());
            });
            stop.setOnMouseClicked(event -> {
                // Only the child is destroyed here; its watcher thread notices the exit and clears
                // Container.go_process.
                if (Container.go_process != null)
                    Container.go_process.destroy();
                stage.close();
            });

            // Reopening the window while a child exists shows it directly in the running state,
            // with only stop available.
            if (Container.go_process != null) {
                start.setPrefWidth(0);
                cancel.setPrefWidth(0);
                stop.setPrefWidth(-1);
            }

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // initOwner has to precede show(), since JavaFX rejects setting an owner on a stage
            // that is already showing.
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * ProfileHelper.OS chooses the launcher: 0 runs x-www-browser, 1 uses java.awt.Desktop, and
     * any other value runs open; any failure is logged, not thrown.
     */
    private void openLink(String link) {
        try {
            if (ProfileHelper.OS == 0) {
                new ProcessBuilder("x-www-browser", "https://www.product.example/" + link).start();
            } else if (ProfileHelper.OS == 1) {
                Desktop.getDesktop().browse(new URI("https://www.product.example/" + link));
            } else {
                new ProcessBuilder("open", "https://www.product.example/" + link).start();
            }
        } catch (Exception e) {
            Logger.log(false, e);
        }
    }

    /**
     * Writes the ID followed by a newline, for example "42\n", to the running child's stdin;
     * try-with-resources then closes that stream, which signals end of input to the child.
     */
    private void contactOfficer() {
        Thread.startVirtualThread(() -> {
            try (OutputStream outputStream = Container.go_process.getOutputStream()) {
                // Send the myID followed by a newline
                String inputData = ProfileHelper.myID + "\n";
                outputStream.write(inputData.getBytes());
                outputStream.flush();
            } catch (IOException e) {
                Logger.log(true, e);
            }
        });
    }
}
