/*
 * Runs the main window: it sizes and places the stage, wires the custom title-bar buttons, and
 * swaps screens inside fragment_container, a StackPane whose last child is drawn on top. Each
 * screen has an int code; initialController builds the screen for a code, changeLayout hides or
 * discards the current screen and reveals or builds the target, and backController pops the top
 * screen and reveals the one recorded in last_invisible. changeSideActive fades the highlight of
 * the matching side-menu entry so it follows current_stack. The other public methods are entry
 * points for other parts of the program, reached through Container.controller: they open a screen
 * through changeLayout and then call into the screen field it filled, or they show small dialogs,
 * snack messages, tooltips and a wait window.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.model.Report;
import elvitia.statics.Container;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.threads.CheckAppLog;
import elvitia.threads.CheckUpdate;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class MainController implements Initializable {
    public VBox side_pane;
    public StackPane fragment_container;
    /**
     * Code of the screen in front: 0 HomeCr, 1 AddReportCr, 2 ExInfoCr, 3 ReportsCr, 5
     * EmployeesCr, 6 SettingsCr, 7 InvoiceCr, 8 PersonCr, 9 EDTPersonCr, 10 EntityCr, 11
     * EDTEntityCr, 16 SanctionCr, 17 HistoryCr, 18 BackupRestore, 19 UserLogsCr, 20 HistoryDetCr,
     * 21 AdvisorCr, 22 ChequeCr, 23 AccountingCr.
     */
    public int current_stack = 0;
    /**
     * Code that was in front before the last changeLayout; backController makes it current again.
     */
    public int last_stack;
    public StackPane nav_min, nav_reset, nav_close, nav_resize;
    public AnchorPane nav_bar;
    public Rectangle pop_back;
    public HomeCr homeCr;
    public SanctionCr sanctionCr;
    public ScrollPane main_scroll;
    /**
     * The extra_value the add-report screen was last built with; it starts at 0, and changeLayout
     * rebuilds that screen whenever a different value is asked for.
     */
    int current_add_report;
    /**
     * Code of the last screen that changeLayout hid instead of discarding; backController shows
     * that screen again after it pops the top child.
     */
    int last_invisible;
    ConverseCr converseCr;
    AddReportCr addReportCr;
    ExInfoCr exInfoCr;
    ReportsCr reportsCr;
    EmployeesCr employeesCr;
    SettingsCr settingsCr;
    InvoiceCr invoiceCr;
    HistoryCr historyCr;
    HistoryDetCr historyDetCr;
    BackupRestore backupRestore;
    PersonCr personCr;
    EntityCr entityCr;
    EDTPersonCr edtPersonCr;
    EDTEntityCr edtEntityCr;
    UserLogsCr userLogsCr;
    AdvisorCr advisorCr;
    ChequeCr chequeCr;
    AccountingCr accountingCR;
    /**
     * Only one wait window is kept at a time; null means none is showing.
     */
    private Stage wait_stage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Published before anything else, so that the screens built below and any code that goes
        // through Container.controller find this instance.
        Container.controller = this;
        initialController(0, 0, true);
        changeSideActive(0, true);
        current_stack = 0;

        // Deferred to a later pulse of the FX thread, so the scroll pane's content and its scroll
        // bars already exist when they are set.
        Platform.runLater(() -> {
            if (ProfileHelper.isResponsive()) {
                main_scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                main_scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            } else {
                // the screens keep the full width they are laid out for, with scroll bars on a smaller screen
                ((VBox) main_scroll.getContent()).setMinWidth(VBox.USE_PREF_SIZE);
                // Starts the view at the top-left corner, so the wide fixed layout opens at its
                // start rather than at some scrolled position.
                main_scroll.setVvalue(0.0);
                main_scroll.setHvalue(0.0);
            }
        });

        // Runs on a virtual thread, so initialize returns without waiting for this work.
        Thread.startVirtualThread(new CheckUpdate());
        Container.pop_back = pop_back;
        // The window fills the primary screen's usable height at the width Resolution gives, and
        // starts at the screen's top-left corner.
        Container.stage.setWidth(Resolution.Width);
        Container.stage.setHeight(Screen.getPrimary().getVisualBounds().getHeight());
        Container.stage.setX(0);
        Container.stage.setY(0);

        nav_min.setOnMouseEntered(event -> {
            // The hover style and the white icon are set on enter and reset on exit, so the button
            // shows a highlighted state only while the pointer is over it.
            nav_min.setStyle("-fx-background-color: #47cbff; -fx-background-radius:2;");
            ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_white.png"));
        });
        nav_min.setOnMouseExited(event -> {
            nav_min.setStyle(null);
            ((ImageView) nav_min.getChildren().get(0)).setImage(new Image("elvitia/resource/minimize_gray.png"));
        });
        nav_min.setOnMouseClicked(event -> {
            Container.stage.setIconified(true);
        });

        nav_close.setOnMouseEntered(event -> {
            nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
        });
        nav_close.setOnMouseExited(event -> {
            nav_close.setStyle(null);
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
        });
        nav_close.setOnMouseClicked(event -> {
            Exit();
        });

        // Each press installs a fresh drag handler that keeps the press point's offset inside the
        // scene, so the window moves with the pointer without jumping. For example, a press at
        // sceneX 100 followed by a drag to screenX 500 puts the stage at X 400.
        nav_bar.setOnMousePressed(pressEvent -> nav_bar.setOnMouseDragged(dragEvent -> {
            Container.stage.setX(dragEvent.getScreenX() - pressEvent.getSceneX());
            Container.stage.setY(dragEvent.getScreenY() - pressEvent.getSceneY());
        }));

        nav_reset.setOnMouseClicked(mouseEvent -> {
            Container.stage.setX(0);
            Container.stage.setY(0);
        });

        // At a width of 1920 the resize button is hidden and gets no click handler; at any other
        // width it opens the resize dialog.
        if (Resolution.Width == 1920)
            nav_resize.setVisible(false);
        else
            nav_resize.setOnMouseClicked(event -> showResize());
        // For role 3 this removes the side entries at indices 5, 6 and 7, because the range's end
        // index is exclusive. The indices changeSideActive uses for codes 21 to 23 count back from
        // the end of the list, so they still reach the same entries after this removal.
        if (ProfileHelper.myRole == 3)
            side_pane.getChildren().remove(5, 8);
        Thread.startVirtualThread(new CheckAppLog());
    }

    /**
     * Opens a small owned dialog that offers two layouts. Scroll leads to showSure(false) and
     * compact leads to showSure(true), and both close this dialog first. If the FXML fails to
     * load, the error is logged and no dialog appears.
     */
    public void showResize() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_resize.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button cancel = (Button) pane.lookup("#butt_cancel");
            Button scroll = (Button) pane.lookup("#butt_scroll");
            Button compact = (Button) pane.lookup("#butt_compact");
            cancel.setOnMouseClicked(event -> stage.close());
            scroll.setOnMouseClicked(event -> {
                stage.close();
                showSure(false);
            });
            compact.setOnMouseClicked(event -> {
                stage.close();
                showSure(true);
            });
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Asks for confirmation before the layout change. On OK it stores the chosen responsive flag
     * through ProfileHelper and closes the main stage, so the new layout only takes effect after
     * the main window is opened again.
     */
    private void showSure(boolean responsive) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_sure.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button cancel = (Button) pane.lookup("#butt_cancel");
            Button ok = (Button) pane.lookup("#butt_ok");
            cancel.setOnMouseClicked(event -> stage.close());
            ok.setOnMouseClicked(event -> {
                stage.close();
                ProfileHelper.setResponsive(responsive);
                Container.stage.close();
            });
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Shows the exit confirmation. OK closes the main stage; cancel closes only this dialog.
     * Unlike the other dialogs, a load failure here is logged with true.
     */
    private void Exit() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_exit.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> Container.stage.close());
            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Builds a new instance of the screen for state and adds it as the top child of
     * fragment_container, overwriting the matching field. It does not hide or remove anything, so
     * callers go through changeLayout to keep only one screen visible. Codes 4 and 12 to 15 have
     * no screen and only print a message.
     */
    public void initialController(int state, int value, boolean load_default) {
        switch (state) {
            case 0 -> {
                homeCr = new HomeCr();
                fragment_container.getChildren().add(homeCr);
            }
            case 1 -> {
                addReportCr = new AddReportCr();
                fragment_container.getChildren().add(addReportCr);
            }
            case 2 -> {
                exInfoCr = new ExInfoCr();
                fragment_container.getChildren().add(exInfoCr);
            }
            case 3 -> {
                reportsCr = new ReportsCr();
                // With load_default the screen is given ID 0 whatever value holds; otherwise it
                // gets the caller's value. PersonCr and EntityCr below follow the same rule.
                if (load_default)
                    reportsCr.setReportID(0, load_default);
                else
                    reportsCr.setReportID(value, load_default);
                fragment_container.getChildren().add(reportsCr);
            }
            case 5 -> {
                employeesCr = new EmployeesCr();
                fragment_container.getChildren().add(employeesCr);
            }
            case 6 -> {
                settingsCr = new SettingsCr();
                fragment_container.getChildren().add(settingsCr);
            }
            case 7 -> {
                invoiceCr = new InvoiceCr();
                fragment_container.getChildren().add(invoiceCr);
            }
            case 8 -> {
                personCr = new PersonCr();
                if (load_default)
                    personCr.setPersonID(0, load_default);
                else
                    personCr.setPersonID(value, load_default);
                fragment_container.getChildren().add(personCr);
            }
            case 9 -> {
                edtPersonCr = new EDTPersonCr();
                edtPersonCr.setPersonID(value);
                fragment_container.getChildren().add(edtPersonCr);
            }
            case 10 -> {
                entityCr = new EntityCr();
                if (load_default)
                    entityCr.setEntityID(0, load_default);
                else
                    entityCr.setEntityID(value, load_default);
                fragment_container.getChildren().add(entityCr);
            }
            case 11 -> {
                edtEntityCr = new EDTEntityCr();
                edtEntityCr.setEntityID(value);
                fragment_container.getChildren().add(edtEntityCr);
            }
            case 16 -> {
                sanctionCr = new SanctionCr();
                fragment_container.getChildren().add(sanctionCr);
                // The screen is added first and filled afterwards. Default loading starts it with
                // empty search fields.
                if (load_default)
                    sanctionCr.setData(null, "", "", "", false, true, false);
            }
            case 17 -> {
                historyCr = new HistoryCr();
                fragment_container.getChildren().add(historyCr);
                if (load_default)
                    historyCr.setID(0, 0);
            }
            case 18 -> {
                backupRestore = new BackupRestore();
                fragment_container.getChildren().add(backupRestore);
            }
            case 19 -> {
                userLogsCr = new UserLogsCr();
                fragment_container.getChildren().add(userLogsCr);
            }
            case 20 -> {
                historyDetCr = new HistoryDetCr();
                fragment_container.getChildren().add(historyDetCr);
            }
            case 21 -> {
                advisorCr = new AdvisorCr();
                fragment_container.getChildren().add(advisorCr);
            }
            case 22 -> {
                chequeCr = new ChequeCr();
                fragment_container.getChildren().add(chequeCr);
            }
            case 23 -> {
                accountingCR = new AccountingCr();
                fragment_container.getChildren().add(accountingCR);
            }
            default -> System.out.println("Not Found:" + state);
        }
    }

    /**
     * Assumes the home screen exists; initialize always builds it, and no code in this class sets
     * homeCr back to null.
     */
    public void addHomeLog(String type, String item_id, String info) {
        homeCr.addLog(type, null, item_id, info);
    }

    /**
     * Fades the node's opacity from its current value to 1 when showing or to 0 when hiding, over
     * 500 ms. Calling it again on the same node starts a separate timeline.
     */
    private void animateAlpha(boolean show, Node node) {
        Timeline timeline = new Timeline();
        if (show) {
            timeline.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(node.opacityProperty(), 1)));
        } else {
            timeline.getKeyFrames().add(new KeyFrame(new Duration(500), new KeyValue(node.opacityProperty(), 0)));
        }
        timeline.play();
    }

    /**
     * Undoes the last changeLayout. It removes the top child, reveals the screen recorded in
     * last_invisible, and then drops the field of the screen that was on top, so it will be built
     * fresh next time. The container must not be empty, and the revealed screen must still be one
     * of its children; otherwise the get call throws.
     */
    public void backController() {
        int size = fragment_container.getChildren().size();
        fragment_container.getChildren().remove(size - 1);
        switch (last_invisible) {
            case 0 -> fragment_container.getChildren().get(fragment_container.getChildren().indexOf(homeCr)).setVisible(true);
            // Revealed list screens call checkRefresh, so flags set through refreshItems while
            // they were hidden can take effect now.
            case 3 -> {
                fragment_container.getChildren().get(fragment_container.getChildren().indexOf(reportsCr)).setVisible(true);
                reportsCr.checkRefresh();
            }
            case 8 -> {
                fragment_container.getChildren().get(fragment_container.getChildren().indexOf(personCr)).setVisible(true);
                personCr.checkRefresh();
            }
            case 10 -> {
                fragment_container.getChildren().get(fragment_container.getChildren().indexOf(entityCr)).setVisible(true);
                entityCr.checkRefresh();
            }
            case 17 -> fragment_container.getChildren().get(fragment_container.getChildren().indexOf(historyCr)).setVisible(true);
        }
        switch (current_stack) {
            // Leaving the add-report screen also moves the side highlight from its entry back to
            // the revealed screen. Other codes skip this step and change no highlight here.
            case 1 -> {
                changeSideActive(1, false);
                changeSideActive(last_invisible, true);
                addReportCr = null;
                // Every time this class drops an add-report screen, the reports cache is cleared
                // for any role except 1.
                if (ProfileHelper.myRole != 1)
                    FileHelper.clearReportsCache();
            }
            case 2 -> exInfoCr = null;
            case 5 -> employeesCr = null;
            case 6 -> settingsCr = null;
            case 7 -> invoiceCr = null;
            case 9 -> edtPersonCr = null;
            case 11 -> edtEntityCr = null;
            case 18 -> backupRestore = null;
            case 20 -> historyDetCr = null;
        }
        current_stack = last_stack;
    }

    /**
     * Switches the front screen to dest. The first switch hides list-style screens and records
     * them in last_invisible so they keep their state. Single-use screens (2, 5, 6, 7, 9, 11, 18)
     * are removed from the container and set to null. The second switch either reveals an existing
     * screen or builds it through initialController, passing extra_value and load_default only
     * when it is built. A dest with no case, such as 12, still becomes current_stack.
     */
    public void changeLayout(int dest, int extra_value, boolean load_default) {
        switch (current_stack) {
            case 0 -> {
                if (homeCr != null)
                    homeCr.setVisible(false);
                last_invisible = 0;
            }
            // The add-report screen is only hidden and does not update last_invisible, so
            // backController can come back to the list screen that was shown before it.
            case 1 -> {
                if (addReportCr != null)
                    addReportCr.setVisible(false);
            }
            case 2 -> {
                if (exInfoCr != null) {
                    fragment_container.getChildren().remove(exInfoCr);
                    exInfoCr = null;
                }
            }
            case 3 -> {
                if (reportsCr != null)
                    reportsCr.setVisible(false);
                last_invisible = 3;
            }
            case 5 -> {
                if (employeesCr != null) {
                    fragment_container.getChildren().remove(employeesCr);
                    employeesCr = null;
                }
            }
            case 6 -> {
                if (settingsCr != null) {
                    fragment_container.getChildren().remove(settingsCr);
                    settingsCr = null;
                }
            }
            case 7 -> {
                if (invoiceCr != null) {
                    fragment_container.getChildren().remove(invoiceCr);
                    invoiceCr = null;
                }
            }
            case 8 -> {
                if (personCr != null)
                    personCr.setVisible(false);
                last_invisible = 8;
            }
            case 9 -> {
                if (edtPersonCr != null) {
                    fragment_container.getChildren().remove(edtPersonCr);
                    edtPersonCr = null;
                }
            }
            case 10 -> {
                if (entityCr != null)
                    entityCr.setVisible(false);
                last_invisible = 10;
            }
            case 11 -> {
                if (edtEntityCr != null) {
                    fragment_container.getChildren().remove(edtEntityCr);
                    edtEntityCr = null;
                }
            }
            case 16 -> {
                if (sanctionCr != null)
                    sanctionCr.setVisible(false);
                last_invisible = 16;
            }
            case 17 -> {
                if (historyCr != null)
                    historyCr.setVisible(false);
                last_invisible = 17;
            }
            case 18 -> {
                if (backupRestore != null) {
                    fragment_container.getChildren().remove(backupRestore);
                    backupRestore = null;
                }
            }
            case 19 -> {
                if (userLogsCr != null)
                    userLogsCr.setVisible(false);
                last_invisible = 19;
            }
            // The detail screen is hidden and its field cleared, and it still stays in the
            // container; case 20 below always builds a new one.
            case 20 -> {
                if (historyDetCr != null)
                    historyDetCr.setVisible(false);
                historyDetCr = null;
                last_invisible = 20;
            }
            case 21 -> {
                if (advisorCr != null)
                    advisorCr.setVisible(false);
                last_invisible = 21;
            }
            case 22 -> {
                if (chequeCr != null)
                    chequeCr.setVisible(false);
                last_invisible = 22;
            }
            case 23 -> {
                if (accountingCR != null)
                    accountingCR.setVisible(false);
                last_invisible = 23;
            }
        }
        // last_stack and the side highlight are updated between the two switches. The highlight of
        // the screen being left fades out before the target's highlight fades in.
        last_stack = current_stack;
        changeSideActive(current_stack, false);
        switch (dest) {
            case 0 -> {
                if (homeCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    homeCr.setVisible(true);
            }
            case 1 -> {
                // A different extra_value discards the existing add-report screen. For example,
                // with current_add_report 0 and extra_value 0 the hidden screen is reused, while
                // extra_value 5 rebuilds it and stores 5.
                if (current_add_report != extra_value) {
                    fragment_container.getChildren().remove(addReportCr);
                    addReportCr = null;
                    if (ProfileHelper.myRole != 1)
                        FileHelper.clearReportsCache();
                }
                if (addReportCr == null) {
                    initialController(dest, extra_value, load_default);
                    current_add_report = extra_value;
                } else
                    addReportCr.setVisible(true);
            }
            case 2 -> {
                if (exInfoCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    exInfoCr.setVisible(true);
            }
            case 3 -> {
                if (reportsCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    reportsCr.setVisible(true);
                    // An existing reports screen given a positive extra_value loads that report; 0
                    // or a negative value only runs checkRefresh. The person and entity cases
                    // below test for any non-zero value instead.
                    if (extra_value > 0)
                        reportsCr.setReportID(extra_value, false);
                    else
                        reportsCr.checkRefresh();
                }
            }
            case 5 -> {
                if (employeesCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    employeesCr.setVisible(true);
            }
            case 6 -> {
                if (settingsCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    settingsCr.setVisible(true);
            }
            case 7 -> {
                if (invoiceCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    invoiceCr.setVisible(true);
            }
            case 8 -> {
                if (personCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    personCr.setVisible(true);
                    if (extra_value != 0)
                        personCr.setPersonID(extra_value, false);
                    else
                        personCr.checkRefresh();
                }
            }
            case 9 -> {
                if (edtPersonCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    edtPersonCr.setVisible(true);
            }
            case 10 -> {
                if (entityCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    entityCr.setVisible(true);
                    if (extra_value != 0)
                        entityCr.setEntityID(extra_value, false);
                    else
                        entityCr.checkRefresh();
                }
            }
            case 11 -> {
                if (edtEntityCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    edtEntityCr.setVisible(true);
            }
            case 16 -> {
                if (sanctionCr == null)
                    initialController(dest, extra_value, load_default);
                else
                    sanctionCr.setVisible(true);
            }
            case 17 -> {
                if (historyCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    historyCr.setVisible(true);
                    historyCr.checkRefresh();
                }
            }
            case 18 -> {
                if (backupRestore == null)
                    initialController(dest, extra_value, load_default);
                else
                    backupRestore.setVisible(true);
            }
            case 19 -> {
                if (userLogsCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    userLogsCr.setVisible(true);
                    userLogsCr.checkRefresh();
                }
            }
            // The history detail screen is never reused: each visit builds a new one on top of the
            // container.
            case 20 -> initialController(dest, extra_value, load_default);
            case 21 -> {
                if (advisorCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    advisorCr.setVisible(true);
                }
            }
            case 22 -> {
                if (chequeCr == null)
                    initialController(dest, extra_value, load_default);
                else {
                    chequeCr.setVisible(true);
                }
            }
            case 23 -> {
                if (accountingCR == null)
                    initialController(dest, extra_value, load_default);
                else {
                    accountingCR.setVisible(true);
                    accountingCR.refresh();
                }
            }
        }
        current_stack = dest;
        changeSideActive(dest, true);
    }

    /**
     * Maps a screen code to the index of its side_pane entry, then fades children 1 and 2 of that
     * entry's AnchorPane in or out. Each entry must be an AnchorPane with at least three children.
     * Related codes share an entry: 3 and 7 use index 2, 8 and 9 use 3, 10 and 11 use 4, and 17
     * and 20 use 5. Code 4 maps to 1, and every code without a case maps to 0.
     */
    public void changeSideActive(int pos, boolean active) {
        int final_pos;
        switch (pos) {
            case 0:
            case 1:
                final_pos = pos;
                break;
            case 3:
            case 7:
                final_pos = 2;
                break;
            case 8:
            case 9:
                final_pos = 3;
                break;
            case 10:
            case 11:
                final_pos = 4;
                break;
            case 17:
            case 20:
                final_pos = 5;
                break;
            case 16:
                final_pos = 6;
                break;
            case 19:
                final_pos = 7;
                break;
            case 21:
                // Codes 21, 22 and 23 are counted back from the list's end, so with ten entries
                // they resolve to indices 6, 7 and 8.
                final_pos = side_pane.getChildren().size() - 4;
                break;
            case 22:
                final_pos = side_pane.getChildren().size() - 3;
                break;
            case 23:
                final_pos = side_pane.getChildren().size() - 2;
                break;
            case 4:
                final_pos = 1;
                break;
            default:
                final_pos = 0;
        }
        AnchorPane pane = (AnchorPane) side_pane.getChildren().get(final_pos);
        animateAlpha(active, (Node) pane.getChildren().get(2));
        animateAlpha(active, (Node) pane.getChildren().get(1));
    }

    /**
     * Opens the sanction screen without default data and then runs one search. An empty full_name
     * searches by the separate name parts, date of birth and country; otherwise it searches by the
     * full name alone and passes empty strings for the other fields.
     */
    public void checkSanction(String full_name, String surname, String given_name, String dob, String country, boolean isPEP) {
        changeLayout(16, 0, false);
        if (full_name.isEmpty()) {
            sanctionCr.setData(surname, given_name, dob, country, false, true, isPEP);
        } else {
            sanctionCr.setData(full_name, "", "", "", true, true, isPEP);
        }
    }

    public void editReport(Report report, boolean show_file) {
        // A role-3 user may only edit reports whose user_id matches their own ID; for any other
        // report a message is shown and nothing changes.
        if (ProfileHelper.myRole == 3 && report.getUser_id() != ProfileHelper.myID) {
            showSnack(LangLoader.texts[207]);
            return;
        }
        // Any existing add-report screen is discarded, so changeLayout has to build a new one and
        // prepareEdit starts from a fresh form.
        if (addReportCr != null) {
            fragment_container.getChildren().remove(addReportCr);
            addReportCr = null;
            if (ProfileHelper.myRole != 1)
                FileHelper.clearReportsCache();
        }
        changeLayout(1, 0, true);
        addReportCr.prepareEdit(report, show_file);
    }

    /**
     * Switches to the reports list first, which hides the add-report screen, and then removes and
     * drops that screen so the next visit builds a new one.
     */
    public void finishAddReport() {
        changeLayout(3, 0, true);
        fragment_container.getChildren().remove(addReportCr);
        addReportCr = null;
        if (ProfileHelper.myRole != 1)
            FileHelper.clearReportsCache();
    }

    /**
     * An existing add-report screen is reused as it is unless it is in edit mode; in that case, or
     * when none exists, a new one is built and prepareNew sets it up for a new report.
     */
    public void goAddReport() {
        boolean should_new = false;
        if (addReportCr != null) {
            if (addReportCr.edit_mode) {
                fragment_container.getChildren().remove(addReportCr);
                addReportCr = null;
                if (ProfileHelper.myRole != 1)
                    FileHelper.clearReportsCache();
                should_new = true;
            }
        } else
            should_new = true;
        changeLayout(1, 0, true);
        if (should_new)
            addReportCr.prepareNew();
    }

    /**
     * Goes to the invoice screen and then sets its form from the given report; the screen must
     * exist after changeLayout returns.
     */
    public void invoiceReport(Report report) {
        if (invoiceCr != null)
            fragment_container.getChildren().remove(invoiceCr);
        changeLayout(7, 0, true);
        invoiceCr.setFormType(report);
    }

    public void reloadHomeCurrencies() {
        homeCr.reloadCurrencies();
    }

    /**
     * Only marks a screen stale, and only if it already exists. Codes: 1 person, 2 entity, 5
     * history, 6 reports. changeLayout and backController call checkRefresh when these screens are
     * revealed.
     */
    public void refreshItems(int state) {
        switch (state) {
            case 1 -> {
                if (personCr != null)
                    personCr.should_refresh = true;
            }
            case 2 -> {
                if (entityCr != null)
                    entityCr.should_refresh = true;
            }
            case 6 -> {
                if (reportsCr != null)
                    reportsCr.should_refresh = true;
            }
            case 5 -> {
                if (historyCr != null)
                    historyCr.should_refresh = true;
            }
        }
    }

    /**
     * Only type 3 has an effect; it refreshes the backup-days display on the home screen.
     */
    public void refreshHome(int type) {
        if (type == 3) {
            homeCr.refreshBackupDays();
        }
    }

    /**
     * Marks the reports screen stale and runs checkRefresh at once, even if the screen is hidden.
     * It does nothing if the screen was never built. refreshPerson and refreshEntity below work
     * the same way.
     */
    public void refreshReports() {
        if (reportsCr == null)
            return;
        reportsCr.should_refresh = true;
        reportsCr.checkRefresh();
    }

    public void refreshPerson() {
        if (personCr == null)
            return;
        personCr.should_refresh = true;
        personCr.checkRefresh();
    }

    public void refreshEntity() {
        if (entityCr == null)
            return;
        entityCr.should_refresh = true;
        entityCr.checkRefresh();
    }

    /**
     * The side-menu handler. The clicked node's userData string selects the target, so every menu
     * node must carry one; a null userData throws on toString. Unknown strings do nothing.
     */
    public void showController(MouseEvent mouseEvent) {
        switch (((Node) mouseEvent.getSource()).getUserData().toString()) {
            case "menu_home" -> changeLayout(0, 0, true);
            case "menu_add_report" -> goAddReport();
            case "menu_reports" -> changeLayout(3, 0, true);
            case "menu_person" -> changeLayout(8, 0, true);
            case "menu_entity" -> changeLayout(10, 0, true);
            case "menu_sender" -> changeLayout(12, 0, true);
            case "menu_receiver" -> changeLayout(14, 0, true);
            case "menu_history" -> changeLayout(17, 0, true);
            case "menu_sanction" -> changeLayout(16, 0, true);
            case "menu_logs" -> changeLayout(19, 0, true);
            case "menu_ai" -> changeLayout(21, 0, true);
            case "menu_cheque" -> changeLayout(22, 0, true);
            // The statistics screen (code 23) opens only for role 1; every other role gets a
            // message.
            case "menu_statistics" -> {
                if (ProfileHelper.myRole == 1)
                    changeLayout(23, 0, true);
                else
                    showSnack("Only the admin has access to this section");
            }
            case "menu_converse" -> showConverse();
        }
    }

    /**
     * The converse window is built once and shown again on later calls, so it keeps its state
     * between openings.
     */
    public void showConverse() {
        if (converseCr == null) {
            converseCr = new ConverseCr();
            converseCr.show();
        } else
            converseCr.showStage();
    }

    /**
     * These search helpers pass load_default false, so a newly built screen skips its default load
     * before the search runs on it.
     */
    public void searchRiskyEntity() {
        changeLayout(10, 0, false);
        entityCr.searchRisky();
    }

    public void searchRiskyPerson() {
        changeLayout(8, 0, false);
        personCr.searchRisky();
    }

    public void searchExpiredPerson() {
        changeLayout(8, 0, false);
        personCr.searchExpired();
    }

    public void searchReport(int id, boolean isPerson, boolean isClient) {
        changeLayout(3, 0, false);
        reportsCr.searchReport(id, isPerson, isClient);
    }

    public void searchReportItem(int id, boolean isPerson) {
        changeLayout(3, 0, false);
        reportsCr.searchReportItem(id, isPerson);
    }

    public void searchNotSubmittedReports() {
        changeLayout(3, 0, false);
        reportsCr.notSubmitted();
    }

    /**
     * All the work is posted to the FX thread, so background threads can call this too. Each call
     * opens a separate always-on-top message window.
     */
    public void showSnack(String message) {
        Platform.runLater(() -> {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setResizable(false);
            stage.setAlwaysOnTop(true);
            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_message.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());

                Label label = (Label) pane.getChildren().get(0);
                label.setText(message);

                HBox hBox = (HBox) pane.getChildren().get(1);
                Button ok = (Button) hBox.getChildren().get(0);

                // The OK click is consumed so it does not bubble up to the pane's click handler
                // and trigger the copy action as well.
                ok.setOnMouseClicked(event -> {
                    stage.close();
                    event.consume();
                });

                // Clicking anywhere else on the message passes its text, the pane and the stage to
                // Container.copyText.
                pane.setOnMouseClicked(event -> Container.copyText(message, pane, stage));

                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);
                stage.initOwner(Container.stage);
                stage.show();

                ok.setOnKeyPressed(key -> {
                    if (key.getCode().equals(KeyCode.ENTER)) {
                        stage.close();
                    }
                });
                // Focus is requested after show(), so the Enter handler above fires without a
                // click first.
                ok.requestFocus();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        });
    }

    public void updateUserPic() {
        homeCr.updateUserProfile();
    }

    /**
     * Shows a popup just right of the node, with its top edge at the node's top, converted from
     * scene to screen coordinates by adding the stage position. It hides when the pointer leaves
     * the node, which replaces any earlier exit handler on that node. It also hides after a fixed
     * time: 2000 ms for text of up to 10 characters, 6000 ms for longer text.
     */
    public void makeToolTip(Node node, String text) {
        Popup popup = new Popup();
        popup.setAutoFix(true);
        VBox tooltipUI = new VBox();
        try {
            // If loading fails, the empty VBox created above stays in place, and the get(0) below
            // then throws.
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/tooltip.fxml");
        } catch (IOException exc) {
            Logger.log(false,exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());

        Label title = (Label) tooltipUI.getChildren().get(0);
        title.setText(text);

        popup.getContent().add(tooltipUI);
        Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
        popup.show(node, boundsInScene.getMaxX() + Container.stage.getX(), boundsInScene.getMinY() + Container.stage.getY());

        node.setOnMouseExited(event -> popup.hide());

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the hide is posted back to the FX thread.
                Platform.runLater(popup::hide);
            }
        }, (text.length() <= 10 ? 2000 : 6000));
    }

    /**
     * Opens the history screen without default data and then loads it for the item and role.
     */
    public void searchHisItem(int item_id, int role) {
        Container.controller.changeLayout(17, 0, false);
        historyCr.setID(item_id, role);
    }

    /**
     * Any wait window still open is closed before a new one is created, so calls never stack up.
     * Every showWait should be matched by a dismissWait.
     */
    public void showWait() {
        if (wait_stage != null)
            dismissWait();
        wait_stage = new Stage(StageStyle.UTILITY);
        wait_stage.setResizable(false);
        wait_stage.initOwner(Container.stage);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_wait.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            wait_stage.setScene(scene);
            wait_stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Safe to call when no wait window is showing; the field is cleared so the next showWait
     * starts fresh.
     */
    public void dismissWait() {
        if (wait_stage != null) {
            wait_stage.close();
            wait_stage = null;
        }
    }

    /**
     * Goes to the cheque screen and then hands it the report; the screen must exist once
     * changeLayout returns.
     */
    public void showCheque(Report report) {
        changeLayout(22, 0, true);
        chequeCr.setReport(report);
    }
}
