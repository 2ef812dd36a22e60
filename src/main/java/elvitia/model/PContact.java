/*
 * A contact entry made of a list of QuestionField objects plus a name, a selection flag and three
 * int ids. One constructor wraps an existing field list and leaves name and ids unset. The other
 * takes name and ids and starts with an empty, growable list.
 */
package elvitia.model;

import java.util.ArrayList;
import java.util.List;

public class PContact {
    List<QuestionField> fieldList;
    String name;
    boolean selected;

    int pc_id;
    int form_part;
    int parent_formID;

    /**
     * name stays null and the ids stay 0. The given list is stored by reference, not copied.
     */
    public PContact(List<QuestionField> fieldList) {
        this.fieldList = fieldList;
    }

    public PContact(String name, int form_part, int pc_id) {
        this.name = name;
        this.form_part = form_part;
        this.pc_id = pc_id;
        // Starts empty so callers can add fields without a null check.
        fieldList = new ArrayList<>();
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

    public int getPc_id() {
        return pc_id;
    }

    public void setPc_id(int pc_id) {
        this.pc_id = pc_id;
    }

    public int getForm_part() {
        return form_part;
    }

    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }

    /**
     * Writes the same field as `setForm_part`, so the two setters overwrite each other.
     */
    public void setType(int type) {
        this.form_part = type;
    }

    public int getParent_formID() {
        return parent_formID;
    }

    /**
     * No constructor sets this id, so it is 0 until this setter runs.
     */
    public void setParent_formID(int parent_formID) {
        this.parent_formID = parent_formID;
    }
}
