/*
 * Describes one form question and links it to the JavaFX control that shows it and to the answer
 * given. Metadata such as form_id, text, hint, options, form_part, mandatory and type comes in
 * through a constructor. Controls, answer, subject and ordering fields are attached later through
 * setters. deepCopy produces a new instance holding only metadata, so each copy must get its own
 * controls before being displayed.
 */
package elvitia.model;

import elvitia.lang.AutoCompleteTF;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class QuestionField {
    String question;
    String hint;
    String options;
    String label;
    String country_id;
    /**
     * All nine ints share one declaration; those a constructor does not set, such as max_char,
     * collapse, order and answer_id, read 0 until assigned.
     */
    int form_part, mandatory, type, fintrac, form_id, max_char, collapse, order, answer_id;
    TextField textField;
    TextArea textArea;
    AutoCompleteTF autoTextField;
    /**
     * Held without a type argument, so items read from it come back as Object and need a cast by
     * the caller.
     */
    ChoiceBox choiceBox;
    /**
     * These are container boxes attached by callers; deepCopy does not carry them over.
     */
    VBox subj_parent, select_field6;
    /**
     * Both constructors and deepCopy leave this null until setAnswer is called.
     */
    String answer;
    Subject subject;

    public QuestionField(int form_id, String question, String hint, String options, String label, int form_part, int mandatory, int type, int fintrac) {
        this.form_id = form_id;
        this.question = question;
        this.hint = hint;
        this.options = options;
        this.label = label;
        this.form_part = form_part;
        this.mandatory = mandatory;
        this.type = type;
        this.fintrac = fintrac;
    }

    /**
     * Short form: hint, options and label stay null and type and fintrac stay 0, so code reading
     * those fields must handle the unset values.
     */
    public QuestionField(int form_id, int mandatory, String question, int form_part) {
        this.form_id = form_id;
        this.mandatory = mandatory;
        this.question = question;
        this.form_part = form_part;
    }

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getForm_part() {
        return form_part;
    }

    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }

    public int getMandatory() {
        return mandatory;
    }

    public void setMandatory(int mandatory) {
        this.mandatory = mandatory;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFintrac() {
        return fintrac;
    }

    public void setFintrac(int fintrac) {
        this.fintrac = fintrac;
    }

    public TextField getTextField() {
        return textField;
    }

    public void setTextField(TextField textField) {
        this.textField = textField;
    }

    public AutoCompleteTF getAutoTextField() {
        return autoTextField;
    }

    public void setAutoTextField(AutoCompleteTF autoTextField) {
        this.autoTextField = autoTextField;
    }

    public ChoiceBox getChoiceBox() {
        return choiceBox;
    }

    public void setChoiceBox(ChoiceBox choiceBox) {
        this.choiceBox = choiceBox;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public TextArea getTextArea() {
        return textArea;
    }

    public void setTextArea(TextArea textArea) {
        this.textArea = textArea;
    }

    public VBox getSubj_parent() {
        return subj_parent;
    }

    public void setSubj_parent(VBox subj_parent) {
        this.subj_parent = subj_parent;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getMax_char() {
        return max_char;
    }

    public void setMax_char(int max_char) {
        this.max_char = max_char;
    }

    public VBox getSelect_field6() {
        return select_field6;
    }

    public void setSelect_field6(VBox select_field6) {
        this.select_field6 = select_field6;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public int getCollapse() {
        return collapse;
    }

    public void setCollapse(int collapse) {
        this.collapse = collapse;
    }

    /**
     * Copies form_id, question, hint, options, label, form_part, mandatory, type, fintrac,
     * collapse and max_char. The controls, answer, answer_id, order, country_id and subject are
     * left null or 0 on the copy.
     */
    public QuestionField deepCopy(){
        // Strings are immutable, so reusing the same references gives the same result as copying
        // their contents.
        String questionCopy = question;
        String hintCopy = hint;
        String optionsCopy = options;
        String labelCopy = label;

        QuestionField qf = new QuestionField(form_id, questionCopy, hintCopy, optionsCopy, labelCopy, form_part,
                mandatory, type, fintrac);
        // collapse and max_char are not constructor parameters, so they must be set after
        // construction or the copy would read 0.
        qf.setCollapse(collapse);
        qf.setMax_char(max_char);

        return qf;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }
}
