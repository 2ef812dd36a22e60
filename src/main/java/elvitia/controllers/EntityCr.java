/*
 * Shows stored entity records as a paged, searchable and sortable list, with per-row windows for
 * client checks, risk scoring, deletion and default sender or receiver flags. Filter and sort
 * controls write col_name, col_value, order_by and asc, and makePagination counts the matching
 * rows and installs a page factory. When that factory is asked for a new page it calls
 * getEntities, which reads ten rows on a virtual thread and hands them back to the FX thread,
 * where makeTable and makeUI build one row per entity. Row actions update the database and the
 * in-memory Entity, then rebuild that row in place with makeUI(idx, true), which relies on
 * container's children staying in the same order as entityList.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.CheckCLient;
import elvitia.model.Entity;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.utility.BulkImporterPE;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

public class EntityCr extends VBox {

    /**
     * Root of the loaded FXML; every control lookup goes through it.
     */
    Parent parent;
    /**
     * Its selected index chooses the filter column in search(); searchRisky selects index 7, the
     * next-check entry.
     */
    ChoiceBox search_choicebox;
    /**
     * Content of the #report_scroll pane. Holds one HBox per entity in entityList order, so a list
     * index is also a row index.
     */
    VBox container;
    Pagination pagination;
    TextField search_field;
    /**
     * First child of the #reset_def box; notifyRefresh adds a counter to its text and the reset
     * handler puts back the plain text.
     */
    MyLabel def_reset;
    /**
     * Entities of the page on screen. getEntities swaps in a new list, and findIDX and makeUI
     * index into it.
     */
    List<Entity> entityList;
    /**
     * Unfinished check-list states, one per client id. Each window button removes the old entry
     * for the id before adding a new one, and an entry is kept only while allSet() is false. Null
     * until checkEntity first runs.
     */
    List<CheckCLient> checkCLientList;

    /**
     * order_by and asc go straight into the SQL text. col_name is a WHERE fragment with one ?
     * placeholder and col_value is bound to it. An empty col_name means no filter, and the queries
     * use "1" instead.
     */
    String order_by = "id", asc = "desc", col_name = "", col_value = "";
    /**
     * isResetting stops the two sort listeners from reloading while the reset handler sets both
     * choice boxes back to index 0.
     */
    boolean should_refresh, isResetting;
    /**
     * Risk score on a 0..100 scale, starting at 50. Each answer change moves it by 2.5 or 5, and
     * it is saved divided by 5 as a number out of 20.
     */
    double trust_score = 50;
    /**
     * Page index last loaded. -1 makes the next page-factory call load whatever page it asks for.
     */
    int curr_page = -1;
    /**
     * risk_id of 0 means no saved `risks` row for the entity in the risk window. load_seq goes up
     * once per getEntities call so that older results can be recognised and dropped.
     */
    private int risk_id = 0, notify_refresh, load_seq;

    public EntityCr() {
        try {
            // If loading fails the constructor returns before any lookup, so no field that depends
            // on the layout gets set.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_entity.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        // container has to be set before findNodes, because that method's handlers reload pages
        // into it.
        container = (VBox) ((ScrollPane) parent.lookup("#report_scroll")).getContent();
        findNodes();
    }

    /**
     * Clears the flag before rebuilding, so the pagination is rebuilt once per request.
     */
    void checkRefresh() {
        if (should_refresh) {
            should_refresh = false;
            makePagination();
        }
    }

    /**
     * Resets the score to 50 and risk_id to 0 first, so values from the entity opened last time do
     * not carry over. It then loads every question, overlays any saved answers and wires clear and
     * save.
     */
    private void checkRisk(Entity entity) {
        trust_score = 50;
        risk_id = 0;
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_risk.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            StackPane nav_min = (StackPane) pane.lookup("#nav_min");
            StackPane nav_close = (StackPane) pane.lookup("#nav_close");
            ImageView needle = (ImageView) pane.lookup("#needle");
            ScrollPane scrollPane = (ScrollPane) pane.lookup("#quest_cont");
            VBox quest_cont = (VBox) scrollPane.getContent();
            // The needle turns about a point 15 px in from its right edge and 15 px down from its
            // top.
            Rotate rotation = new Rotate();
            rotation.setPivotX(needle.getFitWidth() - 15);
            rotation.setPivotY(15);
            needle.getTransforms().add(rotation);
            try {
                // "where 1" selects every question. Rows are numbered from 1 in the order the
                // database returns them.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select `question` from `risks_forms` where 1");
                ResultSet rs = statement.executeQuery();
                int idx = 1;
                while (rs.next()) {
                    try {
                        VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_risk.fxml");
                        Label number = (Label) vBox.lookup("#number"), quest = (Label) vBox.lookup("#quest");
                        HBox check_cont = (HBox) vBox.lookup("#check_cont");
                        // Each question row holds answer boxes whose user data is a tag. The click
                        // handler below looks at exactly three of them.
                        for (int i = 0; i < check_cont.getChildren().size(); i++) {
                            CheckBox child = (CheckBox) check_cont.getChildren().get(i);
                            // Looks for another selected box whose tag differs from the clicked
                            // one, clears it and records its position as prev. If none is found,
                            // prev stays -1 and the score does not change. The handler ends by
                            // selecting the clicked box, so one answer always stays chosen.
                            child.setOnMouseClicked(event -> {
                                int prev = -1;
                                for (int j = 0; j < 3; j++) {
                                    CheckBox checkBox = (CheckBox) check_cont.getChildren().get(j);
                                    if (checkBox.isSelected() && !child.getUserData().toString().equals(checkBox.getUserData().toString())) {
                                        prev = j;
                                        checkBox.setSelected(false);
                                        break;
                                    }
                                }
                                // Adjust the score by the step between the previous and the newly chosen answer
                                String tag = child.getUserData().toString();
                                // prev is a position while tag is user data, so these cases assume
                                // box j carries tag "j". Answer 0 counts as 0, answer 1 as -2.5
                                // and answer 2 as +2.5. For example, from 50, moving a row from 0
                                // to 2 gives 52.5, and then from 2 to 1 gives 47.5. rotateNeedle
                                // gets the old score so the needle swings from the old angle to
                                // the new one.
                                switch (prev) {
                                    case 0 -> {
                                        if (tag.equals("1")) {
                                            trust_score -= 2.5;
                                            rotateNeedle(trust_score + 2.5, rotation, true);
                                        }
                                        if (tag.equals("2")) {
                                            trust_score += 2.5;
                                            rotateNeedle(trust_score - 2.5, rotation, true);
                                        }
                                    }
                                    case 1 -> {
                                        if (tag.equals("0")) {
                                            trust_score += 2.5;
                                            rotateNeedle(trust_score - 2.5, rotation, true);
                                        }
                                        if (tag.equals("2")) {
                                            trust_score += 5;
                                            rotateNeedle(trust_score - 5, rotation, true);
                                        }
                                    }
                                    case 2 -> {
                                        if (tag.equals("0")) {
                                            trust_score -= 2.5;
                                            rotateNeedle(trust_score + 2.5, rotation, true);
                                        }
                                        if (tag.equals("1")) {
                                            trust_score -= 5;
                                            rotateNeedle(trust_score + 5, rotation, true);
                                        }
                                    }
                                }
                                child.setSelected(true);
                            });
                        }
                        // The displayed number starts at 1, which matches the form_id (i + 1)
                        // written on save.
                        number.setText("" + idx);
                        quest.setText(rs.getString("question"));
                        quest_cont.getChildren().add(vBox);
                        ++idx;
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                // Reads the one saved assessment with user_type 2 for this client. When it is
                // found, risk_id becomes non-zero, which makes the save handler update rows
                // instead of inserting them.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select `id`, `risk_number` from `risks` where client_id=? and `user_type`=2 limit 1");
                statement.setInt(1, entity.getId());
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    risk_id = rs.getInt("id");
                    // The score comes from the stored risk_number, not from replaying the answers,
                    // so the needle starts at the saved value.
                    trust_score = rs.getDouble("risk_number");
                    // Answers are ordered by form_id and applied to the question rows by position,
                    // so the n-th answer goes to the n-th row. Box 0 is cleared first and then the
                    // box at the answer index is selected, so an answer of 0 selects box 0 again.
                    PreparedStatement statement2 = DBHandler.dbc.prepareStatement("select `answer` from `risk_answers` where risk_id=? order by form_id asc limit 20");
                    statement2.setInt(1, risk_id);
                    ResultSet rs2 = statement2.executeQuery();
                    int idx = 0;
                    while (rs2.next()) {
                        HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(idx)).lookup("#check_cont");
                        ((CheckBox) check_cont.getChildren().get(0)).setSelected(false);
                        ((CheckBox) check_cont.getChildren().get(rs2.getInt("answer"))).setSelected(true);
                        ++idx;
                    }
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
            // Puts every row back on answer 0 and the score back on 50, then animates the needle
            // from the old score to 50.
            pane.lookup("#filed_clear").setOnMouseClicked(event -> {
                for (int i = 0; i < quest_cont.getChildren().size(); i++) {
                    HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(i)).lookup("#check_cont");
                    ((CheckBox) check_cont.getChildren().get(0)).setSelected(true);
                    ((CheckBox) check_cont.getChildren().get(1)).setSelected(false);
                    ((CheckBox) check_cont.getChildren().get(2)).setSelected(false);
                }
                double tmp = trust_score;
                trust_score = 50;
                rotateNeedle(tmp, rotation, true);
            });
            pane.lookup("#save_form").setOnMouseClicked(event -> {
                // isNew is read before the insert because the insert sets risk_id. The answer loop
                // below then still inserts rows instead of updating them.
                boolean isNew = risk_id == 0;
                if (isNew) {
                    try {
                        // The generated key becomes risk_id, and the `risk_answers` rows written
                        // below refer to it.
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `risks`(`user_id`, `client_id`, `risk_number`, `user_type`) VALUES (?,?,?, 2)", Statement.RETURN_GENERATED_KEYS);
                        statement.setInt(1, ProfileHelper.myID);
                        statement.setInt(2, entity.getId());
                        statement.setDouble(3, trust_score);
                        statement.executeUpdate();
                        ResultSet rs = statement.getGeneratedKeys();
                        if (rs.next()) {
                            risk_id = rs.getInt(1);
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                } else {
                    try {
                        // Updates by client_id and user_type, not by risk_id, so it targets the
                        // same row that was read when the window opened.
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("Update `risks` Set `risk_number`=?,`user_id`=? where `client_id`=? and `user_type`=2 Limit 1");
                        statement.setDouble(1, trust_score);
                        statement.setInt(2, ProfileHelper.myID);
                        statement.setInt(3, entity.getId());
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Update `entities` Set `risk_number`=? where `id`=? Limit 1");
                    // The score is truncated to a number out of 20. For example, 47.5 / 5 = 9.5 is
                    // stored as 9, and 100 is stored as 20.
                    statement.setInt(1, (int) (trust_score / 5));
                    statement.setInt(2, entity.getId());
                    statement.executeUpdate();
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                entity.setRisk_number((int) (trust_score / 5));
                // Rebuilds the entity's row so its risk label shows the new value. If the entity
                // is not on the current page, findIDX gives -1 and makeUI does nothing.
                makeUI(findIDX(entity.getId()), true);
                for (int i = 0; i < quest_cont.getChildren().size(); i++) {
                    HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(i)).lookup("#check_cont");
                    // The answer comes from the checked box: 1 or 2 when that box is selected,
                    // otherwise 0. It is saved with form_id i + 1, the number shown on the row.
                    int answer = 0;
                    if (((CheckBox) check_cont.getChildren().get(1)).isSelected()) {
                        answer = 1;
                    } else if (((CheckBox) check_cont.getChildren().get(2)).isSelected()) {
                        answer = 2;
                    }
                    try {
                        PreparedStatement statement;
                        if (isNew) {
                            statement = DBHandler.dbc.prepareStatement("INSERT INTO `risk_answers`(`risk_id`, `form_id`, `answer`) VALUES (?,?,?)");
                            statement.setInt(1, risk_id);
                            statement.setInt(2, i + 1);
                            statement.setInt(3, answer);
                        } else {
                            statement = DBHandler.dbc.prepareStatement("UPDATE `risk_answers` SET `answer`=? where `risk_id`=? and `form_id`=? limit 1");
                            statement.setInt(1, answer);
                            statement.setInt(2, risk_id);
                            statement.setInt(3, i + 1);
                        }
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
                // The window closes after every write has been tried. Each failure is only logged.
                stage.close();
            });
            // First animation, from angle 0 to the current score. The slow flag picks 0.5 s when
            // true and 1 s when false.
            rotateNeedle(0, rotation, false);

            // Hover styling for the custom title-bar buttons. Each mouse exit puts back the style
            // from the stylesheet and the gray icon.
            nav_min.setOnMouseEntered(event -> {
                nav_min.setStyle("-fx-background-color: #47cbff; -fx-background-radius:2;");
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_white.png"));
            });
            nav_min.setOnMouseExited(event -> {
                nav_min.setStyle(null);
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_gray.png"));
            });
            nav_min.setOnMouseClicked(event -> stage.setIconified(true));
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());

            // A transparent scene on a transparent, owned stage, so only the FXML pane's own shape
            // is visible.
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    // Maps a score of 0..100 onto a needle angle of 0..180 degrees
    private void rotateNeedle(double pre_score, Rotate rotation, boolean slow) {
        // Both key values use the same score-to-angle mapping, so the animation must start only
        // after trust_score holds the new score. For example, going from 50 to 52.5 turns the
        // needle from 90 to 94.5 degrees.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(rotation.angleProperty(), pre_score / 100 * 180)),
                new KeyFrame(slow ? Duration.seconds(0.5) : Duration.seconds(1), new KeyValue(rotation.angleProperty(), trust_score / 100 * 180))
        );
        timeline.play();
    }

    /**
     * The window's children 2 to 6 are the five check boxes, in the order address, occupation,
     * media, sanction, PEP. Each of the three buttons first copies them into checkCLientList, so
     * an unfinished check shows the same ticks when the window is opened again.
     */
    private void checkEntity(Entity entity) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_check_client.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            pane.lookup("#check_cancel").setOnMouseClicked(event -> {
                // Drops the earlier entry for this client. One break is enough because at most one
                // entry per id is kept.
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient = checkCLientList.get(i);
                    if (cLient.getClient_id() == entity.getId()) {
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient = new CheckCLient();
                checkCLient.setClient_id(entity.getId());
                checkCLient.setAddress(((CheckBox) pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox) pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox) pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox) pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox) pane.getChildren().get(6)).isSelected());
                // A fully ticked state is not kept, so the next opening starts from the FXML
                // defaults.
                if (!checkCLient.allSet()) {
                    checkCLientList.add(checkCLient);
                }
                stage.close();
            });
            pane.lookup("#check_ok").setOnMouseClicked(event -> {
                // The window closes before validation. If a box is still unticked, only a message
                // appears, and the entry just saved keeps the partial ticks.
                stage.close();
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient = checkCLientList.get(i);
                    if (cLient.getClient_id() == entity.getId()) {
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient = new CheckCLient();
                checkCLient.setClient_id(entity.getId());
                checkCLient.setAddress(((CheckBox) pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox) pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox) pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox) pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox) pane.getChildren().get(6)).isSelected());
                if (!checkCLient.allSet()) {
                    checkCLientList.add(checkCLient);
                }
                // Checks children 2 up to the second-to-last child; the last child is left out.
                for (int i = 2; i < pane.getChildren().size() - 1; i++) {
                    if (!((CheckBox) pane.getChildren().get(i)).isSelected()) {
                        Container.controller.showSnack(LangLoader.texts[626]);
                        return;
                    }
                }
                try {
                    // The database moves next_check six months past its own clock and adds one to
                    // the check counter. The local copy uses the client clock and the "yyyy-MM-dd
                    // HH:mm:ss" format that findNextCheck parses, so the row can be rebuilt
                    // without a reload.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Update entities set next_check=DATE_ADD(Now(), INTERVAL 6 MONTH), `check`=`check`+1 where id=? limit 1");
                    statement.setInt(1, entity.getId());
                    statement.executeUpdate();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MONTH, 6);
                    entity.setNext_check(dateFormat.format(c.getTime()));
                    makeUI(findIDX(entity.getId()), true);
                } catch (Exception e1) {
                    Logger.log(true, e1);
                }
            });
            // Saves the ticks like the other buttons, then opens the risk questionnaire for the
            // same entity.
            pane.lookup("#check_ass").setOnMouseClicked(event -> {
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient = checkCLientList.get(i);
                    if (cLient.getClient_id() == entity.getId()) {
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient = new CheckCLient();
                checkCLient.setClient_id(entity.getId());
                checkCLient.setAddress(((CheckBox) pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox) pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox) pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox) pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox) pane.getChildren().get(6)).isSelected());
                if (!checkCLient.allSet()) {
                    checkCLientList.add(checkCLient);
                }
                stage.close();
                checkRisk(entity);
            });
            // Puts back the saved ticks for this client. The list is created here on first use,
            // and the handlers above read the field when they run, so they see this list.
            if (checkCLientList != null) {
                for (CheckCLient checkCLient : checkCLientList) {
                    if (checkCLient.getClient_id() == entity.getId()) {
                        ((CheckBox) pane.getChildren().get(2)).setSelected(checkCLient.isAddress());
                        ((CheckBox) pane.getChildren().get(3)).setSelected(checkCLient.isOccupation());
                        ((CheckBox) pane.getChildren().get(4)).setSelected(checkCLient.isMedia());
                        ((CheckBox) pane.getChildren().get(5)).setSelected(checkCLient.isSanction());
                        ((CheckBox) pane.getChildren().get(6)).setSelected(checkCLient.isPep());
                        break;
                    }
                }
            } else {
                checkCLientList = new ArrayList<>();
            }
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Role 3 is refused before any window opens. Otherwise a confirmation window decides whether
     * the entity is deleted.
     */
    private void deleteEntity(Entity entity, HBox hBox) {
        if (ProfileHelper.myRole == 3) {
            Container.controller.showSnack(LangLoader.texts[433]);
            return;
        }
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok"), cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                stage.close();
                try {
                    // Deletion is refused when a `subjs` row for this item has an even form_part.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Select id from subjs where item_id=? and form_part % 2 = 0 limit 1");
                    statement.setInt(1, entity.getId());
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        // Posts the message and leaves the handler without deleting.
                        Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[652]));
                        return;
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `entities` WHERE id=? limit 1");
                    statement.setInt(1, entity.getId());
                    statement.executeUpdate();
                } catch (Exception e) {
                    Logger.log(true, e);
                    // Returns on a failed delete, so the list, the row and the files stay as they
                    // were.
                    return;
                }
                // Removes the entity from the list and its row from the container together, so
                // positions in the two stay aligned for later makeUI(idx, true) calls.
                entityList.remove(entity);
                container.getChildren().remove(hBox);
                // Role 1 moves the entity's Document and IDCard folders to the recycler itself.
                // Other roles send a "DFO" message through the manager connection, when one
                // exists.
                if (ProfileHelper.myRole == 1) {
                    FileHelper.moveFolderRecycler("Document", "Entity", entity.getId());
                    FileHelper.moveFolderRecycler("IDCard", "Entity", entity.getId());
                } else if (AdminHandler.managerIO != null) {
                    AdminHandler.managerIO.new SendMessage("DFO", "Document", "Entity", entity.getId()).start();
                }
                // Each open connection, manager or officer, is told about the deletion with a "DE"
                // log message, and the same entry is added to the home log.
                if (AdminHandler.managerIO != null) {
                    AdminHandler.managerIO.new SendMessage("L", "DE", "" + entity.getId(), null).start();
                }
                if (AdminHandler.officerIO != null) {
                    AdminHandler.officerIO.new SendMessage("L", "DE", "" + entity.getId(), null).start();
                }
                Container.controller.addHomeLog("DE", "" + entity.getId(), null);
            });
            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    private void addEntity() {
        // Opens layout 11, the same one a row's edit button opens, but with id 0 instead of an
        // entity id.
        Container.controller.changeLayout(11, 0, true);
    }

    private void findNodes() {
        parent.lookup("#add_item").setOnMouseClicked(event -> addEntity());
        def_reset = (MyLabel) ((HBox) parent.lookup("#reset_def")).getChildren().get(0);
        search_choicebox = (ChoiceBox) parent.lookup("#column_choice");
        // The order of these labels must match the case indices in search().
        String[] columns = new String[]{"ID", "Entity Name", "Country", "City", "Telephone Number", "SurName", "GivenName", "Next Check", "Updated At"};
        search_choicebox.setItems(FXCollections.observableArrayList(columns));
        search_choicebox.getSelectionModel().select(0);
        search_field = (TextField) parent.lookup("#column_tf");
        search_field.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });
        parent.lookup("#column_search").setOnMouseClicked(event -> search());
        parent.lookup("#column_clear").setOnMouseClicked(event -> {
            search_field.setText("");
            col_name = "";
            col_value = "";
            makePagination();
        });
        // The order of these labels must match the switch below, which turns the selected index
        // into a column name for ORDER BY.
        ChoiceBox<String> choice_sort = (ChoiceBox) parent.lookup("#sort_col");
        String[] columns_s = new String[]{"ID", "Entity Name", "Telephone Number", "City", "Sum of input amount", "Sum of output amount", "Total input transaction", "Total output transaction", "Next Check", "Risk Number", "Updated At"};
        choice_sort.setItems(FXCollections.observableArrayList(columns_s));
        choice_sort.getSelectionModel().select(0);
        // Each change reloads from the first page, unless the reset handler is the one changing
        // the selection.
        choice_sort.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, newValue) -> {
            if (isResetting) {
                return;
            }
            switch (choice_sort.getSelectionModel().getSelectedIndex()) {
                case 0 -> order_by = "id";
                case 1 -> order_by = "entity_name";
                case 2 -> order_by = "phone_number";
                case 3 -> order_by = "city";
                case 4 -> order_by = "amount_input";
                case 5 -> order_by = "amount_output";
                case 6 -> order_by = "count_input";
                case 7 -> order_by = "count_output";
                case 8 -> order_by = "next_check";
                case 9 -> order_by = "risk_number";
                case 10 -> order_by = "updated_at";
            }
            makePagination();
        });
        ChoiceBox<String> choice_sort_by = (ChoiceBox) parent.lookup("#sort_by");
        // Index 0 means descending and index 1 ascending. The selection is read back when it
        // changes.
        String[] columns_b = new String[]{LangLoader.texts[695], LangLoader.texts[696]};
        choice_sort_by.setItems(FXCollections.observableArrayList(columns_b));
        choice_sort_by.getSelectionModel().select(0);
        choice_sort_by.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, newValue) -> {
            if (isResetting) {
                return;
            }
            switch (choice_sort_by.getSelectionModel().getSelectedIndex()) {
                case 0 -> asc = "desc";
                case 1 -> asc = "asc";
            }
            makePagination();
        });
        parent.lookup("#reset_def").setOnMouseClicked(event -> {
            // isResetting is set around the two select(0) calls so that their listeners do not
            // reload. The single makePagination at the end reloads once with no filter, sorted by
            // id descending.
            isResetting = true;
            choice_sort.getSelectionModel().select(0);
            choice_sort_by.getSelectionModel().select(0);
            search_field.setText("");
            order_by = "id";
            asc = "desc";
            notify_refresh = 0;
            def_reset.setText(LangLoader.texts[59]);
            col_name = "";
            col_value = "";
            isResetting = false;
            makePagination();
        });
        parent.lookup("#bulk_imp").setOnMouseClicked(event -> new BulkImporterPE().showClient(false));
    }

    /**
     * Null or empty text gives "0". Otherwise the amount gets grouping and two decimals in the
     * default locale, so "1234567.5" shows as "1,234,567.50" in an English locale. Text that is
     * not a number makes Double.parseDouble throw NumberFormatException.
     */
    private String formatMoney(String mm) {
        if (mm == null || mm.isEmpty()) {
            return "0";
        }
        return String.format("%,.2f", Double.parseDouble(mm));
    }

    /**
     * Builds a one-placeholder WHERE fragment from the chosen column. The LIKE cases wrap the text
     * in % so it matches anywhere, an id match compares the exact text, and next check keeps rows
     * due on or before the given date. With no selection (-1) the previous filter stays.
     * makePagination then reloads from the first page.
     */
    private void search() {
        switch (search_choicebox.getSelectionModel().getSelectedIndex()) {
            case 0 -> {
                col_name = " id=? ";
                col_value = search_field.getText();
            }
            case 1 -> {
                col_name = " entity_name like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 2 -> {
                col_name = " country like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 3 -> {
                col_name = " city like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 4 -> {
                col_name = " phone_number like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 5 -> {
                col_name = " surname like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 6 -> {
                col_name = " given_name like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
            case 7 -> {
                col_name = " next_check <= ? ";
                // The date is normalised and written back to the field, so the user sees the date
                // that was actually used.
                search_field.setText(checkDate(search_field.getText()));
                col_value = search_field.getText();
            }
            case 8 -> {
                col_name = " updated_at like ? ";
                col_value = "%" + search_field.getText() + "%";
            }
        }
        makePagination();
    }

    /**
     * Accepts a full date, a year and month, or a year alone, filling in day 01 and month 01 where
     * they are missing, so "YYYY-MM" becomes "YYYY-MM-01". Any other text, or digits that do not
     * form a date such as month 13, falls back to today. The result is always in yyyy-MM-dd form.
     */
    private String checkDate(String userInput) {
        LocalDate date;
        try {
            if (userInput.matches("\\d{4}-\\d{2}-\\d{2}")) {
                date = LocalDate.parse(userInput, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } else if (userInput.matches("\\d{4}-\\d{2}")) {
                date = LocalDate.parse(userInput + "-01", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } else if (userInput.matches("\\d{4}")) {
                date = LocalDate.parse(userInput + "-01-01", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            } else {
                throw new DateTimeParseException("Invalid date format", userInput, 0);
            }
        } catch (DateTimeParseException e) {
            date = LocalDate.now();
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return date.format(formatter);
    }

    private void getEntities(int start) {
        // The rows are cleared and the wait indicator is shown at once. makeTable dismisses the
        // indicator when the rows arrive.
        container.getChildren().clear();
        Container.controller.showWait();
        // Records which load this is. Only the newest load may put its rows on screen.
        int seq = ++load_seq;
        Thread.startVirtualThread(() -> {
            List<Entity> list = new ArrayList<>();
            String query;
            if (col_name.isEmpty()) {
                query = "1";
            } else {
                query = col_name;
            }
            try {
                // Reads ten rows starting at start * 10. Page 3 gives offset 30, which is rows 31
                // to 40. With a filter, the filter value is parameter 1 and the offset is
                // parameter 2; without one, the offset is parameter 1.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT * FROM `entities` WHERE " + query + " order by " + order_by + " " + asc + " limit ?,10");
                if (!col_name.isEmpty()) {
                    statement.setString(1, col_value);
                    statement.setInt(2, start * 10);
                } else {
                    statement.setInt(1, start * 10);
                }
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    // The constructor arguments are positional, so their order must match the
                    // Entity constructor. The remaining columns are filled in with setters.
                    Entity entity = new Entity(rs.getInt("id"), rs.getString("entity_name"), rs.getString("updated_at"), rs.getString("country"), rs.getString("phone_number"), rs.getInt("business_relationship"), rs.getInt("c_risk_country"), rs.getInt("b_risk_country"), rs.getInt("risk_amount"), rs.getInt("risk_currency"), rs.getString("amount_input"), rs.getString("amount_output"), rs.getInt("count_input"), rs.getInt("count_output"), rs.getString("next_check"), rs.getInt("risk_number"));
                    entity.setCity(rs.getString("city"));
                    entity.setUser_id(rs.getInt("user_id"));
                    entity.setSanc_check(rs.getString("sanc_check"));
                    entity.setDef_sen(rs.getInt("def_sen"));
                    entity.setDef_rec(rs.getInt("def_rec"));
                    list.add(entity);
                }
                // The UI is changed on the FX thread. If a newer load started meanwhile, this
                // result is thrown away so an older page cannot overwrite a newer one.
                Platform.runLater(() -> {
                    if (seq != load_seq) {
                        return;
                    }
                    entityList = list;
                    makeTable();
                });
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Counts the matching rows on the calling thread and sets up the pager. Rows are loaded only
     * when Pagination asks its factory for a page. Setting curr_page to -1 makes sure that request
     * loads even if it is for the same index as before.
     */
    private void makePagination() {
        container.getChildren().clear();
        curr_page = -1;
        try {
            String query;
            if (col_name.isEmpty()) {
                query = "1";
            } else {
                query = col_name;
            }
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from entities where " + query + " order by " + order_by + " " + asc);
            if (!col_name.isEmpty()) {
                statement.setString(1, col_value);
            }
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("Count");
                if (pagination == null) {
                    // The pager is looked up once and kept for later calls.
                    pagination = (Pagination) parent.lookup("#pages");
                }
                if (count > 0) {
                    // The factory returns only a range label. The rows themselves go into
                    // container, and a load starts only when the requested index differs from
                    // curr_page. For example, with 25 matches, index 2 shows 21 to 25.
                    pagination.setPageFactory(pageIndex -> {
                        Label label1 = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getEntities(pageIndex);
                        }
                        return label1;
                    });
                    // Rounds up: 25 matches give 2 full pages plus one partial page, so 3 pages.
                    // At most 20 page buttons are shown.
                    int pages = count / 10;
                    if (count % 10 > 0) {
                        ++pages;
                    }
                    pagination.setPageCount(pages);
                    pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                } else {
                    // With no match there is one page that only says "No Result", and the row area
                    // stays empty.
                    pagination.setPageFactory(pageIndex -> new Label("No Result"));
                    pagination.setPageCount(1);
                    pagination.setMaxPageIndicatorCount(1);
                    container.getChildren().clear();
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Linear search of the current page. Returns -1 when the id is not on it, which makeUI treats
     * as "do nothing".
     */
    private int findIDX(int id) {
        for (int i = 0; i < entityList.size(); i++) {
            if (entityList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private void makeTable() {
        // Header position i sorts by columns[i]. Empty entries are headers with no sort column,
        // and the loop skips them; it also stops before the last header child.
        String[] columns = new String[]{"id", "entity_name", "phone_number", "city", "", "", "updated_at", "", "", "next_check"};
        HBox head = (HBox) parent.lookup("#head_cont");
        for (int i = 0; i < head.getChildren().size() - 1; i++) {
            if (i == 4 || i == 5 || i == 7 || i == 8) {
                continue;
            }
            Node node = (Node) head.getChildren().get(i);
            int finalI = i;
            // The first click on a header with no user data removes the arrow from the first
            // header that has one, then marks this header "dn" and sorts descending. Later clicks
            // switch between "up" for ascending and "dn" for descending. The handlers are set
            // again on every load and replace the old ones.
            node.setOnMouseClicked(event -> {
                if (node.getUserData() == null) {
                    for (Node child : head.getChildren()) {
                        if (((Label) child).getGraphic() != null) {
                            ((Label) child).setGraphic(null);
                            child.setUserData(null);
                            break;
                        }
                    }
                    node.setUserData("dn");
                    ImageView imageView = new ImageView();
                    imageView.setFitWidth(10);
                    imageView.setFitHeight(10);
                    ((Label) node).setGraphic(imageView);
                    imageView.setImage(new Image("elvitia/resource/arrow_down.png"));
                    order_by = columns[finalI];
                    asc = "desc";
                    makePagination();
                    return;
                }
                if (node.getUserData().toString().equals("up")) {
                    node.setUserData("dn");
                    ((ImageView) ((Label) node).getGraphic()).setImage(new Image("elvitia/resource/arrow_down.png"));
                    asc = "desc";
                    makePagination();
                } else {
                    node.setUserData("up");
                    ((ImageView) ((Label) node).getGraphic()).setImage(new Image("elvitia/resource/arrow_up.png"));
                    asc = "asc";
                    makePagination();
                }
            });
        }
        // Rows are appended in list order, which keeps container and entityList aligned.
        for (int i = 0; i < entityList.size(); i++) {
            makeUI(i, false);
        }
        Container.controller.dismissWait();
    }

    /**
     * Type 1 is the next risk assessment and type 2 the sanction check; anything else counts as
     * PEP in the text, and a click on an overdue box also handles 3. makeUI passes 1 and 2. The
     * date text must be in "yyyy-MM-dd HH:mm:ss" form, or parsing throws.
     */
    private void findNextCheck(String next_check, VBox vBox, int type, Entity entity) {
        Label label = (Label) vBox.getChildren().get(0);
        if (next_check != null) {
            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter month_date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            LocalDateTime check_time = LocalDateTime.parse(next_check, month_date);
            // toDays cuts off part days. A check due in 36 hours gives 1 and shows amber. One due
            // in 20 hours gives 0 and falls into the overdue branch.
            long days = java.time.Duration.between(now, check_time).toDays();
            // A positive count shows amber under 7 days and green otherwise, and a click shows the
            // remaining time.
            if (days > 0) {
                String postfix = switch (type) {
                    case 1 -> "until the next Risk Assessment";
                    case 2 -> "until the next sanction check";
                    default -> "until the next PEP check";
                };
                label.setText("" + days);
                String finalText = days + " Days remaining " + postfix;
                if (days < 7) {
                    label.setStyle(label.getStyle() + "-fx-background-color: #FFCE82;");
                    ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #F3AF34; -fx-background-radius:3;");
                } else {
                    label.setStyle(label.getStyle() + "-fx-background-color: #94C66B;");
                    ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #26a69a; -fx-background-radius:3;");
                }
                vBox.setOnMouseClicked(event -> Container.controller.makeToolTip(vBox, finalText));
            } else {
                // Zero or negative counts are shown without a sign, so three days late shows "3",
                // in red. A click starts the matching check instead of showing a tooltip.
                days = Math.abs(days);
                label.setText("" + days);
                label.setStyle(label.getStyle() + "-fx-background-color: #ef5350;");
                ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #DC3545; -fx-background-radius:3;");
                vBox.setOnMouseClicked(event -> {
                    switch (type) {
                        case 1 -> checkEntity(entity);
                        case 2 -> Container.controller.checkSanction(entity.getEntity_name(), "", "", "", entity.getCountry(), false);
                        case 3 -> Container.controller.checkSanction(entity.getEntity_name(), "", "", "", entity.getCountry(), true);
                    }
                });

            }
        } else {
            // With no date the box shows "_" in green, and a click says no check has been done.
            label.setText("_");
            label.setStyle(label.getStyle() + "-fx-background-color: #94C66B;");
            String finalText = "You haven't check it";
            vBox.setOnMouseClicked(event -> Container.controller.makeToolTip(vBox, finalText));
            ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #26a69a; -fx-background-radius:3;");
        }
    }

    /**
     * Builds one row from item_entity.fxml. Controls are read by fixed child position, so the FXML
     * layout and these indices must change together. With update the new row replaces the one at
     * idx; otherwise it is appended.
     */
    private void makeUI(int idx, boolean update) {
        if (idx == -1) {
            return;
        }
        Entity entity = entityList.get(idx);
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_entity.fxml");
            // Even rows get a stripe colour that depends on the theme.
            if (idx % 2 == 0) {
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
            }
            Label IDL = (Label) hBox.getChildren().get(0), EntityNameL = (Label) hBox.getChildren().get(2), PhoneL = (Label) hBox.getChildren().get(4), CityL = (Label) hBox.getChildren().get(6), UpdatedL = (Label) hBox.getChildren().get(12);
            VBox SumTransL = (VBox) hBox.getChildren().get(8), CountTransL = (VBox) hBox.getChildren().get(10), StatusV = (VBox) hBox.getChildren().get(14), RelationV = (VBox) hBox.getChildren().get(16);
            HBox NextCheckL = (HBox) hBox.getChildren().get(18);
            VBox butt_cont1 = (VBox) hBox.getChildren().get(20), butt_cont2 = (VBox) hBox.getChildren().get(21);
            IDL.setText("" + entity.getId());
            CityL.setText(entity.getCity());
            EntityNameL.setText(entity.getEntity_name());
            PhoneL.setText(entity.getTelephone());
            Label amount_in = (Label) SumTransL.getChildren().get(0), amount_out = (Label) SumTransL.getChildren().get(2);
            Label count_in = (Label) CountTransL.getChildren().get(0), count_out = (Label) CountTransL.getChildren().get(2);
            // Role 3 sees masked amounts and counts, but the click handlers below are still
            // attached.
            if (ProfileHelper.myRole == 3) {
                amount_in.setText("****");
                amount_out.setText("****");
                count_in.setText("****");
                count_out.setText("****");
            } else {
                amount_in.setText(formatMoney(entity.getAmount_input()));
                amount_out.setText(formatMoney(entity.getAmount_output()));
                count_in.setText("" + entity.getCount_input());
                count_out.setText("" + entity.getCount_output());
            }
            amount_in.setOnMouseClicked(mouseEvent -> Container.controller.searchReport(entity.getId(), false, true));
            amount_out.setOnMouseClicked(mouseEvent -> Container.controller.searchReport(entity.getId(), false, false));
            count_in.setOnMouseClicked(mouseEvent -> Container.controller.searchReport(entity.getId(), false, true));
            count_out.setOnMouseClicked(mouseEvent -> Container.controller.searchReport(entity.getId(), false, false));
            UpdatedL.setText(entity.getUpdated_at());
            UpdatedL.setOnMouseClicked(mouseEvent -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(entity.getUpdated_at());
                clipboard.setContent(content);
                Container.controller.makeToolTip(UpdatedL, "Date Copied");
            });
            if (ProfileHelper.myRole == 3) {
                StatusV.getChildren().clear();
                ((Node) RelationV.getChildren().get(2)).setVisible(false);
            } else {
                // Badges are removed from the highest index down (3, 2, 1, 0), so each remove
                // still hits the intended badge. For example, with risk_amount 0 and client risk
                // country 0, badges 3 and 0 go and the other two stay.
                if (entity.getRisk_amount() == 0) {
                    StatusV.getChildren().remove(3);
                }
                if (entity.getBen_risk_country() == 0) {
                    StatusV.getChildren().remove(2);
                }
                if (entity.getRisk_currency() == 0) {
                    StatusV.getChildren().remove(1);
                }
                if (entity.getClient_risk_country() == 0) {
                    StatusV.getChildren().remove(0);
                } else if (entity.getClient_risk_country() == 2) {
                    ((Node) StatusV.getChildren().get(0)).setStyle(((Node) StatusV.getChildren().get(0)).getStyle() + "-fx-background-color:#999999;");
                }
                Label RiskL = (Label) RelationV.getChildren().get(2);
                // Risk numbers run 0..20, as saved by checkRisk. Above 15 is red, above 10 orange,
                // above 5 amber and 0..5 green. A negative value gets no colour.
                RiskL.setText(LangLoader.texts[685] + entity.getRisk_number() + "/20");
                if (entity.getRisk_number() > 15) {
                    RiskL.setStyle("-fx-background-color: #F1285E; -fx-background-radius: 3;");
                } else if (entity.getRisk_number() > 10) {
                    RiskL.setStyle("-fx-background-color: #FF7C09; -fx-background-radius: 3;");
                } else if (entity.getRisk_number() > 5) {
                    RiskL.setStyle("-fx-background-color: #F3AF34; -fx-background-radius: 3;");
                } else if (entity.getRisk_number() >= 0) {
                    RiskL.setStyle("-fx-background-color: #28D78A; -fx-background-radius: 3;");
                }
                findNextCheck(entity.getNext_check(), (VBox) NextCheckL.getChildren().get(0), 1, entity);
                findNextCheck(entity.getSanc_check(), (VBox) NextCheckL.getChildren().get(1), 2, entity);
            }
            // The default sender label takes priority over the default receiver label. With
            // neither set, child 1 is removed before child 0 so that index 0 stays valid.
            if (entity.getDef_sen() == 1) {
                ((Label) RelationV.getChildren().get(1)).setText(LangLoader.texts[655]);
            } else if (entity.getDef_rec() == 1) {
                ((Label) RelationV.getChildren().get(1)).setText(LangLoader.texts[656]);
            } else {
                RelationV.getChildren().remove(1);
            }
            if (entity.getBusiness_relationship() == 0) {
                RelationV.getChildren().remove(0);
            }
            ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(event -> Container.controller.searchReportItem(entity.getId(), false));
            ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(event -> {
                // Role 3 may open the edit layout only for entities whose user_id is its own.
                if (ProfileHelper.myRole == 3 && entity.getUser_id() != ProfileHelper.myID) {
                    Container.controller.showSnack(LangLoader.texts[207]);
                    return;
                }
                Container.controller.changeLayout(11, entity.getId(), true);
            });
            ((Node) butt_cont2.getChildren().get(0)).setOnMouseClicked(event -> {
                if (ProfileHelper.myRole == 3) {
                    Container.controller.showSnack(LangLoader.texts[627]);
                } else {
                    Container.controller.searchHisItem(entity.getId(), 2);
                }
            });
            // Each row gets its own popup menu, attached to the second button in the right-hand
            // column.
            showPopup(((Node) butt_cont2.getChildren().get(1)), entity, hBox);
            if (update) {
                // Replacing at idx keeps the row in the same position. The container must already
                // have a row at that index.
                container.getChildren().set(idx, hBox);
            } else {
                container.getChildren().add(hBox);
            }
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * The popup items are delete, client check, sanction check and default sender or receiver, at
     * children 0 to 3. For role 3 all four are disabled, and deleteEntity checks the role again
     * anyway.
     */
    private void showPopup(final Node node, final Entity entity, final HBox parent) {
        final Popup popup = new Popup();
        popup.setAutoFix(true);
        VBox tooltipUI = new VBox();
        try {
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/pop_item_pe.fxml");
        } catch (IOException exc) {
            Logger.log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
        ((Node) tooltipUI.getChildren().get(0)).setOnMouseClicked(event -> deleteEntity(entity, parent));
        if (ProfileHelper.myRole == 3) {
            ((Node) tooltipUI.getChildren().get(3)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(2)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(1)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(0)).setDisable(true);
        } else {
            ((Node) tooltipUI.getChildren().get(1)).setOnMouseClicked(event -> checkEntity(entity));
            ((Node) tooltipUI.getChildren().get(2)).setOnMouseClicked(event -> Container.controller.checkSanction(entity.getEntity_name(), "", "", "", entity.getCountry(), false));
            ((Node) tooltipUI.getChildren().get(3)).setOnMouseClicked(event -> DefaultSRStage(entity));
        }
        popup.getContent().add(tooltipUI);
        // Shows the popup at the button's top-left corner, converted from scene coordinates to
        // screen coordinates by adding the stage position.
        node.setOnMouseClicked(event -> {
            Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
            popup.show(node, boundsInScene.getMinX() + Container.stage.getX(), boundsInScene.getMinY() + Container.stage.getY());
        });
        // The popup hides as soon as the mouse leaves it.
        tooltipUI.setOnMouseExited(event -> popup.hide());
    }

    /**
     * With neither flag set, the window offers sender and receiver and removes hBox child 1. With
     * a flag set, it removes children 3 and 2, shows which flag is set and offers unset. In each
     * case the in-memory flag and the row change first, and the database is written on a virtual
     * thread.
     */
    private void DefaultSRStage(final Entity entity) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_sr.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            final HBox hBox = (HBox) pane.getChildren().get(1);
            final Label label = (Label) pane.getChildren().get(0);
            Button sender = (Button) pane.lookup("#butt_sen"), receiver = (Button) pane.lookup("#butt_rec"), unset = (Button) pane.lookup("#butt_unset"), cancel = (Button) pane.lookup("#butt_cancel");
            cancel.setOnMouseClicked(event -> stage.close());
            if (entity.getDef_sen() != 1 && entity.getDef_rec() != 1) {
                hBox.getChildren().remove(1);
                sender.setOnMouseClicked(event -> {
                    stage.close();
                    entity.setDef_sen(1);
                    int idx = findIDX(entity.getId());
                    if (idx != -1) {
                        makeUI(idx, true);
                    }
                    // Clear the previous default sender (entity or person), then mark this entity
                    Thread.startVirtualThread(() -> {
                        try {
                            int item_id = 0;
                            // Clears only one earlier holder of the flag. `entities` is searched
                            // first, and `persons` only when no entity held it. An item_id of 0
                            // means none was found.
                            ResultSet rsP = DBHandler.select("entities", List.of("id"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                            if (rsP.next()) {
                                item_id = rsP.getInt("id");
                                DBHandler.update("entities", List.of(new Pair<>("def_sen", 0)), List.of(new Pair<>("id=", item_id)), 1, null);
                            }
                            if (item_id == 0) {
                                ResultSet rsE = DBHandler.select("persons", List.of("id"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                                if (rsE.next()) {
                                    item_id = rsE.getInt("id");
                                    DBHandler.update("persons", List.of(new Pair<>("def_sen", 0)), List.of(new Pair<>("id=", item_id)), 1, null);
                                }
                            }
                            DBHandler.update("entities", List.of(new Pair<>("def_sen", 1)), List.of(new Pair<>("id=", entity.getId())), 1, null);
                        } catch (SQLException e1) {
                            Logger.log(true, e1);
                        }
                    });
                });
                receiver.setOnMouseClicked(event -> {
                    stage.close();
                    // Only an entity whose country is exactly "Canada", or whose country is null,
                    // can become the default receiver. Any other country shows a message and
                    // changes nothing.
                    if (entity.getCountry() != null && !entity.getCountry().equals("Canada")) {
                        Container.controller.showSnack(LangLoader.texts[641]);
                        return;
                    }
                    entity.setDef_rec(1);
                    int idx = findIDX(entity.getId());
                    if (idx != -1) {
                        makeUI(idx, true);
                    }
                    // Clear the previous default receiver (entity or person), then mark this entity
                    Thread.startVirtualThread(() -> {
                        try {
                            int item_id = 0;
                            // Same single-holder clearing as for the sender, using def_rec.
                            ResultSet rsP = DBHandler.select("entities", List.of("id"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                            if (rsP.next()) {
                                item_id = rsP.getInt("id");
                                DBHandler.update("entities", List.of(new Pair<>("def_rec", 0)), List.of(new Pair<>("id=", item_id)), 1, null);
                            }
                            if (item_id == 0) {
                                ResultSet rsE = DBHandler.select("persons", List.of("id"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                                if (rsE.next()) {
                                    item_id = rsE.getInt("id");
                                    DBHandler.update("persons", List.of(new Pair<>("def_rec", 0)), List.of(new Pair<>("id=", item_id)), 1, null);
                                }
                            }
                            DBHandler.update("entities", List.of(new Pair<>("def_rec", 1)), List.of(new Pair<>("id=", entity.getId())), 1, null);
                        } catch (SQLException e1) {
                            Logger.log(true, e1);
                        }
                    });
                });
            } else {
                // Child 3 is removed before child 2, so index 2 still points at the intended node.
                hBox.getChildren().remove(3);
                hBox.getChildren().remove(2);
                // def_sen is checked first. If both flags were set, only the sender can be unset
                // here.
                if (entity.getDef_sen() == 1) {
                    label.setText(LangLoader.texts[675]);
                    unset.setOnMouseClicked(event -> {
                        stage.close();
                        entity.setDef_sen(0);
                        int idx = findIDX(entity.getId());
                        if (idx != -1) {
                            makeUI(idx, true);
                        }
                        Thread.startVirtualThread(() -> {
                            try {
                                // Clears the flag only on this entity. No other holder needs to be
                                // found.
                                DBHandler.update("entities", List.of(new Pair<>("def_sen", 0)), List.of(new Pair<>("id=", entity.getId())), 1, null);
                            } catch (SQLException e1) {
                                Logger.log(true, e1);
                            }
                        });
                    });
                } else if (entity.getDef_rec() == 1) {
                    label.setText(LangLoader.texts[676]);
                    unset.setOnMouseClicked(event -> {
                        stage.close();
                        entity.setDef_rec(0);
                        int idx = findIDX(entity.getId());
                        if (idx != -1) {
                            makeUI(idx, true);
                        }
                        Thread.startVirtualThread(() -> {
                            try {
                                DBHandler.update("entities", List.of(new Pair<>("def_rec", 0)), List.of(new Pair<>("id=", entity.getId())), 1, null);
                            } catch (SQLException e1) {
                                Logger.log(true, e1);
                            }
                        });
                    });
                }
            }
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * A positive id filters to that exact id and puts the search controls in step with it.
     * load_def reloads again, so passing both runs makePagination twice. With an id of 0 or less
     * and load_def false, nothing happens.
     */
    public void setEntityID(int entity_id, boolean load_def) {
        if (entity_id > 0) {
            col_name = "id=?";
            col_value = "" + entity_id;
            search_choicebox.getSelectionModel().select(0);
            search_field.setText("" + entity_id);
            makePagination();
        }
        if (load_def) {
            makePagination();
        }
    }

    /**
     * Only counts notices on the reset label; nothing is reloaded. After three calls the label
     * reads the base text plus " (3)", and the reset handler sets the count back to 0.
     */
    public void notifyRefresh() {
        notify_refresh = notify_refresh + 1;
        def_reset.setText(LangLoader.texts[59] + " (" + notify_refresh + ")");
    }

    /**
     * Shows entities whose next check is due on or before the current date, earliest first. The
     * search controls are synced to match, but the sort choice boxes are not.
     */
    public void searchRisky() {
        order_by = "next_check";
        col_name = "next_check <= ?";
        String now = Container.getNowDate();
        col_value = now;
        asc = "asc";
        search_choicebox.getSelectionModel().select(7);
        search_field.setText(now);
        makePagination();
    }
}
