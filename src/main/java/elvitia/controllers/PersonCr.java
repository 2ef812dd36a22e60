/*
 * Shows the persons table as a paged, sortable, searchable list and hangs record actions off each
 * row. Search, sort and reset controls write the shared query fields and call makePagination,
 * which counts matching rows and installs a page factory that calls getPersons for each newly
 * shown page. getPersons reads ten rows on a virtual thread and hands them back to the FX thread,
 * where makeTable and makeUI build one row per person in personList order. Dialogs for the client
 * check, risk questionnaire, deletion and default sender or receiver write to the database and
 * then rebuild only the affected row via findIDX and makeUI.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.CheckCLient;
import elvitia.model.Person;
import elvitia.model.Selecter;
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
import java.text.DateFormat;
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

/**
 * The class is itself the screen's VBox; the loader receives this instance together with the FXML
 * path, and the returned root, kept in parent, is the node every control is looked up from by its
 * fx id.
 */
public class PersonCr extends VBox {
    /**
     * Root of the loaded FXML; findNodes and makePagination resolve their controls through lookup
     * on it.
     */
    Parent parent;
    TextField search_field;
    /**
     * First child of the #reset_def box; notifyRefresh appends the pending count to its text and
     * the reset handler restores the plain text.
     */
    MyLabel def_reset;
    /**
     * Looked up from parent on the first makePagination call and reused afterwards; the page
     * factory set on it is what triggers page loads.
     */
    Pagination pagination;
    /**
     * Content of the #report_scroll pane; it holds one row HBox per person at the same index the
     * person has in personList, which makeUI relies on when it replaces row idx in place.
     */
    VBox container;
    /**
     * Column chosen for searching; its item order must match the case numbers in search, and
     * searchRisky and searchExpired select items 6 and 7 by index.
     */
    ChoiceBox<String> search_choicebox;
    /**
     * Persons of the page currently shown, replaced as a whole by getPersons; findIDX searches
     * only this list.
     */
    List<Person> personList;
    /**
     * Checkbox states of the client-check dialog kept between openings, at most one entry per
     * client id because each dialog handler removes the old entry before adding a new one. It
     * stays null until checkPerson first runs.
     */
    List<CheckCLient> checkCLientList;

    /**
     * order_by and asc are joined straight into the ORDER BY text, so they only take the fixed
     * column names and "asc" or "desc" set in this class. col_name is a WHERE fragment holding
     * exactly one ? placeholder, or empty for no filter, and col_value is the string bound to that
     * placeholder.
     */
    String order_by="id",asc="desc",col_name="",col_value="";
    /**
     * When true, the next checkRefresh rebuilds the list once and clears the flag.
     */
    boolean should_refresh;
    /**
     * Score of the open risk questionnaire; rotateNeedle maps it to an angle, 0 to 0 degrees and
     * 100 to 180 degrees, and saving stores it divided by 5 and truncated.
     */
    double trust_score=50;
    /**
     * Set while the reset handler changes both sort selections so their listeners return early;
     * without it the reset would run makePagination up to three times instead of once.
     */
    boolean isResetting;
    /**
     * Page index last loaded by the page factory; -1 means none, so the next factory call always
     * loads.
     */
    int curr_page=-1;
    /**
     * risk_id is the risks row edited by the open questionnaire, 0 while none exists;
     * notify_refresh counts refresh notices shown on the reset label; load_seq numbers getPersons
     * calls so only the newest result is applied.
     */
    private int risk_id=0,notify_refresh,load_seq;

