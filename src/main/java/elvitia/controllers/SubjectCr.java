/*
 * Runs the JavaFX windows for choosing, creating and editing report subjects (persons or entities)
 * and fills their question fields from the database. A subject list window (listSubjects) leads
 * either to a form-part picker (listSubjectType) or straight to a field form (showSubjForm, then
 * makeSubjFieldUI), and these windows can lead back to the list. The position of the chosen
 * subject in the shared subjectList is reported through SubjHandler.itemSelected. Each form
 * control is stored on its QuestionField, so a rebuilt form copies values from the old controls,
 * and the autocomplete handlers, setAnswers, searchPerson, searchEntity and setSubjSRAnswer all
 * write into those stored controls by field position. addFieldsSR and then setSubjSRAnswer build
 * and fill the controls without opening any window, and they must run in that order on the same
 * instance.
 */
package elvitia.controllers;

import elvitia.handlers.SubjHandler;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.PContact;
import elvitia.model.QuestionField;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.Forms;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Works on one subject at a time: current_subject and fieldList are swapped by the list's edit and
 * add buttons, and every later window and callback reads whichever subject was set last when it
 * fires, not when it was registered.
 */
public class SubjectCr {
    /**
     * Subject whose form is open or about to open; save, ok, search and answer loading all act on
     * it.
     */
    Subject current_subject;
    /**
     * Question fields of the current form in display order. After showSubjForm or addFieldsSR it
     * is the same list object as current_subject's field list, so positional lookups such as
     * get(0) for the name see the same fields through either reference.
     */
    List<QuestionField> fieldList;
    /**
     * Caller's list: new subjects are appended to it, and every index passed to the handler is a
     * position in it.
     */
    final List<Subject> subjectList;
    /**
     * A value of -1 marks a subject started from the list's add button. When the constructor is
     * given -1 it leaves this at its default of 0; only the add button and addFieldsSR set it to
     * -1.
     */
    int subj_idx;
    /**
     * Decides which form parts the list shows and which the type picker offers. The code tests 10
     * to 14, 16 and 17; any other value shows every unselected subject and wires no picker
     * buttons.
     */
    final int subj_type;
    /**
     * Receives the subjectList index of the subject that was chosen or saved.
     */
    final SubjHandler handler;
    /**
     * List window. It is created on the first listSubjects call and then reused; a non-null value
     * tells the ok and save handlers that the flow started from the list.
     */
    Stage select_stage;

    /**
     * A subj_idx of -1 starts a new, empty subject and, with showUI, opens the list. Any other
     * value edits subjectList.get(subj_idx) and opens its form directly, so an index outside the
     * list throws here. With showUI false no window opens.
     */
    public SubjectCr(int subj_type, List<Subject> subjectList, int subj_idx, SubjHandler handler, boolean showUI) {
        this.subj_type = subj_type;
        this.subjectList = subjectList;
        this.handler = handler;
        this.fieldList = new ArrayList<>();
        if (subj_idx == -1) {
            // The new subject starts with the empty fieldList, so the first showSubjForm call
            // finds no fields and loads them for the chosen part.
            this.current_subject = new Subject(fieldList);
            if (showUI) {
                listSubjects();
            }
        } else {
            // Uses the list's own Subject object, so edits change the caller's entry in place
            // instead of a copy.
            this.current_subject = subjectList.get(subj_idx);
            if (showUI) {
                // The form opens with the part the subject already has.
                showSubjForm(current_subject.getForm_part());
            }
            // Set after the form opens; the form's handlers read subj_idx only when clicked, so
            // they see this value.
            this.subj_idx = subj_idx;
        }
    }

