/*
 * Provides the AI assistant chat panel: it loads its FXML view, lists one history card per day
 * from the ai_history table, and shows a day's messages when its card is clicked. Sending a
 * message locks the text area, adds the user's bubble and a typing indicator, then a virtual
 * thread posts the text to the chat service; on success the reply bubble is shown and both
 * messages are inserted into ai_history. Other background runnables reset the server-side
 * conversation (on a new chat, on a full clear, and when the stored message checked at startup is
 * from an earlier day) and report disliked answers. The loading flag, the animation/typing pair
 * and hasToday are shared between the UI handlers and these threads, and UI updates from the
 * threads go through Platform.runLater.
 */
package elvitia.controllers;

import org.json.JSONObject;
import elvitia.lang.LangLoader;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * The controller passes itself to the FXML loader, so the loaded view and the nodes looked up by
 * id are all owned by this instance.
 */
public class AdvisorCr extends HBox {

    public Stage stage;
    final int offset = 0;
    Parent parent;
    TextArea chat_txt;
    StackPane chat_send, field_cont;
    VBox chat_cont, history_cont;
    ScrollPane scrollPane;
    Label chat_length;
    /**
     * Updated by the text listener on every edit; it is only read to build the "n/200" counter.
     */
    int current_length = 0;
    /**
     * Becomes true once a history card dated today exists, so sendMessage skips adding a second
     * card for the same day.
     */
    boolean hasToday = false;

    /**
     * animation and typing are set together by startAnimation and cleared together by
     * stopAnimation; both are null while no reply is pending.
     */
    SequentialTransition animation;
    HBox typing;
    /**
     * True from sendMessage until the finally block of SendMessageAI resets it on the FX thread;
     * while true, further sends are ignored.
     */
    boolean loading = false;