    /**
     * Builds the screen from controller_person.fxml and wires its controls. If loading fails the
     * error is logged and the constructor returns early, leaving parent, container and every
     * control null.
     */
    public PersonCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_person.fxml",this);
        } catch (IOException e) {
            Logger.log(true,e);
            return;
        }
        // The scroll pane's content is the VBox that makeUI fills with rows.
        ScrollPane sp = (ScrollPane)parent.lookup("#report_scroll");
        container = (VBox) sp.getContent();
        // Wiring needs parent set, so it runs only after a successful load.
        findNodes();
    }

    /**
     * Lets outside code request a rebuild through should_refresh; it calls makePagination at most
     * once per raised flag.
     */
    void checkRefresh(){
        if (should_refresh) {
            should_refresh = false;
            makePagination();
        }
    }

    /**
     * Opens layout 9 with id 0; the row's edit button opens the same layout with the person's id
     * instead.
     */
    private void addPerson(){
        Container.controller.changeLayout(9,0,true);
    }

    /**
     * Opens the risk questionnaire for one person. Each row of risks_forms becomes a numbered
     * question with three checkboxes that behave as a radio group, and each change shifts
     * trust_score and animates the needle. An existing risks row for the person preloads the score
     * and answers; saving inserts or updates that row, stores the score divided by 5 on the
     * person, rebuilds the person's list row and writes one answer per question.
     */
    private void checkRisk(Person person){
        // Both fields are shared by every questionnaire opened from this screen, so they are reset
        // before the stored values, if any, are read below.
        trust_score=50;
        risk_id=0;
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

            // The pivot sits 15 px in from the needle image's right end and 15 px down, so
            // rotation swings the needle about that point instead of the image's top-left corner.
            Rotate  rotation = new Rotate();
            rotation.setPivotX(needle.getFitWidth() - 15);
            rotation.setPivotY(15);
            needle.getTransforms().add(rotation);
            try {
                // The condition 1 matches every row, so every question is shown in the order the
                // database returns them.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select `question` from `risks_forms` where 1");
                ResultSet rs = statement.executeQuery();
                int idx = 1;
                while (rs.next()) {
                    try {
                        VBox vBox2 = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_risk.fxml");
                        Label number = (Label) vBox2.lookup("#number");
                        Label quest = (Label) vBox2.lookup("#quest");
                        HBox check_cont = (HBox) vBox2.lookup("#check_cont");
                        // Every checkbox in a question gets the same handler logic, which reads
                        // the clicked box's user data as its tag.
                        for (int i = 0; i < check_cont.getChildren().size(); i++) {
                            CheckBox child = (CheckBox) check_cont.getChildren().get(i);
                            child.setOnMouseClicked(event -> {
                                // Finds the first other checked box in this row, unchecks it and
                                // records its position in prev; if no other box is checked, prev
                                // stays -1 and the score does not move.
                                int prev=-1;
                                for (int j = 0; j < 3; j++) {
                                    CheckBox checkBox = (CheckBox) check_cont.getChildren().get(j);
                                    if (checkBox.isSelected() && !child.getUserData().toString().equals(checkBox.getUserData().toString())) {
                                        prev = j;
                                        checkBox.setSelected(false);
                                        break;
                                    }
                                }
                                // Read with prev as the old position and tag as the new one: 0 to
                                // 1 subtracts 2.5, 0 to 2 adds 2.5 and 1 to 2 adds 5, so a
                                // question adds -2.5, 0 or +2.5 against the neutral first box. For
                                // example, 50 moves to 52.5 when a row goes from box 0 to box 2.
                                String tag = child.getUserData().toString();
                                switch (prev) {
                                    case 0:
                                        if (tag.equals("1")) {
                                            trust_score -= 2.5;
                                            // trust_score has already changed, so the old value is
                                            // rebuilt for the animation's start point.
                                            rotateNeedle(trust_score + 2.5, rotation, false);
                                        }
                                        if (tag.equals("2")) {
                                            trust_score += 2.5;
                                            rotateNeedle(trust_score - 2.5, rotation, false);
                                        }
                                        break;
                                    case 1:
                                        if (tag.equals("0")) {
                                            trust_score += 2.5;
                                            rotateNeedle(trust_score - 2.5, rotation, false);
                                        }
                                        if (tag.equals("2")) {
                                            trust_score += 5;
                                            rotateNeedle(trust_score - 5, rotation, false);
                                        }
                                        break;
                                    case 2:
                                        if (tag.equals("0")) {
                                            trust_score -= 2.5;
                                            rotateNeedle(trust_score + 2.5, rotation, false);
                                        }
                                        if (tag.equals("1")) {
                                            trust_score -= 5;
                                            rotateNeedle(trust_score + 5, rotation, false);
                                        }
                                        break;
                                }
                                // Ensures the clicked box ends checked, so a click cannot leave a
                                // row with no answer.
                                child.setSelected(true);
                            });
                        }
                        // idx counts rows built, so questions are numbered from 1 in query order.
                        number.setText("" + idx);
                        quest.setText(rs.getString("question"));
                        quest_cont.getChildren().add(vBox2);
                        idx++;
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }

            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                // Only the first risks row with user_type 1 for this client is used; its id
                // becomes risk_id and its score replaces the default of 50.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select `id`, `risk_number` from `risks` where client_id=? and `user_type`=1 limit 1");
                statement.setInt(1, person.getId());
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    risk_id = rs.getInt("id");
                    trust_score = rs.getDouble("risk_number");
                    // Answers are read by ascending form_id and applied to question rows by
                    // position, and each stored answer is used directly as a checkbox index, so it
                    // must be 0, 1 or 2. At most 20 answers are applied.
                    PreparedStatement statement2 = DBHandler.dbc.prepareStatement("select `answer` from `risk_answers` where risk_id=?  order by form_id asc limit 20");
                    statement2.setInt(1, risk_id);
                    ResultSet rs2 = statement2.executeQuery();
                    int idx = 0;
                    while (rs2.next()) {
                        // Box 0 is cleared before the stored box is checked, so a row that starts
                        // with box 0 checked ends with only the stored answer checked.
                        HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(idx)).lookup("#check_cont");
                        ((CheckBox) check_cont.getChildren().get(0)).setSelected(false);
                        ((CheckBox) check_cont.getChildren().get(rs2.getInt("answer"))).setSelected(true);
                        idx++;
                    }
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
            // Puts every row back on box 0 and the score back to 50, animating the needle from the
            // score it had.
            pane.lookup("#filed_clear").setOnMouseClicked(event -> {
                for (int i = 0; i < quest_cont.getChildren().size(); i++) {
                    HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(i)).lookup("#check_cont");
                    ((CheckBox) check_cont.getChildren().get(0)).setSelected(true);
                    ((CheckBox) check_cont.getChildren().get(1)).setSelected(false);
                    ((CheckBox) check_cont.getChildren().get(2)).setSelected(false);
                }
                double tmp = trust_score;
                trust_score=50;
                rotateNeedle(tmp,rotation,false);
            });
            pane.lookup("#save_form").setOnMouseClicked(event -> {
                // Captured before the insert below sets risk_id, so a new risks row also gets its
                // answers inserted rather than updated.
                boolean isNew = risk_id == 0;
                if (isNew) {
                    try {
                        // The generated key is read back into risk_id so the answer rows can
                        // reference it.
                        PreparedStatement statement1 = DBHandler.dbc.prepareStatement("INSERT INTO `risks`(`user_id`, `client_id`, `risk_number`, `user_type`) VALUES (?,?,?, 1)", Statement.RETURN_GENERATED_KEYS);
                        statement1.setInt(1, ProfileHelper.myID);
                        statement1.setInt(2, person.getId());
                        statement1.setDouble(3, trust_score);
                        statement1.executeUpdate();
                        ResultSet rs = statement1.getGeneratedKeys();
                        if (rs.next()) {
                            risk_id = rs.getInt(1);
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                } else {//update
                    try {
                        // The update is keyed by client_id and user_type, the same pair used when
                        // loading, not by risk_id; it also records the current user as the one who
                        // last saved.
                        PreparedStatement statement1 = DBHandler.dbc.prepareStatement("Update `risks` Set `risk_number`=?,`user_id`=? where `client_id`=? and `user_type`=1 Limit 1");
                        statement1.setDouble(1, trust_score);
                        statement1.setInt(2, ProfileHelper.myID);
                        statement1.setInt(3, person.getId());
                        statement1.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
                try {
                    PreparedStatement statement1 = DBHandler.dbc.prepareStatement("Update `persons` Set `risk_number`=? where `id`=? Limit 1");
                    // The stored number is the score divided by 5 and truncated, so 50 gives 10,
                    // 57.5 gives 11 and 100 gives 20, matching the out-of-20 label in makeUI.
                    statement1.setInt(1, (int) (trust_score / 5));
                    statement1.setInt(2, person.getId());
                    statement1.executeUpdate();
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                person.setRisk_number((int) (trust_score / 5));
                // If the person is not on the current page, findIDX returns -1 and makeUI does
                // nothing.
                makeUI(findIDX(person.getId()), true);
                // Answers are saved with form_id set to the question position plus one; a row with
                // neither box 1 nor box 2 checked is saved as 0.
                for (int i = 0; i < quest_cont.getChildren().size(); i++) {
                    HBox check_cont = (HBox) ((Node) quest_cont.getChildren().get(i)).lookup("#check_cont");
                    int answer = 0;
                    if (((CheckBox) check_cont.getChildren().get(1)).isSelected())
                        answer = 1;
                    else if (((CheckBox) check_cont.getChildren().get(2)).isSelected())
                        answer = 2;
                    try {
                        PreparedStatement statement1;
                        if (isNew) {
                            statement1 = DBHandler.dbc.prepareStatement("INSERT INTO `risk_answers`(`risk_id`, `form_id`, `answer`) VALUES (?,?,?)");
                            statement1.setInt(1, risk_id);
                            statement1.setInt(2, i + 1);
                            statement1.setInt(3, answer);
                        } else {//update
                            statement1 = DBHandler.dbc.prepareStatement("UPDATE `risk_answers` SET `answer`=? where `risk_id`=? and `form_id`=? limit 1");
                            statement1.setInt(1, answer);
                            statement1.setInt(2, risk_id);
                            statement1.setInt(3, i + 1);
                        }
                        statement1.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
                // The dialog closes only after every write has been attempted; failed writes are
                // logged and the loop continues.
                stage.close();
            });
            // Starts the needle at 0 and swings it to the loaded or default score; passing true
            // selects the one-second duration.
            rotateNeedle(0,rotation,true);
            // Hover styling swaps the icon and background of the minimize and close buttons.
            nav_min.setOnMouseEntered(mouseEvent -> {
                nav_min.setStyle("-fx-background-color: #47cbff; -fx-background-radius:2;");
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_white.png"));
            });
            nav_min.setOnMouseExited(mouseEvent -> {
                nav_min.setStyle(null);
                ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_gray.png"));
            });
            nav_min.setOnMouseClicked(mouseEvent -> {
                stage.setIconified(true);
            });
            nav_close.setOnMouseEntered(mouseEvent -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(mouseEvent -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(mouseEvent -> {

                stage.close();
            });
            // A transparent fill lets the dialog's own shape show; the stage is owned by the main
            // window.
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
 * Animates the needle from pre_score to the current trust_score, each turned into degrees as
 * score/100*180; for example 50 maps to 90 degrees and 52.5 to 94.5. The animation lasts one
 * second when fast is true and half a second otherwise.
 */
private void rotateNeedle(double pre_score,Rotate rotation,boolean fast){
    Timeline timeline = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(rotation.angleProperty(), pre_score/100*180)),
            new KeyFrame(fast?Duration.seconds(1):Duration.seconds(0.5), new KeyValue(rotation.angleProperty(), trust_score/100*180))
    );
    timeline.play();
}
    /**
     * Opens the client-check dialog for one person. Its five checkboxes sit at pane children 2 to
     * 6; every closing button first saves their state into checkCLientList, so the boxes are
     * restored on the next opening. Only the OK button updates the database, and only when every
     * box is checked; the assessment button opens the risk questionnaire instead.
     */
    private void checkPerson(Person person){
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_check_client.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            // Replaces any earlier saved state for this client; removing first keeps at most one
            // entry per client id.
            pane.lookup("#check_cancel").setOnMouseClicked(mouseEvent -> {
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient=checkCLientList.get(i);
                    if (cLient.getClient_id()==person.getId()){
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient=new CheckCLient();
                checkCLient.setClient_id(person.getId());
                checkCLient.setAddress(((CheckBox)pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox)pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox)pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox)pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox)pane.getChildren().get(6)).isSelected());
                // The new state is kept only when allSet() returns false; otherwise the client is
                // left with no saved entry.
                if (!checkCLient.allSet())
                checkCLientList.add(checkCLient);
                stage.close();
            });
            pane.lookup("#check_ok").setOnMouseClicked(mouseEvent -> {
                // The dialog closes at once; the saved state below is updated whether or not the
                // check passes.
                stage.close();
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient=checkCLientList.get(i);
                    if (cLient.getClient_id()==person.getId()){
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient=new CheckCLient();
                checkCLient.setClient_id(person.getId());
                checkCLient.setAddress(((CheckBox)pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox)pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox)pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox)pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox)pane.getChildren().get(6)).isSelected());

                if (!checkCLient.allSet())
                checkCLientList.add(checkCLient);

                // Checks pane children from index 2 up to, but not including, the last child; any
                // unchecked box shows a message and stops before the database write.
                for (int i=2;i<pane.getChildren().size()-1;i++){
                    CheckBox checkBox=(CheckBox)pane.getChildren().get(i);
                    if (!checkBox.isSelected()){
                        Container.controller.showSnack(LangLoader.texts[626]);
                        return;
                    }
                }
                try {
                    // The database sets the next check six months from its own clock and counts
                    // one more check; the in-memory person gets a date computed the same way from
                    // the local clock, so the row can be rebuilt without a reload.
                    PreparedStatement statement2 = DBHandler.dbc.prepareStatement("Update persons set next_check=DATE_ADD(Now(), INTERVAL 6 MONTH), `check`=`check`+1 where id=? limit 1");
                    statement2.setInt(1, person.getId());
                    statement2.executeUpdate();
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.MONTH, 6);
                    person.setNext_check(dateFormat.format(c.getTime()));
                    makeUI(findIDX(person.getId()), true);
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });
            // Saves the box state like the other buttons, then opens the risk questionnaire for
            // the same person.
            pane.lookup("#check_ass").setOnMouseClicked(mouseEvent -> {
                for (int i = 0; i < checkCLientList.size(); i++) {
                    CheckCLient cLient=checkCLientList.get(i);
                    if (cLient.getClient_id()==person.getId()){
                        checkCLientList.remove(i);
                        break;
                    }
                }
                CheckCLient checkCLient=new CheckCLient();
                checkCLient.setClient_id(person.getId());
                checkCLient.setAddress(((CheckBox)pane.getChildren().get(2)).isSelected());
                checkCLient.setOccupation(((CheckBox)pane.getChildren().get(3)).isSelected());
                checkCLient.setMedia(((CheckBox)pane.getChildren().get(4)).isSelected());
                checkCLient.setSanction(((CheckBox)pane.getChildren().get(5)).isSelected());
                checkCLient.setPep(((CheckBox)pane.getChildren().get(6)).isSelected());

                if (!checkCLient.allSet())
                    checkCLientList.add(checkCLient);
                stage.close();
                checkRisk(person);
            });
            // The button handlers read checkCLientList when clicked, by which time this branch has
            // created the list if it was null.
            if (checkCLientList!=null){
                for (CheckCLient checkCLient:checkCLientList){
                    if (checkCLient.getClient_id()==person.getId()){
                        ((CheckBox) pane.getChildren().get(2)).setSelected(checkCLient.isAddress());
                        ((CheckBox) pane.getChildren().get(3)).setSelected(checkCLient.isOccupation());
                        ((CheckBox) pane.getChildren().get(4)).setSelected(checkCLient.isMedia());
                        ((CheckBox) pane.getChildren().get(5)).setSelected(checkCLient.isSanction());
                        ((CheckBox) pane.getChildren().get(6)).setSelected(checkCLient.isPep());
                        break;
                    }
                }
            }else
                checkCLientList=new ArrayList<>();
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
     * Asks for confirmation before deleting a person; profile role 3 is refused with a message. On
     * OK the person is deleted only if no subjs row references it; the row then leaves the list
     * and screen, the person's files are moved or a message is sent depending on role, and the
     * deletion is reported to any connected manager or officer channel and the home log.
     */
    private void deletePerson(Person person,HBox hBox) {
        if (ProfileHelper.myRole == 3) {
            Container.controller.showSnack(LangLoader.texts[433]);
            return;
        }
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(mouseEvent -> {
                stage.close();
                try {
                    // A subjs row with this item_id and an odd form_part counts as a use and
                    // blocks the delete.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Select id from subjs where item_id=? and form_part % 2 = 1 limit 1");
                    statement.setInt(1, person.getId());
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {//item used
                        Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[652]));
                        return;
                    }
                } catch (Exception e) {
                    // If this check fails, the error is logged and the delete below still runs.
                    Logger.log(true, e);
                }
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `persons` WHERE id=? limit 1");
                    statement.setInt(1, person.getId());
                    statement.executeUpdate();
                } catch (Exception e) {
                    Logger.log(true, e);
                    // A failed delete stops here, so the list, screen and notifications are left
                    // untouched.
                    return;
                }

                // Both the list entry and the row node go, so list and container indexes stay
                // aligned for later in-place updates.
                personList.remove(person);
                container.getChildren().remove(hBox);
                // Role 1 moves the Document and IDCard folders locally; other roles ask the
                // connected manager channel to handle the Document folder, and nothing happens
                // when it is not connected.
                if (ProfileHelper.myRole == 1) {
                    FileHelper.moveFolderRecycler("Document", "Person", person.getId());
                    FileHelper.moveFolderRecycler("IDCard", "Person", person.getId());
                } else if (AdminHandler.managerIO != null)
                    AdminHandler.managerIO.new SendMessage("DFO", "Document", "Person", person.getId()).start();

            // The same DP notice with the person id goes to each connected channel and then to the
            // home log.
            if (AdminHandler.managerIO != null) {
                    AdminHandler.managerIO.new SendMessage("L", "DP", "" + person.getId(), null).start();;
                }
                if (AdminHandler.officerIO != null) {
                    AdminHandler.officerIO.new SendMessage("L", "DP", "" + person.getId(), null).start();;
                }
                Container.controller.addHomeLog("DP", "" + person.getId(), null);

            });
            cancel.setOnMouseClicked(mouseEvent -> {
                stage.close();
            });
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
     * Attaches handlers to the toolbar controls and fills the search and sort lists; it runs once
     * from the constructor.
     */
    private void findNodes() {
        parent.lookup("#add_item").setOnMouseClicked(mouseEvent -> {
            addPerson();
        });
        def_reset = (MyLabel) ((HBox) parent.lookup("#reset_def")).getChildren().get(0);
        parent.lookup("#del_uns").setOnMouseClicked(mouseEvent -> {
            deleteUnused();
        });
        search_choicebox=(ChoiceBox<String>)parent.lookup("#column_choice");
        // Item order must match the case numbers in search.
        String columns[]={"ID","Surname","Given name","Occupation","Country","Date of Birth","Next Check","Expired Identification","Created At","Updated At"};
        search_choicebox.setItems(FXCollections.observableArrayList(columns));
        search_choicebox.getSelectionModel().select(0);
        search_field=(TextField)parent.lookup("#column_tf");
        // An event filter sees Enter before the text field handles it, so pressing Enter runs the
        // search.
        search_field.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });
        parent.lookup("#column_search").setOnMouseClicked(mouseEvent -> {
            search();
        });
        // Clears the search filter only; the chosen sort column and direction stay.
        parent.lookup("#column_clear").setOnMouseClicked(mouseEvent -> {
            search_field.setText("");
            col_value="";
            col_name="";
            makePagination();
        });
        ChoiceBox<String> choice_sort=(ChoiceBox<String>)parent.lookup("#sort_col");
        // Labels are mapped by index to the column names in the listener below, so both must stay
        // in the same order; for example index 4 sorts by amount_input.
        String cols_s[]={"ID","Surname","Given name","Occupation","Sum of input amount","Sum of output amount","Total input transaction","Total output transaction","Country","Date of Birth","Next Check","Risk Number","Updated At"};
        choice_sort.setItems(FXCollections.observableArrayList(cols_s));
        choice_sort.getSelectionModel().select(0);
        choice_sort.getSelectionModel().selectedIndexProperty().addListener((observableValue, oldValue, newValue) -> {
            // Skipped during reset, which calls makePagination itself once at the end.
            if (isResetting)return;
            switch (choice_sort.getSelectionModel().getSelectedIndex()){
                case 0:
                    order_by="id";
                    break;
                case 1:
                    order_by="surname";
                    break;
                case 2:
                    order_by="given_name";
                    break;
                case 3:
                    order_by="occupation";
                    break;
                case 4:
                    order_by="amount_input";
                    break;
                case 5:
                    order_by="amount_output";
                    break;
                case 6:
                    order_by="count_input";
                    break;
                case 7:
                    order_by="count_output";
                    break;
                case 8:
                    order_by="country";
                    break;
                case 9:
                    order_by="date_birth";
                    break;
                case 10:
                    order_by="next_check";
                    break;
                case 11:
                    order_by="risk_number";
                    break;
                case 12:
                    order_by="updated_at";
                    break;

            }
            makePagination();
        });
        ChoiceBox<String> choice_sort_by=(ChoiceBox<String>)parent.lookup("#sort_by");
        // Index 0 sorts descending and index 1 ascending, matching the default of desc.
        String cols_b[]={LangLoader.texts[695],LangLoader.texts[696]};
        choice_sort_by.setItems(FXCollections.observableArrayList(cols_b));
        choice_sort_by.getSelectionModel().select(0);
        choice_sort_by.getSelectionModel().selectedIndexProperty().addListener((observableValue, oldValue, newValue) -> {
            if (isResetting)return;
            switch (choice_sort_by.getSelectionModel().getSelectedIndex()){
                case 0:
                    asc="desc";
                    break;
                case 1:
                    asc="asc";
                    break;
            }
            makePagination();
        });
        // Returns sort, direction, search and the refresh counter to their defaults and reloads
        // once at the end; isResetting keeps the two listeners from reloading as the selections
        // change.
        parent.lookup("#reset_def").setOnMouseClicked(mouseEvent -> {
            isResetting=true;
            choice_sort.getSelectionModel().select(0);
            choice_sort_by.getSelectionModel().select(0);
            search_field.setText("");
            order_by="id";
            asc="desc";
            notify_refresh=0;
            // The counter is zeroed, so the label loses its count suffix.
            def_reset.setText(LangLoader.texts[59]);

            this.col_name="";
            col_value="";
            search_field.setText("");
            isResetting=false;
            makePagination();
        });
        // Opens the bulk importer; the list is not reloaded here.
        parent.lookup("#bulk_imp").setOnMouseClicked(event -> new BulkImporterPE().showClient(true));
    }

    /**
     * Tries to delete, on a virtual thread, every person with id above 0 that no subjs row with an
     * odd form_part references. Role 3 is refused with a message. A failed usage check skips that
     * person and a failed delete is logged and the loop goes on; when done a message is shown and
     * the list is rebuilt on the FX thread.
     */
    private void deleteUnused() {
        if (ProfileHelper.myRole == 3) {
            Container.controller.showSnack(LangLoader.texts[433]);
            return;
        }
        Thread.startVirtualThread(() -> {
            try {
                ResultSet rs = DBHandler.select(
                        "persons",
                        List.of("id"), // Select only the 'id' column
                        new Selecter().whereAnd(
                                List.of(
                                        new WhereSQL("id>", 0) // Select all rows where 'id' is greater than 0
                                )
                        )
                );
                // Each id is checked and deleted one at a time while the outer result set stays
                // open.
                while (rs.next()) {
                    int id = rs.getInt("id");
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("Select id from subjs where item_id=? and form_part % 2 = 1 limit 1");
                        statement.setInt(1, id);
                        ResultSet rs2 = statement.executeQuery();
                        if (rs2.next()) {
                            rs2.close();
                            // Used persons are kept.
                            continue;//item used
                        }
                    } catch (SQLException e) {
                        Logger.log(true, e);
                        continue;
                    }
                    try {
                        PreparedStatement statement2 = DBHandler.dbc.prepareStatement("DELETE FROM `persons` WHERE id=? limit 1");
                        statement2.setInt(1, id);
                        statement2.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
                rs.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
            // Shown after the loop whether or not any row was deleted or an error occurred.
            Container.controller.showSnack("Unused persons deleted");
            // makePagination touches nodes, so it is queued on the FX thread.
            Platform.runLater(this::makePagination);
        });
    }

    /**
     * Null or empty input gives "0"; otherwise the text is parsed as a double and printed with
     * grouping and two decimals in the default locale, so "1234.5" becomes "1,234.50" in an
     * English locale. Text that is not a number makes parseDouble throw NumberFormatException.
     */
    private String formatMoney(String mm) {
    if (mm!=null && !mm.isEmpty()){
        return String.format("%,.2f", Double.parseDouble(mm));
    }
    return "0";
    }

    /**
     * Turns the chosen search column and the field text into col_name and col_value, then reloads.
     * ID is an exact match, text and timestamp columns use LIKE with % on both sides so "an"
     * matches any value containing it, and the Next Check and Expired Identification columns match
     * dates on or before the entered one.
     */
    private void search() {
        switch (search_choicebox.getSelectionModel().getSelectedIndex()){
            case 0:
                col_name=" id=? ";
                col_value=search_field.getText();
                break;
            case 1:
                col_name=" surname like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 2:
                col_name=" given_name like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 3:
                col_name=" occupation like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 4:
                col_name=" country like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 5:
                col_name=" date_birth like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 6:
                col_name=" next_check <= ? ";
                // The input is normalized by checkDate and written back to the field, so the user
                // sees the date actually searched.
                search_field.setText(checkDate(search_field.getText()));

                col_value = search_field.getText() ;
                break;
            case 7:
                col_name=" expiry_date <= ? ";
                search_field.setText(checkDate(search_field.getText()));
                col_value = search_field.getText() ;
                break;
            case 8:
                col_name=" created_at like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
            case 9:
                col_name=" updated_at like ? ";
                col_value="%" + search_field.getText() + "%";
                break;
        }
        makePagination();
    }
    /**
     * Normalizes a date typed as year-month-day, year-month or year alone to the year-month-day
     * form, filling a missing day or month with 01. Anything else, including a shape that matches
     * but is not a real date such as month 13, falls back to today's date.
     */
    private String checkDate(String userInput){
        LocalDate date;
            try {
                if (userInput.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    // Full date provided
                    date = LocalDate.parse(userInput, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } else if (userInput.matches("\\d{4}-\\d{2}")) {
                    // Month and year provided, pre-fill day as 1st
                    date = LocalDate.parse(userInput + "-01", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } else if (userInput.matches("\\d{4}")) {
                    // Only year provided, pre-fill month and day as January 1st
                    date = LocalDate.parse(userInput + "-01-01", DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } else {
                    // Thrown only to reach the shared fallback below.
                    throw new DateTimeParseException("Invalid date format", userInput, 0);
                }
            } catch (DateTimeParseException e) {

date=LocalDate.now();
            }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return date.format(formatter);
    }
    /**
     * Loads page start, ten persons per page, on a virtual thread and applies the result on the FX
     * thread. The container is cleared and the wait indicator shown at once; makeTable dismisses
     * it once the rows are built.
     */
    private void getPersons(int start) {
        container.getChildren().clear();
        Container.controller.showWait();
        // Each call takes a new number; a result whose number is no longer the newest is dropped,
        // so quickly switching pages cannot show an older page's rows.
        int seq = ++load_seq;
        Thread.startVirtualThread(() -> {
            List<Person> list = new ArrayList<>();
            // With no filter the condition is 1, which matches every row.
            String query = col_name.isEmpty() ? "1" : col_name;
try {
                // The offset is start times 10, so page index 2 reads rows 20 to 29 of the sorted
                // result.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT *  FROM `persons` WHERE " + query + " order by " + order_by + " " + asc + " limit ?,10");
                // The bind positions depend on the filter: with one, position 1 is the search
                // value and 2 the offset; without, the offset is position 1.
                if (!col_name.isEmpty()) {
                    statement.setString(1, col_value);
                    statement.setInt(2, start * 10);
                } else {
                    statement.setInt(1, start * 10);
                }
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    Person person = new Person(rs.getInt("id"), rs.getString("surname"), rs.getString("given_name"), rs.getString("updated_at"), rs.getString("country"), rs.getString("occupation"), rs.getString("date_birth"), rs.getInt("business_relationship"), rs.getInt("c_risk_country"), rs.getInt("risk_occupation"), rs.getInt("b_risk_country"), rs.getInt("risk_amount"), rs.getInt("risk_currency"), rs.getString("amount_input"), rs.getString("amount_output"), rs.getInt("count_input"), rs.getInt("count_output"), rs.getString("next_check"), rs.getInt("risk_number"));
                    person.setUser_id(rs.getInt("user_id"));
                    person.setSanc_check(rs.getString("sanc_check"));
                    person.setPep_check(rs.getString("pep_check"));
                    person.setDef_sen(rs.getInt("def_sen"));
                    person.setDef_rec(rs.getInt("def_rec"));
                    list.add(person);
                }
                // The list is swapped and rendered on the FX thread because makeTable adds nodes.
                Platform.runLater(() -> {
                    if (seq != load_seq) {
                        return;
                    }
                    personList = list;
                    makeTable();
                });
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Counts matching rows, sets the page count and installs a page factory that loads a page
     * whenever the control asks for one the screen does not already show. Resetting curr_page to
     * -1 forces the first factory call to load even if its index matches the last one shown. The
     * count query runs on the calling thread.
     */
    private void makePagination() {
        container.getChildren().clear();
        curr_page=-1;
        try {
            String query = col_name.isEmpty() ? "1" : col_name;
            // The ORDER BY does not change the count; using the same WHERE text and bound value as
            // getPersons keeps the count and the pages in agreement.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from persons  where " + query+" order by "+order_by+" "+asc);
            if (!col_name.isEmpty())
                statement.setString(1, col_value);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("Count");
                if (pagination==null)
                pagination = (Pagination) parent.lookup("#pages");
                if (count > 0) {
                    pagination.setPageFactory(pageIndex -> {
                        // For page index 2 of 23 rows the label reads 21 to 23.
                        Label label = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                        // The factory can be called again for the page already shown; this check
                        // keeps that from starting a second load.
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getPersons(pageIndex);
                        }
                        return label;
                    });
                    // Rounds up, so 23 rows give 3 pages; at most 20 page buttons are shown.
                    int pages = count / 10;
                    if (count % 10 > 0)
                        pages++;
                    pagination.setPageCount(pages);
                    pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                } else {
                    // With no matches, a single page shows a no-result label and nothing is
                    // loaded.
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
     * Linear search of the current page for the person id; -1 when the person is not on this page,
     * which makeUI treats as nothing to do.
     */
    private int findIDX(int id) {
        for (int i = 0; i < personList.size(); i++) {
            if (personList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds rows in list order so container index i holds personList entry i, then hides the wait
     * indicator that getPersons showed.
     */
    private void makeTable() {
        for (int i = 0; i < personList.size(); i++) {
            makeUI(i, false);
        }
        Container.controller.dismissWait();
    }

    /**
     * Builds the row for personList entry idx from item_person.fxml, reading its parts by fixed
     * child index, and either replaces row idx or appends it. Appending is correct only when rows
     * are added in index order to an emptied container, as makeTable does.
     */
    private void makeUI(int idx, boolean update) {
        if (idx == -1) return;
        Person person = personList.get(idx);
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_person.fxml");
            // Even rows get a stripe, colored for the light or dark theme.
            if (idx % 2 == 0)
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
            Label IDL = (Label) hBox.getChildren().get(0);
            Label SurNameL = (Label) hBox.getChildren().get(2);
            Label GivenNameL = (Label) hBox.getChildren().get(4);
            Label OccupationL = (Label) hBox.getChildren().get(6);
            VBox SumTransL = (VBox) hBox.getChildren().get(8);
            VBox CountTransL = (VBox) hBox.getChildren().get(10);
            Label UpdatedL = (Label) hBox.getChildren().get(12);
            VBox StatusV = (VBox) hBox.getChildren().get(14);
            VBox RelationV = (VBox) hBox.getChildren().get(16);
            HBox NextCheckL = (HBox) hBox.getChildren().get(18);
            VBox butt_cont1 = (VBox) hBox.getChildren().get(20);
            VBox butt_cont2 = (VBox) hBox.getChildren().get(21);

            IDL.setText("" + person.getId());
            SurNameL.setText(person.getSurname());
            GivenNameL.setText(person.getGiven_name());
            OccupationL.setText(person.getOccupation());
            Label amount_in = (Label) SumTransL.getChildren().get(0);
            Label amount_out = (Label) SumTransL.getChildren().get(2);
            Label count_in = (Label) CountTransL.getChildren().get(0);
            Label count_out = (Label) CountTransL.getChildren().get(2);
            // Role 3 sees masked amounts and counts.
            if (ProfileHelper.myRole == 3) {
                amount_in.setText("****");
                amount_out.setText("****");
                count_in.setText("****");
                count_out.setText("****");
            } else {
                amount_in.setText(formatMoney(person.getAmount_input()));
                amount_out.setText(formatMoney(person.getAmount_output()));
                count_in.setText("" + person.getCount_input());
                count_out.setText("" + person.getCount_output());

            }
            // The input figures open the report search for this person with true, the output
            // figures with false.
            amount_in.setOnMouseClicked(mouseEvent -> {
                Container.controller.searchReport(person.getId(), true, true);
            });
            amount_out.setOnMouseClicked(mouseEvent -> {
                Container.controller.searchReport(person.getId(), true, false);
            });
            count_in.setOnMouseClicked(mouseEvent -> {
                Container.controller.searchReport(person.getId(), true, true);
            });
            count_out.setOnMouseClicked(mouseEvent -> {
                Container.controller.searchReport(person.getId(), true, false);
            });
            UpdatedL.setText(person.getUpdated_at());
            // Clicking the update time copies it to the system clipboard and confirms with a
            // tooltip.
            UpdatedL.setOnMouseClicked(mouseEvent -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(person.getUpdated_at());
                clipboard.setContent(content);
                Container.controller.makeToolTip(UpdatedL, "Date Copied");
            });

            // Role 3 sees no status chips and no risk label.
            if (ProfileHelper.myRole == 3) {
                StatusV.getChildren().clear();
                ((Node) RelationV.getChildren().get(2)).setVisible(false);
            } else {
                // Chips are removed from the highest index down, so each remaining index still
                // refers to the chip it was written for.
                if (person.getRisk_amount() == 0) {
                    StatusV.getChildren().remove(4);
                }
                if (person.getBen_risk_country() == 0) {
                    StatusV.getChildren().remove(3);
                }
                if (person.getRisk_currency() == 0) {
                    StatusV.getChildren().remove(2);
                }
                if (person.getRisk_occupation() == 0) {
                    StatusV.getChildren().remove(1);
                }
                if (person.getClient_risk_country() == 0) {
                    // Value 2 keeps the first chip but grays it.
                    StatusV.getChildren().remove(0);
                } else if (person.getClient_risk_country() == 2) {
                    ((Node) StatusV.getChildren().get(0)).setStyle(((Node) StatusV.getChildren().get(0)).getStyle() + "-fx-background-color:#999999;");
                }
                Label RiskL = (Label) RelationV.getChildren().get(2);
                // Colors by band: above 15, 11 to 15, 6 to 10, and 0 to 5; a negative number keeps
                // the default style.
                RiskL.setText(LangLoader.texts[685] + person.getRisk_number() + "/20");
                if (person.getRisk_number() > 15) {
                    RiskL.setStyle("-fx-background-color: #F1285E; -fx-background-radius: 3;");
                } else if (person.getRisk_number() > 10) {
                    RiskL.setStyle("-fx-background-color: #FF7C09; -fx-background-radius: 3;");
                } else if (person.getRisk_number() > 5) {
                    RiskL.setStyle("-fx-background-color: #F3AF34; -fx-background-radius: 3;");
                } else if (person.getRisk_number() >= 0) {
                    RiskL.setStyle("-fx-background-color: #28D78A; -fx-background-radius: 3;");
                }
                // Three date badges for the next risk check, the sanction check and the PEP check;
                // the last argument picks the badge's text and click action.
                findNextCheck(person.getNext_check(), (VBox) NextCheckL.getChildren().get(0), 1, person);
                findNextCheck(person.getSanc_check(), (VBox) NextCheckL.getChildren().get(1), 2, person);
                findNextCheck(person.getPep_check(), (VBox) NextCheckL.getChildren().get(2), 3, person);
            }
            // A default sender takes precedence over a default receiver; with neither, that label
            // is removed.
            if (person.getDef_sen() == 1) {
                ((Label) RelationV.getChildren().get(1)).setText(LangLoader.texts[655]);
            } else if (person.getDef_rec() == 1) {
                ((Label) RelationV.getChildren().get(1)).setText(LangLoader.texts[656]);
            } else {
                RelationV.getChildren().remove(1);
            }
            // Index 0 is removed after index 1, so it still refers to the first label.
            if (person.getBusiness_relationship() == 0) {
                RelationV.getChildren().remove(0);
            }
            ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(mouseEvent -> {
                Container.controller.searchReportItem(person.getId(), true);
            });
            ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(mouseEvent -> {
                // Role 3 may edit only records whose user_id equals the current user's id.
                if (ProfileHelper.myRole == 3) {
                    if (person.getUser_id() != ProfileHelper.myID) {
                        Container.controller.showSnack(LangLoader.texts[207]);
                        return;
                    }
                }

                Container.controller.changeLayout(9, person.getId(), true);
            });
            ((Node) butt_cont2.getChildren().get(0)).setOnMouseClicked(mouseEvent -> {
                // History is refused for role 3.
                if (ProfileHelper.myRole == 3) {
                    Container.controller.showSnack(LangLoader.texts[627]);
                } else
                    Container.controller.searchHisItem(person.getId(), 1);
            });
            // The popup is given this hBox so a delete removes the row actually shown, including
            // one rebuilt in place.
            showPopup(((Node) butt_cont2.getChildren().get(1)), person, hBox);
            // In update mode the row at idx is replaced so the list order is kept.
            if (update) {
                container.getChildren().set(idx, hBox);
            } else
                container.getChildren().add(hBox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Fills one date badge. A date in the future shows its days left, amber under 7 and green
     * otherwise, with a tooltip; a date that is today or past shows the days overdue in red, and a
     * click starts the matching check. A null date shows an underscore with an explanatory
     * tooltip.
     */
    private void findNextCheck(String next_check, VBox vBox, int type, Person person) {
        Label label = (Label) vBox.getChildren().get(0);
        if (next_check != null) {
            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter month_date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The stored value must be exactly yyyy-MM-dd HH:mm:ss, or parse throws
            // DateTimeParseException.
            LocalDateTime check_time = LocalDateTime.parse(next_check, month_date);
            // Whole days, truncated toward zero: 36 hours ahead gives 1, 20 hours ahead gives 0,
            // which falls into the due branch.
            long Days = java.time.Duration.between(now, check_time).toDays();
            if (Days > 0) {
                var postfix = switch (type) {
                    case 1 -> "until the next risk assessment";
                    case 2 -> "until the next sanction check";
                    default -> "until the next PEP check";
                };
                label.setText("" + Days);
                String text = Days + " Days remaining " + postfix;
                if (Days < 7) {
                    label.setStyle(label.getStyle() + "-fx-background-color: #FFCE82;");
                    ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #F3AF34; -fx-background-radius:3;");
                } else {
                    label.setStyle(label.getStyle() + "-fx-background-color: #94C66B;");
                    ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #26a69a; -fx-background-radius:3;");
                }

                vBox.setOnMouseClicked(event -> {
                    Container.controller.makeToolTip(vBox, text);
                });

            } else {
                // A past date gives a negative count, shown without its sign as days overdue.
                Days = Math.abs(Days);
                label.setText("" + Days);
                label.setStyle(label.getStyle() + "-fx-background-color: #ef5350;");
                ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #DC3545; -fx-background-radius:3;");
                vBox.setOnMouseClicked(mouseEvent -> {
                    // Type 1 opens the client-check dialog, 2 the sanction check and 3 the same
                    // check with its last argument true for PEP.
                    switch (type) {
                        case 1:
                            checkPerson(person);
                            break;
                        case 2:
                            Container.controller.checkSanction("", person.getSurname(), person.getGiven_name(), person.getDob(), person.getCountry(), false);
                            break;
                        case 3:
                            Container.controller.checkSanction("", person.getSurname(), person.getGiven_name(), person.getDob(), person.getCountry(), true);
                            break;
                    }
                });
            }
        } else {
            label.setText("_");
            label.setStyle(label.getStyle() + "-fx-background-color: #94C66B;");
            // Only the PEP badge uses the first message.
            String finalText =type==3?"There's no need to check":"You haven't checked it";
            vBox.setOnMouseClicked(event -> {
                Container.controller.makeToolTip(vBox, finalText);
            });
            ((Node) vBox.getChildren().get(1)).setStyle("-fx-background-color: #26a69a; -fx-background-radius:3;");
        }
    }


    /**
     * Builds the four-action popup for a row's menu button: delete, client check, sanction check
     * and default sender or receiver, at popup children 0 to 3. For role 3 all four are disabled,
     * though the delete handler is still attached. The popup opens at the button's top-left on
     * screen and hides when the mouse leaves it.
     */
    private void showPopup(Node node, Person person, HBox parent) {
        Popup popup = new Popup();
        // Auto-fix moves the popup so it stays on screen.
        popup.setAutoFix(true);
        VBox tooltipUI = new VBox();
        try {
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/pop_item_pe.fxml");

        } catch (IOException exc) {
            Logger.log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
        ((Node) tooltipUI.getChildren().get(0)).setOnMouseClicked(mouseEvent -> {
            deletePerson(person,parent);
        });
        if (ProfileHelper.myRole == 3) {
            ((Node) tooltipUI.getChildren().get(0)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(1)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(2)).setDisable(true);
            ((Node) tooltipUI.getChildren().get(3)).setDisable(true);
        } else {
            ((Node) tooltipUI.getChildren().get(1)).setOnMouseClicked(mouseEvent -> {
                checkPerson(person);
            });
            ((Node) tooltipUI.getChildren().get(2)).setOnMouseClicked(mouseEvent -> {
                Container.controller.checkSanction(
                        "", person.getSurname(), person.getGiven_name(), person.getDob(), person.getCountry(), false);
            });
            ((Node) tooltipUI.getChildren().get(3)).setOnMouseClicked(mouseEvent -> {
                DefaultSRStage(person);
            });
        }

        popup.getContent().add(tooltipUI);
        node.setOnMouseClicked(mouseEvent -> {
            Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
            // Adding the main window's position to the node's scene coordinates gives the screen
            // position popup.show expects.
            popup.show(node, boundsInScene.getMinX() + Container.stage.getX(), boundsInScene.getMinY() + Container.stage.getY());
        });

        tooltipUI.setOnMouseExited(event -> popup.hide());
    }

    /**
     * Dialog for making a person the default sender or receiver, or unsetting it. A person already
     * holding either role sees only the unset option; otherwise the unset option is removed and
     * the sender and receiver buttons set the role. Each choice updates the in-memory person and
     * its row at once and writes the database on a virtual thread.
     */
    private void DefaultSRStage(Person person) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_sr.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            HBox hBox = (HBox) pane.getChildren().get(1);
            Label label=(Label)pane.getChildren().get(0);

            Button sender = (Button) pane.lookup("#butt_sen");
            Button receiver = (Button) pane.lookup("#butt_rec");
            Button unset = (Button) pane.lookup("#butt_unset");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            cancel.setOnMouseClicked(mouseEvent -> {
                stage.close();
            });

            // Children 3 then 2 are removed in that order so the second index is still valid after
            // the first removal.
            if (person.getDef_sen() == 1 || person.getDef_rec() == 1) {
                hBox.getChildren().remove(3);
                hBox.getChildren().remove(2);
                if (person.getDef_sen() == 1) {
                    label.setText(LangLoader.texts[675]);
                    // Clearing the flag rebuilds only this row; the database update follows in the
                    // background.
                    unset.setOnMouseClicked(mouseEvent -> {
                        stage.close();
                        person.setDef_sen(0);
                        int idx = findIDX(person.getId());
                        if (idx != -1)
                            makeUI(idx, true);
                        Thread.startVirtualThread(() -> {
                            try {
                                DBHandler.update(
                                        "persons", // Table name
                                        List.of(new Pair<>("def_sen", 0)), // Columns and their new values
                                        List.of(new Pair<>("id=", person.getId())), // WHERE clause
                                        1,
                                        null
                                );
                            } catch (SQLException e) {
                                Logger.log(true, e);
                            }
                        });
                    });
                } else if (person.getDef_rec() == 1) {
                    label.setText(LangLoader.texts[676]);
                    unset.setOnMouseClicked(mouseEvent -> {
                        stage.close();
                        person.setDef_rec(0);
                        int idx = findIDX(person.getId());
                        if (idx != -1)
                            makeUI(idx, true);
                        Thread.startVirtualThread(() -> {
                            try {
                                DBHandler.update(
                                        "persons", // Table name
                                        List.of(new Pair<>("def_rec", 0)), // Columns and their new values
                                        List.of(new Pair<>("id=", person.getId())), // WHERE clause
                                        1,
                                        null
                                );
                            } catch (SQLException e) {
                                Logger.log(true, e);
                            }
                        });
                    });
                }
            } else {
                // Removes child 1 of the button row when the person holds neither role.
                hBox.getChildren().remove(1);
                sender.setOnMouseClicked(mouseEvent -> {
                    stage.close();
                    person.setDef_sen(1);
                    int idx = findIDX(person.getId());
                    if (idx != -1)
                        makeUI(idx, true);
                    // One current holder is cleared: the first persons row with the flag, or, only
                    // when none is found there, the first entities row; then the flag is set on
                    // this person.
                    Thread.startVirtualThread(() -> {
                        try {
                            int item_id = 0;

                            // Step 1: Check if there's an existing record in the persons table
                            ResultSet rsP = DBHandler.select(
                                    "persons", // Table name
                                    List.of("id"), // Columns to select
                                    List.of(new WhereSQL("def_sen=", 1)), // WHERE clause
                                    null,
                                    1,
                                    null,
                                    0,
                                    true
                            );
                            if (rsP.next()) {
                                item_id = rsP.getInt("id");
                                // Step 2: Update the existing record
                                DBHandler.update(
                                        "persons", // Table name
                                        List.of(new Pair<>("def_sen", 0)), // Columns and their new values
                                        List.of(new Pair<>("id=", item_id)), // WHERE clause
                                        1,
                                        null
                                );
                            }

                            // Step 3: Check if there's an existing record in the entities table if persons table didn't return anything
                            if (item_id == 0) {
                                ResultSet rsE = DBHandler.select(
                                        "entities", // Table name
                                        List.of("id"), // Columns to select
                                        List.of(new WhereSQL("def_sen=", 1)), // WHERE clause
                                        null,
                                        1,
                                        null,
                                        0,
                                        true
                                );
                                if (rsE.next()) {
                                    item_id = rsE.getInt("id");
                                    // Step 4: Update the existing record
                                    DBHandler.update(
                                            "entities", // Table name
                                            List.of(new Pair<>("def_sen", 0)), // Columns and their new values
                                            List.of(new Pair<>("id=", item_id)), // WHERE clause
                                            1,
                                            null
                                    );
                                }
                            }

                            // Step 5: Update the person as the default sender
                            DBHandler.update(
                                    "persons", // Table name
                                    List.of(new Pair<>("def_sen", 1)), // Columns and their new values
                                    List.of(new Pair<>("id=", person.getId())), // WHERE clause
                                    1,
                                    null
                            );

                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    });

                });
                // The dialog closes first; a person whose country is set and is not Canada is
                // refused with a message and nothing changes.
                receiver.setOnMouseClicked(mouseEvent -> {
                    stage.close();
                    if(person.getCountry()!=null && !person.getCountry().equals("Canada")){
                        Container.controller.showSnack(LangLoader.texts[641]);
                        return;
                    }
                    person.setDef_rec(1);
                    int idx = findIDX(person.getId());
                    if (idx != -1)
                        makeUI(idx, true);
                    // Mirrors the sender steps with def_rec.
                    Thread.startVirtualThread(() -> {
                        try {
                            int item_id = 0;

                            // Step 1: Check if there's an existing record in the persons table
                            ResultSet rsP = DBHandler.select(
                                    "persons", // Table name
                                    List.of("id"), // Columns to select
                                    List.of(new WhereSQL("def_rec=", 1)), // WHERE clause
                                    null,
                                    1,
                                    null,
                                    0,
                                    true
                            );
                            if (rsP.next()) {
                                item_id = rsP.getInt("id");
                                // Step 2: Update the existing record
                                DBHandler.update(
                                        "persons", // Table name
                                        List.of(new Pair<>("def_rec", 0)), // Columns and their new values
                                        List.of(new Pair<>("id=", item_id)), // WHERE clause
                                        1,
                                        null
                                );
                            }

                            // Step 3: Check if there's an existing record in the entities table if persons table didn't return anything
                            if (item_id == 0) {
                                ResultSet rsE = DBHandler.select(
                                        "entities", // Table name
                                        List.of("id"), // Columns to select
                                        List.of(new WhereSQL("def_rec=", 1)), // WHERE clause
                                        null,
                                        1,
                                        null,
                                        0,
                                        true
                                );
                                if (rsE.next()) {
                                    item_id = rsE.getInt("id");
                                    // Step 4: Update the existing record
                                    DBHandler.update(
                                            "entities", // Table name
                                            List.of(new Pair<>("def_rec", 0)), // Columns and their new values
                                            List.of(new Pair<>("id=", item_id)), // WHERE clause
                                            1,
                                            null
                                    );
                                }
                            }

                            // Step 5: Update the person as the default receiver
                            DBHandler.update(
                                    "persons", // Table name
                                    List.of(new Pair<>("def_rec", 1)), // Columns and their new values
                                    List.of(new Pair<>("id=", person.getId())), // WHERE clause
                                    1,
                                    null
                            );

                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    });

                });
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
     * A positive id filters the list to that id and shows the filter in the search controls before
     * reloading; load_def reloads too, so with both the list is built twice. An id of 0 or below
     * with load_def false does nothing.
     */
    public void setPersonID(int person_id, boolean load_def) {
        if (person_id>0) {
            col_name = "id=?";
            col_value=""+person_id;
            search_choicebox.getSelectionModel().select(0);
            search_field.setText(""+person_id);
            makePagination();
        }
        if (load_def)
            makePagination();
    }
    /**
     * Shows persons whose next check is on or before the current date, earliest first, and puts
     * that filter in the search controls; item 6 is the Next Check column.
     */
    public void searchRisky() {
order_by="next_check";
col_name="next_check <= ?";
String now=Container.getNowDate();
col_value=now;
asc="asc";
search_choicebox.getSelectionModel().select(6);
        search_field.setText(now);
        makePagination();
    }
    /**
     * Same as searchRisky for expiry_date, using search item 7.
     */
    public void searchExpired(){
order_by="expiry_date";
col_name="expiry_date <= ?";
String now=Container.getNowDate();
col_value=now;
asc="asc";
search_choicebox.getSelectionModel().select(7);
        search_field.setText(now);
        makePagination();
    }

    /**
     * Counts refresh notices and shows the count beside the reset label without reloading; the
     * reset handler zeroes it.
     */
    public void notifyRefresh() {
        notify_refresh++;
        def_reset.setText(LangLoader.texts[59]+" ("+notify_refresh+")");
    }
}
