/*
 * Bundles two JavaFX labels and a cancel flag so that a progress display and its cancellation can
 * be passed around as one object; the labels are held by reference, so setting their text updates
 * the shown nodes.
 */
package elvitia.model;

import javafx.scene.control.Label;

public class ProgressUI {
    Label section;
    Label percent;
    boolean cancel;

    public ProgressUI(Label section, Label percent, boolean cancel) {
        this.section = section;
        this.percent = percent;
        this.cancel = cancel;
    }

    public Label getSection() {
        return section;
    }

    public void setSection(Label section) {
        this.section = section;
    }

    public Label getPercent() {
        return percent;
    }

    public void setPercent(Label percent) {
        this.percent = percent;
    }

    public boolean getCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