    /**
     * findNodes must run before getHistory because makeHistory writes into history_cont; if the
     * FXML fails to load the constructor returns early and every node field stays null.
     */
    public AdvisorCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_ai_help.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e); //this should never happen!
            return;
        }
        parent.getStylesheets().add(ProfileHelper.getStyle());
        findNodes();
        getHistory();
        checkResetChat();
    }

    /**
     * Appends the three-dot typing row below the messages and loops its bounce until stopAnimation
     * removes it; the item FXML must hold at least three Circle children at indices 0 to 2.
     */
    private void startAnimation() {
        HBox hBox;
        try {
            hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_typing.fxml");
            chat_cont.getChildren().add(hBox);
            typing = hBox;
        } catch (IOException e) {
            return; //this should never happen!
        }


        Circle circle1 = (Circle) hBox.getChildren().get(0);
        Circle circle2 = (Circle) hBox.getChildren().get(1);
        Circle circle3 = (Circle) hBox.getChildren().get(2);

        animation = createSequentialAnimation(circle1, circle2, circle3);
        // -1 is Animation.INDEFINITE, so the dots bounce until stopped.
        animation.setCycleCount(-1);
        animation.play();
    }

    /**
     * One dot's bounce: 0.15 s up 10 px and 0.15 s back, run alongside a 0.1 s stretch to 1.5 and
     * 0.1 s back, so the parallel step lasts 0.3 s.
     */
    private ParallelTransition createTranslateAnimation(Circle circle) {
        // Translate animation
        TranslateTransition transition = new TranslateTransition(Duration.seconds(0.15), circle);
        transition.setByY(-10); // 10 pixels up
        transition.setAutoReverse(true);
        transition.setCycleCount(2); // One cycle for up and down

        // Scale animation
        ScaleTransition scale = new ScaleTransition(Duration.seconds(0.1), circle);
        scale.setToY(1.5); // Scale up to 150% in Y direction
        scale.setAutoReverse(true);
        scale.setCycleCount(2); // One cycle for scale up and down

        // Combine both animations in parallel
        return new ParallelTransition(transition, scale);
    }

    /**
     * Chains the bounces so the dots move one after another; with three circles one cycle takes 3
     * x 0.3 = 0.9 s before repeating.
     */
    private SequentialTransition createSequentialAnimation(Circle... circles) {
        SequentialTransition seqTransition = new SequentialTransition();
        for (Circle circle : circles) {
            seqTransition.getChildren().add(createTranslateAnimation(circle));
        }
        return seqTransition;
    }

    /**
     * Reads created_at from one ai_history row ordered by id and compares its date part with
     * today's date; if they differ, the server conversation is reset in the background so a new
     * day starts a fresh context. An empty table does nothing.
     */
    private void checkResetChat() {
        try {
            ResultSet rs = DBHandler.select("ai_history", List.of("created_at"), List.of(), null, 1, "id", 0, false);
            if (rs.next()) {
                // created_at is read as "date time", so the text before the first space is the
                // date compared with Container.getNowDate().
                String date = rs.getString("created_at").split(" ")[0];
                if (!date.equals(Container.getNowDate())) {
                    Thread.startVirtualThread(new ClearMessageAI());
                }
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Numbers each day's rows by created_at and keeps row_num = 1, so each day contributes its
     * first message as the card preview, oldest first, up to 30 days. makeHistory inserts at index
     * 0, which puts the newest day at the top.
     */
    private void getHistory() {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("WITH RankedHistory AS (SELECT body, created_at, ROW_NUMBER()  OVER (PARTITION BY DATE(created_at) ORDER BY created_at Asc) AS row_num FROM ai_history) SELECT body, created_at FROM RankedHistory WHERE row_num = 1 ORDER BY created_at Asc LIMIT 30;");
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                String body = rs.getString("body");
                makeHistory(body, rs.getString("created_at"));
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Shows one day's conversation, up to 30 rows ordered by created_at. The second child of
     * field_cont is shown only for past days and hidden for today.
     */
    private void getMessages(String date) {
        date = date.split(" ")[0];

        chat_cont.getChildren().clear();
        field_cont.getChildren().get(1).setVisible(!date.equals(Container.getNowDate()));
        try {
            ResultSet rs = DBHandler.select("ai_history", List.of("id", "body", "server"), List.of(new WhereSQL("Date(created_at)=", date)), null, 30, "created_at", 0, true);
            // Holds the most recent user message seen so far, so each AI bubble gets the question
            // that preceded it for dislike reports; an AI row before any user row gets an empty
            // string.
            String last_question = "";
            while (rs.next()) {
                // server 0 marks the user's own message and 1 the assistant's, matching the rows
                // SendMessageAI inserts.
                boolean mine = rs.getInt("server") == 0;
                String body = rs.getString("body");
                if (mine) {
                    last_question = body;
                }
                makeUI(body, mine, last_question);
            }
            rs.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one chat bubble from the sender's FXML item. Only AI bubbles get the dislike control
     * and a hover-shown like bar; every bubble's label copies its text when clicked.
     */
    private void makeUI(String body, boolean is_mine, String last_question) {
        try {
            VBox pane;
            if (!is_mine) {
                pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_aichat_ai.fxml");
            } else {
                pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_aichat_my.fxml");
            }
            pane.setPrefWidth(600 * Resolution.scaleX);
            Label messageL = (Label) pane.getChildren().get(0);
            messageL.setText(body);

            if (!is_mine) {
                HBox like_cont = (HBox) pane.getChildren().get(1);
                StackPane dislike = (StackPane) like_cont.getChildren().get(0);
                dislike.setOnMouseClicked((s) -> {
                    // The dislike node's userData moves from "0" to "1" on the first click, so
                    // each answer is reported at most once; later clicks only consume the event.
                    if (dislike.getUserData().toString().equals("0")) {
                        dislike.setUserData("1");
                        ((ImageView) dislike.getChildren().get(0)).setImage(new Image("elvitia/resource/unlike_selected.png"));
                        Thread.startVirtualThread(new SendWrongAnswer(last_question, body));
                    }
                    s.consume();
                });

                pane.setOnMouseEntered(event -> like_cont.setVisible(true));
                pane.setOnMouseExited(event -> like_cont.setVisible(false));
            }
            messageL.setMaxWidth(590 * Resolution.scaleX);
            messageL.setOnMouseClicked((s) -> Container.copyText(body, messageL, Container.stage));
            chat_cont.getChildren().add(pane);
            if (is_mine) {
                // Vvalue is a fraction of the scroll range; with scaleY 1 and a content height of
                // 500 it becomes 100 / 500 = 0.2. The height read here is the layout height from
                // before this bubble is laid out.
                scrollPane.setVvalue((100 * Resolution.scaleY) / chat_cont.getHeight());
            }
        } catch (IOException e) {
            Logger.log(true, e); //this should never happen!
        }
    }

    /**
     * Adds a history card whose click loads that day via getMessages with the stored date string.
     */
    private void makeHistory(String body, String date) {
        if (date.split(" ")[0].equals(Container.getNowDate())) {
            hasToday = true; //so we don't make another history row with a duplicate date.
        }
        try {
            // A prefHeight other than -1 (USE_COMPUTED_SIZE) means clearMessages left the empty
            // placeholder image here, so it is removed and the size reset before the first real
            // card.
            if (history_cont.getPrefHeight() != -1) {
                history_cont.getChildren().clear();
                history_cont.setPrefHeight(-1);
            }
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_ai_history.fxml");
            Label messageL = (Label) pane.getChildren().get(0);
            Label dateL = (Label) pane.getChildren().get(1);
            messageL.setText(body);
            dateL.setText(date);
            pane.setOnMouseClicked(event -> {
                getMessages(date);
            });
            history_cont.getChildren().add(0, pane);
        } catch (IOException e) {
            Logger.log(true, e); //this should never happen!
        }
    }

    /**
     * Resolves the view's nodes by id and wires input handling; the text area, send button and
     * counter are looked up inside field_cont.
     */
    private void findNodes() {
        scrollPane = (ScrollPane) parent.lookup("#chat_cont");
        chat_cont = (VBox) scrollPane.getContent();
        history_cont = (VBox) ((ScrollPane) parent.lookup("#history_cont")).getContent();
        field_cont = (StackPane) parent.lookup("#field_cont");
        chat_txt = (TextArea) field_cont.lookup("#chat_txt");
        chat_send = (StackPane) field_cont.lookup("#chat_send");
        chat_length = (Label) field_cont.lookup("#chat_length");
        chat_send.setOnMouseClicked((s) -> sendMessage());
        chat_txt.setOnKeyPressed(key -> {
            // Enter sends, and consuming the key stops the TextArea from inserting a newline.
            if (key.getCode().equals(KeyCode.ENTER)) {
                sendMessage();
                key.consume();
            }
        });
        chat_txt.textProperty().addListener((observableValue, oldValue, newValue) -> {
            current_length = newValue.length();
            // Input is capped at 200 characters: pasting text that reaches 205 shows a notice and
            // restores the previous text.
            if (current_length > 200) {
                Container.controller.showSnack(LangLoader.texts[621]);
                // Restoring the old value fires this listener again with that shorter text, which
                // then updates the counter.
                chat_txt.setText(oldValue);
            } else {
                chat_length.setText(current_length + "/200");
            }
        });
        // Only role 1 gets the clear-all button; for other roles it stays hidden and unwired.
        if (ProfileHelper.myRole == 1) {
            StackPane chat_cleaner = (StackPane) parent.lookup("#chat_cleaner");
            chat_cleaner.setVisible(true);
            chat_cleaner.setOnMouseClicked((s) -> askCleanChat());
            chat_cleaner.setOnMouseEntered(event -> ((ImageView) chat_cleaner.getChildren().get(0)).setImage(new Image("elvitia/resource/delete_selected.png")));
            chat_cleaner.setOnMouseExited(event -> ((ImageView) chat_cleaner.getChildren().get(0)).setImage(new Image("elvitia/resource/delete_unselected.png")));
        }
        StackPane chat_new = (StackPane) parent.lookup("#chat_new");
        chat_new.setOnMouseClicked(event -> startNewChat());
        chat_new.setOnMouseEntered(event -> ((ImageView) chat_new.getChildren().get(0)).setImage(new Image("elvitia/resource/new_chat_selected.png")));
        chat_new.setOnMouseExited(event -> ((ImageView) chat_new.getChildren().get(0)).setImage(new Image("elvitia/resource/new_chat_unselected.png")));
    }

    /**
     * Empties the visible conversation and resets the server-side context; stored rows and history
     * cards are kept.
     */
    private void startNewChat() {
        chat_cont.getChildren().clear();
        Thread.startVirtualThread(new ClearMessageAI());
        chat_cont.getChildren().clear();
        field_cont.getChildren().get(1).setVisible(false);
    }

    /**
     * Opens a transparent confirmation dialog owned by the main stage; OK runs clearMessages and
     * closes it, Cancel just closes it.
     */
    private void askCleanChat() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_clear.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                clearMessages();
                stage.close();
            });

            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e); //this should never happen!
        }
    }

    /**
     * Deletes every ai_history row with id above 0, resets the server conversation and replaces
     * the history list with a placeholder image. The wait overlay shown here is dismissed by
     * ClearMessageAI's finally block.
     */
    private void clearMessages() {
        Container.controller.showWait();
        if (ProfileHelper.myRole == 1) {
            Thread.startVirtualThread(new ClearMessageAI());
            DBHandler.delete("ai_history", List.of(new Pair("id>", 0)), 0);
            chat_cont.getChildren().clear();
            field_cont.getChildren().get(1).setVisible(false);
            history_cont.getChildren().clear();
            // A fixed prefHeight marks the list as showing the placeholder; makeHistory checks for
            // this before adding a card.
            history_cont.setPrefHeight(875 * Resolution.scaleY);
            ImageView empty = new ImageView(new Image("elvitia/resource/no_ai_history2.png"));
            empty.setFitHeight(250 * Resolution.scaleY);
            empty.setFitWidth(250 * Resolution.scaleX);
            empty.setPickOnBounds(true);
            empty.setPreserveRatio(true);
            history_cont.getChildren().add(empty);
        }
    }

    /**
     * Ignores empty input and any send while a reply is pending. The text stays in chat_txt until
     * the reply arrives because SendMessageAI reads it from the field, so the field is made
     * non-editable to keep that text unchanged meanwhile.
     */
    private void sendMessage() {
        String text = chat_txt.getText();
        if (text.isEmpty() || loading) {
            return;
        }
        chat_txt.setEditable(false);
        loading = true;
        //first let's add it to the list
        if (!hasToday) {
            // With no card for today yet, this message becomes today's card preview and sets
            // hasToday.
            makeHistory(text, Container.getNowDate()); //this method will also check if we should add today's card
        }
        makeUI(text, true, "");
        startAnimation();
        Thread.startVirtualThread(new SendMessageAI());
    }

    /**
     * Posts the token and message as JSON with a 30 s timeout. A non-200 response's "message" is
     * shown after a localized prefix; a 200 whose status is "error" shows its message. Otherwise
     * the reply is read from result.reply, the remaining allowance is stored in Container.max_ai,
     * and the UI is updated on the FX thread.
     */
    private class SendMessageAI implements Runnable {

        @Override
        public void run() {
            HttpClient httpClient = null;
            String message = chat_txt.getText();
            try {
                String url = "https://chat-service.example/rest/chatbot";
                JSONObject jsonAsk = new JSONObject();
                jsonAsk.put("token", AdminHandler.token_key);
                jsonAsk.put("message", message);
                httpClient = HttpClient.newHttpClient();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(java.time.Duration.ofSeconds(30))  // Set a timeout of 30 seconds
                        .header("accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonAsk.toString(), StandardCharsets.UTF_8))  // Sending the JSON body
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    JSONObject jsonObject = new JSONObject(response.body());
                    String error = jsonObject.getString("message");
                    Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[613] + "\n" + error));
                } else {
                    JSONObject jsonObject = new JSONObject(response.body());
                    if (jsonObject.has("status") && jsonObject.getString("status").equals("error")) {
                        Container.controller.showSnack(jsonObject.getString("message"));
                    } else {

                        String reply = jsonObject.getJSONObject("result").getString("reply");
                        Container.max_ai = jsonObject.getInt("remaining");
                        Platform.runLater(() -> {
                            chat_txt.setText("");
                            stopAnimation();
                            makeUI(reply, false, message);
                            // The nested runLater queues the scroll behind the current runnable so
                            // it runs after the reply bubble is added; 1 is the bottom of the
                            // scroll range.
                            Platform.runLater(() -> scrollPane.setVvalue(1));
                        });


                        //let's also save these new messages.
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        // The question is stored first with server 0, then after a one-second
                        // pause the reply with server 1, the same encoding getMessages uses to
                        // choose bubble sides.
                        columns.add(new Pair<>("server", 0));
                        columns.add(new Pair<>("body", message));
                        DBHandler.insert("ai_history", columns);
                        Thread.sleep(1000);
                        columns = new ArrayList<>();
                        columns.add(new Pair<>("server", 1));
                        columns.add(new Pair<>("body", reply));
                        DBHandler.insert("ai_history", columns);
                    }
                }
            } catch (Exception e) {
                if (e instanceof ConnectException) {
                    Container.controller.showSnack(LangLoader.texts[644]);
                }
                Logger.log(true, e);
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
                Platform.runLater(() -> {
                    stopAnimation();
                    chat_txt.setEditable(true);
                    loading = false;
                });
            }
        }
    }

    /**
     * The null check makes repeat calls harmless; on success this runs from both the reply handler
     * and the finally block.
     */
    public void stopAnimation() {
        if (animation != null) {
            animation.stop();
            chat_cont.getChildren().remove(typing);
            typing = null;
            animation = null;
        }
    }

    /**
     * Posts the token to the reset endpoint with a 10 s timeout; a non-200 response's "message" is
     * shown after a localized prefix. The finally block dismisses the wait overlay that
     * clearMessages shows.
     */
    private class ClearMessageAI implements Runnable {

        @Override
        public void run() {
            HttpClient httpClient = null;
            try {
                String url = "https://chat-service.example/rest/chatbot/reset";
                JSONObject jsonAsk = new JSONObject();
                jsonAsk.put("token", AdminHandler.token_key);
                httpClient = HttpClient.newHttpClient();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(java.time.Duration.ofSeconds(10))  // Set a timeout of 10 seconds
                        .header("accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonAsk.toString(), StandardCharsets.UTF_8))  // Sending the JSON body
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    JSONObject jsonObject = new JSONObject(response.body());
                    String error = jsonObject.getString("message");
                    Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[613] + "\n" + error));
                }
            } catch (Exception e) {
                if (e instanceof ConnectException) {
                    Container.controller.showSnack(LangLoader.texts[644]);
                }
                Logger.log(true, e);
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }

    /**
     * Reports a disliked answer with the question that preceded it, with a 10 s timeout; the
     * response body is only printed to standard output.
     */
    private class SendWrongAnswer implements Runnable {

        final String question, answer;

        public SendWrongAnswer(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        @Override
        public void run() {
            HttpClient httpClient = null;
            try {
                String url = "https://chat-service.example/rest/chatbot/fault";
                JSONObject jsonAsk = new JSONObject();
                jsonAsk.put("token", AdminHandler.token_key);
                jsonAsk.put("question", question);
                jsonAsk.put("answer", answer);
                httpClient = HttpClient.newHttpClient();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(java.time.Duration.ofSeconds(10))  // Set a timeout of 10 seconds
                        .header("accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonAsk.toString(), StandardCharsets.UTF_8))  // Sending the JSON body
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                System.out.println(response.body());
            } catch (Exception e) {
                if (e instanceof ConnectException) {
                    Container.controller.showSnack(LangLoader.texts[644]);
                }
                Logger.log(true, e);
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }
}
