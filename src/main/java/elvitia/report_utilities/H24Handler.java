/*
 * Groups same-day transaction reports that share a conductor, beneficiary or on-behalf party into
 * a parent report, and lets a user view, update or delete such a parent. With no current report,
 * picking a start date runs findSimilarReports, which groups unattached reviewed reports through
 * groupByFieldAndType and shows each multi-report group with a generate button that calls
 * generateParentV2. With a report made current by reset or getParentReport, the window loads that
 * parent's children and saved answers, and updateParentV2 or deleteParent write changes back.
 * Database work runs on virtual threads and UI changes return to the JavaFX thread through
 * Platform.runLater.
 */
package elvitia.report_utilities;

import elvitia.controllers.ReportsCr;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.Aggregate;
import elvitia.model.Report;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;
import javafx.util.StringConverter;

public class H24Handler {
    /**
     * Scroll content box that receives one header block per group; it is cleared before each
     * search or child load so groups from an earlier query do not remain.
     */
    VBox item_cont;
    /**
     * The open grouping window, or null once it is closed; getChildReportsV2 checks for null to
     * decide whether the window must be rebuilt before rendering.
     */
    Stage stage;
    ChoiceBox<String> activity_sector;
    Label end_dateL, end_timeL, totalCadL, parent_idL;

    TextField start_timeL, internalL;
    AutoCompleteTF timezone;
    DatePicker dp_start;
    /**
     * Selects the window's mode: null means a new parent is being built from a date search,
     * non-null is the parent being viewed or edited, and makeReportHeader offers generate buttons
     * only when it is null or its concatenated value is negative.
     */
    Report report;
    final ReportsCr parentClass;
    /**
     * Window end as "yyyy-MM-dd HH:mm:ss", written only by calculateEndDate; it stays empty until
     * a date and time first parse, and generateParentV2 and updateParentV2 store it with the space
     * replaced by "T".
     */
    String end_date = "";
    /**
     * Group titles indexed by concat_type 0 to 5; the order must match the six maps built in
     * findSimilarReports and getChildReportsV2, because makeReportsUI uses a map's position both
     * as the title index and as the concat_type it passes on.
     */
    final String[] choices = new String[]{"Conductor-Person", "Conductor-Entity", "Beneficiary-Person", "Beneficiary-Entity", "Behalf-Person", "Behalf-Entity"};

    /**
     * Rows of the latest report query; findSimilarReports replaces it once per form type and
     * getChildReportsV2 on each child load, so it only reflects the most recent query.
     */
    List<Aggregate> aggregateList;
    public H24Handler(ReportsCr parentClass) {
        this.parentClass = parentClass;
    }

