/*
 * One page of a form: a list of QuestionField objects, a form part number, a page id and a
 * visibility flag. `getQuestionFieldList` hands out the stored list itself. `getCopyFields` and
 * `deepCopy` instead build new lists from each field's own `deepCopy`, so edits to the copies
 * leave this page untouched.
 */
package elvitia.model;

import java.util.ArrayList;
import java.util.List;

public class PageForm {
    List<QuestionField> questionFieldList;
    int form_part;
    int page_id;
    boolean visible;

    /**
     * The list is kept by reference and must be non-null, because both copy methods iterate it.
     */
    public PageForm(List<QuestionField> questionFieldList, int form_part, int page_id, boolean visible) {
        this.questionFieldList = questionFieldList;
        this.form_part = form_part;
        this.page_id = page_id;
        this.visible = visible;
    }

    public List<QuestionField> getQuestionFieldList() {
        return questionFieldList;
    }

    public void setQuestionFieldList(List<QuestionField> questionFieldList) {
        this.questionFieldList = questionFieldList;
    }

    /**
     * Builds a new list of per-field copies in the same order. An empty list yields an empty copy.
     */
    public List<QuestionField> getCopyFields() {
        List<QuestionField> fieldList = new ArrayList<>();
        for (QuestionField field : questionFieldList) {
            fieldList.add(field.deepCopy());
        }
        return fieldList;
    }

    public int getForm_part() {
        return form_part;
    }

    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Repeats the copy loop of `getCopyFields` and carries the three scalar fields over by value.
     * The result shares no list or field objects with this page.
     */
    public PageForm deepCopy() {
        List<QuestionField> fieldList = new ArrayList<>();
        for (QuestionField field : questionFieldList) {
            fieldList.add(field.deepCopy());
        }
        return new PageForm(fieldList, form_part, page_id, visible);
    }
}