    /**
     * Fills the list window with one row per unselected subject that fits subj_type. Each row has
     * an edit button, which opens that subject's form, and an ok button, which reports the
     * subject's index and closes. An add button starts a new subject. The FXML is loaded again on
     * every call, so rows always reflect the current list and flags.
     */
    private void listSubjects() {
        // Created once; later calls put a new scene on the same stage, and other code keeps
        // treating select_stage as the list window.
        if (select_stage == null) {
            select_stage = new Stage(StageStyle.UTILITY);
            select_stage.setResizable(false);
            // The owner is set only on creation, because JavaFX rejects initOwner once a stage has
            // been shown.
            select_stage.initOwner(Container.stage);
        }
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_select_subj.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button add_subj = (Button) pane.lookup("#subj_add");
            ScrollPane scrollPane = (ScrollPane) pane.lookup("#subj_scroll");
            // Rows go into the VBox inside the scroll pane, so a long list scrolls.
            VBox subj_cont = (VBox) scrollPane.getContent();
            for (int i = 0; i < subjectList.size(); i++) {
                Subject subject = subjectList.get(i);
                // Subjects flagged as selected get no row.
                if (subject.isSelected()) {
                    continue;
                }
                // Hides form parts that subj_type does not accept: 10 keeps parts 1, 2 and 7 to
                // 10; 11 keeps 3, 4 and 7 to 10; 12 drops only 5 and 6; 13 keeps 5 to 10; any
                // other value keeps every part.
                switch (subj_type) {
                    case 10:
                        if (subject.getForm_part() == 3 || subject.getForm_part() == 4 ||
                                subject.getForm_part() == 5 || subject.getForm_part() == 6) {
                            continue;
                        }
                        break;
                    case 11:
                        if (subject.getForm_part() == 1 || subject.getForm_part() == 2 ||
                                subject.getForm_part() == 5 || subject.getForm_part() == 6) {
                            continue;
                        }
                        break;
                    case 12:
                        if (subject.getForm_part() == 5 || subject.getForm_part() == 6) {
                            continue;
                        }
                        break;
                    case 13:
                        if (subject.getForm_part() == 1 || subject.getForm_part() == 2 ||
                                subject.getForm_part() == 3 || subject.getForm_part() == 4) {
                            continue;
                        }
                        break;
                }
                // Each row is a separate FXML instance, so lookups by id below find only this
                // row's nodes.
                VBox itm_subj = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_subject.fxml");
                Label name = (Label) itm_subj.lookup("#subj_name");
                Label type = (Label) itm_subj.lookup("#subj_type");
                Button edit = (Button) itm_subj.lookup("#subj_edit");
                Button ok = (Button) itm_subj.lookup("#subj_ok");

                name.setText(subject.getName());
                // The display name of the part is computed once and cached on the subject the
                // first time it is listed.
                if (subject.getForm_part_str() == null) {
                    subject.setFormPartStr(getSubjType(subject.getForm_part()));
                }
                type.setText(subject.getForm_part_str());

                // Makes this row's subject current before opening its form, so later save and ok
                // actions apply to it.
                edit.setOnMouseClicked(event -> {
                    current_subject = subject;
                    showSubjForm(subject.getForm_part());
                });
                ok.setOnMouseClicked(event -> {
                    // indexOf runs at click time, so the reported position reflects the list as it
                    // is then.
                    handler.itemSelected(subjectList.indexOf(subject));
                    select_stage.close();
                });
                subj_cont.getChildren().add(itm_subj);
            }

            // Replaces the current subject with a new, empty one and sets subj_idx to -1, so
            // closing its form returns to the list; the list window is closed first and the part
            // picker opens next.
            add_subj.setOnMouseClicked(event -> {
                select_stage.close();
                current_subject = new Subject(new ArrayList<>());
                subj_idx = -1;
                listSubjectType();
            });

            Scene scene = new Scene(pane);
            // The scene fill is transparent, so only the styled pane is painted.
            scene.setFill(Color.TRANSPARENT);
            select_stage.setScene(scene);
            select_stage.show();
        } catch (IOException e) {
            // A missing or broken FXML is logged and no window opens.
            Logger.log(true, e);
        }
    }

    /**
     * Maps a form part number to its display text. Odd numbers give person texts and even numbers
     * give entity texts, and anything outside 1 to 9 falls to the entity basic details text; for
     * example, both 10 and 0 give it.
     */
    private String getSubjType(int type) {
        String s;
        switch (type) {
            case 1 -> s = "Person Name";
            case 2 -> s = "Entity Name";
            case 3 -> s = "Person Details";
            case 4 -> s = "Entity Details";
            case 5 -> s = "Person and employer Details";
            case 6 -> s = "Entity and beneficial ownership details";
            case 7 -> s = "Person name and address";
            case 8 -> s = "Entity name and address";
            case 9 -> s = "Person basic details";
            default -> s = "Entity basic details";
        }
        return s;
    }

    /**
     * Opens the form-part picker. A person button and an entity button are wired for each pair of
     * parts that subj_type allows, and children of the picker VBox are removed by index so only
     * the allowed rows stay. Choosing a button closes the picker and opens showSubjForm with that
     * part.
     */
    private void listSubjectType() {
        Stage stage = new Stage(StageStyle.UTILITY);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_subj_type.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            // Parts 1 and 2 are wired for types 10, 12 and 16.
            if (subj_type == 10 || subj_type == 12 || subj_type == 16) {
                pane.lookup("#subj_pname").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(1);
                });
                pane.lookup("#subj_ename").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(2);
                });
            }
            // Parts 3 and 4 are wired for types 11, 12 and 17.
            if (subj_type == 12 || subj_type == 11 || subj_type == 17) {
                pane.lookup("#subj_pdet").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(3);
                });
                pane.lookup("#subj_edet").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(4);
                });
            }
            // Parts 5 and 6 are wired only for type 13.
            if (subj_type == 13) {
                pane.lookup("#subj_pe").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(5);
                });
                pane.lookup("#subj_eb").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(6);
                });
            }
            // Parts 7 and 8 are wired for types 14 and 16.
            if (subj_type == 14 || subj_type == 16) {
                pane.lookup("#subj_pa").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(7);
                });
                pane.lookup("#subj_ea").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(8);
                });
            }
            // Parts 9 and 10 are wired only for type 17.
            if (subj_type == 17) {
                pane.lookup("#subj_pbd").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(9);
                });
                pane.lookup("#subj_ebd").setOnMouseClicked(event -> {
                    stage.close();
                    showSubjForm(10);
                });
            }
            // Children are removed highest index first, so earlier removals don't shift the ones
            // still to go. remove(1, 5) is the range form, dropping children 1 to 4. The children
            // that remain per type are: 10 keeps child 0, 11 keeps 1, 12 keeps 0 and 1, 13 keeps
            // 2, 14 keeps 3, 16 keeps 0 and 3, and 17 keeps 1 and 4.
            if (subj_type == 10) {
                pane.getChildren().remove(1, 5);
            } else if (subj_type == 11) {
                pane.getChildren().remove(4);
                pane.getChildren().remove(3);
                pane.getChildren().remove(2);
                pane.getChildren().remove(0);
            } else if (subj_type == 12) {
                pane.getChildren().remove(4);
                pane.getChildren().remove(3);
                pane.getChildren().remove(2);
            } else if (subj_type == 13) {
                pane.getChildren().remove(4);
                pane.getChildren().remove(3);
                pane.getChildren().remove(1);
                pane.getChildren().remove(0);
            } else if (subj_type == 14) {
                pane.getChildren().remove(4);
                pane.getChildren().remove(2);
                pane.getChildren().remove(1);
                pane.getChildren().remove(0);
            } else if (subj_type == 16) {
                pane.getChildren().remove(4);
                pane.getChildren().remove(2);
                pane.getChildren().remove(1);
            } else if (subj_type == 17) {
                pane.getChildren().remove(3);
                pane.getChildren().remove(2);
                pane.getChildren().remove(0);
            }

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // initOwner has to come before show, because JavaFX refuses it on a visible stage.
            stage.initOwner(Container.stage);
            stage.show();
            // Only a window close request reopens the list. The part buttons call stage.close(),
            // which fires no close request, so choosing a part goes straight to the form.
            stage.setOnCloseRequest(windowEvent -> listSubjects());
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Records the part on the subject, makes sure it has fields, then builds the form window.
     */
    private void showSubjForm(int form_part) {
        current_subject.setFormPart(form_part);
        // An empty field list means no form has been built for this subject yet, so the part's
        // fields are fetched. If getSubjFields returns an empty list, fetchFormSubj is handed that
        // same list to fill. A non-empty list is reused as it is, keeping the controls and entries
        // from an earlier opening.
        if (current_subject.getFieldList().isEmpty()) {
            fieldList = Forms.getSubjFields(form_part);
            if (fieldList.isEmpty()) {
                Forms.fetchFormSubj(fieldList, form_part);
            }
            // Links the subject to the same list object that fieldList now holds, so both stay in
            // step.
            current_subject.setFieldList(fieldList);
        } else {
            fieldList = current_subject.getFieldList();
        }
        makeSubjFieldUI();
    }

    /**
     * Builds the field form window. It adds one row per QuestionField, chosen by the field's type,
     * then wires close, save and ok. Each new control is stored on its field and replaces any
     * earlier one, so searches and answers always reach the visible control.
     */
    private void makeSubjFieldUI() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_subj_field.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            // The first pane child holds the fields and the second holds the buttons.
            ScrollPane scrollPane = (ScrollPane) pane.getChildren().get(0);
            // When Resolution.Height is below 1080, the scroll area is capped at 620.
            if (Resolution.Height < 1080.0) {
                scrollPane.setPrefHeight(620);
            }
            VBox field_cont = (VBox) scrollPane.getContent();
            // Sets a custom wheel speed. The delta is scaled by 0.002 and subtracted from vvalue;
            // for example, a wheel step of deltaY 40 lowers vvalue by 0.08 on the default 0 to 1
            // range, so upward deltas move toward the top.
            field_cont.setOnScroll(scrollEvent -> {
                double deltaY = scrollEvent.getDeltaY() * 0.002;
                scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
            });
            // A null autocomplete on the first field means its controls were never built, so this
            // is a first build. Otherwise the form is being reopened, and each new control copies
            // the value of the old one. The list must not be empty, and its first field must be
            // built by makeAutoCSubj for a reopened form to be told apart.
            boolean fresh_load = fieldList.get(0).getAutoTextField() == null;
            for (int j = 0; j < fieldList.size(); j++) {
                QuestionField field = fieldList.get(j);
                switch (field.getType()) {
                    case 1 -> {
                        try {
                            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field1.fxml");
                            // Row layout from the FXML: child 0 is the label, child 1 is an HBox
                            // with the question at index 1, and child 2 is the input.
                            Label label = (Label) vbox.getChildren().get(0);
                            HBox hBox = (HBox) vbox.getChildren().get(1);
                            Label question = (Label) hBox.getChildren().get(1);
                            // When mandatory is not 1, the HBox's first child is removed and the
                            // question label stays.
                            if (field.getMandatory() != 1) {
                                hBox.getChildren().remove(0);
                            }
                            TextField textField = (TextField) vbox.getChildren().get(2);
                            question.setText(field.getQuestion());
                            textField.setPromptText(field.getHint());
                            Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                            // Removing the label node is safe after the references above were
                            // taken; they point to nodes, not indexes.
                            if (field.getLabel() == null) {
                                vbox.getChildren().remove(0);
                            } else {
                                label.setText(field.getLabel());
                            }
                            // The old control is read before setTextField replaces it; in the
                            // other order the new, empty field would copy itself.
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
                        // Type 2 fields always become autocomplete rows.
                        field_cont.getChildren().add(makeAutoCSubj(field, j, fresh_load));
                    }
                    case 3, 5 -> {
                        // These option tables get an autocomplete row instead of a choice box; any
                        // other table, or no table, gets a choice box filled by getOptions.
                        if ("countries".equals(field.getOptions()) || "currencies".equals(field.getOptions())
                                || "identifiers".equals(field.getOptions()) || "states".equals(field.getOptions())
                                || "en_identifiers".equals(field.getOptions()) || "occupations".equals(field.getOptions())
                                || "stands".equals(field.getOptions()) || "structure_type".equals(field.getOptions())) {
                            field_cont.getChildren().add(makeAutoCSubj(field, j, fresh_load));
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
                                    // The selection is carried over by index, so it assumes the
                                    // option list has the same order as at the last build.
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
                            // The formatter rejects any edit that would leave more than 200
                            // characters in total; for example, pasting 30 characters into 180 is
                            // refused as a whole, not cut down.
                            textArea.setTextFormatter(new TextFormatter<>(
                                    change -> change.getControlNewText().length() <= 200 ? change : null));
                            Container.checkPatternBig(textArea, field.getMax_char());
                            if (field.getLabel() == null) {
                                vbox.getChildren().remove(0);
                            } else {
                                label.setText(field.getLabel());
                            }
                            if (!fresh_load) {
                                // The previous text area is read before setTextArea below replaces
                                // it.
                                textArea.setText(field.getTextArea().getText());
                            }
                            field.setTextArea(textArea);
                            field_cont.getChildren().add(vbox);
                        } catch (IOException e) {
                            Logger.log(true, e);
                        }
                    }
                    // Contact sections have no answer control, only a container for contact rows
                    // and an add button. The add button opens PContactCr for this field's form id
                    // and type on the subject's contact list; its callback receives the contact's
                    // index, and a negative index adds no row.
                    case 8, 9 -> {
                        try {
                            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field5.fxml");
                            Label question = (Label) vBox.getChildren().get(0);
                            question.setText(field.getLabel());
                            VBox subj_cont = (VBox) vBox.getChildren().get(2);
                            // The add node is child 1 and the row container is child 2 of this
                            // section.
                            Node add = (Node) vBox.getChildren().get(1);
                            add.setOnMouseClicked(event -> {
                                new PContactCr(field.getForm_id(), field.getType(), current_subject.getpContactList(), -1, idx -> {
                                    if (idx < 0) {
                                        return;
                                    }
                                    makePCUI(subj_cont, idx, field.getType());
                                });
                            });
                            // The container is kept on the field so that setAnswers and later
                            // rebuilds can add contact rows to it.
                            field.setSubj_parent(subj_cont);
                            field_cont.getChildren().add(vBox);
                            // On a reopened form, contacts still selected and tied to this field's
                            // form id are drawn again in the new container. Deleted contacts
                            // remain in the list but unselected, so they are skipped.
                            if (!fresh_load) {
                                for (int i = 0; i < current_subject.getpContactList().size(); i++) {
                                    if (((PContact) current_subject.getpContactList().get(i)).isSelected()
                                            && ((PContact) current_subject.getpContactList().get(i)).getParent_formID() == field.getForm_id()) {
                                        makePCUI(field.getSubj_parent(), i, ((PContact) current_subject.getpContactList().get(i)).getForm_part());
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
            // Only a first build of a subject that already has a database id loads stored answers;
            // a reopened form already carries its values in the copied controls.
            if (fresh_load) {
                //get answers if its an edit
                if (current_subject.getSubj_id() > 0) {
                    setAnswers();
                }
            }
            // The button row is the pane's second child and holds close, save and ok in that
            // order.
            HBox hBox = (HBox) pane.getChildren().get(1);
            Node close = (Node) hBox.getChildren().get(0);
            // Closing keeps whatever was typed in the controls stored on the fields, and it
            // returns to the list only for a subject started from the add button.
            close.setOnMouseClicked(event -> {
                stage.close();
                if (subj_idx == -1) {
                    listSubjects();
                }
            });
            Node save = (Node) hBox.getChildren().get(1);
            save.setOnMouseClicked(event -> {
                // fresh_load is captured now, so save treats the form the way it was when built.
                saveSelect(stage, fresh_load);
            });
            Node ok = (Node) hBox.getChildren().get(2);
            ok.setOnMouseClicked(event -> {
                // A failed name check leaves the form open.
                if (!checkNames()) {
                    return;
                }
                // For odd (person) parts the name is field 0, a space and field 1; for example,
                // "Lee" and "Ann" give "Lee Ann". Even (entity) parts use field 0 only. The fields
                // used must have autocomplete controls.
                if (current_subject.getForm_part() % 2 == 1) {
                    current_subject.setName(fieldList.get(0).getAutoTextField().getText() + " " + fieldList.get(1).getAutoTextField().getText());
                } else {
                    current_subject.setName(fieldList.get(0).getAutoTextField().getText());
                }
                // Only a subject built fresh that has no database id (id 0) is appended; a
                // reopened form or a stored subject leaves subjectList unchanged.
                if (fresh_load && current_subject.getSubj_id() == 0) {
                    subjectList.add(current_subject);
                }
                stage.close();
                // A subject that is already selected and was not started from add is reported
                // again to the handler at its current index.
                if (subj_idx != -1 && current_subject.isSelected()) {
                    handler.itemSelected(subjectList.indexOf(current_subject));
                }
                // Returns to the list only when the flow began there.
                if (select_stage != null) {
                    listSubjects();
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
     * Same name check and naming as ok, but it also reports the subject. A new subject is appended
     * and its index, the last one, is passed to the handler; for example, with 3 subjects already
     * in the list the new one is reported as 3. Otherwise its existing index is passed. Then both
     * the form and the list windows close.
     */
    private void saveSelect(Stage stage, boolean fresh_load) {
        if (!checkNames()) {
            return;
        }
        if (current_subject.getForm_part() % 2 == 1) {
            current_subject.setName(fieldList.get(0).getAutoTextField().getText() + " " + fieldList.get(1).getAutoTextField().getText());
        } else {
            current_subject.setName(fieldList.get(0).getAutoTextField().getText());
        }
        if (fresh_load && current_subject.getSubj_id() == 0) {
            subjectList.add(current_subject);
            handler.itemSelected(subjectList.size() - 1);
        } else {
            // indexOf gives -1 if the subject is not in subjectList, which happens when a reopened
            // new subject was never appended.
            handler.itemSelected(subjectList.indexOf(current_subject));
        }
        // The list window is closed too, so no further choice is offered after saving.
        stage.close();
        if (select_stage != null) {
            select_stage.close();
        }
    }

    /**
     * Adds a row to parent for contact idx of the subject's contact list and marks that contact
     * selected. idx is captured, so every callback addresses the same list slot.
     */
    private void makePCUI(VBox parent, int idx, int pc_type) {
        PContact pContact = (PContact) current_subject.getpContactList().get(idx);
        pContact.setSelected(true);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_rp_subject.fxml");
            Label name = (Label) pane.lookup("#subj_name");
            name.setText(pContact.getName());
            Label part = (Label) pane.lookup("#subj_type");
            // The row shows the part name from getSubjType, so contact parts use the same wording
            // as subjects.
            part.setText(getSubjType(pContact.getForm_part()));
            Button edit = (Button) pane.lookup("#subj_edit");
            Button delete = (Button) pane.lookup("#subj_del");
            // Edit reopens PContactCr on the same index. Its callback relabels this row from the
            // captured PContact object, which shows the edited values because that object is
            // changed in place.
            edit.setOnMouseClicked(event1 -> {
                // Form id 0 is passed here, while the add button passes the field's form id.
                new PContactCr(0, pc_type, current_subject.getpContactList(), idx, selected_pos -> {
                    Label n = (Label) pane.lookup("#subj_name");
                    n.setText(pContact.getName());
                    Label part2 = (Label) pane.lookup("#subj_type");
                    part2.setText(getSubjType(pContact.getForm_part()));
                });
            });
            // Delete removes only the row and clears the flag; the contact stays in the list, so
            // the indexes other rows captured still point to their own contacts.
            delete.setOnMouseClicked(event2 -> {
                parent.getChildren().remove(pane);
                ((PContact) current_subject.getpContactList().get(idx)).setSelected(false);
            });
            parent.getChildren().add(pane);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Checks the name fields before a save. Field 0 must not be empty, and for odd (person) parts
     * field 2 must not be empty when it has an autocomplete control. Each failure shows text 251
     * through showSnack and returns false.
     */
    private boolean checkNames() {
        if (fieldList.get(0).getAutoTextField().getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[251]);
            return false;
        }
        if (current_subject.getForm_part() % 2 == 1 && fieldList.get(2).getAutoTextField() != null &&
                fieldList.get(2).getAutoTextField().getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[251]);
            return false;
        }
        return true;
    }

    /**
     * Loads saved answers for every field of a stored subject. The queries run on a virtual thread
     * so the window is not held up, and each answer is applied through Platform.runLater because
     * JavaFX controls may only be changed on the FX application thread.
     */
    private void setAnswers() {
        Thread.startVirtualThread(() -> {
            // The controls were built before this runs, so each field's getters return the
            // controls now on screen.
            for (QuestionField questionField : current_subject.getFieldList()) {
                try {
                    // Takes the first non-empty answer for this field and subject; fields with
                    // none keep their empty controls.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("select `answer` from subj_answers where form_id=? and subj_id=? and `answer`!='' limit 1");
                    statement.setInt(1, questionField.getForm_id());
                    statement.setInt(2, current_subject.getSubj_id());
                    ResultSet rs = statement.executeQuery();
                    if (rs.next()) {
                        String answer = rs.getString("answer");
                        Platform.runLater(() -> {
                            try {
                                // Each field type writes to the control that makeSubjFieldUI
                                // stored for it.
                                switch (questionField.getType()) {
                                    case 1 -> questionField.getTextField().setText(answer);
                                    case 2 -> {
                                        try {
                                            questionField.getAutoTextField().setText(answer);
                                        } catch (Exception e) {
                                            Logger.log(true, e);
                                        }
                                    }
                                    // Option fields built as autocompletes get the text; the rest
                                    // select it in their choice box by value.
                                    case 3, 5 -> {
                                        if (questionField.getAutoTextField() != null) {
                                            questionField.getAutoTextField().setText(answer);
                                        } else {
                                            questionField.getChoiceBox().getSelectionModel().select(answer);
                                        }
                                    }
                                    case 4 -> questionField.getTextArea().setText(answer);
                                    case 8, 9 -> {//person contact details
                                        // A contact answer is a list of comma-separated ids, but
                                        // only their count is used, as the query limit; for
                                        // example, "4,9" gives limit 2. Rows come from the pc
                                        // table by subject id and form id, and this query runs on
                                        // the FX thread inside the outer runLater.
                                        String[] IDS = answer.split(",");
                                        List<String> column = List.of("id", "`name`", "form_part");
                                        List<WhereSQL> wheres = List.of(
                                                new WhereSQL("subj_id=", current_subject.getSubj_id()),
                                                new WhereSQL("form_id=", questionField.getForm_id()));
                                        ResultSet rs2 = DBHandler.select("pc", column, wheres, null, IDS.length, null, 0, true);
                                        Platform.runLater(() -> {
                                            try {
                                                while (rs2.next()) {
                                                    VBox parent = questionField.getSubj_parent();
                                                    // Each loaded contact gets this field's form id as
                                                    // its parent, so a reopened form can match it. It is
                                                    // appended to the contact list and then drawn by
                                                    // makePCUI at its new last index, which also marks
                                                    // it selected.
                                                    PContact subject = new PContact(rs2.getString("name"), rs2.getInt("form_part"), rs2.getInt("id"));
                                                    subject.setParent_formID(questionField.getForm_id());
                                                    current_subject.getpContactList().add(subject);
                                                    makePCUI(parent, current_subject.getpContactList().size() - 1, questionField.getType());
                                                }
                                                // The result set is closed once every row has been
                                                // turned into a contact.
                                                rs2.close();
                                            } catch (Exception e) {
                                                Logger.log(true, e);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                Logger.log(true, e);
                            }
                        });
                    }
                } catch (Exception e) {
                    // An error logs for that field only; the loop goes on to the next field.
                    Logger.log(true, e);
                }
            }
        });
    }

    /**
     * A null or empty table name gives an empty list, so the choice box has no items; otherwise
     * Forms.getOptions supplies the items.
     */
    private List<String> getOptions(String option_table) {
        if (option_table != null && !option_table.isEmpty())
            return Forms.getOptions(option_table);
        else return new ArrayList<>();
    }

    /**
     * Builds an autocomplete row for field j and stores the control on the field. Picking a
     * suggestion passes its id to the handler: the persons and entities tables fill the rest of
     * the form through searchPerson or searchEntity, and a country clears and updates a states
     * field placed right after it. Returns null if the FXML fails.
     */
    private Node makeAutoCSubj(QuestionField field, int j, boolean isNew) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field2.fxml");
            Label label = (Label) vbox.getChildren().get(0);
            HBox hBox = (HBox) vbox.getChildren().get(1);
            Label question = (Label) hBox.getChildren().get(1);
            if (field.getMandatory() != 1) {
                hBox.getChildren().remove(0);
            }
            AutoCompleteTF autoCompleteTF = (AutoCompleteTF) vbox.getChildren().get(2);
            // The option table set here is the source of the suggestions and also selects the
            // handler branch below.
            autoCompleteTF.setOption_table(field.getOptions());
            Container.checkPatternSmall(autoCompleteTF, field.getHint(), field.getMax_char());
            autoCompleteTF.setHandler(id -> {
                switch (field.getOptions()) {
                    case "persons" -> searchPerson(id);
                    case "entities" -> searchEntity(id);
                    case "countries" -> {
                        try {
                            // Only the field directly after the country field is checked. For the
                            // last field, get(j + 1) throws and the catch logs it.
                            if (fieldList.get(j + 1).getOptions() != null && fieldList.get(j + 1).getOptions().equals("states")) {
                                fieldList.get(j + 1).getAutoTextField().setMyText("");
                                fieldList.get(j + 1).getAutoTextField().setCountry_id(id);
                            }
                        } catch (Exception e) {
                            Logger.log(true, e);
                        }
                    }
                }
            });

            // The minimum width is set only in this variant, which is placed in the visible form.
            autoCompleteTF.setMinWidth(300);
            if (field.getLabel() == null) {
                vbox.getChildren().remove(0);
            } else {
                label.setText(field.getLabel());
            }
            question.setText(field.getQuestion());
            // The old control is copied before setAutoTextField replaces it.
            if (!isNew) {
                autoCompleteTF.setText(field.getAutoTextField().getText());
            }
            field.setAutoTextField(autoCompleteTF);
            return vbox;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Same control as makeAutoCSubj for the addFieldsSR path, but with no minimum width and no
     * copied text. The row VBox is not returned, so only the control is kept, through the field.
     */
    private void makeAutoCSubjSR(QuestionField field, int j) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field2.fxml");
            Label label = (Label) vbox.getChildren().get(0);
            HBox hBox = (HBox) vbox.getChildren().get(1);
            Label question = (Label) hBox.getChildren().get(1);
            if (field.getMandatory() != 1) {
                hBox.getChildren().remove(0);
            }
            AutoCompleteTF autoCompleteTF = (AutoCompleteTF) vbox.getChildren().get(2);
            autoCompleteTF.setOption_table(field.getOptions());
            Container.checkPatternSmall(autoCompleteTF, field.getHint(), field.getMax_char());
            autoCompleteTF.setHandler(id -> {
                switch (field.getOptions()) {
                    case "persons" -> searchPerson(id);
                    case "entities" -> searchEntity(id);
                    case "countries" -> {
                        try {
                            if (fieldList.get(j + 1).getOptions() != null && fieldList.get(j + 1).getOptions().equals("states")) {
                                fieldList.get(j + 1).getAutoTextField().setMyText("");
                                fieldList.get(j + 1).getAutoTextField().setCountry_id(id);
                            }
                        } catch (Exception e) {
                            Logger.log(true, e);
                        }
                    }
                }
            });

            if (field.getLabel() == null) {
                vbox.getChildren().remove(0);
            } else {
                label.setText(field.getLabel());
            }
            question.setText(field.getQuestion());
            field.setAutoTextField(autoCompleteTF);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Fills the current form from the persons row with this id. Fields 0 to 2 always get surname,
     * given name and other initial; the rest depend on form part 1, 3, 5, 7 or 9, each index tied
     * to one column. Indexes must follow the form's field order.
     */
    private void searchPerson(String id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from persons where id=? limit 1");
            statement.setString(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                // Writes go through current_subject's list, which is the same object as fieldList.
                List<QuestionField> questionFieldList = current_subject.getFieldList();
                questionFieldList.get(0).getAutoTextField().setText(rs.getString("surname"));
                questionFieldList.get(1).getAutoTextField().setText(rs.getString("given_name"));
                questionFieldList.get(2).getTextField().setText(rs.getString("other_initial"));
                // Part 1 has no inner try, so a missing index here is logged by the outer catch.
                if (current_subject.getForm_part() == 1) {
                    // person name
                    questionFieldList.get(3).getTextField().setText(rs.getString("date_birth"));
                    questionFieldList.get(4).getTextField().setText(rs.getString("phone_number"));
                    questionFieldList.get(5).getTextField().setText(rs.getString("extension"));
                } else if (current_subject.getForm_part() == 3) {
                    //person details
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
                        questionFieldList.get(15).getTextField().setText(rs.getString("date_birth"));
                        questionFieldList.get(16).getAutoTextField().setMyText(rs.getString("country_res"));
                        questionFieldList.get(17).getAutoTextField().setMyText(rs.getString("occupation"));
                        questionFieldList.get(18).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(19).getTextField().setText(rs.getString("IDnumber"));
                        questionFieldList.get(20).getTextField().setText(rs.getString("expiry_date"));
                        questionFieldList.get(21).getAutoTextField().setText(rs.getString("jur_country"));
                        questionFieldList.get(22).getAutoTextField().setText(rs.getString("jur_province"));
                        questionFieldList.get(23).getTextField().setText(rs.getString("employer_name"));
                    } catch (Exception e) {
                        // Index errors from list get carry "out of bounds" in their message, so a
                        // form with fewer fields stops filling at the first missing index without
                        // logging. Fields before that point are already filled, and other errors,
                        // such as a missing column, are logged.
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                } else if (current_subject.getForm_part() == 5) {
                    try {
                        // person and employer details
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
                        questionFieldList.get(15).getTextField().setText(rs.getString("date_birth"));
                        questionFieldList.get(16).getAutoTextField().setMyText(rs.getString("country_res"));
                        questionFieldList.get(17).getAutoTextField().setMyText(rs.getString("occupation"));
                        questionFieldList.get(18).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(19).getTextField().setText(rs.getString("IDnumber"));
                        questionFieldList.get(20).getTextField().setText(rs.getString("expiry_date"));
                        questionFieldList.get(21).getAutoTextField().setText(rs.getString("jur_country"));
                        questionFieldList.get(22).getAutoTextField().setText(rs.getString("jur_province"));
                        questionFieldList.get(24).getTextField().setText(rs.getString("employer_name"));
                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                } else if (current_subject.getForm_part() == 7) {
                    try {
                        // person name and address
                        questionFieldList.get(3).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(6).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(7).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(8).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(9).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(10).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(11).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(12).getTextField().setText(rs.getString("date_birth"));
                        questionFieldList.get(13).getTextField().setText(rs.getString("phone_number"));
                        questionFieldList.get(14).getTextField().setText(rs.getString("extension"));
                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                } else if (current_subject.getForm_part() == 9) {
                    // Person basic details: address, birth date, occupation, identifier, ID
                    // number, expiry date and phone.
                    try {
                        questionFieldList.get(3).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(6).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(7).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(8).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(9).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(10).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(11).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(12).getTextField().setText(rs.getString("date_birth"));
                        questionFieldList.get(13).getAutoTextField().setMyText(rs.getString("occupation"));
                        questionFieldList.get(14).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(15).getTextField().setText(rs.getString("IDnumber"));
                        questionFieldList.get(16).getTextField().setText(rs.getString("expiry_date"));
                        questionFieldList.get(17).getTextField().setText(rs.getString("phone_number"));
                        questionFieldList.get(18).getTextField().setText(rs.getString("extension"));
                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Entity counterpart of searchPerson. Field 0 takes entity_name. Parts 4, 6, 8 and 10 fill
     * address fields by fixed index, and all but part 8 also fill registration and identifier
     * fields. Parts 4 and 6 end with surname, given name and other initial, and part 6 puts struct
     * at index 22 before them.
     */
    private void searchEntity(String id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from entities where id=? limit 1");
            statement.setString(1, id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                List<QuestionField> questionFieldList = current_subject.getFieldList();
                questionFieldList.get(0).getAutoTextField().setText(rs.getString("entity_name"));
                if (current_subject.getForm_part() == 4) {
                    try {
                        //entity details
                        questionFieldList.get(1).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(2).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(3).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(6).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(7).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(8).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(9).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(10).getTextField().setText(rs.getString("phone_number"));
                        questionFieldList.get(11).getTextField().setText(rs.getString("extension"));
                        questionFieldList.get(12).getTextArea().setText(rs.getString("nature"));
                        // Choice boxes are selected by the stored text value.
                        questionFieldList.get(13).getChoiceBox().getSelectionModel().select(rs.getString("is_register_inc"));
                        questionFieldList.get(14).getChoiceBox().getSelectionModel().select(rs.getString("reg_inc_type"));
                        questionFieldList.get(15).getTextField().setText(rs.getString("reg_number"));
                        questionFieldList.get(16).getAutoTextField().setMyText(rs.getString("reg_country"));
                        questionFieldList.get(17).getAutoTextField().setMyText(rs.getString("reg_state"));
                        questionFieldList.get(18).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(19).getTextField().setText(rs.getString("IDnumber"));
                        questionFieldList.get(20).getAutoTextField().setMyText(rs.getString("jur_country"));
                        questionFieldList.get(21).getAutoTextField().setMyText(rs.getString("jur_province"));
                        questionFieldList.get(22).getTextField().setText(rs.getString("surname"));
                        questionFieldList.get(23).getTextField().setText(rs.getString("given_name"));
                        questionFieldList.get(24).getTextField().setText(rs.getString("other_initial"));
                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                }
                if (current_subject.getForm_part() == 6) {
                    //entity and beneficial owner
                    try {
                        questionFieldList.get(1).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(2).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(3).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(6).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(7).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(8).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(9).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(10).getTextField().setText(rs.getString("phone_number"));
                        questionFieldList.get(11).getTextField().setText(rs.getString("extension"));
                        questionFieldList.get(12).getTextArea().setText(rs.getString("nature"));
                        questionFieldList.get(13).getChoiceBox().getSelectionModel().select(rs.getString("is_register_inc"));
                        questionFieldList.get(14).getChoiceBox().getSelectionModel().select(rs.getString("reg_inc_type"));
                        questionFieldList.get(15).getTextField().setText(rs.getString("reg_number"));
                        questionFieldList.get(16).getAutoTextField().setMyText(rs.getString("reg_country"));
                        questionFieldList.get(17).getAutoTextField().setMyText(rs.getString("reg_state"));
                        questionFieldList.get(18).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(19).getTextField().setText(rs.getString("IDnumber"));
                        questionFieldList.get(20).getAutoTextField().setMyText(rs.getString("jur_country"));
                        questionFieldList.get(21).getAutoTextField().setMyText(rs.getString("jur_province"));
                        questionFieldList.get(22).getAutoTextField().setMyText(rs.getString("struct"));
                        questionFieldList.get(23).getTextField().setText(rs.getString("surname"));
                        questionFieldList.get(24).getTextField().setText(rs.getString("given_name"));
                        questionFieldList.get(25).getTextField().setText(rs.getString("other_initial"));

                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }

                } else if (current_subject.getForm_part() == 8) {
                    //entity name and address
                    try {
                        questionFieldList.get(1).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(2).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(3).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(6).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(7).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(8).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(9).getTextField().setText(rs.getString("postal_code"));
                    } catch (Exception e) {
                        // Part 8 stops after the address; missing indexes end filling without
                        // logging, as in searchPerson.
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                } else if (current_subject.getForm_part() == 10) {
                    //entity basic details
                    try {
                        questionFieldList.get(1).getTextField().setText(rs.getString("room_number"));
                        questionFieldList.get(2).getTextField().setText(rs.getString("building_number"));
                        questionFieldList.get(3).getTextField().setText(rs.getString("street_address"));
                        questionFieldList.get(4).getTextField().setText(rs.getString("city"));
                        questionFieldList.get(5).getTextField().setText(rs.getString("district"));
                        questionFieldList.get(6).getAutoTextField().setMyText(rs.getString("country"));
                        questionFieldList.get(7).getAutoTextField().setMyText(rs.getString("province_state"));
                        questionFieldList.get(8).getTextField().setText(rs.getString("sub_province"));
                        questionFieldList.get(9).getTextField().setText(rs.getString("postal_code"));
                        questionFieldList.get(10).getTextArea().setText(rs.getString("nature"));
                        questionFieldList.get(11).getChoiceBox().getSelectionModel().select(rs.getString("is_register_inc"));
                        questionFieldList.get(12).getChoiceBox().getSelectionModel().select(rs.getString("reg_inc_type"));
                        questionFieldList.get(13).getTextField().setText(rs.getString("reg_number"));
                        questionFieldList.get(14).getAutoTextField().setMyText(rs.getString("reg_country"));
                        questionFieldList.get(15).getAutoTextField().setMyText(rs.getString("reg_state"));
                        questionFieldList.get(16).getAutoTextField().setMyText(rs.getString("identifier"));
                        questionFieldList.get(17).getTextField().setText(rs.getString("IDnumber"));
                    } catch (Exception e) {
                        if (!e.getLocalizedMessage().contains("out of bounds")) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Builds a new subject's fields and controls without any window and returns its form part. The
     * part comes from form_type and formId: for form_type 1, formId 790 gives 7 (person) or 8
     * (entity) and any other formId gives 1 or 2; any other form_type reverses this. For example,
     * form_type 2 with formId 100 and a person gives 7.
     */
    public int addFieldsSR(boolean isPerson, int form_type, int formId) {
        current_subject = new Subject(new ArrayList<>());
        // Marks the subject as new, the same way the list's add button does.
        subj_idx = -1;

        int subject_type;

        if (form_type == 1) {
            if (formId == 790) {
                subject_type = isPerson ? 7 : 8;
            } else {
                subject_type = isPerson ? 1 : 2;
            }
        } else {
            if (formId == 790) {
                subject_type = isPerson ? 1 : 2;
            } else {
                subject_type = isPerson ? 7 : 8;
            }
        }
        current_subject.setFormPart(subject_type);

        fieldList = new ArrayList<>();
        // The subject and this instance share one list, so later searches and setSubjSRAnswer see
        // the same fields.
        current_subject.setFieldList(fieldList);

        try {
            // Field definitions come from the subj_forms table for this part, sorted by `order`;
            // setSubjSRAnswer maps result columns to fields by this position.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from " + DBHandler.subj_forms + " where  formpart_id=? order by `order`");
            statement.setInt(1, subject_type);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                QuestionField field = new QuestionField(rs.getInt("id"),
                        rs.getString("question"), rs.getString("hint"), rs.getString("options"),
                        rs.getString("label"), rs.getInt("formpart_id"), rs.getInt("mandatory"),
                        rs.getInt("type"), 1);
                // max_char is set separately because the constructor does not take it.
                field.setMax_char(rs.getInt("max_char"));
                fieldList.add(field);
            }
        } catch (Exception e) {
            // A failed query leaves fieldList with whatever rows were read, possibly none, and the
            // loop below builds controls only for those.
            Logger.log(true, e);
        }

        // Same per-type building as makeSubjFieldUI, but no rows are added to any container,
        // nothing is copied from older controls, and types 8 and 9 get no control.
        for (int j = 0; j < fieldList.size(); j++) {
            QuestionField field = fieldList.get(j);
            switch (field.getType()) {
                case 1 -> {
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field1.fxml");
                        Label label = (Label) vbox.getChildren().get(0);
                        HBox hBox = (HBox) vbox.getChildren().get(1);
                        Label question = (Label) hBox.getChildren().get(1);
                        if (field.getMandatory() != 1) {
                            hBox.getChildren().remove(0);
                        }
                        TextField textField = (TextField) vbox.getChildren().get(2);
                        question.setText(field.getQuestion());
                        textField.setPromptText(field.getHint());
                        Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                        if (field.getLabel() == null) {
                            vbox.getChildren().remove(0);
                        } else {
                            label.setText(field.getLabel());
                        }
                        field.setTextField(textField);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
                case 2 -> {
                    makeAutoCSubjSR(field, j);
                }
                case 3, 5 -> {
                    if ("countries".equals(field.getOptions()) || "currencies".equals(field.getOptions())
                            || "identifiers".equals(field.getOptions()) || "states".equals(field.getOptions())
                            || "en_identifiers".equals(field.getOptions()) || "occupations".equals(field.getOptions())
                            || "stands".equals(field.getOptions()) || "structure_type".equals(field.getOptions())) {
                        makeAutoCSubjSR(field, j);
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
                            field.setChoiceBox(choiceBox);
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
                        textArea.setTextFormatter(new TextFormatter<>(
                                change -> change.getControlNewText().length() <= 200 ? change : null));
                        Container.checkPatternBig(textArea, field.getMax_char());
                        if (field.getLabel() == null) {
                            vbox.getChildren().remove(0);
                        } else {
                            label.setText(field.getLabel());
                        }
                        field.setTextArea(textArea);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
            }
        }
        // The returned part is the subject_type that setSubjSRAnswer expects.
        return subject_type;
    }

    /**
     * Fills the controls built by addFieldsSR from one persons or entities row. The column list
     * depends on subject_type: 7, 1 and 2 have their own and anything else uses entity_fp8. Field
     * j reads result column j+1 because JDBC columns start at 1. It must run after addFieldsSR on
     * this instance, with the part that call returned.
     */
    public void setSubjSRAnswer(boolean isPerson, int item_id, int subject_type) {
        List<String> columns;
        switch (subject_type) {
            case 7 -> {//person name and address
                columns = Arrays.stream(Columns.person_fp7).toList();
            }
            case 1 -> {
                columns = Arrays.stream(Columns.person_fp1).toList();
            }
            case 2 -> {
                columns = new ArrayList<>();
                // Part 2 selects one column, so only the first field has a matching column.
                columns.add(Columns.entity_main[0]);
            }
            default -> {
                columns = Arrays.stream(Columns.entity_fp8).toList();
            }
        }

        // Try-with-resources closes the result set. The table is chosen by isPerson alone, not by
        // subject_type.
        try (ResultSet rs = DBHandler.select(
                isPerson ? "persons" : "entities",
                columns, List.of(new WhereSQL("id=", item_id)),
                null, 1, null, 0, true)) {
            if (rs.next()) {
                // idx advances with j for every field, including types with no branch, so column k
                // always belongs to field k-1; for example, field 0 gets column 1 and field 3 gets
                // column 4.
                for (int j = 0, idx = 1; j < fieldList.size(); j++, idx++) {
                    QuestionField field = fieldList.get(j);
                    switch (field.getType()) {
                        case 1 -> {
                            field.getTextField().setText(rs.getString(idx));
                        }
                        case 2 -> {
                            field.getAutoTextField().setText(rs.getString(idx));
                        }
                        case 3, 5 -> {
                            if (field.getAutoTextField() != null) {
                                field.getAutoTextField().setText(rs.getString(idx));
                            } else {
                                // Choice boxes are selected by the column's text value.
                                field.getChoiceBox().getSelectionModel().select(rs.getString(idx));
                            }
                        }
                        case 4 -> {
                            field.getTextArea().setText(rs.getString(idx));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // A failure ends the loop; fields before it keep the values already set.
            Logger.log(true, e);
        }
    }
}
