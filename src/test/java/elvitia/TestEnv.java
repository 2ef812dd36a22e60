/*
 * Sets up what the UI tests share: the program's static settings, a running JavaFX toolkit, a
 * MariaDB connection to exdb and a main window logged in for a chosen role. openMain calls startFX
 * and connectDB first, so most tests only call openMain; onFX, click and waitFor carry work from
 * the test thread to the FX thread and back. The started and imported flags and the statics in
 * Container, DBHandler and ProfileHelper live for the whole JVM, so toolkit start and database
 * import happen once and the methods are synchronized.
 */
package elvitia;

import elvitia.controllers.LoginCr;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.utility.UILoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Pair;

// The program's statics set up as Main sets them, a JavaFX toolkit, and the test database (test.sh starts MariaDB).
public class TestEnv {
    private static boolean started, imported;

    public static synchronized void startFX() throws Exception {
        // Runs on every call, before the started check; an unset HOME makes setProperty throw on
        // the null value.
        System.setProperty("user.home", System.getenv("HOME"));
        if (started)
            return;
        Container.run_path = System.getProperty("user.dir");
        ProfileHelper.initial();
        Logger.initialize();
        Resolution.Width = 1920;
        Resolution.Height = 1080;
        CountDownLatch latch = new CountDownLatch(1);
        // Platform.startup may run only once per JVM, which the started flag ensures; the latch
        // blocks until the toolkit calls back.
        Platform.startup(latch::countDown);
        latch.await();
        // Without this the toolkit would shut down when the last window closes, and later tests
        // could no longer run anything on the FX thread.
        Platform.setImplicitExit(false);
        Resolution.uiLoader = new UILoader();
        // A Stage has to be built on the FX thread, hence onFX.
        onFX(() -> Container.stage = new Stage());
        started = true;
    }

    // imports db.sql once, then connects as the installer's root account
    public static synchronized Connection connectDB() throws Exception {
        if (!imported) {
            // db.sql is resolved against the working directory; on a nonzero exit imported stays
            // false, so the next call tries the import again.
            Process process = new ProcessBuilder("bash", "-c", "mariadb -u root -proot < db.sql").inheritIO().start();
            if (process.waitFor() != 0)
                throw new IllegalStateException("db.sql did not import");
            imported = true;
        }
        // Each call opens a new connection and replaces DBHandler.dbc.
        DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://localhost:3306/exdb", "root", "root");
        return DBHandler.dbc;
    }

    // logs in through the login screen as a manager, officer or counter: the main window opens
    public static synchronized void openMain(int role) throws Exception {
        startFX();
        connectDB();
        // The open window is reused only when the logged-in role already matches; otherwise the
        // user is recreated and the login runs again.
        if (Container.controller != null && ProfileHelper.myRole == role)
            return;
        String username = "test" + role;
        // The user is deleted and inserted again so its stored password hash matches testpass plus
        // the role, whatever an earlier run left.
        DBHandler.dbc.createStatement().executeUpdate("DELETE FROM users WHERE username='" + username + "'");
        DBHandler.insertReturnID("users", List.of(new Pair<>("name", "Test " + role), new Pair<>("username", username),
                new Pair<>("password", Container.makeSHA512("testpass" + role)), new Pair<>("role_id", role)), null);
        ProfileHelper.setUserNameDB("root");
        ProfileHelper.setPasswordDB("root");
        // Cleared first so the wait below succeeds only once this login has set a new controller.
        Container.controller = null;
        FXMLLoader loader = new FXMLLoader(UILoader.class.getResource("view_norm/controller_login.fxml"));
        onFX(loader::load);
        LoginCr login = loader.getController();
        login.login_user.setText(username);
        login.login_pass.setText("testpass" + role);
        click(login.login_butt);
        if (!waitFor(() -> Container.controller != null, 60))
            throw new IllegalStateException("the main window did not open");
        onFX(() -> {
            Container.stage.show();
            return null;
        });
    }

    public static <T> T onFX(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Blocks the caller up to 60 seconds; an exception thrown by the call comes back wrapped
        // in an ExecutionException, and a call that never finishes ends in a TimeoutException.
        return result.get(60, TimeUnit.SECONDS);
    }

    // a mouse click as the user makes it, on the FX thread
    public static void click(Node node) throws Exception {
        onFX(() -> {
            // The event goes straight to the node with zero coordinates, the primary button and a
            // click count of 1.
            node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Polls every 100 ms, so seconds * 10 rounds span the wait; the last check after the loop
        // catches a condition that turned true during the final sleep.
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
