/*
 * Login screen controller. It wires the window's minimize and close buttons, authenticates a user
 * against the users table, and then opens the main scene. A machine with a stored database account
 * connects to a database on localhost. A machine without one sends LOGIN to the manager over a
 * socket and, once accepted, uses the database account it gets back against the manager's IP.
 * After connecting, checkUser compares SHA-512 hashes, stores id, role and officer in
 * ProfileHelper, loads the risk lists into Container, runs any pending schema upgrade, and
 * switches scenes. Network and database work runs on virtual threads, and UI changes go through
 * Platform.runLater.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import elvitia.lang.LangLoader;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.utility.DBUpdater;
import elvitia.utility.LoginUtilities;
import org.json.JSONArray;

import java.io.IOException;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class LoginCr implements Initializable {
    public VBox parent, ip_cont;
    public TextField login_user, login_pass, login_ip;
    public Button login_butt;
    public ProgressIndicator login_wait;
    public StackPane nav_min, nav_close;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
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
        nav_close.setOnMouseClicked(event -> Container.stage.close());

        // Staff machines keep no database account and need the manager's IP
        showIP(ProfileHelper.getUserNameDB().isEmpty() && ProfileHelper.getIp().isEmpty());
        // While the IP field is shown, a background search looks for the manager and fills the
        // field if it finds an address. The UI is not blocked.
        if (ip_cont.isVisible())
            Thread.startVirtualThread(() -> {
                String ip = LoginUtilities.findManager();
                if (ip != null)
                    Platform.runLater(() -> login_ip.setText(ip));
            });
        login_butt.setOnMouseClicked(event -> login());
        // Enter on the root node triggers the same login as the button.
        parent.setOnKeyPressed(key -> {
            if (key.getCode().equals(KeyCode.ENTER))
                login();
        });
    }

    private void showIP(boolean show) {
        ip_cont.setVisible(show);
        ip_cont.setManaged(show);
        // The field is reset to the stored IP even when it is hidden.
        login_ip.setText(ProfileHelper.getIp());
    }

    private void login() {
        // A visible spinner means a login is in progress, so clicks and Enter are ignored until
        // failed() hides it again.
        if (login_wait.isVisible())
            return;
        String user = login_user.getText().trim();
        // The username is trimmed; the password is used exactly as typed.
        String pass = login_pass.getText();
        // The IP is required only while its field is visible.
        if (user.isEmpty() || pass.isEmpty() || (ip_cont.isVisible() && login_ip.getText().isBlank())) {
            Container.showSnack(LangLoader.texts[17]);
            return;
        }
        // The typed IP is saved before connecting, because loginStaff and connectDB read it back
        // through ProfileHelper.getIp.
        if (ip_cont.isVisible())
            ProfileHelper.setIp(login_ip.getText().trim());
        login_wait.setVisible(true);
        // Staff mode depends only on the missing database username. It also applies when the IP
        // field is hidden because an IP was stored earlier.
        if (ProfileHelper.getUserNameDB().isEmpty())
            loginStaff(user, pass);
        else
            Thread.startVirtualThread(() -> {
                if (connectDB("localhost", ProfileHelper.getUserNameDB(), ProfileHelper.getPasswordDB()))
                    checkUser(user, pass);
            });
    }

    // The manager checks the password and hands back its database account
    private void loginStaff(String user, String pass) {
        // Any earlier manager connection is shut down, so each attempt starts from a new one.
        Thread.startVirtualThread(() -> {
            try {
                if (AdminHandler.managerIO != null)
                    AdminHandler.managerIO.shutDown();
                AdminHandler.managerIO = LoginUtilities.connectManager();
            } catch (IOException e) {
                AdminHandler.managerIO = null;
                Logger.log(false, e);
                Platform.runLater(() -> showIP(true));
                failed(LangLoader.texts[19]);
                return;
            }
            // The handler is installed before LOGIN is sent, and only loginStatus acts on replies.
            AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                @Override
                public void messageReceived(String sender_id, int connection_id, JSONArray jsonArray) {
                }

                @Override
                public void loginStatus(boolean logged, String message, String user_db, String pass_db) {
                    // WRONG means bad credentials, and any other refusal gets the general message.
                    // On acceptance, the password is still checked against the users table in
                    // checkUser.
                    if (!logged)
                        failed(message.equals("WRONG") ? LangLoader.texts[18] : LangLoader.texts[275]);
                    else if (connectDB(ProfileHelper.getIp(), user_db, pass_db))
                        checkUser(user, pass);
                }

                @Override
                public void sanctionAnswered(String user_id_string) {
                }
            });
            AdminHandler.managerIO.new SendMessage("LOGIN", user, pass).start();
        });
    }

    /**
     * Closes the previous connection (close errors are ignored) and opens the exdb database on
     * DBHandler.db_port. A message containing Connection refused gets its own text. String.valueOf
     * keeps a null message from throwing.
     */
    private boolean connectDB(String host, String user_db, String pass_db) {
        if (DBHandler.dbc != null) {
            try {
                DBHandler.dbc.close();
            } catch (Exception ignore) {
            }
        }
        try {
            DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + DBHandler.db_port + "/exdb", user_db, pass_db);
            return true;
        } catch (SQLException e) {
            Logger.log(false, e);
            failed(String.valueOf(e.getMessage()).contains("Connection refused") ? LangLoader.texts[274] : LangLoader.texts[275]);
            return false;
        }
    }

    private void checkUser(String user, String pass) {
        try {
            // An unknown user and a wrong password give the same message, because both fail the
            // single check below.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `id`, `role_id`, `officer_id`, `password` FROM `users` WHERE `username`=?");
            statement.setString(1, user);
            ResultSet rs = statement.executeQuery();
            if (!rs.next() || !rs.getString("password").equals(Container.makeSHA512(pass))) {
                failed(LangLoader.texts[18]);
                return;
            }
            ProfileHelper.myID = rs.getInt("id");
            ProfileHelper.myRole = rs.getInt("role_id");
            ProfileHelper.myOfficer = rs.getInt("officer_id");
            rs.close();
            // The lists are loaded once per login and kept in Container.
            Container.red_countries = riskList("countries", 1);
            Container.gray_countries = riskList("countries", 2);
            Container.red_currencies = riskList("currencies", 1);
            // Occupation names are stored lowercased.
            Container.red_occupations = riskList("occupations", 1).stream().map(String::toLowerCase).toList();
        } catch (SQLException e) {
            Logger.log(true, e);
            failed(LangLoader.texts[275]);
            return;
        }
        // Any schema upgrade runs on this background thread, before the main scene opens.
        DBUpdater dbUpdater = new DBUpdater();
        if (!dbUpdater.isLast())
            dbUpdater.startUpgrade();
        Platform.runLater(this::openMain);
    }

    // the countries, currencies and occupations that raise a client's risk (risk 1 red, 2 grey)
    private List<String> riskList(String table, int risk) throws SQLException {
        List<String> names = new ArrayList<>();
        ResultSet rs = DBHandler.dbc.createStatement().executeQuery("SELECT " + DBHandler.name_field + " FROM `" + table + "` WHERE `risk`=" + risk);
        while (rs.next())
            names.add(rs.getString(1));
        return names;
    }

    /**
     * Only hiding the spinner is posted to the FX thread; Container.showSnack is called on the
     * current thread.
     */
    private void failed(String message) {
        Platform.runLater(() -> login_wait.setVisible(false));
        Container.showSnack(message);
    }

    /**
     * Replaces the login scene on the shared stage. A load failure is only logged, leaving the
     * login screen with its spinner showing.
     */
    private void openMain() {
        try {
            Parent root = Resolution.uiLoader.loadParent("elvitia/utility/view_norm/controller_main.fxml");
            root.getStylesheets().add(ProfileHelper.getStyle());
            Scene scene = new Scene(root);
            scene.setFill(Color.color(0, 0, 0, 0));
            Container.stage.setScene(scene);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }
}
