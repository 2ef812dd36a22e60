/*
 * A two-state toggle drawn as a rounded track with a round knob that slides between its ends. The
 * public `on` property holds the state. Its invalidation flips the `:on` CSS pseudo class, so the
 * inline stylesheet recolours track and knob. A listener on the same property plays the matching
 * slide animation. Clicks on the pane or the knob invert the property, so animation and styling
 * always follow the property, whoever sets it.
 */
package elvitia.lang;

import javafx.animation.TranslateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public class SwitchButton extends StackPane {
    /**
     * The stylesheet is embedded as a data URI, so no resource file is needed. The `.switch:on`
     * rules only apply while the pseudo class set in `on.invalidated` is active.
     */
    public static final String CSS = "data:text/css,"
            + ".switch > .track {\n"
                    + "    -fx-fill: #BDBDBD;\n"
                    + "}\n"
                    + ".switch > .knob  {\n"
                    + "    -fx-effect: dropshadow(\n"
                    + "        three-pass-box,\n"
                    + "        rgba(0,0,0,0.2),\n"
                    + "        0.2, 0.0, 0.0, 2\n"
                    + "    );\n"
                    + "    -fx-background-color: WHITE;\n"
                    + "}\n"
                    + "\n"
                    + ".switch:on > .track {\n"
                    + "    -fx-fill: #80C49E;\n"
                    + "}\n"
                    + ".switch:on > .knob {\n"
                    + "    -fx-background-color: #00893d;\n"
                    + "}\n";

    private static final double TRACK_WIDTH = 40;
    private static final double TRACK_HEIGHT = 15;
    private static final double KNOB_DIAMETER = 20;
    private static final Duration ANIMATION_DURATION = Duration.seconds(0.25);
    private static final PseudoClass ON_PSEUDO_CLASS = PseudoClass.getPseudoClass("on");

    private final TranslateTransition onTransition;
    private final TranslateTransition offTransition;

    /**
     * `invalidated` runs on every real change, keeping the `on` pseudo class in step with the
     * value. Without it the colours would never switch. `getBean` and `getName` identify the
     * property to listeners.
     */
    public final BooleanProperty on = new BooleanPropertyBase(false) {
        @Override protected void invalidated() {
            pseudoClassStateChanged(ON_PSEUDO_CLASS, get());
        }

        @Override public Object getBean() {
            return SwitchButton.this;
        }

        @Override public String getName() {
            return "on";
        }
    };

    public SwitchButton() {
        getStylesheets().add(CSS);
        getStyleClass().add("switch");

        Rectangle track = new Rectangle(TRACK_WIDTH, TRACK_HEIGHT);
        track.getStyleClass().add("track");
        track.setArcHeight(track.getHeight());
        track.setArcWidth(track.getHeight());

        Button knob = new Button();
        knob.getStyleClass().add("knob");
        // Clipping the button to a circle, with min and max size both fixed at the diameter, keeps
        // the knob exactly 20 by 20 in any layout.
        knob.setShape(new Circle(KNOB_DIAMETER / 2));
        knob.setMaxSize(KNOB_DIAMETER, KNOB_DIAMETER);
        knob.setMinSize(KNOB_DIAMETER, KNOB_DIAMETER);
        knob.setFocusTraversable(false);

        // The knob rests at the left edge. The transitions only shift it by translateX from there.
        setAlignment(knob, Pos.CENTER_LEFT);
        getChildren().addAll(track, knob);

        // Width comes from the track and height from the knob, since the 20-unit knob is taller
        // than the 15-unit track.
        setMinSize(TRACK_WIDTH, KNOB_DIAMETER);

        onTransition = new TranslateTransition(ANIMATION_DURATION, knob);
        onTransition.setFromX(0);
        // The travel distance is track width minus knob diameter: 40 − 20 = 20, which puts the
        // knob's right edge on the track's end.
        onTransition.setToX(TRACK_WIDTH - KNOB_DIAMETER);
        offTransition = new TranslateTransition(ANIMATION_DURATION, knob);
        offTransition.setFromX(TRACK_WIDTH - KNOB_DIAMETER);
        offTransition.setToX(0);

        setOnMouseClicked(event -> setOn(!isOn()));
        // The knob is a separate child that receives its own clicks, so it gets the same toggle
        // handler as the pane.
        knob.setOnMouseClicked(event -> setOn(!isOn()));
        onProperty().addListener((observable, wasOn, nowOn) -> updateState(nowOn));

        // Runs the animation for the starting state once, because the listener only fires on later
        // changes.
        updateState(isOn());
    }

    /**
     * Both transitions are stopped first so they never run against each other. Each uses a fixed
     * start X, so a toggle mid-slide restarts from that end. A null value counts as off.
     */
    private void updateState(Boolean nowOn) {
        onTransition.stop();
        offTransition.stop();
        if (nowOn != null && nowOn){
            onTransition.play();
        } else {
            offTransition.play();
        }
    }

    public boolean isOn() {
        return on.get();
    }

    public void setOn(boolean on) {
        this.on.set(on);
    }

    public BooleanProperty onProperty() {
        return on;
    }
}
