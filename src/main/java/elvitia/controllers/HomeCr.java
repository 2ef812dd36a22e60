/*
 * Runs the home dashboard pane. It loads a role-specific layout, wires the status indicators,
 * counters, notification bell, chat panel and contact list, and keeps them current. Networking
 * depends on ProfileHelper.myRole: role 1 hosts a message listener, a file listener and a UDP
 * responder, role 3 connects out to the host from ProfileHelper.getIp(), and role 2 does both.
 * Socket callbacks such as addContact, updateContact, addLog and socketDisconnected can arrive
 * from background threads, and each visual change is posted to the JavaFX thread with
 * Platform.runLater. Currency pairs read from the converse table become tiles, recalculated from
 * USD-based rates that role 1 fetches over HTTP and other roles request with CU, at load and then
 * every ten minutes.
 */
package elvitia.controllers;

import elvitia.io.SocketIO;
import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.model.Contact;
import elvitia.model.CurrencyPair;
import elvitia.model.Notif;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.utility.ChatPanel;
import elvitia.utility.GoManager;
import elvitia.utility.LoginUtilities;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import static elvitia.lang.LangLoader.texts;

public class HomeCr extends AnchorPane {

    /**
     * Status widgets for the file and message link (file_*) and, in the role 3 layout only, the
     * ofc_* link. The connection code switches each group between spinner, ok icon and retry
     * button.
     */
    public ProgressIndicator file_progress, ofc_progress;
    public ImageView file_ok, db_ok, ofc_ok;
    public Button file_retry, ofc_retry;
    /**
     * Created at the end of findNodes. Contact rows call prepareChat on it, so no contact row may
     * be built before findNodes has run.
     */
    public ChatPanel chatPanel;
    Parent parent;
    /**
     * Looked up lazily, on first use, from the content of the #log_cont and #cont_cont scroll
     * panes.
     */
    VBox log_cont, cont_cont;
    HBox currency_cont;
    StackPane home_notif, chat_cleaner, oa_butt;
    /**
     * Kept in the same order as the rows in cont_cont, because updateContact and
     * socketDisconnected use a list index as the row index. It is created on the first addContact,
     * so it stays null until a contact arrives.
     */
    List<Contact> contactList;
    /**
     * Replaced by reloadCurrencies. Entry i matches the i-th tile in currency_cont.
     */
    List<CurrencyPair> currencyPairList;
    /**
     * Started once, on the first reloadCurrencies, and never replaced.
     */
    updateCurrencies updateThread;
    boolean updating;
    /**
     * Compared by identity in socketDisconnected to post a disconnect line into the open chat, and
     * cleared there.
     */
    SocketIO current_user;
    /**
     * Shared with ChatPanel and filled from background threads by the startup checks. The bell
     * stays in its alert state while this list is non-empty.
     */
    List<Notif> notifList;

    /**
     * Flipped after each log row, so alternate rows get the extra background chosen by
     * ProfileHelper.isDark.
     */
    boolean gray_log = false;

