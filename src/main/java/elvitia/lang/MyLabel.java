/*
 * A label whose text can be chosen from the loaded language texts by a numeric string index. Any
 * failed lookup shows a fixed placeholder string instead of leaving the previous text.
 */
package elvitia.lang;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;

public class MyLabel extends Label {

    private StringProperty textRes;

    public MyLabel() {
    }

    public MyLabel(String text) {
        super(text);
    }

    public MyLabel(String text, Node graphic) {
        super(text, graphic);
    }

    public String getTextRes() {
        return textRes.toString();
    }

    public void setTextRes(String index) {
        // Load the French texts when none are loaded yet
        if (LangLoader.texts == null) {
            LangLoader.lang = "fr";
            LangLoader.load();
        }
        try {
        // The index is parsed and used as an array position. For example, "3" shows texts[3],
        // while "x" or an index past the end falls to the catch branch.
        setText(LangLoader.texts[Integer.parseInt(index)]);
        } catch (Exception e) {
            setText("a");
        }
    }

    public StringProperty textResProperty(){
        return textRes;
    }
}
