/*
 * Drives the windows for choosing, creating and editing person contacts that belong to a parent
 * form. With a starting index of -1 it opens a selection window over the shared contact list;
 * otherwise it goes straight to an editing window for one contact. The editing window's questions
 * are loaded once from the pc_forms table into QuestionField objects held by the contact, then
 * turned into controls by type code; reopening the window rebuilds the controls and copies values
 * over from the previous ones. Saving names the contact from its first answers, appends a new
 * contact to the shared list and, for the save-and-select button, reports its index to the
 * SubjHandler.
 */
package elvitia.controllers;

import elvitia.handlers.SubjHandler;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.PContact;
import elvitia.model.QuestionField;
import elvitia.report_utilities.Forms;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Each instance runs one selection or editing session, and its state lives in the fields below;
 * the button handlers of the windows it opens change that state.
 */
public class PContactCr {

    /**
     * Contact whose form is shown; it is replaced when a list entry's edit button or the add
     * button is clicked.
     */
    PContact current_pc;
    /**
     * Question fields of the form on screen; after showPCForm this is the same list object the
     * current contact holds, so controls attached to its items are what the contact keeps.
     */
    List<QuestionField> fieldList;
    /**
     * Shared list that the handler indexes into; new contacts are appended here, and every index
     * passed to the handler refers to this list.
     */
    final List<PContact> contactList;
    /**
     * Set to -1 by the add button and to the given index when the constructor opens a contact
     * directly; the cancel handler and the second save handler branch on it.
     */
    int pc_idx;
    /**
     * pc_type decides which contacts the list shows and which form part a new contact starts with;
     * parent_formID is stamped on every new contact.
     */
    final int pc_type, parent_formID;
    final SubjHandler handler;
    /**
     * Created on the first listPContacts call and reused afterwards, so a non-null value later
     * tells the save handler that a list window was used.
     */
    Stage select_stage;

    /**
     * With pc_idx -1 the session starts with a blank contact and the selection list; otherwise it
     * edits contactList.get(pc_idx) directly, which throws for an index outside the list.
     */
    public PContactCr(int parent_formID,int pc_type, List<PContact> contactList, int pc_idx, SubjHandler handler) {
        this.parent_formID = parent_formID;
        this.pc_type = pc_type;
        this.contactList = contactList;
        this.handler = handler;

        fieldList = new ArrayList<>();

        if (pc_idx == -1) {
            current_pc = new PContact(fieldList);
            current_pc.setParent_formID(parent_formID);
            listPContacts();
        }else {
            current_pc = contactList.get(pc_idx);
            showPCForm(current_pc.getForm_part());
            this.pc_idx = pc_idx;
        }
    }

    /**
     * Builds a fresh listing from the FXML on every call and sets it as the stage's scene, so
     * reopening it after a save shows the updated list.
     */
    private void listPContacts() {
        if (select_stage == null) {
            select_stage = new Stage(StageStyle.UTILITY);
            select_stage.setResizable(false);
            select_stage.initOwner(Container.stage);
        }
        try {

            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_select_pc.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            Button add_pc = (Button) pane.lookup("#add_pc");
            VBox pc_cont = (VBox) ((ScrollPane) pane.lookup("#pc_scroll")).getContent();

            for (int i = 0; i < contactList.size(); i++) {

                PContact pContact = contactList.get(i);

                // Hides contacts that are already selected and filters by form part: pc_type 9
                // shows every part except 1, pc_type 8 shows only part 1, and any other type shows
                // every part. For example, a part 2 contact is listed for types 9 and 3 but not
                // for type 8.
                if (!pContact.isSelected() && (pc_type == 9 ? pContact.getForm_part() != 1 : (pc_type != 8) || pContact.getForm_part() == 1)) {

                    VBox itm_pc = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_subject.fxml");

                    Label name = (Label) itm_pc.lookup("#subj_name");
                    Label type = (Label) itm_pc.lookup("#subj_type");
                    Button edit = (Button) itm_pc.lookup("#subj_edit");
                    Button ok = (Button) itm_pc.lookup("#subj_ok");

                    name.setText(pContact.getName());
                    type.setText(getPCType(pContact.getForm_part()));

                    // Editing reuses the contact's stored field list, so showPCForm skips the
                    // database and rebuilds the controls from their earlier values.
                    edit.setOnMouseClicked(event -> {
                        current_pc = pContact;
                        showPCForm(pContact.getForm_part());
                    });

                    // The index is looked up at click time, so it stays correct even if entries
                    // were added to the shared list after this listing was built.
                    ok.setOnMouseClicked(event -> {
                        handler.itemSelected(contactList.indexOf(pContact));
                        select_stage.close();
                    });

                    pc_cont.getChildren().add(itm_pc);
                }

            }

            // Starts a blank contact with its own empty field list, so no questions are shared
            // with the contact shown before; type 8 sessions start with form part 1, all others
            // with part 2.
            add_pc.setOnMouseClicked(event -> {
                select_stage.close();
                current_pc = new PContact(new ArrayList<>());
                current_pc.setParent_formID(parent_formID);
                pc_idx = -1;
                if (pc_type == 8) {
                    showPCForm(1);
                } else {
                    showPCForm(2);
                }
            });

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            select_stage.setScene(scene);
            select_stage.show();

        } catch (IOException e) {
            Logger.log(true, e);
        }

    }

