/*
 * A Button whose text comes from LangLoader.texts by a numeric index passed to setTextRes, for
 * example from FXML.
 */
package elvitia.lang;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;

public class MyButton extends Button {

    private StringProperty textRes;

    public String getTextRes() {
        return this.textRes.toString();
    }

    public void setTextRes(String textRes) {
        // If no strings are loaded yet, French is loaded first.
        if (LangLoader.texts == null) {
            LangLoader.lang = "fr";
            LangLoader.load();
        }
        try {
            setText(LangLoader.texts[Integer.parseInt(textRes)]);
        } catch (Exception e) {
            // A non-numeric or out-of-range index leaves the current text as it was.
            setText(getText());
        }
    }

    public StringProperty textResProperty() {
        return textRes;
    }
}
