/*
 * A CheckBox whose text comes from LangLoader.texts by a numeric index passed to setTextRes; if no
 * strings are loaded yet, French is loaded first.
 */
package elvitia.lang;

import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;

public class MyCheckbox extends CheckBox {

    private StringProperty textRes;

    public MyCheckbox() {
        super();
    }

    public MyCheckbox(String text) {
        super(text);
    }

    public String getTextRes() {
        return this.textRes.toString();
    }

    public void setTextRes(String textRes) {
        if (LangLoader.texts == null) {
            LangLoader.lang = "fr";
            LangLoader.load();
        }
        try {
            setText(LangLoader.texts[Integer.parseInt(textRes)]);
        } catch (Exception e) {
            // A non-numeric or out-of-range index sets the text to "a", whereas MyButton keeps its
            // existing text.
            setText("a");
        }
    }

    public StringProperty textResProperty() {
        return textRes;
    }
}
