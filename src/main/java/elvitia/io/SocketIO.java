/*
 * Carries a request/reply protocol between two program instances over a message socket and a file
 * socket. One side accepts on a port shared in the process (startListen, which makes it the
 * server). The other is handed connected sockets through setMessage_socket and setFile_socket, and
 * sends a random key first on each. ReplySocket reads frames in a loop and passes each to handle.
 * On the server, handle answers from the database or the file store; on the client, it hands
 * answers to the controller or the MessageHandler. Outgoing messages and file transfers go through
 * three queues, each drained under its own lock, so that transfers keep the order in which they
 * were requested.
 */
package elvitia.io;

import elvitia.controllers.HomeCr;
import elvitia.handlers.FileHandler;
import elvitia.handlers.MessageHandler;
import elvitia.handlers.SocketHandler;
import elvitia.model.Contact;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.utility.LoginUtilities;
import elvitia.utility.SanctionSearcher;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;

import javax.imageio.ImageIO;

// One connection between two program instances: JSON frames (4-byte length + UTF-8) on the message socket,
// files on the file socket as an 8-byte length (-1: no such file) followed by the bytes.
public class SocketIO {
    /**
     * One ServerSocket per port, shared by every SocketIO in the process so that several
     * connections can be accepted on the same port. It is guarded by locking the map itself, and
     * nothing in this class removes or closes its entries.
     */
    static final Map<Integer, ServerSocket> servers = new HashMap<>();

    /**
     * A client generates this key in setMessage_socket and repeats it on its file socket; a server
     * reads it from the client's first frame in startListen.
     */
    public String identity_key;
    public ReplySocket replySocket;
    Socket message_socket, file_socket;
    DataInputStream message_in, file_in;
    DataOutputStream message_out, file_out;
    HomeCr controller;
    SocketHandler socketHandler;
    Contact contact;
    /**
     * Set to true only by startListen. It decides which half of each message type handle plays
     * (answering the request or delivering the reply), and it stops setFile_socket from sending a
     * key.
     */
    boolean server;
    // filled by the constructors, so that messages and files go out in the order the callers made them
    final Queue<JSONObject> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * File sends and receives queue the same way as messages. Each SendFile or ReceiveFiles adds
     * itself when constructed, and whichever thread runs first drains the whole queue, because the
     * file socket carries only lengths and bytes and nothing that names the file.
     */
    final Queue<SendFile> sendQueue = new ConcurrentLinkedQueue<>();
    final Queue<ReceiveFiles> receiveQueue = new ConcurrentLinkedQueue<>();

    public SocketIO() {
        // Created here so that replySocket.setMessageHandler can be called before any socket
        // exists; the thread is started later by startReply or startListen.
        replySocket = new ReplySocket();
    }

    /**
     * Client side: wraps the connected socket in buffered streams and sends a freshly made key as
     * the very first frame.
     */
    public void setMessage_socket(Socket message_socket) throws IOException {
        this.message_socket = message_socket;
        message_in = new DataInputStream(new BufferedInputStream(message_socket.getInputStream()));
        message_out = new DataOutputStream(new BufferedOutputStream(message_socket.getOutputStream()));
        identity_key = Container.makeRND();
        // The output is buffered, so it is the flush inside writeFrame that actually puts the key
        // on the wire.
        writeFrame(message_out, new JSONObject().put("RND", identity_key));
    }

    public void setFile_socket(Socket file_socket) throws IOException {
        this.file_socket = file_socket;
        file_in = new DataInputStream(new BufferedInputStream(file_socket.getInputStream()));
        file_out = new DataOutputStream(new BufferedOutputStream(file_socket.getOutputStream()));
        // Only a client announces its key on the file socket; a server given a file socket sends
        // nothing on it here.
        if (!server) {
            writeFrame(file_out, new JSONObject().put("RND", identity_key));
        }
    }

    /**
     * Starts the reader thread on the client side, since startListen starts it itself. A Thread
     * can only be started once, so this method and startListen must not both run for one instance.
     */
    public void startReply() {
        replySocket.start();
    }

