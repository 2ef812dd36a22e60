/*
 * Wraps one editable input control together with an int type code and an optional option string.
 * Each constructor stores exactly one control (a TextField, AutoCompleteTF, TextArea or
 * ChoiceBox), leaving the other three null. Callers therefore have to pick the getter that matches
 * how the instance was built.
 */
package elvitia.model;

import elvitia.lang.AutoCompleteTF;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class EditField {
    TextField textField;
    AutoCompleteTF autoCompleteTF;
    TextArea textArea;
    /**
     * Raw ChoiceBox type, so item types are not checked at compile time.
     */
    ChoiceBox choiceBox;
    /**
     * Set by every constructor. The class does not tie its value to which control is present; that
     * pairing is up to the caller.
     */
    int type;
    /**
     * Only the AutoCompleteTF and ChoiceBox constructors take an option. With the TextField or
     * TextArea constructors it stays null.
     */
    String option;

    /**
     * Only the TextField is stored; the remaining controls are null.
     */
    public EditField(int type, TextField textField) {
        this.type = type;
        this.textField = textField;
    }

    public EditField(int type, AutoCompleteTF autoCompleteTF, String option) {
        this.type = type;
        this.autoCompleteTF = autoCompleteTF;
        this.option = option;
    }

    public EditField(int type, TextArea textArea) {
        this.type = type;
        this.textArea = textArea;
    }

    /**
     * Same shape as the AutoCompleteTF constructor, but it fills `choiceBox` instead.
     */
    public EditField(int type, ChoiceBox choiceBox, String option) {
        this.type = type;
        this.choiceBox = choiceBox;
        this.option = option;
    }

    public TextField getTextField() {
        return textField;
    }

    public void setTextField(TextField textField) {
        this.textField = textField;
    }

    public AutoCompleteTF getAutoCompleteTF() {
        return autoCompleteTF;
    }

    public void setAutoCompleteTF(AutoCompleteTF autoCompleteTF) {
        this.autoCompleteTF = autoCompleteTF;
    }

    public TextArea getTextArea() {
        return textArea;
    }

    public void setTextArea(TextArea textArea) {
        this.textArea = textArea;
    }

    public ChoiceBox getChoiceBox() {
        return choiceBox;
    }

    public void setChoiceBox(ChoiceBox choiceBox) {
        this.choiceBox = choiceBox;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