    /**
     * Splits a comma-separated id field into its non-empty parts, so "12P,,7E" gives "12P" and
     * "7E", and a null or empty field gives an empty list.
     */
    private static List<String> extractIds(String id) {
        if (id == null || id.isEmpty()) return Collections.emptyList();
        return Arrays.stream(id.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Derives the window end as one day after the start minus one second, so a start time of
     * 08:00:00 ends at 07:59:59 on the following day. Any failure, such as a partly typed time or
     * controls not yet loaded when reset runs before the window exists, leaves end_date and both
     * labels as they were.
     */
    private void calculateEndDate() {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime dateTime = LocalDateTime.parse(dp_start.getEditor().getText() + " " + start_timeL.getText(), formatter);
            LocalDateTime result = dateTime.plusDays(1).minusSeconds(1);
            end_date = result.format(formatter);
            // The formatted value holds exactly one space, so date[0] is the date part and date[1]
            // the time part.
            String[] date = end_date.split(" ");
            end_dateL.setText(date[0]);
            end_timeL.setText(date[1]);
        } catch (Exception e) {
            // incomplete date or time input; keep the previous end date
        }
    }

    /**
     * Labels a report by its concatenated value: -1 marks an ordinary report, shown in green and,
     * when it carries parent tags and the role is not 3, replaced by the list of its parent ids
     * with a click that opens them; any other value is shown in red.
     */
    public void check24HV2(Label label, Report report) {
        if (report.getConcatenated() == -1) {
            label.setText(LangLoader.texts[199]);
            label.setTextFill(Color.rgb(25, 135, 84));
            if (ProfileHelper.myRole != 3 && (report.getConcat_id() != null && !report.getConcat_id().isEmpty())) {
                // Makes the tag list readable: ",12A,15A" loses its first and last characters to
                // give "12A,15", and replacing "A," with ", " yields "12, 15".
                label.setText(report.getConcat_id().substring(1, report.getConcat_id().length() - 1).replace("A,", ", "));
                // Splitting ",12A,15A" on commas gives an empty first element, then "12A" and
                // "15A", so a length above 2 means several parents and opens a chooser, while
                // length 2 means exactly one parent.
                String[] concats = report.getConcat_id().split(",");
                if (concats.length > 2) {
                    label.setOnMouseClicked(event -> getAllParents(concats));
                } else if (concats.length > 1) {
                    label.setOnMouseClicked(event -> {
                        // With a single parent the element looks like "12A"; dropping the trailing
                        // "A" leaves the numeric id 12 that getParentReport loads.
                        String id = concats[1];
                        id = id.substring(0, id.length() - 1);
                        getParentReport(Integer.parseInt(id));
                    });
                }
            }
        } else {
            label.setText(LangLoader.texts[200]);
            label.setTextFill(Color.rgb(220, 53, 69));
        }
    }

    /**
     * Builds the grouping window for parent_id, binds its controls to the fields and wires its
     * buttons; what it shows depends on report. When report is null the date defaults to today,
     * the time to 08:00:00, the delete and update buttons are removed and typing a full date
     * searches candidates. Otherwise the parent's children load in the background and its saved
     * answers fill the controls.
     */
    public void createConcatStage(int parent_id) {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_concat2.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            StackPane nav_close = (StackPane) pane.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> {
                stage.close();
                stage = null;
            });
            AnchorPane nav_bar = (AnchorPane) pane.lookup("#nav_bar");
            // The drag handler is installed on press so it captures the pointer offset inside the
            // scene; subtracting that offset from the screen position keeps the grabbed point
            // under the cursor while the window moves.
            nav_bar.setOnMousePressed(pressEvent -> {
                nav_bar.setOnMouseDragged(dragEvent -> {
                    stage.setX(dragEvent.getScreenX() - pressEvent.getSceneX());
                    stage.setY(dragEvent.getScreenY() - pressEvent.getSceneY());
                });
            });

            parent_idL = (Label) pane.lookup("#concat_id");
            totalCadL = (Label) pane.lookup("#total_cad");
            dp_start = (DatePicker) pane.lookup("#date_start");
            end_dateL = (Label) pane.lookup("#date_end");
            end_timeL = (Label) pane.lookup("#time_end");
            // Only an existing parent has a total to show; in creation mode the parent id and
            // total labels are disabled instead.
            if (report != null) {
                totalCadL.setText(parentClass.formatMoney(report.getCad()));
            } else {
                parent_idL.setDisable(true);
                totalCadL.setDisable(true);
            }
            timezone = (AutoCompleteTF) pane.lookup("#timezone");
            timezone.setOption_table("timezones");
            timezone.setText(ProfileHelper.getTimeZone());
            internalL = (TextField) pane.lookup("#internal");
            start_timeL = (TextField) pane.lookup("#start_time");
            // The time field accepts at most 8 characters, the length of HH:mm:ss, and its
            // listener rebuilds typed digits into that pattern.
            setListener(start_timeL, 8);

            parent_idL.setText("" + parent_id);
            // Keeps the editor text in yyyy-MM-dd form, the pattern that calculateEndDate,
            // formatDP and the SQL date filters read; null or empty text maps to no date.
            dp_start.setConverter(new StringConverter<>() {
                final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                @Override
                public String toString(LocalDate date) {
                    if (date != null) {
                        return dateFormatter.format(date);
                    } else {
                        return "";
                    }
                }

                @Override
                public LocalDate fromString(String string) {
                    if (string != null && !string.isEmpty()) {
                        return LocalDate.parse(string, dateFormatter);
                    } else {
                        return null;
                    }
                }
            });
            // Text with a space, such as a pasted date followed by a time, is cut to the part
            // before the space, which fires this listener again with the cut value. A 10-character
            // value has the length of yyyy-MM-dd, and only in creation mode, once formatDP accepts
            // it, do the candidate search and the end-date calculation run.
            dp_start.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue.contains(" ")) {
                    dp_start.getEditor().setText(newValue.split(" ")[0]);
                }
                if (newValue.length() == 10) {
                    if (report == null && formatDP()) {
                        findSimilarReports();
                        calculateEndDate();
                    }
                }
            });
            activity_sector = (ChoiceBox<String>) pane.lookup("#activity_sector");
            // The activity choices come from the "activities" option table through getOptions.
            ObservableList<String> list = FXCollections.observableArrayList(getOptions("activities"));
            activity_sector.setItems(list);
            item_cont = (VBox) ((ScrollPane) pane.lookup("#item_cont")).getContent();
            // The pane's third child holds the action buttons in the order close, delete, update;
            // the handlers below and the removals further down depend on these positions.
            HBox hBox = (HBox) pane.getChildren().get(2);
            ((Node) hBox.getChildren().get(0)).setOnMouseClicked(event -> {
                stage.close();
                stage = null;
            });
            ((Node) hBox.getChildren().get(1)).setOnMouseClicked(event -> {
                // A finalized parent may only be deleted when the role is 1; otherwise a
                // confirmation dialog opens and this window closes.
                if (report.getStatus().equals("Finalized") && ProfileHelper.myRole != 1) {
                    Container.controller.showSnack(LangLoader.texts[605]);
                    return;
                }
                showDeleteParent(parent_id);
                stage.close();
                stage = null;
            });
            ((Node) hBox.getChildren().get(2)).setOnMouseClicked(event -> {
                // A finalized parent cannot be updated by any role; otherwise the fields are
                // checked and saved, and the entered time zone becomes the profile's default.
                if (report.getStatus().equals("Finalized")) {
                    Container.controller.showSnack(LangLoader.texts[606]);
                    return;
                }
                updateParentV2(parent_id);
                ProfileHelper.setTimeZone(timezone.getText());
            });
            // In edit mode the internal note is shown, the children load in the background and
            // setAnswers fills the date, time, time zone and activity on this thread.
            if (report != null) {
                internalL.setText(report.getInternal());
                getChildReportsV2(parent_id);
                setAnswers();
            } else {
                dp_start.getEditor().setText(Container.getNowDate());
                // Index 2 is removed before index 1 so the delete button is still at index 1 when
                // its turn comes; the reverse order would leave the delete button and remove the
                // update button.
                hBox.getChildren().remove(2);
                hBox.getChildren().remove(1);
                if (report == null) {
                    start_timeL.setText("08:00:00");
                }
            }
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Removes the parent from the list and its row from the container at the same index, then in
     * the background deletes the report row, the answers of its two pages and the tag ",<id>A"
     * from every child. Other connected clients and the home log are told of the deletion at once,
     * without waiting for the background work.
     */
    private void deleteParent(int concatID) {
        int idx = parentClass.findIDX(concatID);
        parentClass.reportList.remove(idx);
        parentClass.container.getChildren().remove(idx);
        Thread.startVirtualThread(() -> {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `reports` WHERE id=? limit 1");
                statement.setInt(1, concatID);
                statement.executeUpdate();
            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                // getPageID returns 0 when a page is missing, so the answer delete then targets
                // page id 0.
                int page1 = getPageID(concatID, 1);
                DBHandler.delete("answers", List.of(new Pair("page_id=", page1)), 0);
                int page2 = getPageID(concatID, 2);
                DBHandler.delete("answers", List.of(new Pair("page_id=", page2)), 0);
            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                // The leading comma and trailing "A" bound the id, so the pattern for parent 12
                // matches ",12A" but not ",112A" or ",123A".
                List<WhereSQL> wheres = List.of(new WhereSQL("concat_id like", "%," + concatID + "A%"));
                ResultSet rs = DBHandler.select("reports", List.of("id", "concat_id"), wheres, null, 0, null, 0, true);
                while (rs.next()) {
                    String concat_id = rs.getString("concat_id");
                    // Removing parent 12 from ",12A,15A" leaves ",15A"; a leftover of a single
                    // character is cleared to an empty field.
                    concat_id = concat_id.replace("," + concatID + "A", "");
                    if (concat_id.length() == 1) {
                        concat_id = "";
                    }
                    int report_id = rs.getInt("id");
                    int idx2 = parentClass.findIDX(report_id);
                    // Only children that are present in the loaded list get their in-memory tag
                    // changed; the database row is updated either way.
                    if (idx2 != -1) {
                        parentClass.reportList.get(idx2).setConcat_id(concat_id);
                    }
                    List<Pair<String, Object>> column = List.of(new Pair("concat_id", concat_id));
                    List<Pair<String, Object>> where = List.of(new Pair("id=", report_id));
                    DBHandler.update("reports", column, where, 1, null);
                    Platform.runLater(() -> parentClass.makeUI(idx2, true, false));
                }
                rs.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
        if (AdminHandler.managerIO != null) {
            AdminHandler.managerIO.new SendMessage("L", "RR", concatID + "", null).start();
        }
        if (AdminHandler.officerIO != null) {
            AdminHandler.officerIO.new SendMessage("L", "RR", concatID + "", null).start();
        }
        Container.controller.addHomeLog("RR", concatID + "", null);
    }

    /**
     * Searches, for form types 1, 2 and 3, reviewed version-2 reports with concatenated -1 whose
     * transaction date lies from the picked date through one day later. Each type's rows are
     * grouped by client, beneficiary and on-behalf id, split by the P or E suffix, and rendered as
     * that type's groups.
     */
    private void findSimilarReports() {
        item_cont.getChildren().clear();
        Thread.startVirtualThread(() -> {
            List<String> columns = List.of("id", "formtype_id", "client_id", "benef_id", "behalf_id", "refrence", "internal", "CAD", "date_time_transaction", "concat_id");
            int[] types = new int[]{1, 2, 3};
            for (int t : types) {
                aggregateList = new ArrayList<>();
                List<WhereSQL> wheres = new ArrayList<>(List.of(new WhereSQL("status=", "Reviewed"), new WhereSQL("formtype_id=", t), new WhereSQL("concatenated=", -1), new WhereSQL("Version=", 2)));
                // This condition carries its own placeholder for the picked date; with the next
                // one it selects dates from the picked day through the following day, both ends
                // included.
                wheres.add(new WhereSQL("date_transaction <= DATE_ADD(?, INTERVAL 1 DAY)", dp_start.getEditor().getText(), true));
                wheres.add(new WhereSQL("date_transaction >= ", dp_start.getEditor().getText()));
                try (ResultSet rs = DBHandler.select("reports", columns, wheres, null, 0, null, 0, true)) {
                    while (rs.next()) {
                        String cad = rs.getString("CAD");
                        // An empty CAD text counts as zero so the BigDecimal constructor can parse
                        // it.
                        if (cad.isEmpty()) cad = "0";
                        Aggregate aggregate = new Aggregate(
                                rs.getInt("id"),
                                rs.getString("client_id"),
                                rs.getString("benef_id"),
                                rs.getString("behalf_id"),
                                rs.getString("refrence"),
                                rs.getString("internal"),
                                new BigDecimal(cad),
                                rs.getString("date_time_transaction"),
                                rs.getString("concat_id")
                        );
                        aggregateList.add(aggregate);
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                    // A failed query ends the whole search, so later form types are skipped and
                    // the empty placeholder is not added.
                    return;
                }
                Map<String, List<Aggregate>> clientIdMapP = new HashMap<>();
                Map<String, List<Aggregate>> clientIdMapE = new HashMap<>();
                Map<String, List<Aggregate>> benefIdMapP = new HashMap<>();
                Map<String, List<Aggregate>> benefIdMapE = new HashMap<>();
                Map<String, List<Aggregate>> behalfIdMapP = new HashMap<>();
                Map<String, List<Aggregate>> behalfIdMapE = new HashMap<>();
                // The map order must match choices: client, beneficiary and on-behalf, each as
                // person then entity, giving concat_type 0 to 5.
                List<Map<String, List<Aggregate>>> reportList = List.of(clientIdMapP, clientIdMapE, benefIdMapP, benefIdMapE, behalfIdMapP, behalfIdMapE);
                groupByFieldAndType(aggregateList, Aggregate::getClient_id, clientIdMapP, clientIdMapE);
                groupByFieldAndType(aggregateList, Aggregate::getBenef_id, benefIdMapP, benefIdMapE);
                groupByFieldAndType(aggregateList, Aggregate::getBehalf_id, behalfIdMapP, behalfIdMapE);
                // Each form type queues its own render task, so groups appear in the order of
                // types 1, 2 and 3.
                Platform.runLater(() -> makeReportsUI(reportList, t));
            }
            // Queued after the three render tasks on the same JavaFX queue, so it runs after them
            // and adds the empty-state row only when no group held more than one report.
            Platform.runLater(() -> {
                if (item_cont.getChildren().isEmpty()) {
                    try {
                        HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_empty.fxml");
                        item_cont.getChildren().add(hBox);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
            });
        });
    }

    /**
     * Copies the editor text into the picker value through the converter and returns true only
     * when it yields a date; a null date and a parse exception each show their own message and
     * return false.
     */
    private boolean formatDP() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        try {
            String date = dp_start.getEditor().getText();
            dp_start.setValue(dp_start.getConverter().fromString(date));
            LocalDate start = dp_start.getValue();
            if (start != null) {
                return true;
            } else {
                Container.controller.showSnack(LangLoader.texts[607]);
                return false;
            }
        } catch (Exception e) {
            Container.controller.showSnack(LangLoader.texts[284]);
            return false;
        }
    }

    /**
     * Loads one report by id in the background, makes it current through reset, then opens the
     * window for it on the JavaFX thread; an id with no row does nothing.
     */
    private void getParentReport(int parent_id) {
        Thread.startVirtualThread(() -> {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("Select id, formtype_id, user_id, client_id, benef_id, behalf_id, refrence, CAD, date_transaction, Version, concatenated, internal  from reports where id=? limit 1");
                statement.setInt(1, parent_id);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    Report report = new Report(parent_id, rs.getString("refrence"), rs.getInt("user_id"), rs.getInt("formtype_id"), rs.getString("CAD"), rs.getString("date_transaction"), "", "", rs.getInt("Version"), rs.getInt("concatenated"), rs.getString("internal"));
                    report.setClient_id(rs.getString("client_id"));
                    report.setBenef_id(rs.getString("benef_id"));
                    report.setBehalf_id(rs.getString("behalf_id"));
                    reset(report);
                    Platform.runLater(() -> createConcatStage(parent_id));
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Turns parent tags such as "", "12A", "15A" into the SQL list "(12,15)" by skipping empty
     * entries, dropping each trailing "A" and then the final comma, and loads those reports for a
     * chooser. The row limit equals the length of the tag array.
     */
    private void getAllParents(String[] ids) {
        Thread.startVirtualThread(() -> {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            for (String concat : ids) {
                if (!concat.isEmpty())
                    builder.append(concat, 0, concat.length() - 1).append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("Select id,formtype_id,concatenated, refrence, internal, CAD, date_time_transaction from reports where id IN " + builder + " limit " + ids.length);
                ResultSet rs = statement.executeQuery();
                List<Aggregate> aggregates = new ArrayList<>();
                while (rs.next()) {
                    String cad = rs.getString("CAD");
                    if (cad.isEmpty()) cad = "0";
                    Aggregate aggregate = new Aggregate(
                            rs.getInt("id"),
                            "",
                            "",
                            "",
                            rs.getString("refrence"),
                            rs.getString("internal"),
                            new BigDecimal(cad),
                            rs.getString("date_time_transaction"),
                            ""
                    );
                    // The parent's concatenated value is kept as aggre_type so MakeUIParents can
                    // title each row with the choices entry at that index.
                    aggregate.setAggre_type(rs.getInt("concatenated"));
                    aggregates.add(aggregate);
                }
                Platform.runLater(() -> MakeUIParents(aggregates));
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Lists candidate parents in their own window; clicking a row closes it and opens that parent
     * through getParentReport. This window is held in a local variable, so the stage field is
     * unaffected, and even positions (first, third row) get the striped background.
     */
    private void MakeUIParents(List<Aggregate> aggregates) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_select_concat.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            StackPane nav_close = (StackPane) pane.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());

            // The fourth child of the pane is the scroll pane whose content holds the rows.
            VBox item_cont = (VBox) ((ScrollPane) pane.getChildren().get(3)).getContent();
            item_cont.getChildren().clear();
            try {
                for (int idx = 0; idx < aggregates.size(); idx++) {
                    Aggregate aggregate = aggregates.get(idx);
                    HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_select_concat.fxml");
                    if (idx % 2 == 0) {
                        hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;"));
                    }
                    // The row's labels sit at the even child positions 0 to 10 of the row layout.
                    Label IDL = (Label) hBox.getChildren().get(0);
                    Label ReferenceL = (Label) hBox.getChildren().get(2);
                    Label InternalL = (Label) hBox.getChildren().get(4);
                    Label CADL = (Label) hBox.getChildren().get(6);
                    Label TypeL = (Label) hBox.getChildren().get(8);
                    Label DateL = (Label) hBox.getChildren().get(10);
                    IDL.setText(aggregate.getId() + "");
                    ReferenceL.setText(aggregate.getReference());
                    InternalL.setText(aggregate.getInternal());
                    CADL.setText(parentClass.formatMoney(aggregate.getCad()));
                    TypeL.setText(choices[aggregate.getAggre_type()]);
                    DateL.setText(aggregate.getDate_time());
                    hBox.setOnMouseClicked(event -> {
                        stage.close();
                        getParentReport(aggregate.getId());
                    });
                    item_cont.getChildren().add(hBox);
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Loads every report tagged with this parent and groups it only by the party field the
     * parent's concatenated value names: 0 and 1 client, 2 and 3 beneficiary, anything else
     * on-behalf. Rendering uses the parent's form type; since report is a parent here,
     * makeReportHeader omits generate buttons, and a group with a single child is not shown
     * because makeReportsUI needs more than one.
     */
    private void getChildReportsV2(int parent_id) {
        aggregateList = new ArrayList<>();
        Thread.startVirtualThread(() -> {
            final List<String> columns = List.of("id", "formtype_id", "client_id", "benef_id", "behalf_id", "refrence", "internal", "CAD", "date_time_transaction", "concat_id");
            try (ResultSet rs = DBHandler.select("reports", columns, List.of(new WhereSQL("concat_id like ", "%," + parent_id + "A%")), null, 0, null, 0, true)) {
                while (rs.next()) {
                    String cad = rs.getString("CAD");
                    if (cad.isEmpty()) cad = "0";
                    aggregateList.add(new Aggregate(
                            rs.getInt("id"),
                            rs.getString("client_id"),
                            rs.getString("benef_id"),
                            rs.getString("behalf_id"),
                            rs.getString("refrence"),
                            rs.getString("internal"),
                            new BigDecimal(cad),
                            rs.getString("date_time_transaction"),
                            rs.getString("concat_id")
                    ));
                }
            } catch (Exception e) {
                Logger.log(true, e);
                return;
            }
            Map<String, List<Aggregate>> clientIdMapP = new HashMap<>();
            Map<String, List<Aggregate>> clientIdMapE = new HashMap<>();
            Map<String, List<Aggregate>> benefIdMapP = new HashMap<>();
            Map<String, List<Aggregate>> benefIdMapE = new HashMap<>();
            Map<String, List<Aggregate>> behalfIdMapP = new HashMap<>();
            Map<String, List<Aggregate>> behalfIdMapE = new HashMap<>();
            List<Map<String, List<Aggregate>>> reportList = List.of(clientIdMapP, clientIdMapE, benefIdMapP, benefIdMapE, behalfIdMapP, behalfIdMapE);
            switch (report.getConcatenated()) {
                case 0, 1:
                    groupByFieldAndType(aggregateList, Aggregate::getClient_id, clientIdMapP, clientIdMapE);
                    break;
                case 2, 3:
                    groupByFieldAndType(aggregateList, Aggregate::getBenef_id, benefIdMapP, benefIdMapE);
                    break;
                default:
                    groupByFieldAndType(aggregateList, Aggregate::getBehalf_id, behalfIdMapP, behalfIdMapE);
            }
            Platform.runLater(() -> {
                // If the window was closed while the query ran, it is rebuilt before the groups
                // are drawn.
                if (stage == null) {
                    createConcatStage(parent_id);
                }
                item_cont.getChildren().clear();
                makeReportsUI(reportList, report.getForm_type());
            });
        });
    }

    /**
     * Reads the first column of every row of option_table into a list; a single name gets an empty
     * entry added after it, and a null or empty table name or a failed query returns whatever was
     * collected, possibly nothing.
     */
    private List<String> getOptions(String option_table) {
        List<String> names = new ArrayList<>();
        if (option_table != null && !option_table.isEmpty()) {
            try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select " + DBHandler.name_field + " from " + option_table + " where 1");
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                if (names.size() == 1) {
                    names.add("");
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
            return names;
        }
        return names;
    }

    /**
     * Gives the code shown in group titles; any form type other than 1, 2 or 3 falls back to
     * "STR".
     */
    public String getType(int type) {
        String s;
        switch (type) {
            case 1 -> s = "EFTI";
            case 2 -> s = "EFTO";
            case 3 -> s = "LCTR";
            default -> s = "STR";
        }
        return s;
    }

    /**
     * Adds each item under every id its field lists, so an item whose field is "12P,7E" lands in
     * mapP under "12P" and in mapE under "7E". Ids ending in neither P nor E are dropped, and null
     * or empty fields add nothing.
     */
    public void groupByFieldAndType(List<Aggregate> items, Function<Aggregate, String> fieldExtractor, Map<String, List<Aggregate>> mapP, Map<String, List<Aggregate>> mapE) {
        for (Aggregate item : items) {
            List<String> ids = extractIds(fieldExtractor.apply(item));
            for (String id : ids) {
                if (id.endsWith("P")) {
                    mapP.computeIfAbsent(id, k -> new ArrayList<>()).add(item);
                } else if (id.endsWith("E")) {
                    mapE.computeIfAbsent(id, k -> new ArrayList<>()).add(item);
                }
            }
        }
    }

    /**
     * Creates a parent for one group: checks activity, time zone and start time, refuses a second
     * parent with the same party id, concat_type and date, inserts the parent with the summed CAD,
     * tags each child with ",<parent id>A", writes two answer pages for form types 1 to 3, then
     * sets the reference and shows the new parent at the top of the list.
     */
    private void generateParentV2(int concat_type, String common_id, List<Aggregate> report_list, int form_type, Button generate) {
        // The sum is exact until stored; for example 10.005 and 5 give 15.005, saved as "15.01"
        // after rounding half up to two decimals.
        BigDecimal totalCad = BigDecimal.ZERO;
        for (Aggregate item : report_list) {
            totalCad = totalCad.add(item.getCad());
        }

        if (activity_sector.getSelectionModel().getSelectedIndex() == -1) {
            Container.controller.showSnack(LangLoader.texts[608]);
            return;
        }
        if (timezone.getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[609]);
            return;
        }
        if (start_timeL.getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[610]);
            return;
        }
        int aggre_type;
        // Person and entity variants of the same party share one value, which is only saved as an
        // answer and plays no part in which field is matched.
        switch (concat_type) {
            case 0, 1 -> aggre_type = 1;
            case 2, 3 -> aggre_type = 0;
            case 4, 5 -> aggre_type = 3;
            default -> aggre_type = -1;
        }
        Container.controller.showWait();
        BigDecimal finalTotalCad = totalCad;
        Thread.startVirtualThread(()->{
            try {
                List<WhereSQL>wheres=new ArrayList<>();
                switch (concat_type){
                    case 0,1->{
                        wheres.add(new WhereSQL("client_id=",common_id));
                    }
                    case 2,3->{
                        wheres.add(new WhereSQL("benef_id=",common_id));
                    }
                    default -> {
                        wheres.add(new WhereSQL("behalf_id=",common_id));
                    }
                }
                wheres.add(new WhereSQL("concatenated=",concat_type));
                wheres.add(new WhereSQL("date_transaction=",dp_start.getEditor().getText()));
                ResultSet rs=DBHandler.select("reports",List.of("id"),wheres,null,1,null,0,true);
                // An existing parent for the same party, type and date disables the button and
                // gives it the same text used after a successful creation, so no duplicate is
                // inserted.
                if(rs.next()){
                    Container.controller.showSnack(LangLoader.texts[611]);
                    Platform.runLater(()->{
                        generate.setDisable(true);
                        generate.setText(LangLoader.texts[612]);
                        Container.controller.dismissWait();
                    });
                    return;
                }
                rs.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // Start date and time joined by a space; the answers store it with the space replaced
            // by "T".
            String timestamp = dp_start.getEditor().getText() + " " + start_timeL.getText();
            int report_id = 0;
            try {
                List<Pair<String,Object>>pairs=new ArrayList<>();
                pairs.add(new Pair<>("formtype_id", form_type));
                pairs.add(new Pair<>("sa_currency",""));
                pairs.add(new Pair<>("ca_currency",""));
                pairs.add(new Pair<>("amount","0.00"));
                pairs.add(new Pair<>("CAD",finalTotalCad.setScale(2, RoundingMode.HALF_UP).toPlainString()));
                pairs.add(new Pair<>("date_transaction",dp_start.getEditor().getText()));
                pairs.add(new Pair<>("time_transaction",start_timeL.getText()));
                pairs.add(new Pair<>("date_time_transaction",timestamp));
                pairs.add(new Pair<>("user_id",ProfileHelper.myID));
                pairs.add(new Pair<>("Version", 2));
                pairs.add(new Pair<>("internal",internalL.getText()));
                pairs.add(new Pair<>("concatenated", concat_type));
                switch (concat_type) {
                    case 0, 1 -> {
                        pairs.add(new Pair<>("client_id", common_id));
                    }
                    case 2, 3 -> {
                        pairs.add(new Pair<>("benef_id", common_id));
                    }
                    default -> {
                        pairs.add(new Pair<>("behalf_id", common_id));
                    }
                }
                // If the insert fails, the wait indicator is hidden and nothing else is written,
                // so no child gets tagged.
                report_id=DBHandler.insertReturnID("reports",pairs,null);
            } catch (Exception e) {
                Logger.log(true, e);
                Platform.runLater(() -> Container.controller.dismissWait());
                return;
            }
            for (Aggregate item : report_list) {
                String concat_id="";
                try(ResultSet rs= DBHandler.select("reports",List.of("concat_id"),List.of(new WhereSQL("id=",item.getId())),null,1,null,0,true)){
                    if(rs.next()){
                        concat_id=rs.getString("concat_id");
                    }
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                // A child with no tags gets ",<id>A"; one already tagged ",12A" with new parent 20
                // becomes ",12A,20A", so a report can belong to several parents.
                if (concat_id != null) {
                    concat_id = concat_id + "," + report_id + "A";
                } else {
                    concat_id = "," + report_id + "A";
                }
                try {
                    List<Pair<String,Object>>columns=new ArrayList<>();
                    List<Pair<String,Object>>wheres=new ArrayList<>();
                    columns.add(new Pair<>("concat_id",concat_id));
                    wheres.add(new Pair<>("id=",item.getId()));
                    DBHandler.update("reports",columns,wheres,1,null);
                    int idx = parentClass.findIDX(item.getId());
                    if (idx != -1) {
                        parentClass.reportList.get(idx).setConcat_id(concat_id);
                        Platform.runLater(() -> {
                            parentClass.makeUI(idx, true, false);
                        });
                    }
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            }
            // Stays 0 for form types other than 1 to 3, where no pages or answers are written and
            // updateReferenceID later targets page 0.
            int page_id1=0;
            // Form type 3 saves the same values as types 1 and 2 under its own form ids: part 1
            // gets aggre_type, start, end, time zone and activity, part 2 the internal note.
            if (form_type == 3) {
                List<Pair<String,Object>>columns=new ArrayList<>();
                columns.add(new Pair<>("report_id",report_id));
                columns.add(new Pair<>("orders",0));
                columns.add(new Pair<>("form_part",1));
                int page_id2=0;
                try {
                    page_id1=DBHandler.insertReturnID("report_pages",columns,null);
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                saveAnswer(485,aggre_type,page_id1);
                String timez = timestamp.replace(" ", "T");
                saveAnswer(487,timez,page_id1);
                String timez2 = end_date.replace(" ", "T");
                saveAnswer(488,timez2,page_id1);
                saveAnswer(486,timezone.getText(),page_id1);
                saveAnswer(497,activity_sector.getSelectionModel().getSelectedItem(),page_id1);
                try {
                    // The column list is reused and only its form_part entry at index 2 is
                    // swapped, creating the second page for the same report.
                    columns.set(2,new Pair<>("form_part",2));
                    page_id2=DBHandler.insertReturnID("report_pages",columns,null);
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                saveAnswer(633,internalL.getText(),page_id2);
            } else if (form_type == 1 || form_type == 2) {
                List<Pair<String,Object>>columns=new ArrayList<>();
                columns.add(new Pair<>("report_id",report_id));
                columns.add(new Pair<>("orders",0));
                columns.add(new Pair<>("form_part",1));
                int page_id2=0;
                try {
                    page_id1=DBHandler.insertReturnID("report_pages",columns,null);
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                saveAnswer(749,aggre_type,page_id1);
                String timez = timestamp.replace(" ", "T");
                saveAnswer(750,timez,page_id1);
                String timez2 = end_date.replace(" ", "T");
                saveAnswer(751,timez2,page_id1);
                saveAnswer(752,timezone.getText(),page_id1);
                saveAnswer(756,activity_sector.getSelectionModel().getSelectedItem(),page_id1);
                try {
                    columns.set(2,new Pair<>("form_part",2));
                    page_id2=DBHandler.insertReturnID("report_pages",columns,null);
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                saveAnswer(764,internalL.getText(),page_id2);
            }
            int finalReport_id = report_id;
            int finalPage_id = page_id1;
            Platform.runLater(() -> {
                generate.setDisable(true);
                generate.setText(LangLoader.texts[612]);
                // updateReferenceID runs here on the JavaFX thread and finishes its database
                // writes before the report is built; its return value becomes the shown reference.
                Report report = new Report(
                        finalReport_id,
                        updateReferenceID(finalReport_id, finalPage_id, form_type),
                        ProfileHelper.myID,
                        form_type,
                        finalTotalCad.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        dp_start.getEditor().getText(),
                        Container.getFullNOW(),
                        Container.getFullNOW(),
                        2,
                        concat_type,
                        internalL.getText()
                );
                switch (concat_type) {
                    case 0, 1 -> {
                        report.setClient_id(common_id);
                    }
                    case 2, 3 -> {
                        report.setBenef_id(common_id);
                    }
                    default -> {
                        report.setBehalf_id(common_id);
                    }
                }
                // The new parent goes to index 0 of the list and is drawn there.
                parentClass.reportList.add(0, report);
                parentClass.makeUI(0, false,true);
                Container.controller.dismissWait();
            });
        });
    }

    /**
     * Returns the id of the report's page for form_part, or 0 when there is none or the query
     * fails; callers pass that 0 on unchanged.
     */
    private int getPageID(int report_id, int form_part) {
        List<WhereSQL> wheres = new ArrayList<>();
        wheres.add(new WhereSQL("report_id=", report_id));
        wheres.add(new WhereSQL("form_part=", form_part));
        int page_id = 0;
        try {
            ResultSet rs = DBHandler.select("report_pages", List.of("id"), wheres, null, 1, null, 0, true);
            if (rs.next()) {
                page_id = rs.getInt("id");
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        return page_id;
    }

    /**
     * Walks the six maps in choices order and draws a header for each key with more than one
     * report, so a party id seen on a single report is never offered for grouping.
     */
    private void makeReportsUI(List<Map<String, List<Aggregate>>> reportList, int form_type) {
        totalCadL.requestFocus();
        for (int i = 0; i < reportList.size(); i++) {
            Map<String, List<Aggregate>> map = reportList.get(i);
            for (String key : map.keySet()) {
                if (map.get(key).size() > 1) {
                    makeReportHeader(choices[i], map.get(key), i, key, form_type);
                }
            }
        }
    }

    /**
     * Draws one group: for concat_type 0, form type 1 and id "12P" the title reads
     * "Conductor-Person(EFTI): 12P". The generate button is bound to this group's own list and id,
     * and is removed when an existing parent is shown.
     */
    private void makeReportHeader(String title, List<Aggregate> reportList, int concat_type, String common_id, int form_type) {
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_concat_header.fxml");
            HBox hBox = (HBox) vBox.getChildren().get(0);
            Label titleL = (Label) hBox.getChildren().get(0);
            if (report == null || report.getConcatenated() < 0) {
                Button generate = (Button) hBox.getChildren().get(1);
                generate.setOnMouseClicked(event -> {
                    generateParentV2(concat_type, common_id, reportList, form_type, generate);
                });
            } else {
                hBox.getChildren().remove(1);
            }
            titleL.setText(title + "(" + getType(form_type) + "): " + common_id);
            for (Aggregate item : reportList) {
                makeReportRow(vBox, item);
            }
            item_cont.getChildren().add(vBox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * row_cont already holds the header, so the first data row sees size 1 and stays plain while
     * the second sees 2 and gets the striped background.
     */
    private void makeReportRow(VBox row_cont, Aggregate aggregate) {
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_aggregate.fxml");
            if (row_cont.getChildren().size() % 2 == 0) {
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;"));
            }
            Label IDL = (Label) hBox.getChildren().get(0);
            Label ReferenceL = (Label) hBox.getChildren().get(2);
            Label InternalL = (Label) hBox.getChildren().get(4);
            HBox ClientL = (HBox) hBox.getChildren().get(6);
            HBox BeneficiaryL = (HBox) hBox.getChildren().get(8);
            Label CADL = (Label) hBox.getChildren().get(10);
            Label H24L = (Label) hBox.getChildren().get(12);
            Label DateL = (Label) hBox.getChildren().get(14);
            IDL.setText(aggregate.getId() + "");
            ReferenceL.setText(aggregate.getReference());
            InternalL.setText(aggregate.getInternal());
            // Party cells are filled only for non-empty ids; a click opens the item options and is
            // consumed so it goes no further up the layout.
            if(aggregate.getClient_id()!=null&&!aggregate.getClient_id().isEmpty()) {
                ClientL.setOnMouseClicked(event -> {
                    parentClass.showItemOption(aggregate.getClient_id(), 0.00, true);
                    event.consume();
                });
                Label client_id = (Label) ClientL.getChildren().get(1);
                if (parentClass.isMultipleID(aggregate.getClient_id())) {
                    client_id.setText(LangLoader.texts[473]);
                    ((ImageView) ClientL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                } else {
                    // A single id has its first and last characters dropped for display, and its
                    // last character picks the person icon for "P" or the entity icon otherwise.
                    client_id.setText(aggregate.getClient_id().substring(1,aggregate.getClient_id().length()-1));
                    Image img;
                    if (aggregate.getClient_id().endsWith("P")) {
                        img = new Image("elvitia/resource/person_selected.png");
                    } else {
                        img = new Image("elvitia/resource/entity_selected.png");
                    }
                    ((ImageView) ClientL.getChildren().get(0)).setImage(img);
                }
            }
            if(aggregate.getBenef_id()!=null&&!aggregate.getBenef_id().isEmpty()) {
                BeneficiaryL.setOnMouseClicked(event -> {
                    parentClass.showItemOption(aggregate.getBenef_id(), 0.00, false);
                    event.consume();
                });
                Label benef_id = (Label) BeneficiaryL.getChildren().get(1);
                if (parentClass.isMultipleID(aggregate.getBenef_id())) {
                    benef_id.setText(LangLoader.texts[473]);
                    ((ImageView) BeneficiaryL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                } else {
                    benef_id.setText(aggregate.getBenef_id().substring(1,aggregate.getBenef_id().length()-1));
                    Image img;
                    if (aggregate.getBenef_id().endsWith("P")) {
                        img = new Image("elvitia/resource/person_selected.png");
                    } else {
                        img = new Image("elvitia/resource/entity_selected.png");
                    }
                    ((ImageView) BeneficiaryL.getChildren().get(0)).setImage(img);
                }
            }
            CADL.setText(parentClass.formatMoney(aggregate.getCad()));
            String ids = aggregate.getConcat_id();
            if (ids != null && !ids.isEmpty()) {
                // Tags become readable: ",12A,15A" turns into "12A,15A", then "12, 15A", then "12,
                // 15".
                ids = ids.substring(1).replace("A,", ", ").replace("A", "");
            }
            H24L.setText(ids);
            DateL.setText(aggregate.getDate_time());
            row_cont.getChildren().add(hBox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Makes report current and recomputes the end date from whatever the controls already hold;
     * called before createConcatStage so the window opens in edit mode.
     */
    public void reset(Report report) {
        this.report = report;
        calculateEndDate();
    }


    /**
     * Reads the parent's first page and restores the start date and time, time zone and activity
     * from its answers, using the form ids of types 1 and 2 or those of type 3. The date picker is
     * disabled after restoring so the start date cannot change, and setting the time fires the
     * time listener, which recalculates end_date. With no page found the controls keep their
     * values.
     */
    private void setAnswers() {
        List<WhereSQL> wheres = new ArrayList<>();
        wheres.add(new WhereSQL("report_id=", report.getId()));
        wheres.add(new WhereSQL("form_part=", 1));
        int page_id1 = 0;
        try {
            ResultSet rsP = DBHandler.select("report_pages", List.of("id"), wheres, null, 1, null, 0, true);
            if (rsP.next()) {
                page_id1 = rsP.getInt("id");
            }
            ResultSet rsa = DBHandler.select("answers", List.of("form_id", "answer"), List.of(new WhereSQL("page_id=", page_id1)), null, 0, null, 0, true);
            if (page_id1 > 0) {
                if (report.getForm_type() == 1 || report.getForm_type() == 2) {
                    while (rsa.next()) {
                        int form_id = rsa.getInt("form_id");
                        switch (form_id) {
                            case 750:
                                // The start is stored as date, "T", time, so the split yields the
                                // date and the time parts.
                                String[] date = rsa.getString("answer").split("T");
                                dp_start.getEditor().setText(date[0]);
                                dp_start.setDisable(true);
                                start_timeL.setText(date[1]);
                                break;
                            case 752:
                                timezone.setText(rsa.getString("answer"));
                                break;
                            case 756:
                                activity_sector.getSelectionModel().select(rsa.getString("answer"));
                                break;

                        }
                    }
                } else if (report.getForm_type() == 3) {
                    while (rsa.next()) {
                        int form_id = rsa.getInt("form_id");
                        switch (form_id) {
                            case 487:
                                String[] date = rsa.getString("answer").split("T");
                                dp_start.getEditor().setText(date[0]);
                                dp_start.setDisable(true);
                                start_timeL.setText(date[1]);
                                break;
                            case 486:
                                timezone.setText(rsa.getString("answer"));
                                break;
                            case 497:
                                activity_sector.getSelectionModel().select(rsa.getString("answer"));
                                break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Keeps the field in HH:mm:ss form as the user types and recalculates the end date on each
     * valid value. Colons are removed and the digits rebuilt: "0830" becomes "08:30:00", "25"
     * becomes "23:", "083" becomes "08:3", and seconds always become 00, so "083015" gives
     * "08:30:00". Each setText fires the listener again, which then finds a valid value and only
     * recalculates.
     */
    private void setListener(TextField textField, int max_char) {
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            String text = textField.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            // Longer text is reported with the limit and cut to max_char before it is rebuilt.
            if (text.length() > max_char) {
                Container.controller.showSnack(LangLoader.texts[481] + "\nMax size: " + max_char + "\nText is: " + text);
                text = text.substring(0, max_char);
            }

            if (!text.matches("^([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$")) { // Match HH:mm:ss
                text = text.replaceAll(":", "");
                String formatted = "";
                try {
                    int hour = Container.parseInt(text.substring(0, Math.min(2, text.length())));
                    if (text.length() > 1) {
                        if (hour > 23) {
                            hour = 23;
                        }
                        if (hour < 0) {
                            hour = 0;
                        }
                        formatted += (hour < 10 ? "0" + hour : hour) + ":";
                    } else {
                        formatted = text;
                    }

                    if (text.length() > 2) {
                        int minute = Container.parseInt(text.substring(2, Math.min(4, text.length())));
                        if (text.length() > 3) {
                            if (minute > 59) {
                                minute = 59;
                            }
                            if (minute < 0) {
                                minute = 0;
                            }
                            formatted += (minute < 10 ? "0" + minute : minute) + ":00";
                        } else {
                            formatted += minute;
                        }
                    }

                    textField.setText(formatted);
                    calculateEndDate();
                } catch (NumberFormatException e) {
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH");
                    LocalDateTime now = LocalDateTime.now();
                    textField.setText(dtf.format(now) + ":00:00");
                }
            } else {
                calculateEndDate();
            }
        });

        // On losing focus, any non-empty value that is not 8 characters long, such as a partial
        // "08:3", is replaced by the current hour with zero minutes and seconds.
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            String text = textField.getText();
            if (newValue) {
                return;
            }
            if (!text.isEmpty() && text.length() != 8) {
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH");
                LocalDateTime now = LocalDateTime.now();
                textField.setText(dtf.format(now) + ":00:00");
            }
        });
    }

    /**
     * Confirmation dialog for deleting a parent; only OK calls deleteParent, after closing the
     * dialog.
     */
    private void showDeleteParent(int concatID) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                stage.close();
                deleteParent(concatID);
            });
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
     * Inserts one answer row for the page and form id; a failure is logged and the caller carries
     * on with the next answer.
     */
    private void saveAnswer(int form_id, Object value, int page_id) {
        try {
            List<Pair<String,Object>>pairs=new ArrayList<>();
            pairs.add(new Pair<>("page_id",page_id));
            pairs.add(new Pair<>("form_id",form_id));
            pairs.add(new Pair<>("answer",value));
            DBHandler.insert("answers",pairs);
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Rewrites the answer for the page and form id without inserting, so an answer row that does
     * not exist stays missing.
     */
    private void updateAnswer(int page_id, int form_id, Object value) {
        try {
            List<Pair<String,Object>>pairs=new ArrayList<>();
            List<Pair<String,Object>>wheres=new ArrayList<>();
            pairs.add(new Pair<>("answer",value));
            wheres.add(new Pair<>("page_id=",page_id));
            wheres.add(new Pair<>("form_id=",form_id));
            DBHandler.update("answers",pairs,wheres,1,null);
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Checks the same three fields as generateParentV2, closes the window and, in the background,
     * rewrites the start, end, time zone, activity and internal-note answers on pages found
     * through getPageID, then updates the listed report's timestamp, update time and note and
     * redraws its row. Children, total CAD and party id stay as they were.
     */
    private void updateParentV2(int report_id) {
        if (activity_sector.getSelectionModel().getSelectedIndex() == -1) {
            Container.controller.showSnack(LangLoader.texts[608]);
            return;
        }
        if (timezone.getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[609]);
            return;
        }
        if (start_timeL.getText().isEmpty()) {
            Container.controller.showSnack(LangLoader.texts[610]);
            return;
        }
        // The window closes before the background save, but its controls keep their values, which
        // the thread still reads.
        stage.close();
        stage = null;
        Container.controller.showWait();
        Thread.startVirtualThread(()->{
            if (report.getForm_type() == 3) {
                int page_id2 = 0;
                int page_id1 = getPageID(report_id, 1);
                String timez = (dp_start.getEditor().getText() + "T" + start_timeL.getText());
                updateAnswer(page_id1, 487, timez);
                String timez2 = end_date.replace(" ", "T");
                updateAnswer(page_id1, 488, timez2);
                updateAnswer(page_id1, 486, timezone.getText());
                updateAnswer(page_id1, 497, activity_sector.getSelectionModel().getSelectedItem());
                page_id2 = getPageID(report_id, 2);
                updateAnswer(page_id2, 633, internalL.getText());
            } else if (report.getForm_type() == 1 || report.getForm_type() == 2) {
                int page_id1 = 0;
                int page_id2 = 0;
                page_id1 = getPageID(report_id, 1);
                String timez = dp_start.getEditor().getText() + "T" + start_timeL.getText();
                updateAnswer(page_id1, 750, timez);
                String timez2 = end_date.replace(" ", "T");
                updateAnswer(page_id1, 751, timez2);
                updateAnswer(page_id1, 752, timezone.getText());
                updateAnswer(page_id1, 756, activity_sector.getSelectionModel().getSelectedItem());
                page_id2 = getPageID(report_id, 2);
                updateAnswer(page_id2, 764, internalL.getText());
            }
            int idx = parentClass.findIDX(report_id);
            if (idx != -1) {
                Report report1 = parentClass.reportList.get(idx);
                report1.setTimestamp_of_transaction(dp_start.getEditor().getText() + " " + start_timeL.getText());
                report1.setUpdated_at(Container.getFullNOW());
                report1.setInternal(internalL.getText());
                parentClass.reportList.set(idx, report1);
                Platform.runLater(()->parentClass.makeUI(idx, true,false));
            }
            Platform.runLater(()->Container.controller.dismissWait());
        });
    }

    /**
     * Builds the reference as a prefix plus the report id, so report 20 of form type 3 gives
     * "LCTR20", writes it to the report and to the reference answer on page_id. Form types 1 and 2
     * both use the "EFTI" prefix, other types get no prefix, and any failure returns an empty
     * string.
     */
    private String updateReferenceID(int report_id, int page_id, int form_type) {
        try {
            String ftype = "";
            int reference_form_id = 0;
            switch (form_type) {
                case 1:
                case 2:
                    ftype = "EFTI";
                    reference_form_id = 755;
                    break;
                case 3:
                    ftype = "LCTR";
                    reference_form_id = 484;
                    break;
            }
            String reference = ftype + report_id;
            PreparedStatement statement1 = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `refrence`=? where `id`=? limit 1");
            statement1.setString(1, reference);
            statement1.setInt(2, report_id);
            statement1.executeUpdate();

            PreparedStatement statement2 = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
            statement2.setString(1, reference);
            statement2.setInt(2, reference_form_id);
            statement2.setInt(3, page_id);
            // executeUpdate returns the number of changed rows; 0 means the reference answer does
            // not exist yet, so it is inserted instead.
            if (statement2.executeUpdate() == 0) {
                saveAnswer(reference_form_id, reference, page_id);
            }
            return reference;
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }
}