    // Waits for one client; its first frame carries the key its file socket will bring.
    public boolean startListen(int port) {
        try {
            ServerSocket serverSocket;
            // Binding happens under the map lock, so two instances listening on the same port
            // create just one ServerSocket. setReuseAddress lets the port be bound again soon
            // after an earlier socket on it was closed.
            synchronized (servers) {
                serverSocket = servers.get(port);
                if (serverSocket == null) {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(port));
                    servers.put(port, serverSocket);
                }
            }
            // Keeps accepting until one connection sends a readable key frame. A connection that
            // stays silent for 30 s, sends a malformed frame or has no RND field is closed, and
            // the loop goes back to accept.
            while (message_socket == null) {
                Socket socket = serverSocket.accept();
                try {
                    // The 30-second timeout covers only the key frame. It is reset to 0 (no
                    // timeout) because ReplySocket then blocks on this stream between messages for
                    // as long as needed.
                    socket.setSoTimeout(30000);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    identity_key = readFrame(in).getString("RND");
                    socket.setSoTimeout(0);
                    // The same buffered stream that read the key is kept, since it may already
                    // hold bytes of later frames.
                    message_in = in;
                    message_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    message_socket = socket;
                } catch (Exception e) {
                    Logger.log(false, e);
                    socket.close();
                }
            }
            // server is set only once a connection is in place, and then the reader thread starts.
            // An IOException from bind or accept returns false, and no thread is started.
            server = true;
            replySocket.start();
            return true;
        } catch (IOException e) {
            Logger.log(false, e);
            return false;
        }
    }

    public void setSocketHandler(SocketHandler socketHandler) {
        this.socketHandler = socketHandler;
    }

    public void setController(HomeCr controller) {
        this.controller = controller;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Closing the sockets also makes a readFrame blocked in ReplySocket fail, which ends its loop.
     */
    public void shutDown() {
        try {
            if (message_socket != null) {
                message_socket.close();
            }
            if (file_socket != null) {
                file_socket.close();
            }
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Builds the whole frame in one array and writes it under the stream's lock, so frames written
     * through this method do not interleave. The frame is a 4-byte big-endian length followed by
     * the UTF-8 JSON. Example: {"type":"R"} is 12 bytes, so the frame is 00 00 00 0C followed by
     * those 12 bytes.
     */
    static void writeFrame(DataOutputStream out, JSONObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
            out.flush();
        }
    }

    /**
     * Reads the 4-byte length written by writeFrame, then exactly that many bytes. readFully
     * blocks until every byte arrives and throws EOFException if the stream ends first, which ends
     * ReplySocket's loop.
     */
    static JSONObject readFrame(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Queues the message and drains the queue at once on the caller's thread, so it goes out
     * behind anything a SendMessage constructor queued earlier.
     */
    void send(JSONObject json) {
        messageQueue.add(json);
        flush();
    }

    /**
     * Drains under the queue's lock, so only one thread writes at a time and messages leave in
     * queue order. If the write fails or there is no message socket yet, the error is logged, that
     * message is dropped, and the loop goes on with the rest.
     */
    void flush() {
        synchronized (messageQueue) {
            JSONObject json;
            while ((json = messageQueue.poll()) != null) {
                try {
                    if (message_out == null) {
                        throw new IOException("Not connected");
                    }
                    writeFrame(message_out, json);
                } catch (IOException e) {
                    Logger.log(false, e);
                }
            }
        }
    }

    /**
     * Dispatches one received frame by its type. Most types have two halves: when server is set,
     * the frame is a request to answer or carry out; otherwise it is the answer, passed to the
     * controller or to the MessageHandler if one is set. Any exception, including a missing JSON
     * field, goes back to ReplySocket, which logs it and keeps reading.
     */
    private void handle(JSONObject json) throws Exception {
        String type = json.getString("type");
        MessageHandler messageHandler = replySocket.messageHandler;
        switch (type) {
            // Handshake: each side registers the peer as a contact, and the server answers with
            // its own H so that the client registers the server in turn.
            case "H":
                contact = makeContact(json);
                controller.addContact(contact);
                if (server) {
                    new SendMessage("H").start();
                }
                break;
            case "UP":
                contact = makeContact(json);
                controller.updateContact(contact);
                break;
            case "L":
                // Log entries use the contact set by the last H or UP, so an L arriving before any
                // handshake passes a null contact.
                controller.addLog(json.getString("action"), contact, json.getString("item_id"), json.optString("info", null));
                break;
            case "M":
                controller.chatPanel.addChatMessage(json.getString("value"), contact);
                break;
            case "CC":
                // Stores a chat message from the given user_id to this connection's contact.
                // contact must already be set by H or UP; otherwise getUser_id throws and the
                // frame is only logged.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `messages`(`from_id`, `to_id`, `body`) VALUES (?,?,?)");
                statement.setInt(1, json.getInt("user_id"));
                statement.setInt(2, contact.getUser_id());
                statement.setString(3, json.getString("text"));
                statement.executeUpdate();
                break;
            case "OF":
                // Keeps the address it receives in AdminHandler.officerIP, then connects to it,
                // reporting through the ofc_ controls of the controller.
                AdminHandler.officerIP = json.getString("value");
                new LoginUtilities(controller.ofc_progress, controller.ofc_ok, controller.ofc_retry, false).connectOfficer(AdminHandler.officerIP);
                break;
            case "SC":
                // Container.controller may not exist yet, or may not have created sanctionCr yet,
                // hence the null checks before refreshing.
                Container.max_sanction = json.getInt("value");
                if (Container.controller != null && Container.controller.sanctionCr != null) {
                    Container.controller.sanctionCr.refreshMaxSanction();
                }
                break;
            case "CU":
                // The server replies with its whole USD rate table. The client merges the received
                // rates into its own table and rebuilds the CAD rates from it; an empty table
                // leaves local rates untouched. Example: rates {"EUR":0.9} overwrites only EUR and
                // keeps every other entry.
                if (server) {
                    send(new JSONObject().put("type", "CU").put("rates", new JSONObject(Currencies.USDCurrencies)));
                } else {
                    JSONObject rates = json.getJSONObject("rates");
                    if (!rates.isEmpty()) {
                        for (String key : rates.keySet()) {
                            Currencies.USDCurrencies.put(key, rates.getDouble(key));
                        }
                        Currencies.makeCadCurrencies();
                        if (controller != null) {
                            controller.updateCurrencies();
                        }
                    }
                }
                break;
            case "ORG":
                // The server wraps the value of ProfileHelper.getORG() in a one-element array; the
                // client hands that array on with id 0.
                if (server) {
                    send(new JSONObject().put("type", "ORG").put("data", new JSONArray().put(ProfileHelper.getORG())));
                } else if (messageHandler != null) {
                    messageHandler.messageReceived(type, 0, json.getJSONArray("data"));
                }
                break;
            case "RH":
                // Folder listing: the server echoes the request's id, so the client can tell which
                // request the listing answers.
                if (server) {
                    send(new JSONObject().put("type", "RH").put("id", json.getInt("id")).put("data", listFiles(json)));
                } else if (messageHandler != null) {
                    messageHandler.messageReceived(type, json.getInt("id"), json.getJSONArray("data"));
                }
                break;
            case "R":
                // R carries no data; the server sends it once an uploaded file has been received
                // (see SF).
                if (messageHandler != null) {
                    messageHandler.messageReceived(type, 0, new JSONArray());
                }
                break;
            case "RFR":
                // Asks about a file in the recycler. The server sends the request back with length
                // set to the file's size, or -1 if it is not a regular file. The client then
                // either calls dismissWait or hands the name, length and location to the
                // controller.
                if (server) {
                    // Each part is checked for ".." segments before it is joined into a path.
                    checkPart(json.getString("file_type"));
                    checkPart(json.getString("folder"));
                    checkPart(json.getString("name"));
                    File file = new File(FileHelper.getRecyclerPath(json.getString("file_type"), json.getString("folder"), json.getInt("id")), json.getString("name"));
                    // json is the received object itself with length added, so the client gets
                    // back every field it sent.
                    send(json.put("length", file.isFile() ? file.length() : -1));
                } else if (json.getLong("length") < 0) {
                    // Platform.runLater is needed because handle runs on the ReplySocket thread,
                    // not the JavaFX application thread.
                    Platform.runLater(() -> Container.controller.dismissWait());
                } else {
                    controller.processRHFile(json.getString("name"), json.getLong("length"), json.getString("file_type"), json.getString("folder"), json.getInt("id"));
                }
                break;
            case "RF":
                if (server) {
                    // Download: the server only queues the bytes on the file socket. The client
                    // must already have queued a matching ReceiveFiles, since the bytes carry no
                    // name.
                    new SendFile(filePath(json)).start();
                }
                break;
            case "SF":
                if (server) {
                    // Upload: the server queues a receive into the path the request names. Once
                    // the receive ends, whether it succeeded or failed, the callback sends R to
                    // tell the client.
                    new ReceiveFiles(filePath(json), json.getLong("length"), false, () -> new SendMessage("R").start()).start();
                }
                break;
            case "DF":
                if (server) {
                    // Deleting moves the file into the item's recycler folder instead of removing
                    // it. The info of the log entry is the name the file got there, which may
                    // carry a counter prefix. Example: file type Document and folder Report give
                    // the log type DDR.
                    String fileType = json.getString("file_type"), folder = json.getString("folder");
                    int id = json.getInt("id");
                    String path = filePath(json);
                    // A file that is already gone is skipped, with no log entry.
                    if (new File(path).exists()) {
                        String dest = FileHelper.mover(path, FileHelper.getRecyclerPath(fileType, folder, id), json.getString("name"));
                        // same log types as the manager's own deletions: DIP, DDP, DIE, DDE, DDR
                        controller.addLog("D" + fileType.charAt(0) + folder.charAt(0), contact, "" + id, dest);
                    }
                }
                break;
            case "DFO":
                // Moves a whole item folder into the recycler. For every folder except Report, the
                // matching IDCard folder is recycled too.
                if (server) {
                    String folder = json.getString("folder");
                    checkPart(folder);
                    checkPart(json.getString("file_type"));
                    FileHelper.moveFolderRecycler(json.getString("file_type"), folder, json.getInt("id"));
                    if (!folder.equals("Report")) {
                        FileHelper.moveFolderRecycler("IDCard", folder, json.getInt("id"));
                    }
                }
                break;
            case "HF":
                if (server) {
                    checkPart(json.getString("file_type"));
                    // Copies the item's current IDCard and Document files into history entry
                    // history_id. The value sent as file_type is passed to copyHistory as its
                    // folder argument.
                    FileHelper.copyHistory(json.getInt("id"), json.getString("file_type"), json.getInt("history_id"));
                }
                break;
            case "SANC":
                if (server) {
                    // The answer is not sent from this method but from the searcher's callback,
                    // which wraps the status in a SANC message.
                    SanctionSearcher sanctionSearcher = new SanctionSearcher();
                    sanctionSearcher.setSanctionHandler(status -> send(new JSONObject().put("type", "SANC").put("value", status)));
                    sanctionSearcher.searchOnline(json.optString("name"), json.optString("gname"), json.optString("country"), json.optString("dob"), json.getBoolean("entity"), json.getBoolean("pep"));
                } else if (messageHandler != null) {
                    messageHandler.sanctionAnswered(json.getString("value"));
                }
                break;
            case "LOGIN":
                if (server) {
                    // The server checks the credentials; the client receives the logged flag, a
                    // message and the database user name and password.
                    checkLogin(json.getString("username"), json.getString("password"));
                } else if (messageHandler != null) {
                    messageHandler.loginStatus(json.getBoolean("logged"), json.getString("message"), json.getString("user_db"), json.getString("pass_db"));
                }
                break;
            default:
                System.out.println("Wrong message type: " + type);
                break;
        }
    }

    /**
     * Looks up the display name for the peer's user_id. If the query fails or finds no row, the
     * contact gets an empty name. The address is read from message_socket, so it must be
     * connected.
     */
    private Contact makeContact(JSONObject json) {
        String name = "";
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `name` FROM `users` WHERE `id`=? limit 1");
            statement.setInt(1, json.getInt("user_id"));
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                name = rs.getString("name");
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return new Contact(json.getInt("user_id"), json.getInt("role_id"), json.getInt("officer_id"), name,
                message_socket.getInetAddress().getHostAddress(), this);
    }

    /**
     * Always sends one reply. It starts as a failure with message WRONG. If a user matches the
     * username and the SHA-512 of the password, it becomes OK with the database credentials; a
     * database error leaves logged false with message ERROR.
     */
    private void checkLogin(String username, String password) {
        JSONObject json = new JSONObject().put("type", "LOGIN").put("logged", false).put("message", "WRONG").put("user_db", "").put("pass_db", "");
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `id` FROM `users` WHERE `username`=? and `password`=? limit 1");
            statement.setString(1, username);
            statement.setString(2, Container.makeSHA512(password));
            if (statement.executeQuery().next()) {
                json.put("logged", true).put("message", "OK").put("user_db", ProfileHelper.getUserNameDB()).put("pass_db", ProfileHelper.getPasswordDB());
            }
        } catch (Exception e) {
            Logger.log(true, e);
            json.put("message", "ERROR");
        }
        send(json);
    }

    /**
     * Picks the location from the request: the recycler when recycler is true, a history entry
     * when history_id is above 0, otherwise the live store. optBoolean and optInt give false and 0
     * when the field is absent, so a plain request resolves to the live store, for example
     * Document/Report/7/a.pdf under the root folder.
     */
    private String filePath(JSONObject json) {
        String fileType = json.getString("file_type"), folder = json.getString("folder"), name = json.getString("name");
        checkPart(fileType);
        checkPart(folder);
        checkPart(name);
        int id = json.getInt("id");
        if (json.optBoolean("recycler")) {
            return FileHelper.getRecyclerPath(fileType, folder, id) + File.separator + name;
        }
        if (json.optInt("history_id") > 0) {
            return FileHelper.getHistoryFilePath(fileType, folder, id, json.getInt("history_id"), name);
        }
        return FileHelper.getFilePath(fileType, folder, id, name, false);
    }

    /**
     * Splits on both slash kinds, so a part such as "a/../b" or "..\x" is refused whichever
     * separator it uses, as is ".." itself; the exception reaches handle's caller and the request
     * gets no reply.
     */
    private static void checkPart(String part) {
        for (String segment : part.split("[/\\\\]")) {
            if (segment.equals("..")) {
                throw new IllegalArgumentException("Invalid path part: " + part);
            }
        }
    }

    // [{name, length, picture}], picture: base64 thumbnail of an image, "0" otherwise
    private JSONArray listFiles(JSONObject json) {
        // Logo lists only logo.png in the root folder. Otherwise a history_id of 0 lists the live
        // folder and any other value lists that history entry. history_id must be present here,
        // unlike in filePath.
        String fileType = json.getString("file_type"), folder = json.getString("folder");
        checkPart(fileType);
        checkPart(folder);
        int id = json.getInt("id"), history_id = json.getInt("history_id");
        File[] files;
        if (fileType.equals("Logo")) {
            files = new File[]{new File(FileHelper.getFilePath("", "", 0, "logo.png", false))};
        } else if (history_id == 0) {
            files = new File(FileHelper.getFilePath(fileType, folder, id, "", false)).listFiles();
        } else {
            files = new File(FileHelper.getHistoryFilePath(fileType, folder, id, history_id, "")).listFiles();
        }
        JSONArray jsonArray = new JSONArray();
        // listFiles returns null when the folder does not exist or cannot be read, which yields an
        // empty listing.
        if (files != null) {
            for (File file : files) {
                // Subfolders and names ending in .db are left out; this also drops a logo.png that
                // is not there.
                if (file.isFile() && !file.getName().endsWith(".db")) {
                    jsonArray.put(new JSONObject().put("name", file.getName()).put("length", file.length()).put("picture", thumbnail(file)));
                }
            }
        }
        return jsonArray;
    }

    /**
     * Only names ending in png, jpg or jpeg are decoded. Anything else, an image ImageIO cannot
     * decode, or a read error gives "0". Images are scaled to at most 192 pixels wide, keeping the
     * aspect ratio, and returned as a base64 PNG.
     */
    private String thumbnail(File file) {
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".png") && !name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
            return "0";
        }
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                return "0";
            }
            int width = Math.min(192, image.getWidth());
            // Example: a 4000x3000 image gives width 192 and height 3000*192/4000 = 144, while a
            // 100x50 image stays 100x50. Multiplying before dividing keeps integer precision, and
            // max(1, ...) stops a very wide, flat image from getting height 0.
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            Logger.log(false, e);
            return "0";
        }
    }

    /**
     * A daemon thread, so an open connection does not keep the JVM running.
     */
    public class ReplySocket extends Thread {
        /**
         * Receives the client-side answers; handle skips delivery while it is null.
         */
        MessageHandler messageHandler;

        public ReplySocket() {
            setDaemon(true);
        }

        public void setMessageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
        }

        @Override
        public void run() {
            try {
                // Reads until the stream fails or closes. A frame that fails in handle is logged
                // and reading goes on, so one bad message does not drop the connection.
                while (true) {
                    JSONObject json = readFrame(message_in);
                    try {
                        handle(json);
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
            } catch (IOException e) {
                Logger.log(false, e);
            }
            // On disconnect: closes both sockets, removes this connection from AdminHandler.ioList
            // if that list exists, then notifies the SocketHandler.
            shutDown();
            if (AdminHandler.ioList != null) {
                AdminHandler.ioList.remove(SocketIO.this);
            }
            if (socketHandler != null) {
                socketHandler.disconnected();
            }
        }
    }

    /**
     * Each constructor queues its message at once, on the constructing thread, so messages keep
     * their creation order however the threads are later scheduled. run only drains the queue: the
     * first flush to run may send other instances' messages, and later ones find the queue empty.
     */
    public class SendMessage extends Thread {

        public SendMessage(String type) {
            JSONObject json = new JSONObject().put("type", type);
            // H and UP carry this instance's own user, role and officer ids, which the receiver's
            // makeContact turns into a Contact.
            if (type.equals("H") || type.equals("UP")) {
                json.put("user_id", ProfileHelper.myID).put("role_id", ProfileHelper.myRole).put("officer_id", ProfileHelper.myOfficer);
            }
            messageQueue.add(json);
        }

        public SendMessage(String type, String value) {
            messageQueue.add(new JSONObject().put("type", type).put("value", value));
        }

        public SendMessage(String type, int value) {
            messageQueue.add(new JSONObject().put("type", type).put("value", value));
        }

        public SendMessage(String type, int user_id, String text) {
            messageQueue.add(new JSONObject().put("type", type).put("user_id", user_id).put("text", text));
        }

        public SendMessage(String type, String username, String password) {
            messageQueue.add(new JSONObject().put("type", type).put("username", username).put("password", password));
        }

        public SendMessage(String type, String action, String item_id, String info) {
            messageQueue.add(new JSONObject().put("type", type).put("action", action).put("item_id", item_id).put("info", info));
        }

        public SendMessage(String type, String fileType, String folder, int id) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id));
        }

        public SendMessage(String type, String fileType, String folder, int id, int historyId) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id).put("history_id", historyId));
        }

        public SendMessage(String type, String fileType, String folder, int id, String name) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id).put("name", name));
        }

        public SendMessage(String type, String fileType, String folder, int id, String name, long length) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id).put("name", name).put("length", length));
        }

        public SendMessage(String type, String fileType, String folder, int id, String name, int historyId) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id).put("name", name).put("history_id", historyId));
        }

        public SendMessage(String type, String fileType, String folder, int id, String name, boolean recycler) {
            messageQueue.add(new JSONObject().put("type", type).put("file_type", fileType).put("folder", folder).put("id", id).put("name", name).put("recycler", recycler));
        }

        public SendMessage(String type, String name, String gname, String dob, String country, boolean pep, boolean entity) {
            messageQueue.add(new JSONObject().put("type", type).put("name", name).put("gname", gname).put("dob", dob).put("country", country).put("pep", pep).put("entity", entity));
        }

        @Override
        public void run() {
            flush();
        }
    }

    /**
     * Queued at construction for the same reason as SendMessage. run drains every queued send in
     * order under the queue lock, so only one thread writes to the file socket at a time.
     */
    public class SendFile extends Thread {
        final String path;

        public SendFile(String path) {
            this.path = path;
            sendQueue.add(this);
        }

        @Override
        public void run() {
            synchronized (sendQueue) {
                SendFile sendFile;
                while ((sendFile = sendQueue.poll()) != null) {
                    sendFile.send();
                }
            }
        }

        /**
         * Writes an 8-byte length followed by the file's bytes, or -1 alone when the path is not a
         * regular file, so the receiver always gets a header it can act on. With no file socket
         * nothing is written and the error is logged.
         */
        void send() {
            try {
                if (file_out == null) {
                    throw new IOException("No file socket");
                }
                File file = new File(path);
                if (!file.isFile()) {
                    file_out.writeLong(-1);
                } else {
                    file_out.writeLong(file.length());
                    Files.copy(file.toPath(), file_out);
                }
                file_out.flush();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }

    /**
     * Counterpart of SendFile. Instances must be queued in the same order as the sends on the
     * other side, because each one takes the next length and bytes from the file socket.
     */
    public class ReceiveFiles extends Thread {
        final String path;
        /**
         * When true, the finished file is opened with FileHelper.openFile.
         */
        final boolean open;
        /**
         * Called when the receive ends, even after a failure; without one, dismissWait runs on the
         * UI thread instead.
         */
        final FileHandler fileHandler;

        public ReceiveFiles(String path, long length, boolean open) {
            this(path, length, open, null);
        }

        // the length is also sent ahead of the bytes, and that one is used
        public ReceiveFiles(String path, long length, boolean open, FileHandler fileHandler) {
            this.path = path;
            this.open = open;
            this.fileHandler = fileHandler;
            receiveQueue.add(this);
        }

        @Override
        public void run() {
            synchronized (receiveQueue) {
                ReceiveFiles receiveFiles;
                while ((receiveFiles = receiveQueue.poll()) != null) {
                    receiveFiles.receive();
                }
            }
        }

        void receive() {
            try {
                if (file_in == null) {
                    throw new IOException("No file socket");
                }
                // -1 means the sender had no such file: nothing is written, and the callback below
                // still runs.
                long left = file_in.readLong();
                if (left >= 0) {
                    File file = new File(path);
                    // Parent folders are created so that the file can be written into an item
                    // folder that does not yet exist locally.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        while (left > 0) {
                            // Never reads past the bytes still owed, so the header of the next
                            // transfer stays in the stream. Example: 20000 bytes arrive through
                            // reads of at most 8192, 8192 and the remaining 3616.
                            int length = file_in.read(buffer, 0, (int) Math.min(buffer.length, left));
                            // The stream ended before the announced length; the EOFException is
                            // logged and the callback still runs.
                            if (length == -1) {
                                throw new EOFException();
                            }
                            out.write(buffer, 0, length);
                            left -= length;
                        }
                    }
                    if (open) {
                        FileHelper.openFile(path, false);
                    }
                }
            } catch (IOException e) {
                Logger.log(false, e);
            }
            // Runs after success and after failure alike, so whoever waits on this transfer is
            // always released.
            if (fileHandler != null) {
                fileHandler.fileReceived();
            } else {
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }
}
