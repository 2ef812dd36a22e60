/*
 * A text field whose prompt is taken from LangLoader.texts by a numeric string index. Unlike
 * MyLabel it does not load texts first, so a failed lookup keeps the current prompt.
 */
package elvitia.lang;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

public class MyTextField extends TextField {

    private StringProperty textRes;

    public String getTextRes() {
        return textRes.toString();
    }

    public void setTextRes(String index) {
        try {
            setPromptText(LangLoader.texts[Integer.parseInt(index)]);
        } catch (Exception e) {
            setPromptText(getPromptText());
        }
    }

    public StringProperty textResProperty(){
        return textRes;
    }
}