    /**
     * Only form part 1 is labelled as a name; every other part, including 3, gets the contact
     * label.
     */
    private String getPCType(int type) {
        if (type == 1) {
            return "Person Name";
        }else {
            return "Person Contact";
        }
    }

    /**
     * Questions are loaded only when the contact has none, so each contact queries the database
     * once. The new list is installed in both this.fieldList and the contact before rows are added
     * to it, and a database error is logged and leaves the list empty or partly filled.
     */
    private void showPCForm(int form_part) {
        current_pc.setType(form_part);
        if (current_pc.getFieldList().isEmpty()) {
            fieldList = new ArrayList<>();
            current_pc.setFieldList(fieldList);
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from pc_forms where  formpart_id=? order by `order`");
                statement.setInt(1, form_part);
                var rs = statement.executeQuery();
                while (rs.next()) {
                    QuestionField field = new QuestionField(rs.getInt("id"), rs.getString("question"), rs.getString("hint"), rs.getString("options"), null, rs.getInt("formpart_id"), 0, rs.getInt("type"), 1);
                    field.setMax_char(rs.getInt("max_char"));
                    fieldList.add(field);
                }
            }catch (Exception e) {
                Logger.log(true, e);
            }
        }else {
            // An existing list means its controls were built before, so makePCFieldUI will copy
            // their values into the new controls.
            fieldList = current_pc.getFieldList();
        }

