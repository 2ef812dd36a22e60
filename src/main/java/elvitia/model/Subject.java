/*
 * Carries a named group of QuestionField entries and PContact entries, along with several integer
 * ids, a form part number and its text label, and a selection flag. All of these are exposed
 * through plain getters and setters. deepCopy builds a new instance whose question fields get
 * fresh JavaFX controls with the text, style, size and other settings of the originals, since a
 * JavaFX node can sit in only one parent at a time. The list passed to the first constructor is
 * kept by reference, not copied.
 */
package elvitia.model;

import elvitia.lang.AutoCompleteTF;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class Subject {

    List<QuestionField> fieldList;
    List<PContact> pContactList;
    String name;
    String form_part_str;
    String ref_id;

    /**
     * deepCopy uses this constructor. Name, ids and form part keep their defaults here until a
     * setter assigns them.
     */
    public Subject(List<QuestionField> fieldList) {
        this.fieldList = fieldList;
        pContactList=new ArrayList<>();
    }

    boolean selected;

    /**
     * Both lists start empty, so callers can add question fields and contacts at once.
     */
    public Subject(String name,int form_part,int subj_id) {

        this.name = name;
        this.form_part = form_part;
        this.subj_id = subj_id;
        fieldList=new ArrayList<>();
        pContactList=new ArrayList<>();
    }

    int subj_id;
    int form_part;

    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    int item_id;

    public String getRef_id() {
        return ref_id;
    }

    public void setRef_id(String ref_id) {
        this.ref_id = ref_id;
    }

    public List<PContact> getpContactList() {
        return pContactList;
    }

    public void setpContactList(List<PContact> pContactList) {
        this.pContactList = pContactList;
    }
    int rpFormID;

    public int getRpFormID() {
        return rpFormID;
    }

    public void setRpFormID(int rpFormID) {
        this.rpFormID = rpFormID;
    }

    public List<QuestionField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<QuestionField> fieldList) {
        this.fieldList = fieldList;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSubj_id() {
        return subj_id;
    }

    public void setSubj_id(int subj_id) {
        this.subj_id = subj_id;
    }

    public String getForm_part_str() {
        return form_part_str;
    }

    public void setForm_part_str(String form_part_str) {
        this.form_part_str = form_part_str;
    }
    public void setFormPartStr(String form_part_str) {
        this.form_part_str = form_part_str;
    }
    public int getForm_part() {
        return form_part;
    }

    /**
     * This String overload writes form_part_str, not the int form_part; it does the same as
     * setForm_part_str and setFormPartStr, while the int overloads below set form_part.
     */
    public void setForm_part(String type_str) {
        this.form_part_str = type_str;
    }
    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }
    public void setFormPart(int type) {
        this.form_part = type;
    }


    public Subject deepCopy() {
        // Create a deep copy of the Subject, giving each field fresh controls
        List<QuestionField> copiedFields = new ArrayList<>();
        // Only the first non-null control in the order TextField, AutoCompleteTF, ChoiceBox,
        // TextArea is rebuilt; a field that has none of them is added as field.deepCopy() returned
        // it.
        for (QuestionField field : getFieldList()) {
            QuestionField copiedField = field.deepCopy();
            if (field.getTextField() != null) {
                copiedField.setTextField(new TextField());
                copiedField.getTextField().setPromptText(field.getTextField().getPromptText());
                copiedField.getTextField().setStyle(field.getTextField().getStyle());
                copiedField.getTextField().setText(field.getTextField().getText());
                copiedField.getTextField().setPrefSize(field.getTextField().getPrefWidth(), field.getTextField().getPrefHeight());
            }else if (field.getAutoTextField() != null) {
                copiedField.setAutoTextField(new AutoCompleteTF());
                copiedField.getAutoTextField().setPromptText(field.getAutoTextField().getPromptText());
                copiedField.getAutoTextField().setStyle(field.getAutoTextField().getStyle());
                copiedField.getAutoTextField().setText(field.getAutoTextField().getText());
                // Besides the display settings, the auto-complete copy carries over its option
                // table, its entity and converse flags and its country id.
                copiedField.getAutoTextField().setOption_table(field.getAutoTextField().getOption_table());
                copiedField.getAutoTextField().setEntity(field.getAutoTextField().isEntity());
                copiedField.getAutoTextField().setIs_converse(field.getAutoTextField().isIs_converse());
                copiedField.getAutoTextField().setCountry_id(field.getAutoTextField().getCountry_id());
                copiedField.getAutoTextField().setPrefSize(field.getAutoTextField().getPrefWidth(), field.getAutoTextField().getPrefHeight());
            }else if (field.getChoiceBox() != null) {
                copiedField.setChoiceBox(new ChoiceBox());
                // setItems hands the new box the same ObservableList, so both boxes share one item
                // list. The selection is then copied by index, and an index of -1 (nothing
                // selected) leaves the copy with no selection.
                copiedField.getChoiceBox().setItems(field.getChoiceBox().getItems());
                copiedField.getChoiceBox().setStyle(field.getChoiceBox().getStyle());
                copiedField.getChoiceBox().getSelectionModel().select(field.getChoiceBox().getSelectionModel().getSelectedIndex());
                copiedField.getChoiceBox().setPrefSize(field.getChoiceBox().getPrefWidth(), field.getChoiceBox().getPrefHeight());
            }else if (field.getTextArea() != null) {
                copiedField.setTextArea(new TextArea());
                copiedField.getTextArea().setPromptText(field.getTextArea().getPromptText());
                copiedField.getTextArea().setStyle(field.getTextArea().getStyle());
                copiedField.getTextArea().setText(field.getTextArea().getText());
                copiedField.getTextArea().setPrefSize(field.getTextArea().getPrefWidth(), field.getTextArea().getPrefHeight());
            }
            copiedFields.add(copiedField);
        }

        // Only the field list, formPart and name reach the copy. Ids, ref_id, rpFormID,
        // form_part_str and the selected flag keep their defaults, and pContactList starts empty
        // from the constructor.
        Subject copiedPage = new Subject(copiedFields);
        copiedPage.setFormPart(this.getForm_part());
        copiedPage.setName(this.getName());
        return copiedPage;
    }
}
