/*
 * Runs two SocketIO ends against each other over loopback and checks messages, a file upload, a
 * file download and the staff login answer. Before each test, the manager listens on a free port
 * in a background task while the staff end connects, sets a message socket and a file socket, and
 * starts its reply loop. The test itself plays the file server: it reads the first frame of the
 * file socket and then hands that socket to the manager. answer installs a handler on the staff
 * reply socket that completes a future the test waits on. user.home points at a temporary folder
 * so that stored and fetched files land inside it.
 */
package elvitia.io;

import elvitia.handlers.MessageHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

// Both ends on loopback: "manager" listens like HomeCr.makeServer, "staff" connects like HomeCr.connectSockets.
class SocketIOTest {
    @TempDir
    Path home;
    SocketIO manager, staff;

    @BeforeEach
    void connect() throws Exception {
        System.setProperty("user.home", home.toString());
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once, so startListen
        // can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        manager = new SocketIO();
        // startListen runs as a separate task because the staff end must connect while it listens.
        // Its result is checked only after the file frame arrives.
        CompletableFuture<Boolean> listening = CompletableFuture.supplyAsync(() -> manager.startListen(port));
        try (ServerSocket fileServer = new ServerSocket(0)) {
            staff = new SocketIO();
            staff.setMessage_socket(connectTo(port));
            staff.setFile_socket(new Socket("127.0.0.1", fileServer.getLocalPort()));
            staff.startReply();
            // what HomeCr.makeFileServer does with the first frame of a file socket
            Socket fileSocket = fileServer.accept();
            DataInputStream in = new DataInputStream(fileSocket.getInputStream());
            // A file socket opens with one frame: an int length, then that many bytes of UTF-8
            // JSON whose RND must equal the manager's identity_key.
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            assertTrue(listening.get(10, TimeUnit.SECONDS));
            assertEquals(manager.identity_key, new JSONObject(new String(frame, StandardCharsets.UTF_8)).getString("RND"));
            manager.setFile_socket(fileSocket);
        }
    }

    // startListen binds in its own thread
    private Socket connectTo(int port) throws Exception {
        // Tries up to 51 times, 100 ms apart, because the listener may not have bound the port
        // yet. The ConnectException from the last try is rethrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterEach
    void close() {
        staff.shutDown();
        manager.shutDown();
    }

    private CompletableFuture<JSONArray> answer(String type) {
        CompletableFuture<JSONArray> future = new CompletableFuture<>();
        // Each call replaces the handler, so a test sets up the answer it expects before sending
        // the message that triggers it. Replies of other types are ignored.
        staff.replySocket.setMessageHandler(new MessageHandler() {
            @Override
            public void messageReceived(String received, int id, JSONArray jsonArray) {
                if (received.equals(type)) {
                    future.complete(jsonArray);
                }
            }

            @Override
            public void loginStatus(boolean logged, String message, String user_db, String pass_db) {
                // A login status completes the future whatever type was asked for. Its values are
                // packed in the order logged, message, user_db, pass_db, which the login test
                // compares as text.
                future.complete(new JSONArray().put(logged).put(message).put(user_db).put(pass_db));
            }

            @Override
            public void sanctionAnswered(String status) {
            }
        });
        return future;
    }

    @Test
    void messageAndFileCrossAndComeBack() throws Exception {
        ProfileHelper.setORG("abcd-efgh-ijkl");
        CompletableFuture<JSONArray> org = answer("ORG");
        // ORG is expected to be answered with the organisation id set just above through
        // ProfileHelper.
        staff.new SendMessage("ORG").start();
        assertEquals("abcd-efgh-ijkl", org.get(10, TimeUnit.SECONDS).getString(0));

        // 5000 repeats of a 12-character string give a 60000-character file.
        Path upload = Files.writeString(home.resolve("passport.txt"), "client file ".repeat(5000));
        long length = Files.size(upload);
        CompletableFuture<JSONArray> received = answer("R");
        // SF announces the folder, type, id, name and length before the bytes follow on the file
        // socket. The R reply is what the test waits for before reading the stored copy.
        staff.new SendMessage("SF", "Document", "Person", 7, "passport.txt", length).start();
        staff.new SendFile(upload.toString()).start();
        received.get(10, TimeUnit.SECONDS);
        Path stored = Path.of(FileHelper.getFilePath("Document", "Person", 7, "passport.txt", false));
        assertEquals(Files.readString(upload), Files.readString(stored));

        CompletableFuture<JSONArray> list = answer("RH");
        staff.new SendMessage("RH", "Document", "Person", 7, 0).start();
        // The RH answer lists stored files as JSON objects with a name and a length; the single
        // upload is at index 0.
        JSONObject listed = list.get(10, TimeUnit.SECONDS).getJSONObject(0);
        assertEquals("passport.txt", listed.getString("name"));
        assertEquals(length, listed.getLong("length"));

        Path fetched = home.resolve("cache").resolve("passport.txt");
        CountDownLatch done = new CountDownLatch(1);
        // The receiver is started before RF is sent, so it is already reading when the bytes come
        // back. Its callback counts down the latch the test waits on.
        staff.new ReceiveFiles(fetched.toString(), length, false, done::countDown).start();
        staff.new SendMessage("RF", "Document", "Person", 7, "passport.txt").start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Files.readString(upload), Files.readString(fetched));
    }

    @Test
    void staffLoginGetsTheDatabaseAccount() throws Exception {
        try (Connection connection = elvitia.TestEnv.connectDB()) {
            // Being temporary, this users table lives only in this connection's session and is
            // dropped when the connection closes.
            connection.createStatement().execute("CREATE TEMPORARY TABLE `users` (`id` INT, `name` VARCHAR(64), `username` VARCHAR(64), `password` VARCHAR(128))");
            PreparedStatement statement = connection.prepareStatement("INSERT INTO `users` VALUES (2, 'Anna', 'anna', ?)");
            // The stored password is the SHA-512 of the plain text as Container.makeSHA512 makes
            // it, so sending "secret" is expected to log in.
            statement.setString(1, Container.makeSHA512("secret"));
            statement.executeUpdate();
            ProfileHelper.setUserNameDB("elvitia_app");
            ProfileHelper.setPasswordDB("db-pass");

            CompletableFuture<JSONArray> wrong = answer("LOGIN");
            staff.new SendMessage("LOGIN", "anna", "guess").start();
            // A wrong password gives false and WRONG with both database fields empty. The right
            // one returns the account values set above through ProfileHelper.
            assertEquals(new JSONArray().put(false).put("WRONG").put("").put("").toString(), wrong.get(10, TimeUnit.SECONDS).toString());

            CompletableFuture<JSONArray> logged = answer("LOGIN");
            staff.new SendMessage("LOGIN", "anna", "secret").start();
            assertEquals(new JSONArray().put(true).put("OK").put("elvitia_app").put("db-pass").toString(), logged.get(10, TimeUnit.SECONDS).toString());
        } finally {
            DBHandler.dbc = null;
        }
    }
}
