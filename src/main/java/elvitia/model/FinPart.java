/*
 * A part of a form: its part number, its parent part number, its list of Answer objects and a
 * subject flag. There is no constructor, so the answer list is null and the numbers are 0 until
 * the setters run.
 */
package elvitia.model;

import java.util.List;

public class FinPart {
    int form_part;
    int parent_form_part;
    List<Answer> answerList;
    boolean subject;

    public int getForm_part() {
        return form_part;
    }

    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }

    public List<Answer> getAnswerList() {
        return answerList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * `getAnswerList`.
     */
    public void setAnswerList(List<Answer> answerList) {
        this.answerList = answerList;
    }

    public boolean isSubject() {
        return subject;
    }

    public void setSubject(boolean subject) {
        this.subject = subject;
    }

    public int getParent_form_part() {
        return parent_form_part;
    }

    public void setParent_form_part(int parent_form_part) {
        this.parent_form_part = parent_form_part;
    }
}