        makePCFieldUI();
    }

    /**
     * Creates a new window on each call, so every opening of a form gets new controls; earlier
     * values survive only through the old controls still referenced by the QuestionField objects.
     */
    private void makePCFieldUI() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_subj_field.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            ScrollPane scrollPane = ((ScrollPane) pane.getChildren().get(0));
            // On screens shorter than 1080 pixels the scroll area is capped at 620 so the window
            // fits.
            if (Resolution.Height < 1080) {
                scrollPane.setPrefHeight(620);
            }
            VBox field_cont = (VBox) scrollPane.getContent();

            // Scrolls by a small fraction of the wheel delta because Vvalue runs from 0 to 1: a
            // delta of 40 moves it by 0.12.
            field_cont.setOnScroll(scrollEvent -> {
                double deltaY = scrollEvent.getDeltaY() * 0.003;
                scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
            });

            // True when the first field has no autocomplete control yet, which marks the first
            // build; otherwise values are copied from the previous controls before they are
            // replaced. The field list must not be empty here.
            boolean fresh_load = fieldList.get(0).getAutoTextField() == null;

            for (int j = 0; j < fieldList.size(); j++) {
                QuestionField field = fieldList.get(j);
                // Type 1 becomes a text field, 2 an autocomplete field, 3 and 5 a choice box or,
                // for the listed option tables, an autocomplete field, and 4 a text area; any
                // other type code adds nothing.
                switch (field.getType()) {

                    case 1 -> {
                        try {
                            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field1.fxml");
                            Label label = (Label) vbox.getChildren().get(0);
                            HBox hBox = (HBox) vbox.getChildren().get(1);
                            Label question = (Label) hBox.getChildren().get(1);
                            // The first HBox child is the marker kept only for mandatory fields,
                            // which is why the question label was fetched at index 1 before this
                            // removal.
                            if (field.getMandatory() != 1) {
                                hBox.getChildren().remove(0);
                            }
                            TextField textField = (TextField) vbox.getChildren().get(2);
                            question.setText(field.getQuestion());
                            textField.setPromptText(field.getHint());
                            Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());

                            // A field without a label drops the label node, so no empty row is
                            // left.
                            if (field.getLabel() == null) {
                                vbox.getChildren().remove(0);
                            } else {
                                label.setText(field.getLabel());
                            }
                            // The old control's text is copied before the field is pointed at the
                            // new control, so typed input survives closing and reopening the form.
                            if (!fresh_load) {
                                textField.setText(field.getTextField().getText());
                            }
                            field.setTextField(textField);

                            field_cont.getChildren().add(vbox);
                        } catch (IOException e) {
                            Logger.log(true, e);
                        }
                    }

                    case 2 -> {

                        field_cont.getChildren().add(makeAutoCPC(field, j, fresh_load));

                    }

                    case 3, 5 -> {

                        // Fields using these option tables get a searchable autocomplete control
                        // instead of a fixed choice list.
                        if ("countries".equals(field.getOptions()) || "currencies".equals(field.getOptions()) || "identifiers".equals(field.getOptions()) ||
                                "states".equals(field.getOptions()) || "en_identifiers".equals(field.getOptions()) || "occupations".equals(field.getOptions()) || "stands".equals(field.getOptions())) {
                            field_cont.getChildren().add(makeAutoCPC(field, j, fresh_load));
                        } else {
                            try {

                                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field3.fxml");
                                Label label = (Label) vbox.getChildren().get(0);
                                HBox hBox = (HBox) vbox.getChildren().get(1);
                                Label question = (Label) hBox.getChildren().get(1);
                                if (field.getMandatory() != 1) {
                                    hBox.getChildren().remove(0);
                                }
                                ChoiceBox choiceBox = (ChoiceBox) vbox.getChildren().get(2);

                                question.setText(field.getQuestion());
                                ObservableList<String> list = FXCollections.observableArrayList(getOptions(field.getOptions()));
                                choiceBox.setItems(list);
                                if (field.getLabel() == null) {
                                    vbox.getChildren().remove(0);
                                } else {
                                    label.setText(field.getLabel());
                                }
                                if (!fresh_load) {
                                    // The selection is carried over by index from the previous
                                    // choice box, whose items came from the same option table.
                                    choiceBox.getSelectionModel().select(field.getChoiceBox().getSelectionModel().getSelectedIndex());
                                }
                                field.setChoiceBox(choiceBox);
                                field_cont.getChildren().add(vbox);
                            } catch (IOException e) {
                                Logger.log(true, e);
                            }
                        }

                    }

                    case 4 -> {
                        try {
                            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field4.fxml");
                            Label label = (Label) vbox.getChildren().get(0);
                            HBox hBox = (HBox) vbox.getChildren().get(1);
                            Label question = (Label) hBox.getChildren().get(1);
                            if (field.getMandatory() != 1) {
                                hBox.getChildren().remove(0);
                            }
                            TextArea textArea = (TextArea) vbox.getChildren().get(2);
                            question.setText(field.getQuestion());
                            textArea.setPromptText(field.getHint());
                            // Input is capped at 200 characters: a change whose resulting text
                            // would be longer is rejected by returning null, regardless of the
                            // max_char passed to checkPatternBig.
                            textArea.setTextFormatter(new TextFormatter<>(change -> (change.getControlNewText().length() <= 200 ? change : null)));
                            Container.checkPatternBig(textArea, field.getMax_char());

                            if (field.getLabel() == null) {
                                vbox.getChildren().remove(0);
                            } else {
                                label.setText(field.getLabel());
                            }
                            if (!fresh_load) {
                                textArea.setText(field.getTextArea().getText());
                            }
                            field.setTextArea(textArea);
                            field_cont.getChildren().add(vbox);
                        } catch (IOException e) {
                            Logger.log(true, e);
                        }
                    }

                }
            }

            // Stored answers are fetched only on the first build of a contact that already has a
            // database id; later rebuilds keep the values copied above.
            if (fresh_load && (0 < current_pc.getPc_id())) {
                setAnswers();
            }

            // The button bar is the pane's second child; its three buttons are wired below by
            // position.
            HBox hBox = (HBox) pane.getChildren().get(1);
            ((Node) hBox.getChildren().get(0)).setOnMouseClicked(event -> {
                stage.close();
                // Only a contact started from the add button returns to the listing on cancel.
                if (pc_idx == -1) {
                    listPContacts();
                }
            });
            ((Node) hBox.getChildren().get(1)).setOnMouseClicked(event -> {

                // Save-and-select: a failed check leaves the window open. Fields 0 and 1 need
                // autocomplete controls, because the name is read from them.
                if (!checkNames()) {
                    return;
                }

                // Form parts 1 and 3 join the first two answers with a space, so "A" and "B"
                // become "A B"; other parts use the first answer alone.
                if(current_pc.getForm_part() != 1 && current_pc.getForm_part() != 3) {
                    current_pc.setName(fieldList.get(0).getAutoTextField().getText());
                }else {
                    current_pc.setName(fieldList.get(0).getAutoTextField().getText() + " " + fieldList.get(1).getAutoTextField().getText());
                }

                // A first-built contact without a database id is new, so it is appended and its
                // index is the last one; otherwise its existing position is looked up.
                if (fresh_load && (current_pc.getPc_id() == 0)) {
                    contactList.add(current_pc);
                    handler.itemSelected(contactList.size() - 1);
                }else {
                    handler.itemSelected(contactList.indexOf(current_pc));
                }

                stage.close();
                if (select_stage != null) {
                    select_stage.close();
                }

            });
            ((Node) hBox.getChildren().get(2)).setOnMouseClicked(event -> {

                // Save without choosing: a new contact is appended, but the handler is called only
                // for a directly opened contact that is already selected, so the handler sees its
                // updated data.
                if (!checkNames()) {
                    return;
                }

                if(current_pc.getForm_part() != 1 && current_pc.getForm_part() != 3) {
                    current_pc.setName(fieldList.get(0).getAutoTextField().getText());
                }else {
                    current_pc.setName(fieldList.get(0).getAutoTextField().getText() + " " + fieldList.get(1).getAutoTextField().getText());
                }

                if (fresh_load && (current_pc.getPc_id() == 0)) {
                    contactList.add(current_pc);
                }
                stage.close();
                if (pc_idx != -1) {
                    if (current_pc.isSelected()) {
                        handler.itemSelected(contactList.indexOf(current_pc));
                    }
                }
                // If a selection window was opened in this session, it is rebuilt so that the
                // saved contact appears in it.
                if (select_stage != null) {
                    listPContacts();
                }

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
     * Returns false and shows a message when the first answer is empty or, for form parts 1 and 3,
     * when the third field has an autocomplete control with empty text; a third field without such
     * a control is not checked.
     */
    private boolean checkNames() {
        if (fieldList.get(0).getAutoTextField().getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[251]);
            return false;
        }

        if (current_pc.getForm_part() == 1 || current_pc.getForm_part() == 3) {
            if (fieldList.get(2).getAutoTextField() != null) {
                if (fieldList.get(2).getAutoTextField().getText().isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[251]);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Queries run on a virtual thread so the window is not blocked; each answer found is applied
     * on the JavaFX thread through Platform.runLater, because controls may only be changed there.
     */
    private void setAnswers() {
        Thread.startVirtualThread(() -> {
            for (QuestionField questionField : current_pc.getFieldList()) {
                try {
                    // Takes one non-empty answer per question for this contact; a question with no
                    // such row keeps its blank control.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("select `answer` from pc_answers where form_id=? and pc_id=? and `answer`!='' limit 1");
                    statement.setInt(1, questionField.getForm_id());
                    statement.setInt(2, current_pc.getPc_id());
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        Platform.runLater(() -> {
                            try {
                                switch (questionField.getType()) {
                                    case 1 -> questionField.getTextField().setText(rs.getString("answer"));
                                    case 2 -> {
                                        try {
                                            questionField.getAutoTextField().setMyText(rs.getString("answer"));
                                        } catch (Exception e1) {
                                            Logger.log(true, e1);
                                        }
                                    }
                                    // An autocomplete control, when one was built, takes the text;
                                    // otherwise the choice box selects the item equal to the
                                    // stored answer.
                                    case 3, 5 -> {
                                        if (questionField.getAutoTextField() != null) {
                                            questionField.getAutoTextField().setMyText(rs.getString("answer"));
                                        } else {
                                            questionField.getChoiceBox().getSelectionModel().select(rs.getString("answer"));
                                        }
                                    }
                                    case 4 -> questionField.getTextArea().setText(rs.getString("answer"));
                                }
                            } catch (Exception e1) {
                                Logger.log(true, e1);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            }

        });
    }

    /**
     * A missing or empty table name gives an empty choice list without calling Forms.
     */
    private List<String> getOptions(String option_table) {
        if ((option_table == null) || option_table.isEmpty()) {
            return new ArrayList<>();
        }else {
            return Forms.getOptions(option_table);
        }
    }

    /**
     * Builds an autocomplete row and binds it to the field; j is the field's position, so the
     * countries handler can reach the next field. Returns null when the layout fails to load.
     */
    private Node makeAutoCPC(QuestionField field, int j, boolean isNew) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field2.fxml");
            Label label = (Label) vbox.getChildren().get(0);
            HBox hBox = (HBox) vbox.getChildren().get(1);
            Label question = (Label) hBox.getChildren().get(1);
            if (field.getMandatory() != 1) {
                hBox.getChildren().remove(0);
            }
            AutoCompleteTF textField = (AutoCompleteTF) vbox.getChildren().get(2);
            textField.setOption_table(field.getOptions());
            Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());

            // Runs with the id chosen from the suggestions; option tables other than countries and
            // persons do nothing here.
            textField.setHandler(id -> {
                switch (field.getOptions()) {
                    case "countries" -> {
                        try {
                            // a country change resets the following states field and limits it to that country
                            if ((fieldList.get(j + 1).getOptions() != null) && (fieldList.get(j + 1).getOptions().equals("states"))) {
                                fieldList.get(j + 1).getAutoTextField().setMyText("");
                                fieldList.get(j + 1).getAutoTextField().setCountry_id(id);
                            }
                        }catch (Exception e1) {
                            // If the countries field is the last one, the lookup at j + 1 fails
                            // and the exception is only logged.
                            Logger.log(true, e1);
                        }
                    }
                    case "persons" -> searchPerson(id);
                }
            });

            textField.setMinWidth(300);
            if (field.getLabel() == null) {
                vbox.getChildren().remove(0);
            }else {
                label.setText(field.getLabel());
            }
            question.setText(field.getQuestion());

            // On a rebuild, the previous control's text is copied across before the field switches
            // to the new control.
            if (!isNew) {
                textField.setMyText(field.getAutoTextField().getText());
            }

            field.setAutoTextField(textField);

            return vbox;

        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Fills the form from the persons row with the chosen id; surname, given name and other
     * initial go into the first three fields for any form part.
     */
    private void searchPerson(String id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from persons where id=? limit 1");
            statement.setString(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                // The fixed positions depend on the pc_forms order for these form parts: fields 0,
                // 1, 9 and 10 must be autocomplete controls and the others text fields.
                List<QuestionField> questionFieldList = current_pc.getFieldList();
                questionFieldList.get(0).getAutoTextField().setMyText(rs.getString("surname"));
                questionFieldList.get(1).getAutoTextField().setMyText(rs.getString("given_name"));
                questionFieldList.get(2).getTextField().setText(rs.getString("other_initial"));
                // Only form part 3 receives the alias, address and phone columns, in fields 3 to
                // 14.
                if (current_pc.getForm_part() == 3) {
                    try {

                        questionFieldList.get(3).getTextField().setText(rs.getString("alias"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(6).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(7).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(8).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(9).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(10).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(11).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(12).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(13).getTextField().setText(rs.getString("phone_number"));
                        questionFieldList.get(14).getTextField().setText(rs.getString("extension"));
                    }catch (Exception e) {
                        // Index errors whose message contains "out of bounds" are not logged, so a
                        // shorter field list simply stops the filling at its end, and fields
                        // already set stay set.
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
        }catch (Exception e) {
            Logger.log(true, e);
        }
    }

}