    /**
     * Role 3 gets the counter layout and all other roles the standard one. If loading fails the
     * constructor returns early and every later field stays null. notifList must exist before
     * findNodes, because ChatPanel receives it and the startup checks add to it. findNodes must
     * run before connectSockets, which toggles file_retry and file_progress.
     */
    public HomeCr() {
        try {
            parent = Resolution.uiLoader.loadFXML(ProfileHelper.myRole == 3 ? "view/controller_home_counter.fxml" : "view/controller_home.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        notifList = new ArrayList<>();
        findNodes();
        connectSockets(false);
        // Needs parent and DBHandler.dbc; its query runs on the calling thread.
        reloadCurrencies();
    }

    /**
     * Builds a contact row on the JavaFX thread and appends it together with the contact, which
     * keeps cont_cont and contactList aligned. With role 1 it also passes local IPs between a
     * contact and the contact linked through its officer id.
     */
    public void addContact(Contact contact) {
        // On the first call this resolves the row container and starts the list on the caller's
        // thread, before any of the posted work below runs.
        if (cont_cont == null) {
            cont_cont = (VBox) ((ScrollPane) parent.lookup("#cont_cont")).getContent();
            contactList = new ArrayList<>();
        }
        Platform.runLater(() -> {
            try {
                HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_contact.fxml");
                ImageView user_pic = (ImageView) pane.lookup("#user_pic");
                Label user_name = (Label) pane.lookup("#user_name");
                Label user_role = (Label) pane.lookup("#user_role");
                ImageView disconnect = (ImageView) pane.lookup("#disc");
                user_pic.setImage(contact.getImage());
                user_name.setText(contact.getName());
                user_role.setText(contact.getRoleSTR());
                // Clicking the disconnect icon shuts the contact's socket. The event is consumed
                // so the row's own click handler does not also open the chat.
                disconnect.setOnMouseClicked(event -> {
                    contact.getSocketIO().shutDown();
                    event.consume();
                });
                // Clicking anywhere else on the row opens the chat for this contact's socket.
                pane.setOnMouseClicked(event -> chatPanel.prepareChat(contact.getSocketIO()));
                cont_cont.getChildren().add(pane);
                // Pairing runs for role 1 only. A contact with officer id 0 is sent to the first
                // listed contact whose officer id equals its user id; any other contact receives
                // the local IP of each listed contact whose user id equals its officer id.
                // Example: user 7 with officer id 0 arrives while user 12 with officer id 7 is
                // listed, so user 12's socket gets OF with user 7's IP.
                if (ProfileHelper.myRole == 1) {
                    if (contact.getOfficer_id() == 0) {
                        for (Contact counter : contactList) {
                            if (counter.getOfficer_id() == contact.getUser_id()) {
                                counter.getSocketIO().new SendMessage("OF", contact.getLocalIP()).start();
                                break;
                            }
                        }
                    } else {
                        for (Contact officer : contactList) {
                            if (officer.getUser_id() == contact.getOfficer_id()) {
                                contact.getSocketIO().new SendMessage("OF", officer.getLocalIP()).start();
                            }
                        }
                    }
                }
                // Added after the row, inside the same posted block, so contactList never gets
                // ahead of cont_cont. Because the loops above run first, a new contact is paired
                // only with contacts already listed.
                contactList.add(contact);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Replaces the stored contact that has the same user id and rebuilds its row at the same
     * index. The index search runs on the caller's thread and the row swap runs later on the
     * JavaFX thread, which relies on the list and the rows staying aligned.
     */
    public void updateContact(Contact contact) {
        int pos;
        for (pos = 0; pos < contactList.size(); pos++) {
            if (contactList.get(pos).getUser_id() == contact.getUser_id()) {
                contactList.set(pos, contact);
                break;
            }
        }
        // Copied into a final variable for the lambda; it holds the index where the loop stopped.
        int finalPos = pos;
        Platform.runLater(() -> {
            try {
                HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_contact.fxml");
                ImageView user_pic = (ImageView) pane.lookup("#user_pic");
                Label user_name = (Label) pane.lookup("#user_name");
                Label user_role = (Label) pane.lookup("#user_role");
                ImageView user_dis = (ImageView) pane.lookup("#disc");
                user_pic.setImage(contact.getImage());
                user_name.setText(contact.getName());
                user_role.setText(contact.getRoleSTR());
                pane.setOnMouseClicked(event -> chatPanel.prepareChat(contact.getSocketIO()));
                user_dis.setOnMouseClicked(event -> {
                    contact.getSocketIO().shutDown();
                    event.consume();
                });
                // The row is replaced in place rather than removed and re-added, so it keeps its
                // position in the column.
                cont_cont.getChildren().set(finalPos, pane);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Records an activity entry and shows it at the top of the log column. Only role 1 writes it
     * to user_logs. A null contact means the local user's own action: it is stored with
     * ProfileHelper.myID and officer id 0, and shown with texts[421] and picture 1.
     */
    public void addLog(String type, Contact contact, String item_id, String info) {
        if (log_cont == null) {
            log_cont = (VBox) ((ScrollPane) parent.lookup("#log_cont")).getContent();
        }
        // The insert runs on the caller's thread before the UI update. A failing insert is only
        // logged, and the row is still shown.
        if (ProfileHelper.myRole == 1) {
            try {
                List<Pair<String, Object>> columns = new ArrayList<>();
                if (contact != null) {
                    columns.add(new Pair<>("user_id", contact.getUser_id()));
                    columns.add(new Pair<>("type", type));
                    columns.add(new Pair<>("item_id", item_id));
                    columns.add(new Pair<>("officer_id", contact.getOfficer_id()));
                } else {
                    columns.add(new Pair<>("user_id", ProfileHelper.myID));
                    columns.add(new Pair<>("type", type));
                    columns.add(new Pair<>("item_id", item_id));
                    columns.add(new Pair<>("officer_id", 0));
                }
                // When info is null the info column is left out of the insert entirely.
                if (info != null) {
                    columns.add(new Pair<>("info", info));
                }
                // DBHandler.insert receives the target table and the column name and value pairs.
                DBHandler.insert("user_logs", columns);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        Platform.runLater(() -> {
            try {
                // New rows go to index 0, so the last row is the oldest and is the one trimmed.
                // The check runs before adding, so the column settles at 21 rows: 21 rows, remove
                // one to get 20, add one to get 21.
                if (log_cont.getChildren().size() > 20) {
                    log_cont.getChildren().remove(log_cont.getChildren().size() - 1);
                }
                HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_user_log.fxml");
                // Children are read by position, so the item_user_log layout must keep icon box,
                // action, subject id, user box, date and info in this order.
                StackPane ico_cont = (StackPane) pane.getChildren().get(0);
                ImageView ico = (ImageView) ico_cont.getChildren().get(0);
                Label action = (Label) pane.getChildren().get(1);
                Label subjID = (Label) pane.getChildren().get(2);
                HBox user = (HBox) pane.getChildren().get(3);
                ImageView user_pic = (ImageView) user.getChildren().get(0);
                Label user_name = (Label) user.getChildren().get(1);
                Label date = (Label) pane.getChildren().get(4);
                Label infoL = (Label) pane.getChildren().get(5);
                subjID.setText(item_id);
                // contact == null is passed as isMine, which stops the local user's own actions
                // from refreshing other open views.
                fillLogUI(type, ico_cont, ico, action, contact == null);
                if (contact != null) {
                    user_name.setText(contact.getName());
                    user_pic.setImage(contact.getImage());
                } else {
                    user_name.setText(texts[421]);
                    user_pic.setImage(ProfileHelper.getPicture(1));
                }
                date.setText(Container.getFullNOW());
                // gray_log is flipped for every row, so the styling keeps alternating even after
                // old rows are trimmed.
                if (gray_log) {
                    pane.setStyle(pane.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
                }
                gray_log = !gray_log;
                // Only rows that carry info become clickable, and a click opens the stored file
                // named by info.
                if (info != null) {
                    infoL.setText(info);
                    infoL.setOnMouseClicked(event -> openLogFile(type, item_id, info));
                }
                // Index 0 puts the newest entry on top.
                log_cont.getChildren().add(0, pane);
            } catch (IOException e1) {
                Logger.log(true, e1);
            }
        });
    }

    private void openLogFile(String type, String item_id, String info) {
        String folder_folder = "";
        // A third character outside E, P and R leaves the folder name empty.
        switch (type.charAt(2)) {
            case 'E':
                folder_folder = "Entity";
                break;
            case 'P':
                folder_folder = "Person";
                break;
            case 'R':
                folder_folder = "Report";
                break;
        }
        String type_folder = type.charAt(1) == 'I' ? "IDCard" : "Document";
        if (ProfileHelper.myRole == 1) {
            // item_id must hold an integer for Integer.parseInt.
            String path = FileHelper.getRecyclerPath(type_folder, folder_folder, Integer.parseInt(item_id)) + File.separator + info;
            FileHelper.openFile(path, false);
        } else {
            // The wait overlay is posted before the request goes out.
            Platform.runLater(() -> Container.controller.showWait());
            AdminHandler.managerIO.new SendMessage("RFR", type_folder, folder_folder, Integer.parseInt(item_id), info).start();
        }
    }

    /**
     * Shows the spinner, then sets up networking by role. Role 1 only hosts servers and returns.
     * Role 2 hosts on a call with renew false and also connects out. Role 3 only connects out.
     * With renew true, any existing manager connection is shut down and replaced.
     */
    public void connectSockets(boolean renew) {
        file_retry.setVisible(false);
        file_retry.setPrefWidth(0);
        file_progress.setVisible(true);
        file_progress.setPrefWidth(40);
        if (ProfileHelper.myRole == 1) {
            makeServer();
            return;
        }
        if (ProfileHelper.myRole == 2 && !renew) {
            makeServer();
        }
        // Connection work runs on a virtual thread, so the blocking connects (up to 30 s each)
        // stay off the JavaFX thread and this method returns at once.
        Thread.startVirtualThread(() -> {
            if (renew && AdminHandler.managerIO != null) {
                AdminHandler.managerIO.shutDown();
                AdminHandler.managerIO = null;
            }
            // If a manager connection already exists and renew is false, no sockets are opened;
            // the code goes straight to marking the link ok and sending H.
            if (AdminHandler.managerIO == null) {
                AdminHandler.managerIO = new SocketIO();
                try {
                    // InetAddress.getByName resolves a name or a literal address and throws
                    // UnknownHostException, an IOException, when it cannot.
                    InetAddress serverAddr = InetAddress.getByName(ProfileHelper.getIp());
                    // Two sockets go to the same host, 20241 for messages and 20242 for files.
                    // Both must connect, in this order, before the SocketIO is given them and
                    // started.
                    SocketAddress socketAddressMessage = new InetSocketAddress(serverAddr, 20241);
                    Socket socketMessage = new Socket();
                    socketMessage.setReuseAddress(true);
                    socketMessage.connect(socketAddressMessage, 30000);
                    // A read timeout of 0 means reads on this socket block without limit.
                    socketMessage.setSoTimeout(0);
                    SocketAddress socketAddressFile = new InetSocketAddress(serverAddr, 20242);
                    Socket socketFile = new Socket();
                    socketFile.setReuseAddress(true);
                    socketFile.connect(socketAddressFile, 30000);
                    socketFile.setSoTimeout(0);
                    AdminHandler.managerIO.setMessage_socket(socketMessage);
                    AdminHandler.managerIO.setFile_socket(socketFile);
                    AdminHandler.managerIO.startReply();
                } catch (IOException e) {
                    Platform.runLater(() -> {
                        file_progress.setVisible(false);
                        file_progress.setPrefWidth(0);
                        file_retry.setVisible(true);
                        file_retry.setPrefWidth(80);
                    });
                    Logger.log(false, e);
                    return;
                }
            }
            Platform.runLater(() -> {
                file_progress.setVisible(false);
                file_progress.setPrefWidth(0);
                file_ok.setVisible(true);
            });
            // Handler and controller are attached only after the link is up; the disconnect
            // callback feeds socketDisconnected.
            AdminHandler.managerIO.setSocketHandler(() -> socketDisconnected(AdminHandler.managerIO));
            AdminHandler.managerIO.setController(this);
            // H is sent once the link is ready.
            AdminHandler.managerIO.new SendMessage("H").start();
        });
    }

    /**
     * Looks up every widget in the loaded layout and wires its handlers. Layout ids differ by
     * role, so the lookups for ofc_*, the counters, oa_butt and chat_cleaner are guarded by role.
     * It also starts the background counts and notification checks, and builds the chat panel
     * last.
     */
    private void findNodes() {
        file_progress = (ProgressIndicator) parent.lookup("#file_wait");
        file_ok = (ImageView) parent.lookup("#file_ok");
        file_retry = (Button) parent.lookup("#file_retry");
        // Retry resets the spinner and hands reconnection to LoginUtilities, passing the file
        // widgets.
        file_retry.setOnMouseClicked(event -> {
            file_retry.setVisible(false);
            file_retry.setPrefWidth(0);
            file_progress.setVisible(true);
            file_progress.setPrefWidth(40);
            LoginUtilities loginUtilities = new LoginUtilities(file_progress, file_ok, file_retry, false);
            loginUtilities.reConnectSockets();
        });

        db_ok = (ImageView) parent.lookup("#db_ok");
        if (ProfileHelper.myRole == 3) {
            ofc_progress = (ProgressIndicator) parent.lookup("#ofc_wait");
            ofc_ok = (ImageView) parent.lookup("#ofc_ok");
            ofc_retry = (Button) parent.lookup("#ofc_retry");
            ofc_retry.setOnMouseClicked(event -> {
                ofc_retry.setVisible(false);
                ofc_retry.setPrefWidth(0);
                ofc_progress.setVisible(true);
                // A preferred width of -1 returns the spinner to its computed size.
                ofc_progress.setPrefWidth(-1);
                LoginUtilities loginUtilities = new LoginUtilities(file_progress, file_ok, file_retry, false);
                loginUtilities.connectOfficer(AdminHandler.officerIP);
            });
        }

        // Roles 2 and 3 show the file server indicator dimmed.
        if (ProfileHelper.myRole == 2 || ProfileHelper.myRole == 3) {
            parent.lookup("#file_server").setOpacity(0.5);
        }

        // Subscription badge bands: fewer than 10 days, fewer than 30, up to 60, or more, each
        // with its own color. For example 45 days falls in the third band (#32D59C). Styles are
        // appended to the node's existing style.
        if (ProfileHelper.myRole == 1) {
            refreshBackupDays();
            HBox pane = (HBox) parent.lookup("#subs_count");
            pane.setOnMouseClicked(event -> openLink("payments"));
            Label counter = (Label) pane.getChildren().get(0);
            counter.setText("" + AdminHandler.expire_day);
            if (AdminHandler.expire_day < 10) {
                pane.setStyle(pane.getStyle() + "-fx-background-color: #FC4950;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FC4950;");
            } else if (AdminHandler.expire_day < 30) {
                pane.setStyle(pane.getStyle() + "-fx-background-color:#FBBC05;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FBBC05;");
            } else if (AdminHandler.expire_day <= 60) {
                pane.setStyle(pane.getStyle() + "-fx-background-color:  #32D59C;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill:  #32D59C;");
            } else {
                pane.setStyle(pane.getStyle() + "-fx-background-color: #3CA4E2;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #3CA4E2;");
            }
        }

        if (ProfileHelper.myRole == 1 || ProfileHelper.myRole == 2) {
            refreshReportCount();
            oa_butt = (StackPane) parent.lookup("#oa_butt");
            if (ProfileHelper.myRole == 1) {
                // With max_system 1 the online access button is hidden. Otherwise role 1 starts
                // online access with true and role 2 with false.
                if (AdminHandler.max_system == 1) {
                    oa_butt.setVisible(false);
                } else {
                    oa_butt.setOnMouseClicked(event -> new GoManager().startOnlineAccess(oa_butt, true));
                }
            } else {
                oa_butt.setOnMouseClicked(event -> new GoManager().startOnlineAccess(oa_butt, false));
            }
            // Counts persons plus entities whose next_check has passed, off the JavaFX thread. The
            // bands run the other way from the subscription badge: 0, under 10, under 20, then 20
            // or more. For example 3 persons and 9 entities give 12, shown in #FBBC05.
            Thread.startVirtualThread(() -> {
                try {
                    int person_count = 0;
                    int entity_count = 0;
                    // Each query counts rows whose next_check is at or before the database's
                    // current time.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT COUNT(id) as count FROM `persons` WHERE `next_check` <= NOW()");
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        person_count = rs.getInt("count");
                    }
                    PreparedStatement statement1 = DBHandler.dbc.prepareStatement("SELECT COUNT(id) as count FROM `entities` WHERE `next_check` <= NOW()");
                    ResultSet rs1 = statement1.executeQuery();
                    if (rs1.next()) {
                        entity_count = rs1.getInt("count");
                    }
                    // The node lookup happens on the background thread; only the handler, text and
                    // style changes are posted to the JavaFX thread.
                    HBox pane = (HBox) parent.lookup("#client_count");
                    Label counter = (Label) pane.getChildren().get(0);
                    int total = person_count + entity_count;
                    Platform.runLater(() -> {
                        pane.setOnMouseClicked(event -> Container.controller.searchRiskyPerson());
                        counter.setText("" + total);
                        if (total == 0) {
                            pane.setStyle(pane.getStyle() + "-fx-background-color: #3CA4E2;");
                            counter.setStyle(counter.getStyle() + "-fx-text-fill: #3CA4E2;");
                        } else if (total < 10) {
                            pane.setStyle(pane.getStyle() + "-fx-background-color: #32D59C;");
                            counter.setStyle(counter.getStyle() + "-fx-text-fill: #32D59C;");
                        } else if (total < 20) {
                            pane.setStyle(pane.getStyle() + "-fx-background-color: #FBBC05;");
                            counter.setStyle(counter.getStyle() + "-fx-text-fill: #FBBC05;");
                        } else {
                            pane.setStyle(pane.getStyle() + "-fx-background-color: #FC4950;");
                            counter.setStyle(counter.getStyle() + "-fx-text-fill: #FC4950;");
                        }
                    });
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });
            // Runs three independent checks, each in its own try, so one failed query does not
            // skip the rest. Each adds a Notif of type 1, 2 or 3, which later picks the search
            // showAllNotifs runs on click (expired persons, risky persons, risky entities), and
            // lights the bell.
            Thread.startVirtualThread(() -> {
                try {
                    // Rows with an empty expiry_date are excluded before the date comparison.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("select COUNT(id) as count from persons where `expiry_date` !='' and `expiry_date` <= NOW()");
                    ResultSet rs = statement.executeQuery();
                    if (rs.next() && rs.getInt("count") > 0) {
                        // notifList is appended to from this virtual thread; haveNotif posts its
                        // own UI change.
                        notifList.add(new Notif("Expired ID Card", "There are some persons that have Expired ID Card", 1));
                        haveNotif();
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("select COUNT(id) as count from persons where `next_check` !='' and `next_check` <= NOW()");
                    ResultSet rs = statement.executeQuery();
                    if (rs.next() && rs.getInt("count") > 0) {
                        notifList.add(new Notif("Risk Assessment", "There are some persons who need to be assessed for risk", 2));
                        haveNotif();
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("select COUNT(id) as count from entities where `next_check` !='' and `next_check` <= NOW()");
                    ResultSet rs = statement.executeQuery();
                    if (rs.next() && rs.getInt("count") > 0) {
                        notifList.add(new Notif("Risk Assessment", "There are some entities who need to be assessed for risk", 3));
                        haveNotif();
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });

            chat_cleaner = (StackPane) parent.lookup("#chat_cleaner");
            // Hover swaps the two stacked icons: child 0 shows while the pointer is inside and
            // child 1 otherwise. The settings, support, conversion and notification buttons use
            // the same pattern.
            chat_cleaner.setOnMouseEntered(event -> {
                ((Node) chat_cleaner.getChildren().get(0)).setVisible(true);
                ((Node) chat_cleaner.getChildren().get(1)).setVisible(false);
            });
            chat_cleaner.setOnMouseExited(event -> {
                ((Node) chat_cleaner.getChildren().get(1)).setVisible(true);
                ((Node) chat_cleaner.getChildren().get(0)).setVisible(false);
            });
            // Fills #home_ip in the background; only roles 1 and 2 run this.
            getIP();
        }

        StackPane home_setts = (StackPane) parent.lookup("#home_setts");
        home_setts.setOnMouseEntered(event -> {
            ((Node) home_setts.getChildren().get(0)).setVisible(true);
            ((Node) home_setts.getChildren().get(1)).setVisible(false);
        });
        home_setts.setOnMouseExited(event -> {
            ((Node) home_setts.getChildren().get(1)).setVisible(true);
            ((Node) home_setts.getChildren().get(0)).setVisible(false);
        });
        // The menu opens 20 px up and left of the click, in screen coordinates.
        home_setts.setOnMouseClicked(event -> showUserPopUp((Node) event.getSource(), event.getScreenX() - 20, event.getScreenY() - 20));

        StackPane home_supp = (StackPane) parent.lookup("#home_supp");
        home_supp.setOnMouseEntered(event -> {
            ((Node) home_supp.getChildren().get(0)).setVisible(true);
            ((Node) home_supp.getChildren().get(1)).setVisible(false);
        });
        home_supp.setOnMouseExited(event -> {
            ((Node) home_supp.getChildren().get(1)).setVisible(true);
            ((Node) home_supp.getChildren().get(0)).setVisible(false);
        });
        home_supp.setOnMouseClicked(event -> openLink("tickets"));

        StackPane home_conv = (StackPane) parent.lookup("#home_conv");
        home_conv.setOnMouseEntered(event -> {
            ((Node) home_conv.getChildren().get(0)).setVisible(true);
            ((Node) home_conv.getChildren().get(1)).setVisible(false);
        });
        home_conv.setOnMouseExited(event -> {
            ((Node) home_conv.getChildren().get(1)).setVisible(true);
            ((Node) home_conv.getChildren().get(0)).setVisible(false);
        });
        home_conv.setOnMouseClicked(event -> Container.controller.showConverse());

        ScrollPane chat_scroll = (ScrollPane) parent.lookup("#chat_cont");
        VBox chat_cont = (VBox) chat_scroll.getContent();
        ImageView chat_pic = ((ImageView) parent.lookup("#chat_pic"));
        Label chat_name = ((Label) parent.lookup("#chat_name"));
        // The profile picture is loaded off the JavaFX thread and only set on it.
        Thread.startVirtualThread(() -> {
            Image image = ProfileHelper.getPicture(2);
            Platform.runLater(() -> ((ImageView) parent.lookup("#user_pic")).setImage(image));
        });

        home_notif = (StackPane) parent.lookup("#home_notif");
        home_notif.setOnMouseEntered(event -> {
            ((Node) home_notif.getChildren().get(0)).setVisible(true);
            ((Node) home_notif.getChildren().get(1)).setVisible(false);
        });
        // Leaving the bell restores the idle icon only when no notifications remain, so the alert
        // icon stays visible otherwise.
        home_notif.setOnMouseExited(event -> {
            if (notifList.isEmpty()) {
                ((Node) home_notif.getChildren().get(1)).setVisible(true);
                ((Node) home_notif.getChildren().get(0)).setVisible(false);
            }
        });
        home_notif.setOnMouseClicked(event -> showAllNotifs());
        // Built last because it needs chat_cleaner, which is looked up only for roles 1 and 2 and
        // so stays null for role 3.
        chatPanel = new ChatPanel(chat_scroll, chat_cont, chat_pic, chat_name, parent, notifList, chat_cleaner);
    }

    /**
     * Switches the bell's first icon to the alert image and shows it. It can be called from
     * background threads because the change is posted to the JavaFX thread.
     */
    public void haveNotif() {
        Platform.runLater(() -> {
            ((ImageView) home_notif.getChildren().get(0)).setImage(new Image("elvitia/resource/notif_alert.png"));
            ((Node) home_notif.getChildren().get(0)).setVisible(true);
            ((Node) home_notif.getChildren().get(1)).setVisible(false);
        });
    }

    /**
     * Opens a transparent window near the right screen edge that lists notifications newest first.
     * Each entry has a remove icon, and clicking the entry runs the matching search.
     */
    private void showAllNotifs() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        // Resolution.Width and scaleX keep the window the same scaled distance from the right
        // edge, 10 px from the top.
        stage.setX(Resolution.Width - 520 * Resolution.scaleX);
        stage.setY(10);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_notifs.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            VBox pp = (VBox) pane.getChildren().get(1);
            ScrollPane scrollPane = (ScrollPane) pp.getChildren().get(0);
            VBox notif_cont = (VBox) scrollPane.getContent();
            // The layout's placeholder content is cleared only when there is something to list, so
            // an empty list keeps it.
            if (!notifList.isEmpty()) {
                notif_cont.getChildren().clear();
            }
            // Iterates backwards so the most recently added notification appears first.
            for (int i = notifList.size() - 1; i >= 0; i--) {
                Notif notif = notifList.get(i);
                VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_notif.fxml");
                Label title = (Label) vBox.lookup("#notif_title");
                ImageView remove = (ImageView) vBox.lookup("#notif_rem");
                Label message = (Label) vBox.lookup("#notif_message");
                Label date = (Label) vBox.lookup("#notif_date");
                title.setText(notif.getTitle());
                message.setText(notif.getMessage());
                date.setText(notif.getDate());
                // Removing the last notification resets the bell to its idle state. The event is
                // consumed so the row's search does not also run.
                remove.setOnMouseClicked(mouseEvent -> {
                    notifList.remove(notif);
                    notif_cont.getChildren().remove(vBox);
                    if (notifList.isEmpty()) {
                        ((ImageView) home_notif.getChildren().get(0)).setImage(new Image("elvitia/resource/notif_selected.png"));
                        ((Node) home_notif.getChildren().get(0)).setVisible(false);
                        ((Node) home_notif.getChildren().get(1)).setVisible(true);
                    }
                    mouseEvent.consume();
                });
                vBox.setOnMouseClicked(mouseEvent -> {
                    // Types other than 1, 2 or 3 do nothing when clicked.
                    switch (notif.getType()) {
                        case 1:
                            Container.controller.searchExpiredPerson();
                            break;
                        case 2:
                            Container.controller.searchRiskyPerson();
                            break;
                        case 3:
                            Container.controller.searchRiskyEntity();
                            break;
                    }
                });
                notif_cont.getChildren().add(vBox);
            }
            StackPane nav_close = (StackPane) pane.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // Owned by the main stage.
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Colors the backup-age badge with bands for 0 days, up to 2, up to 5, and more; for example 4
     * gives #32D59C. The count and node lookups run on the caller's thread, and only the text and
     * style changes are posted. Clicking the badge opens layout 18.
     */
    public void refreshBackupDays() {
        int count = ProfileHelper.getBackupDays();
        HBox pane = (HBox) parent.lookup("#backup_count");
        // The click handler is reattached on every refresh, replacing the previous one.
        pane.setOnMouseClicked(event -> Container.controller.changeLayout(18, 0, true));
        Label counter = (Label) pane.getChildren().get(0);
        Platform.runLater(() -> {
            counter.setText("" + count);
            if (count == 0) {
                pane.setStyle(pane.getStyle() + "-fx-background-color: #FC4950;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FC4950;");
            } else if (count <= 2) {
                pane.setStyle(pane.getStyle() + "-fx-background-color:#FBBC05;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FBBC05;");
            } else if (count <= 5) {
                pane.setStyle(pane.getStyle() + "-fx-background-color:  #32D59C;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill:  #32D59C;");
            } else {
                pane.setStyle(pane.getStyle() + "-fx-background-color: #3CA4E2;");
                counter.setStyle(counter.getStyle() + "-fx-text-fill: #3CA4E2;");
            }
        });
    }

    /**
     * For roles 1 and 2, counts reports whose SuccessCode is NULL on a virtual thread and colors
     * #submit_count with the same bands as the client counter (0, under 10, under 20, more).
     * fillLogUI calls it for several log types, so the badge follows new entries.
     */
    public void refreshReportCount() {
        if (ProfileHelper.myRole == 1 || ProfileHelper.myRole == 2) {
            Thread.startVirtualThread(() -> {
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT COUNT(id) as count FROM `reports` WHERE `SuccessCode` IS NULL ");
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        int report_count = rs.getInt("count");
                        HBox pane = (HBox) parent.lookup("#submit_count");
                        Label counter = (Label) pane.getChildren().get(0);
                        Platform.runLater(() -> {
                            pane.setOnMouseClicked(event -> Container.controller.searchNotSubmittedReports());
                            counter.setText("" + report_count);
                            if (report_count == 0) {
                                pane.setStyle(pane.getStyle() + "-fx-background-color: #3CA4E2;");
                                counter.setStyle(counter.getStyle() + "-fx-text-fill: #3CA4E2;");
                            } else if (report_count < 10) {
                                pane.setStyle(pane.getStyle() + "-fx-background-color: #32D59C;");
                                counter.setStyle(counter.getStyle() + "-fx-text-fill: #32D59C;");
                            } else if (report_count < 20) {
                                pane.setStyle(pane.getStyle() + "-fx-background-color: #FBBC05;");
                                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FBBC05;");
                            } else {
                                pane.setStyle(pane.getStyle() + "-fx-background-color: #FC4950;");
                                counter.setStyle(counter.getStyle() + "-fx-text-fill: #FC4950;");
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });
        }
    }

    /**
     * Opens a page in the browser by appending link to a fixed base address. ProfileHelper.OS 0
     * uses x-www-browser, 1 uses Desktop.browse, and any other value uses the open command.
     * Failures are only logged.
     */
    private void openLink(String link) {
        try {
            if (ProfileHelper.OS == 0) {
                new ProcessBuilder("x-www-browser", "https://www.vendor.example/" + link).start();
            } else if (ProfileHelper.OS == 1) {
                Desktop.getDesktop().browse(new URI("https://www.vendor.example/" + link));
            } else {
                new ProcessBuilder("open", "https://www.vendor.example/" + link).start();
            }
        } catch (Exception e) {
            Logger.log(false, e);
        }
    }

    /**
     * Scans the network interfaces, skipping any whose display name contains Virtual or VMware.
     * Every site-local address that starts with 192 is shown in #home_ip; with several matches the
     * last one wins, because posted updates run in order.
     */
    private void getIP() {
        Thread.startVirtualThread(() -> {
            String IP = "";
            try {
                Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (enumNetworkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                    if (!networkInterface.getDisplayName().contains("Virtual") && !networkInterface.getDisplayName().contains("VMware")) {
                        Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                        while (enumInetAddress.hasMoreElements()) {
                            InetAddress inetAddress = enumInetAddress.nextElement();
                            if (inetAddress.isSiteLocalAddress()) {
                                IP = inetAddress.getHostAddress();
                                // Site-local addresses outside 192, such as 10.x ones, are kept in
                                // IP but never displayed.
                                if (IP.startsWith("192")) {
                                    String finalIP = IP;
                                    // Only the label update is posted; the scan itself stays on
                                    // the virtual thread.
                                    Platform.runLater(() -> ((Label) parent.lookup("#home_ip")).setText(finalIP));
                                }
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Builds the tile for currencyPairList entry idx on the JavaFX thread. With update false it
     * appends the tile; with update true it replaces the tile at idx. prev_value 0 means there is
     * no earlier value.
     */
    private void makeCurrenciesUI(int idx, boolean update, double prev_value) {
        CurrencyPair currencyPair = currencyPairList.get(idx);
        Platform.runLater(() -> {
            try {
                HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_curr_home.fxml");
                ImageView curr_flag = (ImageView) pane.getChildren().get(0);
                ImageView curr2_flag = (ImageView) pane.getChildren().get(1);
                VBox name_cont = (VBox) pane.getChildren().get(2);
                Label curr_name = (Label) name_cont.getChildren().get(0);
                Label curr_conv = (Label) name_cont.getChildren().get(1);
                VBox value_cont = (VBox) pane.getChildren().get(3);
                Label curr_value = (Label) value_cont.getChildren().get(0);
                Label curr_diff = (Label) value_cont.getChildren().get(1);
                // The first flag is curr2's and the second curr1's, matching the curr2/curr1
                // label. A missing flag leaves the image empty.
                Image flag = Currencies.flag(currencyPair.getCurr2()), flag2 = Currencies.flag(currencyPair.getCurr1());
                curr_flag.setImage(flag == null ? null : getRoundImage(flag));
                curr2_flag.setImage(flag2 == null ? null : getRoundImage(flag2));
                curr_name.setText(currencyPair.getCurr1());
                curr_conv.setText(currencyPair.getCurr2() + "/" + currencyPair.getCurr1());
                curr_value.setText(String.format("%.3f", currencyPair.getValue()));
                // Clicking the value copies its displayed three-decimal text.
                curr_value.setOnMouseClicked(mouseEvent -> copyText(curr_value.getText(), curr_value, Container.stage));
                // Locale.ROOT keeps the decimal separator a dot, so Double.parseDouble can read
                // the formatted text back whatever the default locale.
                DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // Both values are rounded to three decimals before subtracting. Example: a
                // previous value of 1.25 and a new value of 1.262 give 0.012, shown as +0.012 in
                // #46B8A5.
                double diff = Double.parseDouble(df.format(currencyPair.getValue())) - Double.parseDouble(df.format(prev_value));
                String formatted = String.format("%.3f", diff);
                // With prev_value 0 the styling branch is skipped, and the label gets the diff
                // exactly as computed.
                if (prev_value != 0) {
                    if (diff > 0) {
                        formatted = "+" + formatted;
                        curr_diff.setStyle("-fx-text-fill: #46B8A5");
                    } else if (diff < 0) {
                        curr_diff.setStyle("-fx-text-fill:#F77D87");
                        curr_diff.setText("-" + formatted);
                    } else {
                        curr_diff.setStyle("-fx-text-fill: #a4a4a4");
                        curr_diff.setText(String.format("%.3f", diff));
                    }
                }
                curr_diff.setText(formatted);
                // Replacing at idx relies on that tile already existing, which holds once
                // reloadCurrencies has appended all tiles in order.
                if (update) {
                    currency_cont.getChildren().set(idx, pane);
                } else {
                    currency_cont.getChildren().add(pane);
                }
            } catch (IOException e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Marks the file link ok, resets AdminHandler.ioList and starts the listening loop on a
     * virtual thread. Role 1 also starts the file server and the UDP responder and listens on
     * 20241; role 2 listens on 20240.
     */
    public void makeServer() {
        Platform.runLater(() -> {
            file_progress.setVisible(false);
            file_progress.setPrefWidth(0);
            file_ok.setVisible(true);
        });
        // A new list on each call, so sockets registered by an earlier call are no longer searched
        // by makeFileServer.
        AdminHandler.ioList = new ArrayList<>();
        Thread.startVirtualThread(() -> {
            if (ProfileHelper.myRole == 1) {
                makeFileServer();
                listenUDPAdmin();
            }
            int port = 20241;
            if (ProfileHelper.myRole == 2) {
                port = 20240;
            }
            System.out.println("Listening on port " + port);
            // Endless loop. Each pass creates a fresh SocketIO, registers it when startListen
            // reports success or shows the retry button otherwise, then pauses one second before
            // the next pass.
            while (true) {
                SocketIO socketIO = new SocketIO();
                socketIO.setController(this);
                boolean success = socketIO.startListen(port);
                if (success) {
                    // The disconnect callback captures this socketIO, so socketDisconnected
                    // removes the right contact.
                    socketIO.setSocketHandler(() -> socketDisconnected(socketIO));
                    AdminHandler.ioList.add(socketIO);
                } else {
                    Platform.runLater(() -> {
                        file_progress.setVisible(false);
                        file_progress.setPrefWidth(0);
                        file_retry.setVisible(true);
                        file_retry.setPrefWidth(80);
                    });
                }
                try {
                    // An interrupt is swallowed and the loop keeps running.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    // Answers discovery datagrams with "HI" so clients can find this machine.
    private void listenUDPAdmin() {
        Thread.startVirtualThread(() -> {
            DatagramSocket socket = null;
            try {
                InetAddress ipv4Address = InetAddress.getByName("0.0.0.0");
                socket = new DatagramSocket(20231, ipv4Address);
                // Only three bytes are kept per datagram; DatagramSocket.receive truncates longer
                // ones. The content is printed but never checked.
                byte[] buffer = new byte[3];
                System.out.println("Listening on UDP 20231...");
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String received = new String(packet.getData(), 0, packet.getLength());
                    System.out.println("Received: " + received + " from " + packet.getAddress());
                    String message = "HI";
                    byte[] response = message.getBytes();
                    // The reply goes to the sender's address on the fixed port 20230, not the
                    // packet's source port, and is sent five times.
                    DatagramPacket responsePacket = new DatagramPacket(response, response.length, packet.getAddress(), 20230);
                    for (int i = 0; i < 5; i++) {
                        socket.send(responsePacket);
                    }
                }
            } catch (IOException e) {
                // Any I/O error ends the responder, and nothing here restarts it.
                Logger.log(true, e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        });
    }

    // Accepts one file connection, restarts itself for the next one and
    // attaches the socket to the message connection with the same identity key.
    public void makeFileServer() {
        Thread.startVirtualThread(() -> {
            System.out.println("File server started");
            try {
                // Port 20242 is bound for a single accept and closed right after it.
                // makeFileServer is then called again to rebind it, so at most one accept is
                // pending at a time.
                ServerSocket serverSocket = new ServerSocket(20242);
                serverSocket.setSoTimeout(0);
                serverSocket.setReuseAddress(true);
                Socket file_socket = serverSocket.accept();
                file_socket.setReuseAddress(true);
                file_socket.setSoTimeout(0);
                serverSocket.close();
                System.out.println("File server accepted");
                // The next listener starts before this connection's header is read, so a slow
                // client does not hold up the next one.
                makeFileServer();
                byte[] data = new byte[512];
                int readLength = 0;
                InputStream inputStream = file_socket.getInputStream();
                // The first four bytes are a big-endian length (ByteBuffer's default order) for
                // the JSON header that follows.
                if (inputStream.read(data, 0, 4) == -1) {
                    throw new IOException();
                }
                int pack_size = ByteBuffer.wrap(data).getInt();
                // A length outside 1 to 512 closes the socket and ends this handler.
                if (pack_size <= 0 || pack_size > data.length) {
                    file_socket.close();
                    throw new IOException();
                }
                data = new byte[pack_size];
                System.out.println("File server pack size: " + pack_size);
                int length;
                // Reads until pack_size bytes have arrived or the stream ends; readLength counts
                // what was received.
                while ((length = inputStream.read(data, readLength, pack_size - readLength)) != -1) {
                    readLength += length;
                    if (readLength == pack_size) {
                        break;
                    }
                }
                if (readLength > 0) {
                    String message = new String(data, 0, readLength, StandardCharsets.UTF_8);
                    System.out.println("File server message: " + message);
                    JSONObject jsonObject = new JSONObject(message);
                    // RND must match the identity_key of a message connection already in ioList.
                    String key = jsonObject.getString("RND");
                    System.out.println("File server key: " + key);
                    // retry runs from 5 down to 0, so the list is searched six times with a 3 s
                    // sleep after each miss, about 18 s in all, before the socket is closed.
                    int retry = 5;
                    while (retry >= 0) {
                        for (SocketIO io : AdminHandler.ioList) {
                            if (io.identity_key != null && io.identity_key.equals(key)) {
                                // The matching message connection takes the socket, and the
                                // handler returns without closing it.
                                io.setFile_socket(file_socket);
                                System.out.println("File server Found: ");
                                return;
                            }
                        }
                        retry--;
                        Thread.sleep(3000);
                    }
                    System.out.println("File server not found");
                    file_socket.close();
                }
            } catch (Exception e) {
                // Errors, including a header without RND, are logged. Only this connection is
                // affected, because the next accept was already started.
                Logger.log(false, e);
            }
        });
    }

    /**
     * Synchronized because disconnect callbacks come from separate socket threads while it edits
     * contactList. It removes the first contact with the socket's user id, plus its row at the
     * same index. Roles other than 1 then show a retry button: the file one when the lost contact
     * has role_id 1, or in role 3 the ofc one when it is ProfileHelper.myOfficer. A socket without
     * a contact, or a call before any contact exists, is ignored.
     */
    public synchronized void socketDisconnected(SocketIO socketIO) {
        if (contactList != null && socketIO.getContact() != null) {
            for (int i = 0; i < contactList.size(); i++) {
                Contact contact = contactList.get(i);
                if (socketIO.getContact().getUser_id() == contact.getUser_id()) {
                    contactList.remove(i);
                    // The row removal uses the same index because rows and contactList are kept in
                    // step.
                    int finalI = i;
                    Platform.runLater(() -> {
                        cont_cont.getChildren().remove(finalI);
                        // A disconnect line is added only when this user's chat is the one open.
                        if (current_user == socketIO) {
                            chatPanel.addChatMessage("User Disconnected", contact);
                            current_user = null;
                        }
                    });
                    // In every case the method returns after the first matching contact.
                    if (ProfileHelper.myRole != 1) {
                        if (contact.getRole_id() == 1) {
                            Platform.runLater(() -> {
                                file_ok.setVisible(false);
                                file_retry.setVisible(true);
                                file_retry.setPrefWidth(-1);
                            });
                            return;
                        } else if (ProfileHelper.myRole == 3 && contact.getUser_id() == ProfileHelper.myOfficer) {
                            Platform.runLater(() -> {
                                ofc_ok.setVisible(false);
                                ofc_retry.setVisible(true);
                                ofc_retry.setPrefWidth(-1);
                            });
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the currency tiles from every row of the converse table, each with a previous value
     * of 0, then asks for fresh rates. Role 1 fetches them itself; other roles send CU over
     * AdminHandler.managerIO. The query runs on the caller's thread.
     */
    public void reloadCurrencies() {
        currencyPairList = new ArrayList<>();
        if (currency_cont == null) {
            currency_cont = (HBox) ((ScrollPane) parent.lookup("#currency_cont")).getContent();
        }
        // Clearing before the loop means tiles are appended in query order, matching the indexes
        // in currencyPairList.
        currency_cont.getChildren().clear();
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `curr1`, `curr2` FROM `converse` WHERE 1");
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                CurrencyPair currencyPair = new CurrencyPair(rs.getString("curr1"), rs.getString("curr2"));
                currencyPairList.add(currencyPair);
                makeCurrenciesUI(currencyPairList.size() - 1, false, 0);
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }


        if (ProfileHelper.myRole == 1) {
            Thread.startVirtualThread(new HomeCr.GetCurrencies());
        } else {
            AdminHandler.managerIO.new SendMessage("CU").start();
        }

        // The ten-minute refresh thread is started only once across reloads.
        if (updateThread == null) {
            updateThread = new updateCurrencies();
            updateThread.start();
        }
    }

    /**
     * Shows the user menu at the given screen point. Its six entries open layout 5, layout 2, a
     * BPanel, layout 6, the tutorials page and the blog page. Role 2 loses entries 1 and 2, and
     * role 3 also loses entry 0.
     */
    private void showUserPopUp(Node node, double x, double y) {
        try {
            Popup popup = new Popup();
            popup.setAutoFix(true);
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/pop_user.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());
            ((Node) vBox.getChildren().get(0)).setOnMouseClicked(event -> {
                popup.hide();
                Container.controller.changeLayout(5, 0, true);
            });
            ((Node) vBox.getChildren().get(1)).setOnMouseClicked(event -> {
                popup.hide();
                Container.controller.changeLayout(2, 0, true);
            });
            ((Node) vBox.getChildren().get(2)).setOnMouseClicked(event -> {
                popup.hide();
                new BPanel().show();
            });
            ((Node) vBox.getChildren().get(3)).setOnMouseClicked(event -> {
                popup.hide();
                Container.controller.changeLayout(6, 0, true);
            });
            ((Node) vBox.getChildren().get(4)).setOnMouseClicked(event -> {
                openLink("tutorials");
                popup.hide();
            });
            ((Node) vBox.getChildren().get(5)).setOnMouseClicked(event -> {
                openLink("blog");
                popup.hide();
            });
            if (ProfileHelper.myRole == 2 || ProfileHelper.myRole == 3) {
                // Removing index 2 before index 1 keeps the second index valid. Handlers were
                // attached earlier, so the remaining entries keep theirs.
                vBox.getChildren().remove(2);
                vBox.getChildren().remove(1);
            }
            if (ProfileHelper.myRole == 3) {
                vBox.getChildren().remove(0);
            }
            popup.getContent().add(vBox);
            // Leaving the menu closes it.
            vBox.setOnMouseExited(event -> popup.hide());
            popup.show(node, x, y);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Recomputes each pair's value as curr1's rate divided by curr2's rate from USDCurrencies,
     * rounded to three decimals, and rebuilds its tile with the old value for the diff. Example:
     * rates 1.5 and 0.9 give 1.6666…, stored as 1.667. A pair with a missing rate keeps its value
     * and tile. Nothing happens until some rates are loaded.
     */
    public void updateCurrencies() {
        if (!Currencies.USDCurrencies.isEmpty()) {
            for (int i = 0; i < currencyPairList.size(); i++) {
                CurrencyPair currencyPair = currencyPairList.get(i);
                double prev_value = currencyPair.getValue();
                DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
                Double rate1 = Currencies.USDCurrencies.get(currencyPair.getCurr1());
                Double rate2 = Currencies.USDCurrencies.get(currencyPair.getCurr2());
                if (rate1 == null || rate2 == null) {
                    continue;
                }
                // Formatting through df with Locale.ROOT keeps the dot separator, so parseDouble
                // reads the rounded text back.
                double ratio = Double.parseDouble(df.format(rate1 / rate2));
                currencyPair.setValue(ratio);
                makeCurrenciesUI(i, true, prev_value);
            }
        }
    }

    /**
     * Reloads the profile picture off the JavaFX thread and, when a manager connection exists,
     * sends UP.
     */
    public void updateUserProfile() {
        Thread.startVirtualThread(() -> {
            Image image = ProfileHelper.getPicture(2);
            Platform.runLater(() -> ((ImageView) parent.lookup("#user_pic")).setImage(image));
            if (AdminHandler.managerIO != null) {
                AdminHandler.managerIO.new SendMessage("UP").start();
            }
        });
    }

    // Crops the image to a circle, sampling every second pixel.
    private Image getRoundImage(Image image) {
        // The circle's radius is half the shorter side, centred on the image centre (w, h).
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int radius;
        if (width < height) {
            radius = width / 2;
        } else {
            radius = height / 2;
        }
        int rate = 2;
        // The output side is radius/2*2+1. Example: a 100x80 image gives radius 40 and side 41.
        // Only positions 1 to 40 are written, because k and b are incremented before use.
        WritableImage wImage = new WritableImage(radius / rate * 2 + rate - 1, radius / rate * 2 + rate - 1);
        PixelWriter pixelWriter = wImage.getPixelWriter();
        PixelReader pixelReader = image.getPixelReader();
        Color transparentColor = new Color(0, 0, 0, 0);
        int w = width / 2;
        int h = height / 2;
        int r = radius * radius;
        for (int i = w - radius, k = 0; i < (w + radius); i++) {
            // Parity is tested on the source coordinate, so which pixels are sampled depends on
            // whether w-radius is even.
            if (i % rate == 0) {
                k++;
                for (int j = h - radius, b = 0; j < h + radius; j++) {
                    if (j % rate == 0) {
                        b++;
                        // Points whose squared distance from the centre exceeds r lie outside the
                        // circle and become fully transparent.
                        if ((i - w) * (i - w) + (j - h) * (j - h) > r) {
                            pixelWriter.setColor(k, b, transparentColor);
                        } else {
                            pixelWriter.setColor(k, b, pixelReader.getColor(i, j));
                        }
                    }
                }
            }
        }
        return wImage;
    }

    /**
     * Shown when the rates service answers with an error. Either button closes this dialog and the
     * main stage. OK first opens the fixed base address with the same per-OS launchers as
     * openLink.
     */
    private void tokenExpired() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_token_expired.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                try {
                    if (ProfileHelper.OS == 0) {
                        new ProcessBuilder("x-www-browser", "https://www.vendor.example").start();
                    } else if (ProfileHelper.OS == 1) {
                        Desktop.getDesktop().browse(new URI("https://www.vendor.example"));
                    } else {
                        new ProcessBuilder("open", "https://www.vendor.example").start();
                    }
                } catch (IOException | URISyntaxException e1) {
                    Logger.log(true, e1);
                }
                stage.close();
                // Closing Container.stage closes the main window as well.
                Container.stage.close();
            });
            cancel.setOnMouseClicked(event -> {
                stage.close();
                Container.stage.close();
            });
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Styles a log row and sets its action text from the type code. Types starting with D get the
     * delete style first. Report-related types also refresh the report badge, and when the entry
     * is not the local user's own, the matching open view (reportsCr, personCr or entityCr) is
     * told to refresh. An unknown type only prints a message and leaves the action text unset.
     */
    private void fillLogUI(String type, StackPane ico_cont, ImageView ico, Label action, boolean isMine) {
        if (type.startsWith("D")) {
            ico_cont.setStyle("-fx-background-color: rgba(233,30,99, 0.6); -fx-background-radius:3;");
            ico.setImage(new Image("elvitia/resource/delete_white.png"));
        }
        // The switch runs after the D-prefix check, so D types only set text here.
        switch (type) {
            case "SR":
                refreshReportCount();
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(texts[318]);
                if (!isMine && Container.controller.reportsCr != null) {
                    Container.controller.reportsCr.notifyRefresh();
                }
                break;
            case "AP":
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(texts[443]);
                if (!isMine && Container.controller.personCr != null) {
                    Container.controller.personCr.notifyRefresh();
                }
                break;
            case "AE":
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(texts[444]);
                if (!isMine && Container.controller.entityCr != null) {
                    Container.controller.entityCr.notifyRefresh();
                }
                break;
            case "ER":
                refreshReportCount();
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(texts[319]);
                if (!isMine && Container.controller.reportsCr != null) {
                    Container.controller.reportsCr.notifyRefresh();
                }
                break;
            case "UP":
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(texts[449]);
                if (!isMine && Container.controller.personCr != null) {
                    Container.controller.personCr.notifyRefresh();
                }
                break;
            case "UE":
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(texts[450]);
                if (!isMine && Container.controller.entityCr != null) {
                    Container.controller.entityCr.notifyRefresh();
                }
                break;
            // Both codes share one style and one text.
            case "CSF":
            case "CSN":
                ico_cont.setStyle("-fx-background-color: rgba(126,87,194,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/forbid.png"));
                action.setText(texts[320]);
                break;
            case "SF":
                refreshReportCount();
                ico_cont.setStyle("-fx-background-color: rgba(0,191,165,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/check_white.png"));
                action.setText(texts[321]);
                break;
            case "RR":
                refreshReportCount();
                ico_cont.setStyle("-fx-background-color: rgba(233,30,99, 0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/delete_white.png"));
                action.setText(texts[431]);
                if (!isMine && Container.controller.reportsCr != null) {
                    Container.controller.reportsCr.notifyRefresh();
                }
                break;
            case "DP":
                action.setText(texts[432]);
                if (!isMine && Container.controller.personCr != null) {
                    Container.controller.personCr.notifyRefresh();
                }
                break;
            case "DE":
                action.setText(texts[435]);
                if (!isMine && Container.controller.entityCr != null) {
                    Container.controller.entityCr.notifyRefresh();
                }
                break;
            case "DIP":
                action.setText(texts[657]);
                break;
            case "DDP":
                action.setText(texts[658]);
                break;
            case "DIE":
                action.setText(texts[659]);
                break;
            case "DDE":
                action.setText(texts[660]);
                break;
            case "DDR":
                action.setText(texts[661]);
                break;
            default:
                System.out.println("Wrong Log Type: " + type);
                break;
        }
    }

    /**
     * Copies text to the system clipboard and shows a texts[420] tooltip at the node's right edge.
     * Scene coordinates are shifted by the stage position to get a screen point. The popup hides
     * when the pointer leaves the node, or automatically.
     */
    private void copyText(String text, Node node, Stage stage) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        Popup popup = new Popup();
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
        title.setText(texts[420]);
        popup.getContent().add(tooltipUI);
        // Replaces any earlier exit handler on the node.
        node.setOnMouseExited(event -> popup.hide());
        Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
        popup.show(node, boundsInScene.getMaxX() + stage.getX(),
                boundsInScene.getMinY() + stage.getY());
    }

    /**
     * Switches the officer indicator to ok. The ofc_* fields are looked up only for role 3, so
     * this relies on being called in that role.
     */
    public void officerConnected() {
        Platform.runLater(() -> {
            ofc_progress.setVisible(false);
            ofc_progress.setPrefWidth(0);
            ofc_ok.setVisible(true);
        });
    }

    /**
     * Receives a file from the manager connection while the wait overlay is shown, and deletes the
     * local copy five seconds after the transfer ends. The path is type, folder, id and name
     * appended directly after FileHelper.rootFolder(). Example: IDCard, Person, 7 and a.pdf give
     * IDCard, Person, 7 and a.pdf joined by the platform separator after the root.
     */
    public void processRHFile(String name, long length, String type, String folder, int id) {
        String path = FileHelper.rootFolder() + type + File.separator + folder + File.separator + id + File.separator + name;
        Platform.runLater(() -> Container.controller.showWait());
        // ReceiveFiles is started before the RF request goes out.
        AdminHandler.managerIO.new ReceiveFiles(path, length, true, () -> {
            Platform.runLater(() -> Container.controller.dismissWait());
            // The file is deleted only after a five-second pause, on the thread that runs this
            // callback.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }).start();
        // RF carries type, folder, id, name and true, in that order.
        AdminHandler.managerIO.new SendMessage("RF", type, folder, id, name, true).start();
    }

    /**
     * Sleeps ten minutes (10 × 60000 ms) before each refresh, so the first one comes ten minutes
     * after reloadCurrencies. Role 1 fetches rates; other roles send CU. Interrupts are ignored
     * and the loop never ends. The class shares its name with the updateCurrencies method, which
     * Java keeps apart.
     */
    private class updateCurrencies extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10 * 60000);
                } catch (InterruptedException e) {
                }
                // The role is checked again on every pass.
                if (ProfileHelper.myRole == 1) {
                    Thread.startVirtualThread(new HomeCr.GetCurrencies());
                } else {
                    AdminHandler.managerIO.new SendMessage("CU").start();
                }
            }
        }
    }

    /**
     * POSTs the token as JSON with a 20 s timeout and fills Currencies.USDCurrencies from the
     * first entry whose base is USD. It then recomputes the tiles through updateCurrencies.
     */
    private class GetCurrencies implements Runnable {
        @Override
        public void run() {
            HttpClient httpClient = null;
            try {
                String url = "https://vendor.example/rest/currencies";
                httpClient = HttpClient.newHttpClient();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(jsonObject.toString(), StandardCharsets.UTF_8)).build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // A body containing the text error anywhere is treated as a rejected token and
                // opens the expiry dialog instead of being parsed.
                if (response.body().contains("error")) {
                    Platform.runLater(HomeCr.this::tokenExpired);
                    return;
                }
                // The body is read as a JSON array of entries, each with base and rates.
                JSONArray jsonArray = new JSONArray(response.body());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (!json.getString("base").equals("USD")) {
                        continue;
                    }
                    JSONObject jj = json.getJSONObject("rates");
                    Map<String, Object> map = jj.toMap();
                    List<String> keys = new ArrayList<>(map.keySet());
                    // Keys that start with X or are not three characters long are skipped. Each
                    // remaining value goes through Currencies.roundUP before parsing.
                    for (String key : keys) {
                        if (key.startsWith("X")) {
                            continue;
                        }
                        if (key.length() != 3) {
                            continue;
                        }
                        Currencies.USDCurrencies.put(key, Double.parseDouble(Currencies.roundUP(map.get(key).toString(), 0)));
                    }
                    // USD is added with rate 1 so pairs involving it resolve. makeCadCurrencies
                    // then runs on the filled map, and break stops after the first USD entry.
                    Currencies.USDCurrencies.put("USD", 1d);
                    Currencies.makeCadCurrencies();
                    break;
                }
                // Runs on this worker thread; makeCurrenciesUI posts the tile changes to the
                // JavaFX thread.
                updateCurrencies();
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (httpClient != null) {
                    // The client is closed and updating cleared whether the fetch succeeded or
                    // not.
                    httpClient.close();
                }
                updating = false;
            }
        }
    }

}
