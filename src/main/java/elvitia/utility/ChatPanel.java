/*
 * Shows a one-to-one chat in a JavaFX pane and routes chat messages in and out. prepareChat
 * switches the view to a contact: it loads up to the 50 newest stored messages and wires the text
 * field and send button to sendMessage. sendMessage pushes text through the contact's SocketIO and
 * echoes it back as the user's own message. addChatMessage handles both these echoes (null
 * contact) and incoming messages, storing or forwarding incoming ones by role, then either
 * appending a bubble or, when another chat is open, raising a notification and a pop-up.
 * current_user is the shared state that decides where an incoming message goes, and message text
 * of the form "#TAG:id" becomes a clickable link.
 */
package elvitia.utility;

import elvitia.io.SocketIO;
import elvitia.lang.LangLoader;
import elvitia.model.Contact;
import elvitia.model.Notif;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ChatPanel {
    final ScrollPane chat_scroll;
    final VBox chat_cont;
    /**
     * Not final because it is looked up from parent on the first prepareChat call and cached for
     * later calls.
     */
    TextField chat_txt;
    final ImageView chat_pic;
    final Label chat_name;
    final Parent parent;
    final List<Notif> notifList;
    final StackPane chat_cleaner;
    /**
     * The connection whose chat is on screen; null until the first prepareChat, and compared by
     * reference to detect a switch of chat.
     */
    SocketIO current_user;


    public ChatPanel(ScrollPane chat_scroll, VBox chat_cont, ImageView chat_pic, Label chat_name, Parent parent, List<Notif> notifList, StackPane chat_cleaner){
        this.chat_scroll = chat_scroll;
        this.chat_cont = chat_cont;
        this.chat_pic = chat_pic;
        this.chat_name = chat_name;
        this.parent = parent;
        this.notifList = notifList;
        this.chat_cleaner=chat_cleaner;
    }

    /**
     * A null contact marks the user's own message; any other contact means an incoming message
     * from that person. For incoming messages the storing or forwarding runs on the calling thread
     * before any UI work: role 1 stores the message with insertChatMessage, while other roles
     * forward it with a "CC" send through AdminHandler.managerIO when that is set.
     */
    public void addChatMessage(String text,Contact contact){
        boolean is_mine=false;
        if (contact==null){
            is_mine=true;
        }else if (ProfileHelper.myRole==1){
            insertChatMessage(contact.getUser_id(),text);
        }else if (AdminHandler.managerIO!=null) {
            AdminHandler.managerIO.new SendMessage("CC",contact.getUser_id(), text).start();
        }
        // Effectively final copies so the lambda below can capture them.
        Contact finalContact = contact; boolean finalIs_mine = is_mine;
        // All node changes are queued onto the JavaFX application thread, so callers on other
        // threads can use this method.
        Platform.runLater(()->{
            if (!finalIs_mine){
                // Identity comparison: the bubble is shown only if the open chat belongs to this
                // exact Contact object; otherwise the message becomes a notification entry, a
                // home-screen badge and a pop-up.
                if (current_user!=null && current_user.getContact()== finalContact){
                    try {
                        VBox pane=Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_chat_other.fxml");
                        Label messageL;
                        ((Label) pane.getChildren().get(0)).setText(text);
                        messageL= (Label) pane.getChildren().get(0);
                        checkMessageLink(text, messageL);
                        chat_cont.getChildren().add(pane);
                    } catch (IOException e) {
                        Logger.log(true,e);
                    }
                }else{
                    notifList.add(new Notif(finalContact.getName(),text,4));
                    Container.controller.homeCr.haveNotif();
                    showChatNotif(text,finalContact);
                }
            }else{
                try {
                    VBox pane=Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_chat_my.fxml");
                    Label messageL;
                    ((Label) pane.getChildren().get(0)).setText(text);
                    messageL= (Label) pane.getChildren().get(0);
                    checkMessageLink(text, messageL);
                    chat_cont.getChildren().add(pane);
                } catch (IOException e) {
                    Logger.log(true,e);
                }
            }
            // The timer thread waits 100 ms and then hands back to the FX thread to scroll to the
            // bottom, so the scroll runs after the new bubble has been added to the container.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(()->{
                        chat_scroll.setVvalue(1);
                    });
                }
            },100);
        });
    }

    /**
     * Only text starting with "#" is inspected. It is split on ':'; the first piece picks a layout
     * number for Container.controller.changeLayout and the second is parsed as the id. For example
     * "#E:42" makes the label open layout 10 with id 42 and gives it the label-link style. Unknown
     * tags leave the label unchanged.
     */
    private void checkMessageLink(String text, Label messageL) {
        if (text.startsWith("#")) {
            String[] body = text.split(":");
            switch (body[0]){
                case"#P":
                    messageL.setOnMouseClicked(mouseEvent -> Container.controller.changeLayout(8, Container.parseInt(body[1]),false));
                    messageL.getStyleClass().add("label-link");
                    break;
                case"#E":
                    messageL.setOnMouseClicked(mouseEvent -> Container.controller.changeLayout(10, Container.parseInt(body[1]),false));
                    messageL.getStyleClass().add("label-link");
                    break;
                case"#S":
                    messageL.setOnMouseClicked(mouseEvent -> Container.controller.changeLayout(12, Container.parseInt(body[1]),false));
                    messageL.getStyleClass().add("label-link");
                    break;
                case"#R":
                    messageL.setOnMouseClicked(mouseEvent -> Container.controller.changeLayout(14, Container.parseInt(body[1]),false));
                    messageL.getStyleClass().add("label-link");
                    break;
                // Only this tag parses the id inside a try, so a missing or non-numeric id shows a
                // snack message instead of opening layout 3.
                case "#RP":
                    messageL.setOnMouseClicked(mouseEvent -> {
                        int idx;
                        try {
                            idx = Container.parseInt(body[1]);
                        }catch (Exception e){
                            Container.controller.showSnack(LangLoader.texts[598]);
                            return;
                        }
                        Container.controller.changeLayout(3, idx,false);
                    });
                    messageL.getStyleClass().add("label-link");
                    break;
            }
        }
    }


    /**
     * Opens a transparent confirmation dialog owned by the main stage. Only on OK does it delete
     * the messages between the two users in both directions and empty the on-screen list. A
     * failing delete is logged, and the list is still cleared.
     */
    private void deleteChats(int user_id1,int user_id2) {
        Stage stage=new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane=Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                try {
                    // The two OR branches match messages sent either way, so each id is bound
                    // twice in swapped positions.
                    PreparedStatement statement=DBHandler.dbc.prepareStatement( "DELETE FROM `messages` WHERE  (`from_id`=? and `to_id`=?) or (`from_id`=? and `to_id`=?)");
                    statement.setInt(1, user_id1);
                    statement.setInt(2, user_id2);
                    statement.setInt(3, user_id2);
                    statement.setInt(4, user_id1);
                    statement.executeUpdate();
                }catch (Exception e){
                    Logger.log(true,e);
                }

                chat_cont.getChildren().clear();
                stage.close();
            });
            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true,e);
        }

    }

    /**
     * Stores a received message with the contact as from_id and the current user as to_id. Any
     * failure is rethrown unchecked to addChatMessage's caller.
     */
    private void insertChatMessage(int user_id, String body){
        try {
            PreparedStatement statement=DBHandler.dbc.prepareStatement("INSERT INTO `messages`(`from_id`, `to_id`, `body`) VALUES (?,?, ?)",1);
            statement.setInt(1,user_id);
            statement.setInt(2, ProfileHelper.myID);
            statement.setString(3,body);
            statement.executeUpdate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The view is rebuilt only when the passed connection differs from current_user, so reopening
     * the same chat keeps its bubbles. The handlers are set again on each switch; setOnKeyPressed
     * and setOnMouseClicked replace the earlier handler rather than adding another.
     */
    public void prepareChat(SocketIO socketIO) {
        if (current_user != socketIO) {
            current_user=socketIO;
            chat_cont.getChildren().clear();
            chat_pic.setImage(current_user.getContact().getImage());
            chat_name.setText(current_user.getContact().getName());
            if (chat_txt==null){
                chat_txt= (TextField) parent.lookup("#chat_txt");
            }
            chat_txt.setOnKeyPressed(key -> {
                if (key.getCode().equals(KeyCode.ENTER)) {
                    sendMessage();
                }
            });
            parent.lookup("#chat_send").setOnMouseClicked(event -> sendMessage());
            try{
                // The inner query takes the 50 highest ids between the two users, newest first.
                // The outer query reverses them, so the list shows the latest 50 in chronological
                // order.
                PreparedStatement statement= DBHandler.dbc.prepareStatement("SELECT `from_id`, `to_id`, `body`, `created_at` FROM (SELECT `id`, `from_id`, `to_id`, `body`, `created_at` FROM `messages` WHERE (`from_id`=? and `to_id`=?) or (`from_id`=? and `to_id`=?) ORDER BY `id` DESC limit 50) AS `recent` ORDER BY `id` ASC");
                statement.setInt(1,current_user.getContact().getUser_id());
                statement.setInt(2, ProfileHelper.myID);
                statement.setInt(3, ProfileHelper.myID);
                statement.setInt(4,current_user.getContact().getUser_id());
                ResultSet rs = statement.executeQuery();
                String message;
                while (rs.next()){
                    message=rs.getString("body");
                    // Rows sent by the current user use the "my" bubble layout and all others the
                    // "other" one, matching addChatMessage.
                    if (rs.getInt("from_id")== ProfileHelper.myID){
                        try {
                            VBox pane=Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_chat_my.fxml");
                            Label messageL;
                            ((Label) pane.getChildren().get(0)).setText(message);
                            messageL= (Label) pane.getChildren().get(0);
                            checkMessageLink(message, messageL);
                            chat_cont.getChildren().add(pane);
                        } catch (IOException e) {
                            Logger.log(true,e);
                        }
                    }else{
                        try {
                            VBox pane=Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_chat_other.fxml");
                            Label messageL;
                            ((Label) pane.getChildren().get(0)).setText(message);
                            messageL= (Label) pane.getChildren().get(0);
                            checkMessageLink(message, messageL);
                            chat_cont.getChildren().add(pane);
                        } catch (IOException e) {
                            Logger.log(true,e);
                        }
                    }
                }
                // Queued rather than done at once, so it runs after this method returns and the
                // added bubbles are already in the container.
                Platform.runLater(()->chat_scroll.setVvalue(1));
            }catch (Exception e){
                Logger.log(true,e);
            }
        }
        // The clear-chat button is offered only when the contact's role_id is greater than the
        // user's own role; for role 3 its visibility is left as it was. This check runs on every
        // call, even when the chat was not switched.
        if (ProfileHelper.myRole!=3){
            if (socketIO.getContact().getRole_id()> ProfileHelper.myRole) {
                chat_cleaner.setVisible(true);
                chat_cleaner.setOnMouseClicked(event->deleteChats(socketIO.getContact().getUser_id(), ProfileHelper.myID));
            }else{
                chat_cleaner.setVisible(false);
            }
        }
    }

    /**
     * Shows an undecorated, always-on-top pop-up at screen position (10,10) with the sender's
     * name, text and picture. Clicking the close icon dismisses it; clicking elsewhere dismisses
     * it and opens that contact's chat.
     */
    private void showChatNotif(String text,Contact contact) {
        Stage stage=new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.setX(10);
        stage.setY(10);
        try {
            HBox notifUI= Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/notif_chat.fxml");
            notifUI.getStylesheets().add(ProfileHelper.getStyle());
            // The FXML is read by position: child 1 holds the close icon and the picture, child 0
            // holds the title and message labels, so reordering that file breaks these casts.
            ImageView close= (ImageView) ((VBox) notifUI.getChildren().get(1)).getChildren().get(0);
            ImageView app_icon= (ImageView) ((VBox) notifUI.getChildren().get(1)).getChildren().get(1);
            Label title= (Label) ((VBox) notifUI.getChildren().get(0)).getChildren().get(0);
            Label message = (Label) ((VBox) notifUI.getChildren().get(0)).getChildren().get(1);
            title.setText(contact.getName());
            message.setText(text);
            close.setOnMouseClicked(mouseEvent -> stage.close());
            app_icon.setImage(contact.getImage());
            notifUI.setOnMouseClicked(mouseEvent -> {
                stage.close();
                prepareChat(contact.getSocketIO());
            });
            Scene scene=new Scene(notifUI);
            scene.setFill(Color.color(0,0,0,0));
            stage.setScene(scene);
            stage.show();
            // After 10 seconds the pop-up fades linearly to transparent over 3 seconds and then
            // closes, about 13 seconds in all unless it is clicked first.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(()->{
                        FadeTransition fadeTransition = new FadeTransition(Duration.millis(3000));
                        fadeTransition.setFromValue(1);
                        fadeTransition.setToValue(0.0);
                        fadeTransition.setNode(notifUI);
                        fadeTransition.setInterpolator(Interpolator.LINEAR);
                        fadeTransition.play();
                        fadeTransition.setOnFinished(event -> stage.close());
                    });
                }
            },10000);
        } catch (IOException exc) {
            Logger.log(true,exc);
        }
    }

    /**
     * Only an exactly empty string or no open chat stops the send; whitespace-only text is sent.
     * The text goes out as an "M" SendMessage started with start(), is shown locally through
     * addChatMessage with a null contact, and then the field is cleared.
     */
    private void  sendMessage() {
        String text=chat_txt.getText();
        if (text.isEmpty() || current_user==null)
            return;
        current_user.new SendMessage("M", text).start();
        addChatMessage(text,null);
        chat_txt.setText("");
    }
}
