/*
 * Connects this machine to the manager and to an officer over TCP, and finds the manager on the
 * LAN by UDP broadcast. The static helpers do the network work and either throw or return null.
 * The instance methods run them on a virtual thread, swap the new SocketIO into AdminHandler, and
 * update the progress, ok and retry controls on the JavaFX thread through Platform.runLater.
 * Before an old link is shut down, its disconnect handler is cleared and the Home controller is
 * told directly.
 */
package elvitia.utility;

import elvitia.controllers.HomeCr;
import elvitia.io.SocketIO;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;

public class LoginUtilities {
    final ProgressIndicator progress;
    final ImageView ok;
    final Button retry;
    final boolean login; // true: the controls are on the login screen and there is no Home yet

    public LoginUtilities(ProgressIndicator progress, ImageView ok, Button retry, boolean login) {
        this.progress = progress;
        this.ok = ok;
        this.retry = retry;
        this.login = login;
    }

    // Opens the message (20241) and file (20242) sockets to the manager at ProfileHelper.getIp().
    public static SocketIO connectManager() throws IOException {
        InetAddress serverAddr = InetAddress.getByName(ProfileHelper.getIp());
        SocketIO socketIO = new SocketIO();
        socketIO.setMessage_socket(connect(serverAddr, 20241));
        socketIO.setFile_socket(connect(serverAddr, 20242));
        // An IOException from either connect reaches the caller, and startReply runs only once
        // both sockets are set.
        socketIO.startReply();
        return socketIO;
    }

    // Asks the office LAN for the manager (HomeCr answers "HI" on UDP 20230); null when no manager answers.
    public static String findManager() {
        // The local port 20230 is fixed, so a second search running at the same time on this
        // machine fails to bind. That error is logged and the result is null.
        try (DatagramSocket socket = new DatagramSocket(20230)) {
            socket.setBroadcast(true);
            // With no reply within 3 seconds, receive throws SocketTimeoutException, which is an
            // IOException, so the result is null.
            socket.setSoTimeout(3000);
            byte[] hello = "HI?".getBytes();
            socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(ProfileHelper.getBroadcast()), 20231));
            DatagramPacket answer = new DatagramPacket(new byte[2], 2);
            socket.receive(answer);
            return answer.getAddress().getHostAddress();
        } catch (IOException e) {
            Logger.log(false, e);
            return null;
        }
    }

    /**
     * Allows 30 seconds to connect, then a read timeout of 0 lets reads wait until data arrives or
     * the socket closes.
     */
    private static Socket connect(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        socket.setReuseAddress(true);
        socket.connect(new InetSocketAddress(address, port), 30000);
        socket.setSoTimeout(0);
        return socket;
    }

    public void reConnectSockets() {
        Thread.startVirtualThread(() -> {
            // On the login screen there is no Home controller, so no disconnect notice, handler or
            // greeting is set up.
            HomeCr homeCr = login ? null : Container.controller.homeCr;
            SocketIO old = AdminHandler.managerIO;
            // Clearing the field first means other code sees no manager while the old link is torn
            // down and the new one is built.
            AdminHandler.managerIO = null;
            if (old != null) {
                old.setSocketHandler(null);
                old.shutDown();
                if (homeCr != null) {
                    homeCr.socketDisconnected(old);
                }
            }
            SocketIO socketIO;
            try {
                socketIO = connectManager();
            } catch (IOException e) {
                Logger.log(false, e);
                // On failure the spinner collapses, the retry button shows at 80 pixels, and
                // managerIO stays null.
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    progress.setPrefWidth(0);
                    retry.setVisible(true);
                    retry.setPrefWidth(80);
                });
                return;
            }
            AdminHandler.managerIO = socketIO;
            Platform.runLater(() -> {
                retry.setVisible(false);
                retry.setPrefWidth(0);
                progress.setVisible(false);
                progress.setPrefWidth(0);
                ok.setVisible(true);
            });
            if (homeCr != null) {
                // A later drop of this link reports to homeCr, and an H message is sent on its own
                // SendMessage thread.
                socketIO.setSocketHandler(() -> homeCr.socketDisconnected(socketIO));
                socketIO.setController(homeCr);
                socketIO.new SendMessage("H").start();
            }
        });
    }

    // Counters: the officer's machine listens on 20240 (it has no file socket).
    public void connectOfficer(String officerIP) {
        Thread.startVirtualThread(() -> {
            HomeCr homeCr = Container.controller.homeCr;
            SocketIO old = AdminHandler.officerIO;
            AdminHandler.officerIO = null;
            if (old != null) {
                old.setSocketHandler(null);
                old.shutDown();
                // homeCr is used here without a null check, so this method needs the Home screen
                // to exist.
                homeCr.socketDisconnected(old);
            }
            Platform.runLater(() -> {
                homeCr.ofc_retry.setVisible(false);
                homeCr.ofc_retry.setPrefWidth(0);
                homeCr.ofc_ok.setVisible(false);
                homeCr.ofc_progress.setVisible(true);
                // A preferred width of -1 is Region.USE_COMPUTED_SIZE, so the spinner gets its
                // natural width back.
                homeCr.ofc_progress.setPrefWidth(-1);
            });
            try {
                if (officerIP == null || officerIP.isEmpty()) {
                    // A missing address takes the same logged retry path as a failed connect.
                    throw new IOException("Officer address unknown");
                }
                SocketIO socketIO = new SocketIO();
                socketIO.setMessage_socket(connect(InetAddress.getByName(officerIP), 20240));
                socketIO.setSocketHandler(() -> homeCr.socketDisconnected(socketIO));
                socketIO.setController(homeCr);
                socketIO.startReply();
                AdminHandler.officerIO = socketIO;
                socketIO.new SendMessage("H").start();
                homeCr.officerConnected();
            } catch (IOException e) {
                Logger.log(false, e);
                Platform.runLater(() -> {
                    homeCr.ofc_progress.setVisible(false);
                    homeCr.ofc_progress.setPrefWidth(0);
                    homeCr.ofc_retry.setVisible(true);
                    homeCr.ofc_retry.setPrefWidth(-1);
                });
            }
        });
    }
}
