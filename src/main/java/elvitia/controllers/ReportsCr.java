/*
 * Shows the reports table ten rows per page and lets the user filter, sort, search, link, copy,
 * delete and send reports to the reporting API. Filter state is kept in string fields: the date
 * range, col_name1 with its bind values, cb_type, user_id, order_by and asc. makePagination and
 * getReportOBJ both splice those fields into SQL, so every filter change ends with a call to
 * makePagination. Its page factory calls getReports, which fills reportList on a virtual thread
 * and then builds one row per report through makeTable and makeUI on the FX thread. Later
 * single-row edits call makeUI with a list index, which relies on the container's children staying
 * in the same order as reportList. Sending builds JSON with a per-form-type builder, writes it
 * under a Jsons folder, posts it through ApiHandler and sets the report's status from the
 * response.
 */
package elvitia.controllers;

import elvitia.JS_API.ApiHandler;
import elvitia.JS_API.JSAGEFT;
import elvitia.JS_API.JSAGLCTR;
import elvitia.JS_API.JSEFT;
import elvitia.JS_API.JSLCTR;
import elvitia.JS_API.JSSTR;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.APIResp;
import elvitia.model.APIRule;
import elvitia.model.Client;
import elvitia.model.Report;
import elvitia.report_utilities.BackupReport;
import elvitia.report_utilities.CheckFinalizeReport;
import elvitia.report_utilities.CopyReport;
import elvitia.report_utilities.H24Handler;
import elvitia.report_utilities.Recalculation;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.statics.Rules;
import elvitia.utility.BulkIMPReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * The constructor loads the layout and wires every control, so no other method works until it has
 * run; the node is the FXML root given to the loader.
 */
public class ReportsCr extends VBox {
    /**
     * Holds exactly one row node per report in reportList, in the same order, because makeUI
     * replaces rows by list index.
     */
    public VBox container;
    public Pagination pagination;
    /**
     * Set from outside and consumed by checkRefresh, which rebuilds the list once and clears the
     * flag.
     */
    public boolean should_refresh;
    /**
     * Replaced as a whole by getReportOBJ: usually the current page of at most ten reports, but
     * the full filtered set while submitFinalized runs.
     */
    public List<Report> reportList;

    Parent parent;
    DatePicker dp_start, dp_end;
    TextField search_field;
    MyLabel def_reset;
    ChoiceBox<String> clientBox, choice_column;
    /**
     * Created lazily on the first row built and shared by every row's status ChoiceBox.
     */
    ObservableList<String> statues;

    /**
     * With the defaults, the wide date range and empty fragments apply no filter, and rows are
     * ordered by id descending. col_name1 is an SQL fragment with zero, one or two "?"
     * placeholders filled from col_value1 and col_value2; col_value2 is bound only when col_value1
     * is non-empty. cb_type is a fixed fragment from the client-type box, and user_id restricts
     * role 3 to its own rows.
     */
    String start_date = "2000-01-01", end_date = "2080-01-01", order_by = "id", asc = "desc", col_name1 = "",
            col_value1 = "", col_value2 = "", cb_type = "", user_id;
    /**
     * While true, the three choice-box listeners return at once, so a reset that reselects every
     * box rebuilds the list once instead of once per box.
     */
    boolean isResetting = false;
    /**
     * curr_page is the page index last loaded; -1 makes the next page-factory call reload.
     * notify_refresh counts pending notices shown on the reset label.
     */
    int curr_page = -1, notify_refresh;

    public ReportsCr(){
        try {
            // The loader is given this node, so the FXML content belongs to this VBox; on a load
            // failure the constructor logs and returns before any lookup is done.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_reports.fxml",this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }

        // Role 3 gets a user_id fragment appended to every list and count query, so those users
        // only see reports they created; other roles get an empty fragment.
        if (ProfileHelper.myRole == 3){
            user_id = " AND user_id=" + ProfileHelper.myID+" ";
        }else {
            user_id = "";
        }
        // The report rows live inside the #report_scroll ScrollPane, so rows are added to its
        // content VBox rather than to the ScrollPane.
        container = (VBox) ((ScrollPane)parent.lookup("#report_scroll")).getContent();
        findNodes();
    }


    public void checkRefresh() {
        if (should_refresh) {
            // The flag is cleared before the rebuild, so repeated checks after a single request
            // trigger only one reload.
            should_refresh = false;
            makePagination();
        }
    }

    private void addTrans(){
        Container.controller.goAddReport();
    }

    /**
     * Puts the text on the system clipboard and confirms with the main controller's tooltip
     * attached to the clicked node.
     */
    private void copyText(String text, Node node) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        Container.controller.makeToolTip(node, "Text Copied");
    }

    /**
     * Used from separate dialog stages; the confirmation popup is placed and hidden here by hand.
     */
    private void copyText(String text, Node node, Stage stage) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);

        Popup popup = new Popup();
        popup.setAutoFix(true);
        popup.setAutoHide(true);
        VBox tooltipUI = new VBox();
        try {
            // If the tooltip layout fails to load, the empty VBox created above is kept.
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/tooltip.fxml");
        } catch (IOException exc) {
            Logger.log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
        Label title = (Label) tooltipUI.getChildren().get(0);
        title.setText(LangLoader.texts[420]);
        popup.getContent().add(tooltipUI);

        // The popup hides as soon as the pointer leaves the copied node.
        node.setOnMouseExited(event -> popup.hide());
        // Popup.show takes screen coordinates, so the node's bounds in its scene are offset by the
        // owning stage's X and Y, placing the popup at the node's right edge.
        Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
        popup.show(node, boundsInScene.getMaxX() + stage.getX(), boundsInScene.getMinY() + stage.getY());
    }

    /**
     * Permission checks run in order before the confirmation dialog opens. Role 3 may delete only
     * its own reports, and only while they are "Not checked". A "Finalized" report needs role 1, a
     * "Submitted" report is never deleted, and a report that is being submitted is ignored without
     * a message.
     */
    private void deleteReport(Report report, HBox vBox){
        if (ProfileHelper.myRole == 3) {
            if (report.getUser_id() != ProfileHelper.myID || !report.getStatus().equals("Not checked")) {
                Container.controller.showSnack(LangLoader.texts[433]);
                return;
            }
        }
        if (report.getStatus().equals("Finalized") && ProfileHelper.myRole != 1) {
            Container.controller.showSnack(LangLoader.texts[605]);
            return;
        }
        if (report.getStatus().equals("Submitted")) {
            Container.controller.showSnack(LangLoader.texts[646]);
            return;
        }
        if (report.isSubmitting()) return;

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");

            // On confirmation the row leaves reportList and the container at once on the FX
            // thread; the database cleanup then runs on a virtual thread, so the row disappears
            // before the data does.
            ok.setOnMouseClicked(event -> {
                reportList.remove(report);
                container.getChildren().remove(vBox);
                stage.close();

                Thread.startVirtualThread(() ->{
                    // Each delete step has its own try block, so a failure in one table is logged
                    // and the remaining tables are still cleaned.
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `reports` WHERE id=? limit 1");
                        statement.setInt(1, report.getId());
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                    try {
                        // The report's proloss rows are removed by report_id.
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `proloss` WHERE report_id=? limit 2");
                        statement.setInt(1, report.getId());
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }

                    // Child rows are removed bottom-up for each page of the report: the page's
                    // answers first, then each subject's answers, then the subjects, and finally
                    // all report_pages rows for the report.
                    try {
                        PreparedStatement statement4 = DBHandler.dbc.prepareStatement("Select id FROM `report_pages` WHERE report_id=?");
                        statement4.setInt(1, report.getId());

                        ResultSet rs4 = statement4.executeQuery();
                        while (rs4.next()) {
                            int page_id = rs4.getInt("id");

                            try {
                                PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `answers` WHERE page_id=? ");
                                statement.setInt(1, page_id);
                                statement.executeUpdate();
                            } catch (Exception e) {
                                Logger.log(true, e);
                            }

                            try {
                                PreparedStatement statement2 = DBHandler.dbc.prepareStatement("Select id FROM `subjs` WHERE page_id=?");
                                statement2.setInt(1, page_id);
                                ResultSet rs = statement2.executeQuery();
                                while (rs.next()) {
                                    int subj_id = rs.getInt("id");

                                    try {
                                        PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `subj_answers` WHERE subj_id=?");
                                        statement.setInt(1, subj_id);
                                        statement.executeUpdate();
                                    } catch (Exception e) {
                                        Logger.log(true, e);
                                    }
                                }

                                PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `subjs` WHERE page_id=? limit 1");
                                statement.setInt(1, page_id);
                                statement.executeUpdate();
                            } catch (Exception e) {
                                Logger.log(true, e);
                            }
                        }
                        // The page rows are removed through the DBHandler helper only after their
                        // child rows are gone.
                        DBHandler.delete("report_pages", List.of(new Pair<>("report_id=", report.getId())),0);
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }

                    // When the report was linked, the partner's linked column is reset to 0. If
                    // the partner is on the current page, its row is rebuilt through
                    // Platform.runLater because this code runs off the FX thread.
                    if (report.getLinked()>0){
                        try {
                            PreparedStatement statement = DBHandler.dbc.prepareStatement("Update reports set `linked`=0 WHERE id=? limit 1");
                            statement.setInt(1, report.getLinked());
                            statement.executeUpdate();
                        } catch (Exception e) {
                            Logger.log(true, e);
                        }

                        int pos = findIDX(report.getLinked());
                        if (pos != -1){
                            Report linked = reportList.get(pos);
                            linked.setLinked(0);
                            Platform.runLater(() -> makeUI(pos,true ,false));
                        }
                    }

                    // The client and beneficiary ids trigger a Recalculation each; true marks the
                    // client side and false the beneficiary side. Empty or null ids are skipped.
                    if (report.getClient_id()!=null && !report.getClient_id().isEmpty()){
                        Recalculation recalculation = new Recalculation();
                        recalculation.recalculate(report.getClient_id(), true);
                    }
                    if (report.getBenef_id()!=null && !report.getBenef_id().isEmpty()){
                        Recalculation recalculation = new Recalculation();
                        recalculation.recalculate(report.getBenef_id(), false);
                    }

                    // Role 1 moves the report's documents to the recycler directly; other roles
                    // send a "DFO" message through the manager connection, when one exists.
                    if (ProfileHelper.myRole == 1){
                        FileHelper.moveFolderRecycler("Document","Report", report.getId());
                    }else if (AdminHandler.managerIO != null){
                        AdminHandler.managerIO.new SendMessage("DFO","Document","Report",report.getId()).start();
                    }
                });

                // These "RR" notices and the home log entry are sent on the FX thread right after
                // the click, without waiting for the background deletes to finish.
                if (AdminHandler.managerIO != null) AdminHandler.managerIO.new SendMessage("L", "RR",""+report.getId(), null).start();
                if (AdminHandler.officerIO != null) AdminHandler.officerIO.new SendMessage("L", "RR",""+report.getId(), null).start();
                Container.controller.addHomeLog("RR",""+report.getId(), null);
            });
            cancel.setOnMouseClicked(event -> {
                stage.close();
            });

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
     * Linear search of the current page; returns -1 when the id is not loaded, which makeUI treats
     * as "nothing to redraw".
     */
    public int findIDX(int id){
        for (int i = 0; i < reportList.size(); i++) {
            if (reportList.get(i).getId() == id) return i;
        }
        return -1;
    }

    private void findNodes(){
        // Adding and bulk import are open to every role; aggregation, backup and submit-all are
        // wired only for roles other than 3 and disabled for role 3.
        parent.lookup("#add_trans").setOnMouseClicked(event -> addTrans());
        parent.lookup("#imp_bulk").setOnMouseClicked(event -> new BulkIMPReport().showImportReport());
        if (ProfileHelper.myRole != 3){
            parent.lookup("#aggregation").setOnMouseClicked(event -> checkAggregate());
            parent.lookup("#mk_backup").setOnMouseClicked(event -> {
                BackupReport backupReport = new BackupReport();
                // The backup receives the current filter state, so it exports the same rows the
                // list is showing.
                backupReport.setValues(start_date, end_date, col_name1, col_value1, col_value2, cb_type, user_id);
                backupReport.showDigBackup();
            });
            parent.lookup("#submit_all").setOnMouseClicked(event -> submitFinalized());
        }else {
            parent.lookup("#mk_backup").setDisable(true);
            parent.lookup("#aggregation").setDisable(true);
            parent.lookup("#submit_all").setDisable(true);
        }

        def_reset = (MyLabel) ((HBox) parent.lookup("#reset_def")).getChildren().get(0);
        dp_start = (DatePicker) parent.lookup("#bac_dp_start");
        dp_end = (DatePicker) parent.lookup("#bac_dp_end");
        // Both pickers use yyyy-MM-dd both ways; empty text becomes null, which formatDP turns
        // back into the default bounds.
        dp_start.setConverter(new StringConverter<LocalDate>() {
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
        dp_end.setConverter(new StringConverter<LocalDate>() {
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
        // Text with a space keeps only the part before it, so a pasted date-time still parses with
        // the date-only converter.
        dp_start.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.contains(" ")){
                dp_start.getEditor().setText(newValue.split(" ")[0]);
            }
        });
        dp_end.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.contains(" ")){
                dp_end.getEditor().setText(newValue.split(" ")[0]);
            }
        });

        choice_column = (ChoiceBox<String>) parent.lookup("#column_choice");
        // The position of each column name is the case number used by search(); index 0 means "no
        // column filter", so reordering this array changes which SQL column each choice searches.
        String[] columns = {LangLoader.texts[697], "ID", "Reference", "Internal", "Status", "Client", "Beneficiary", "Amount", "Amount in CAD", "Date of transaction", "Updated At"};
        choice_column.setItems(FXCollections.observableArrayList(columns));
        choice_column.getSelectionModel().select(0);

        search_field = (TextField) parent.lookup("#column_tf");

        clientBox = (ChoiceBox<String>) parent.lookup("#client_choice");
        String[] type = {LangLoader.texts[697], "No Client", "Client: Person", "Client: Entity", "No Beneficiary", "Beneficiary: Person", "Beneficiary: Entity"};
        clientBox.setItems(FXCollections.observableArrayList(type));
        clientBox.getSelectionModel().select(0);
        // Maps each index to a fixed SQL fragment; for example, index 2 yields " and client_id
        // like '%P%' ", which matches any client id containing a P. "No Client" matches only an
        // empty client_id string.
        clientBox.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, t1) ->{
            if (isResetting) return;

            switch (clientBox.getSelectionModel().getSelectedIndex()){
                case 0:
                    cb_type = "";
                    break;
                case 1:
                    cb_type = " and client_id = '' ";
                    break;
                case 2:
                    cb_type = " and client_id like '%P%' ";
                    break;
                case 3:
                    cb_type = " and client_id like '%E%' ";
                    break;
                case 4:
                    cb_type = " and benef_id = '' ";
                    break;
                case 5:
                    cb_type = " and benef_id like '%P%' ";
                    break;
                case 6:
                    cb_type = " and benef_id like '%E%' ";
                    break;
            }
            makePagination();
        });

        // An event filter catches Enter before the field handles it, so Enter runs the same search
        // as the search button.
        search_field.addEventFilter(KeyEvent.KEY_PRESSED,event -> {
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });
        parent.lookup("#column_search").setOnMouseClicked(event -> search());
        // Clearing drops only the column filter and its bind values; the date range, client type
        // and sort order stay as they are.
        parent.lookup("#column_clear").setOnMouseClicked(event -> {
            search_field.setText("");
            col_value1 = "";
            col_name1 = "";
            col_value2 = "";
            makePagination();
        });

        ChoiceBox<String> choice_sort = (ChoiceBox<String>) parent.lookup("#sort_col");
        String[] columns_s = {"ID", "Form Type", "Reference", "Internal", "Status", "Amount", "Amount in CAD", "24H rule", "Date of transaction", "Updated At"};
        choice_sort.setItems(FXCollections.observableArrayList(columns_s));
        choice_sort.getSelectionModel().select(0);
        // order_by is concatenated into the ORDER BY clause, so only the fixed column names in
        // this switch ever reach it. "24H rule" sorts by the concatenated column.
        choice_sort.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, t1) ->{
            if (isResetting) return;

            switch (choice_sort.getSelectionModel().getSelectedIndex()){
                case 0:
                    order_by = "id";
                    break;
                case 1:
                    order_by = "formtype_id";
                    break;
                case 2:
                    order_by = "refrence";
                    break;
                case 3:
                    order_by = "internal";
                    break;
                case 4:
                    order_by = "status";
                    break;
                case 5:
                    order_by = "amount";
                    break;
                case 6:
                    order_by = "CAD";
                    break;
                case 7:
                    order_by = "concatenated";
                    break;
                case 8:
                    order_by = "date_transaction";
                    break;
                case 9:
                    order_by = "updated_at";
                    break;
            }
            makePagination();
        });

        ChoiceBox<String> choice_sort_by = (ChoiceBox<String>) parent.lookup("#sort_by");
        String[] columns_b = {LangLoader.texts[695], LangLoader.texts[696]};
        choice_sort_by.setItems(FXCollections.observableArrayList(columns_b));
        choice_sort_by.getSelectionModel().select(0);
        // Index 0 sorts descending and index 1 ascending, matching the default asc value of
        // "desc".
        choice_sort_by.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, t1) ->{
            if (isResetting) return;

            switch (choice_sort_by.getSelectionModel().getSelectedIndex()){
                case 0:
                    asc = "desc";
                    break;
                case 1:
                    asc = "asc";
                    break;
            }
            makePagination();
        });

        parent.lookup("#reset_def").setOnMouseClicked(event -> {
            // isResetting is raised before the boxes are reselected so their listeners skip, and
            // it is lowered only after the single makePagination call.
            isResetting = true;
            choice_sort.getSelectionModel().select(0);
            choice_sort_by.getSelectionModel().select(0);
            order_by = "id";
            asc = "desc";
            start_date = "2000-01-01";
            end_date = "2080-01-01";
            dp_start.setValue(null);
            dp_end.setValue(null);
            col_name1 = "";
            col_value1 = "";
            col_value2 = "";
            cb_type = "";
            // The pending-change counter and the reset label's count are cleared together, because
            // notifyRefresh appends the counter to this same label.
            notify_refresh = 0;
            def_reset.setText(LangLoader.texts[59]);
            search_field.setText("");
            clientBox.getSelectionModel().select(0);
            makePagination();
            isResetting = false;
        });
        search_field.requestFocus();
    }

    private void checkAggregate(){
        // Id 0 is passed to createConcatStage when aggregation is started from the toolbar, unlike
        // the per-row button, which passes the report's own id.
        H24Handler handler = new H24Handler(this);
        handler.createConcatStage(0);
    }

    /**
     * Reads the pickers' editor text rather than their values, so typed but uncommitted text
     * counts. It rewrites start_date and end_date as timestamp bounds for created_at. A parse
     * failure shows a snack and leaves that bound as it was.
     */
    private void formatDP(){
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        try {
            String date = dp_start.getEditor().getText();
            dp_start.setValue(dp_start.getConverter().fromString(date));

            LocalDate start = dp_start.getValue();
            if (start == null){
                start_date = "2000-01-01";
            }else {
                start_date = start.format(dtf);
            }
        } catch (Exception e) {
            Container.controller.showSnack(LangLoader.texts[284]);
        }

        try {
            String date = dp_end.getEditor().getText();
            dp_end.setValue(dp_end.getConverter().fromString(date));

            LocalDate end = dp_end.getValue();
            if (end == null){
                end_date = "2080-01-01";
            }else {
                end_date = end.format(dtf);
            }
        } catch (Exception e) {
            Container.controller.showSnack(LangLoader.texts[284]);
        }

        // When both days are equal, the end moves to the next day at 00:00:00, so that whole day
        // is covered; otherwise the end gets 23:59:59. For example, start and end both on day D
        // give "D 00:00:00" to "D+1 00:00:00".
        try {
            String end_hour;
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal1.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(start_date));
            cal2.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(end_date));

            if (cal1.compareTo(cal2) == 0){
                cal2.add(Calendar.DATE, 1);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                end_date = formatter.format(cal2.getTime());
                end_hour = " 00:00:00";
            }else {
                end_hour = " 23:59:59";
            }

            // Reversed bounds are swapped after end_hour is chosen, so the later day still
            // receives 23:59:59 and both days are included.
            if (cal1.after(cal2)){
                String temp = start_date;
                start_date = end_date;
                end_date = temp;
            }

            start_date += " 00:00:00";
            end_date += end_hour;
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Formats with grouping and two decimals in the default locale; for example, "1234567.5"
     * becomes "1,234,567.50". Null or empty gives "0", and non-numeric text makes the BigDecimal
     * constructor throw NumberFormatException.
     */
    public String formatMoney(String amount){
        return (amount == null || amount.isEmpty()) ? "0" : String.format("%,.2f", new BigDecimal(amount));
    }

    public String formatMoney(BigDecimal amount){
        return amount == null? "0" : String.format("%,.2f", amount);
    }

    /**
     * Rows are cleared and the wait overlay is shown at once. The query runs on a virtual thread,
     * and the rows are built back on the FX thread, where makeTable dismisses the overlay.
     */
    private void getReports(int start){
        container.getChildren().clear();
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            getReportOBJ(start, 10);
            Platform.runLater(this::makeTable);
        });
    }

    /**
     * The bind order must follow the placeholder order in the SQL: start, end, then col_value1 and
     * col_value2 when present, then offset and limit. The offset is always start*10, so page 2
     * with limit 10 reads "limit 20,10", which is rows 21 to 30. A limit of 0 omits LIMIT and
     * loads every matching row.
     */
    private void getReportOBJ(int start, int limit){
        List<Report> list = new ArrayList<>();
        try {
            StringBuilder sql = new StringBuilder("select * from reports where  created_at >= ? and created_at <= ? " + col_name1 + cb_type + user_id + " order by " + order_by + " " + asc);
            if (limit>0) {
                sql.append(" limit ?,?");
            }
            PreparedStatement statement = DBHandler.dbc.prepareStatement(sql.toString());

            int idx = 1;
            statement.setString(idx, start_date); idx++;
            statement.setString(idx, end_date); idx++;
            if (!col_value1.isEmpty()) {
                statement.setString(idx, col_value1); idx++;
                if (!col_value2.isEmpty()) {
                    statement.setString(idx, col_value2); idx++;
                }
            }
            if (limit > 0) {
                statement.setInt(idx, start * 10); idx++;
                statement.setInt(idx, limit);
            }

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Report report = new Report(rs.getInt("id"), rs.getString("refrence"), rs.getString("internal"),
                        rs.getInt("user_id"), rs.getInt("formtype_id"), rs.getString("client_id"), rs.getString("benef_id"),
                        rs.getString("behalf_id"), rs.getString("sa_currency"), rs.getString("ca_currency"), rs.getString("amount"),
                        rs.getString("CAD"), rs.getString("status"), rs.getString("SuccessCode"), rs.getInt("concatenated"), rs.getString("concat_id"), rs.getInt("linked"),
                        rs.getString("time_transaction"), rs.getString("date_transaction"), rs.getString("date_time_transaction"),
                        rs.getString("created_at"), rs.getString("updated_at"), rs.getString("Errors"));
                // Version is not a constructor argument, so it is set on the object afterwards;
                // rows built later branch on it.
                report.setVersion(rs.getInt("Version"));

                list.add(report);
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        reportList = list;
    }

    /**
     * Only 1, 2 and 3 have their own labels; every other value, including 4, is shown as "STR".
     */
    public String getType(int type){
        String s;
        switch (type){
            case 1 -> {
                s = "EFTI";
            }
            case 2 -> {
                s = "EFTO";
            }
            case 3 -> {
                s = "LCTR";
            }
            default -> {
                s = "STR";
            }
        }
        return s;
    }

    /**
     * Counts commas and returns true at the second. A single id such as ",12P" has one comma and
     * gives false; ",12P,5E" gives true; null gives false.
     */
    public boolean isMultipleID(String text){
        if (text == null) return false;

        char[] chars = text.toCharArray();
        int count = 0;
        for (char ch : chars){
            if (ch == ',') {
                count++;
                if (count == 2){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts matching rows with the same WHERE fragments as getReportOBJ, but without ordering or
     * limit, and binds the values in the same order. This runs on the FX thread. curr_page is
     * reset to -1 so the page factory's first call always loads data, even when the page index is
     * unchanged.
     */
    private void makePagination() {
        container.requestFocus();
        container.getChildren().clear();
        curr_page = -1;
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from reports where created_at >= ? and created_at <= ? " + col_name1 + cb_type + user_id);
            int idx = 1;
            statement.setString(idx, start_date); idx++;
            statement.setString(idx, end_date); idx++;
            if (!col_value1.isEmpty()) {
                statement.setString(idx, col_value1); idx++;
                if (!col_value2.isEmpty()) {
                    statement.setString(idx, col_value2);
                }
            }
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("Count");

                if (pagination == null) {
                    pagination = (Pagination) parent.lookup("#pages");
                }
                if (count > 0) {
                    // Pagination calls the factory whenever a page is displayed. Data is fetched
                    // only when the index differs from the last loaded page, and the returned
                    // label just describes the range; for example, page index 2 of 23 rows reads
                    // "21 to 23".
                    pagination.setPageFactory((Integer pageIndex) -> {
                        Label label1 = new Label("Showing reluts of: " + (pageIndex*10+1) + " to " + Math.min((pageIndex+1)*10, count));
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getReports(pageIndex);
                        }
                        return label1;
                    });
                    // The page count is a ceiling division by ten: 23 rows give 2 full pages plus
                    // 1, so 3. At most 20 page indicators are shown.
                    int pages = count / 10;
                    if (count % 10 > 0) pages++;

                    pagination.setPageCount(pages);
                    pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                }else {
                    // With zero matches, one "No Result" page is shown and the container stays
                    // empty from the clear above.
                    pagination.setPageFactory(pageIndex -> new Label("No Result"));
                    pagination.setPageCount(1);
                    pagination.setMaxPageIndicatorCount(1);
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Role 3 can copy only its own reports. The dialog lists destination form types, and the
     * buttons that don't apply to the current type are removed.
     */
    private void makeCopy(Report report){
        if (ProfileHelper.myRole == 3){
            if (report.getUser_id() != ProfileHelper.myID) {
                Container.controller.showSnack(LangLoader.texts[209]);
                return;
            }
        }

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_copy_report.fxml");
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
            });

            // Children are removed from the highest index down, so the earlier indexes stay valid:
            // type 1 keeps only the first button, type 3 keeps only the third, and type 2 drops
            // the first.
            HBox butt_cont = (HBox) pane.lookup("#copy_cont");
            Label current_type = (Label) pane.lookup("#copy_current");
            switch (report.getForm_type()){
                case 1 -> {
                    current_type.setText("EFTI");

                    butt_cont.getChildren().remove(2);
                    butt_cont.getChildren().remove(1);
                }
                case 2 -> {
                    current_type.setText("EFTO");

                    butt_cont.getChildren().remove(0);
                }
                case 3 -> {
                    current_type.setText("LCTR");

                    butt_cont.getChildren().remove(1);
                    butt_cont.getChildren().remove(0);
                }
            }

            // Every remaining button carries its destination form type in its userData, which is
            // parsed and passed to copyReport.
            for (int i = 0; i < butt_cont.getChildren().size(); i++) {
                ((Node)butt_cont.getChildren().get(i)).setOnMouseClicked(event -> {
                    stage.close();
                    copyReport(report, Container.parseInt(((AnchorPane) event.getSource()).getUserData().toString()));
                });
            }

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);

            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * The copy runs on a virtual thread. On success the new report is put at the top of both
     * reportList and the container. The source row is then redrawn by looking up its index again,
     * because the insert shifted it by one. A null result only dismisses the wait overlay.
     */
    private void copyReport(Report report, int dest_type){
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            CopyReport copyReport = new CopyReport(report, dest_type);
            Report newReport = copyReport.getNewReport();
            Platform.runLater(() -> {
                if (newReport != null) {
                    reportList.add(0, newReport);
                    makeUI(0, false, true);
                    makeUI(findIDX(report.getId()),true, false);

                    // "SR" notices go to the connected manager and officer links and to the home
                    // log, carrying the new report's id.
                    if (AdminHandler.managerIO != null) AdminHandler.managerIO.new SendMessage("L", "SR",""+newReport.getId(), null).start();
                    if (AdminHandler.officerIO != null) AdminHandler.officerIO.new SendMessage("L", "SR",""+newReport.getId(), null).start();
                    Container.controller.addHomeLog("SR",""+newReport.getId(), null);
                }
                Container.controller.dismissWait();
            });
        });
    }

    /**
     * Opens one of two dialogs. A linked report gets the unlink and show-partner dialog; an
     * unlinked report gets a dialog for entering a partner id.
     */
    private void makeLink(Report report){
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        if (report.getLinked()!=0){
            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_unlink_report.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());

                pane.lookup("#butt_ok").setOnMouseClicked(event -> {
                    try {
                        // A single UPDATE clears both sides of the link. Each side's row is
                        // redrawn only when that report is on the current page.
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `linked`=0 WHERE id=? or id=? limit 2");
                        statement.setInt(1, report.getId());
                        statement.setInt(2, report.getLinked());
                        statement.executeUpdate();

                        int pos = findIDX(report.getLinked());
                        if (pos != -1) {
                            Report linked = reportList.get(pos);
                            linked.setLinked(0);
                            makeUI(pos, true, false);
                        }
                        report.setLinked(0);
                        makeUI(findIDX(report.getId()),true, false);
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                    stage.close();
                });
                pane.lookup("#butt_show").setOnMouseClicked(event -> {
                    // Replaces every filter with an id match on the partner and a full date range,
                    // so the partner is found wherever it is.
                    col_name1 = " and id=? ";
                    col_value1 = ""+report.getLinked();
                    col_value2 = "";
                    start_date = "2000-01-01";
                    end_date = "2080-01-01";
                    cb_type = "";

                    stage.close();
                    makePagination();
                });
                pane.lookup("#butt_cancel").setOnMouseClicked(event -> {
                    stage.close();
                });

                MyLabel label = (MyLabel) pane.lookup("#linked_id");
                label.setText(label.getText() + " "+report.getLinked());

                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);

                stage.initOwner(Container.stage);
                stage.setScene(scene);
                stage.show();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }else {
            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_link_report.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());

                AutoCompleteTF autoTF = (AutoCompleteTF) pane.lookup("#link_tf");
                autoTF.setOption_table("reports");

                pane.lookup("#butt_ok").setOnMouseClicked(event -> {
                    try {
                        int report_id;
                        try {
                            // The autocomplete text is expected to start with the id before the
                            // first comma; anything that doesn't parse as an integer shows the
                            // invalid-id message.
                            report_id = Integer.parseInt(autoTF.getText().split(",")[0]);
                        }catch (Exception e){
                            Container.controller.showSnack(LangLoader.texts[283]);
                            return;
                        }
                        // Linking a report to itself is rejected, and so is an id with no row in
                        // reports.
                        if (report_id == report.getId()){
                            Container.controller.showSnack(LangLoader.texts[634]);
                            return;
                        }

                        try {
                            PreparedStatement statement = DBHandler.dbc.prepareStatement("Select `id` from `reports` WHERE id=? limit 1");
                            statement.setInt(1, report_id);
                            ResultSet rs = statement.executeQuery();
                            if (!rs.next()){
                                Container.controller.showSnack(LangLoader.texts[283]);
                                return;
                            }
                        } catch (Exception e) {
                            Logger.log(true,e);
                        }

                        // The link is stored on both rows, each pointing at the other, so
                        // unlinking or deleting either side can find its partner.
                        PreparedStatement statement2 = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `linked`=? WHERE id=? limit 1");
                        statement2.setInt(1, report_id);
                        statement2.setInt(2, report.getId());
                        statement2.executeUpdate();

                        PreparedStatement statement = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `linked`=? WHERE id=? limit 1");
                        statement.setInt(1, report.getId());
                        statement.setInt(2, report_id);
                        statement.executeUpdate();

                        // The partner's row is redrawn only if it is on the current page; the
                        // local report's row is always redrawn.
                        int real_pos = findIDX(report_id);
                        if (real_pos != -1){
                            Report linked_report = reportList.get(real_pos);
                            linked_report.setLinked(report.getId());
                            makeUI(findIDX(report_id), true, false);
                        }
                        report.setLinked(report_id);
                        makeUI(findIDX(report.getId()), true, false);
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                    stage.close();
                });
                pane.lookup("#butt_cancel").setOnMouseClicked(event -> {
                    stage.close();
                });

                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);

                stage.initOwner(Container.stage);
                stage.setScene(scene);
                stage.show();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }

    /**
     * Builds rows in list order, appending each one, and dismisses the wait overlay that
     * getReports showed.
     */
    private void makeTable(){
        for (int i = 0; i < reportList.size(); i++) {
            makeUI(i, false,false);
        }

        Container.controller.dismissWait();
    }

    /**
     * Builds one row for reportList[idx] and places it by mode: update replaces the child at idx,
     * add_top inserts at position 0, and otherwise it appends. An idx of -1 does nothing.
     */
    public void makeUI(int idx, boolean update, boolean add_top){
        if (idx == -1) return;

        String style = "";
        // Zebra shading depends on the mode. Appends shade even indexes. Top inserts shade when
        // the current child count is odd. Updates shade when size minus idx is even; for example,
        // size 10 and idx 3 gives 7, so the row is left plain.
        if (add_top) {
            if (container.getChildren().size() % 2 != 0) {
                style = !ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;";
            }
        }else if (update) {
            if ((reportList.size() - idx) % 2 == 0){
                style = !ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;";
            }
        }else if (idx % 2 == 0) {
            style = !ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;";
        }
        Report report = reportList.get(idx);


        // Form type 4 uses the STR layout. Other types use the standard layout unless the report
        // is version 2 with concatenated not equal to -1, which uses the aggregated layout.
        if (report.getForm_type() != 4){
            if (report.getConcatenated() == -1 || report.getVersion() != 2){
                try {
                    HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report.fxml");
                    hBox.setStyle(hBox.getStyle()+style);

                    // Controls are taken by fixed child positions of item_report.fxml; only the
                    // even positions and 27 are used here, so the FXML child order must stay in
                    // step.
                    Label IDL = (Label) hBox.getChildren().get(0);
                    VBox TypeL = (VBox) hBox.getChildren().get(2);
                    Label ReferenceL = (Label) hBox.getChildren().get(4);
                    Label InternalL = (Label) hBox.getChildren().get(6);
                    VBox progress_cont = (VBox) hBox.getChildren().get(8);
                    HBox ClientL = (HBox) hBox.getChildren().get(10);
                    HBox BeneficiaryL = (HBox) hBox.getChildren().get(12);
                    VBox CurrencyL = (VBox) hBox.getChildren().get(14);
                    Label CADL = (Label) hBox.getChildren().get(16);
                    MyLabel H24L = (MyLabel) hBox.getChildren().get(18);
                    Label DateL = (Label) hBox.getChildren().get(20);
                    Label CreatedL = (Label) hBox.getChildren().get(22);
                    Label UpdatedL = (Label) hBox.getChildren().get(24);
                    VBox butt_cont1 = (VBox) hBox.getChildren().get(26);
                    VBox butt_cont2 = (VBox) hBox.getChildren().get(27);

                    boolean isMultipleClientOrBenef = false;
                    IDL.setText(""+report.getId());
                    ((Label) TypeL.getChildren().get(0)).setText(getType(report.getForm_type()));
                    // Clicking the type cell opens the link dialog. When there is no link, the
                    // partner badge is removed; otherwise it shows the partner id.
                    TypeL.setOnMouseClicked(event -> makeLink(report));
                    if (report.getLinked() == 0){
                        TypeL.getChildren().remove(1);
                    }else {
                        HBox hBox1 = (HBox) TypeL.getChildren().get(1);
                        ((Label) hBox1.getChildren().get(1)).setText(""+report.getLinked());
                    }
                    ReferenceL.setText(report.getReference());
                    InternalL.setText(report.getInternal());

                    if (statues == null){
                        String[] list = {"Not checked", "Reviewed", "Finalized"};
                        statues = FXCollections.observableArrayList(list);
                    }
                    // The report keeps a reference to its row's progress bar, so code holding the
                    // report can drive it.
                    report.setProgressBar((ProgressBar) progress_cont.getChildren().get(1));
                    ChoiceBox<String> StatusC = (ChoiceBox<String>) progress_cont.getChildren().get(0);
                    StatusC.setItems(statues);
                    // The stored status is selected before the listener is attached, so building
                    // the row does not fire a status-change check.
                    StatusC.getSelectionModel().select(report.getStatus());
                    // Role 3 cannot change the status. "Submitted" shows the report UUID on click
                    // and locks the box, "Finalized" locks it, and "Error" opens the error and
                    // resend dialog on click.
                    if (ProfileHelper.myRole == 3){
                        StatusC.setDisable(true);
                    }else {
                        switch (report.getStatus()) {
                            case "Submitted" -> {
                                progress_cont.setOnMouseClicked(event -> Container.controller.showSnack("Report UUID: " + report.getSuccess_code()));
                                StatusC.setDisable(true);
                            }
                            case "Finalized" -> StatusC.setDisable(true);
                            case "Error" -> StatusC.setOnMouseClicked(event -> askJsonError(report));
                        }

                        // Every selection change hands the old and new index to
                        // CheckFinalizeReport together with this list, so it can act on or undo
                        // the change.
                        StatusC.getSelectionModel().selectedIndexProperty().addListener((ov, old_value, new_value) ->
                                new CheckFinalizeReport().checkSubmitted(report, StatusC, old_value.intValue(), new_value.intValue(), this));
                    }

                    // For a single id, the leading comma (if any) and the last character are
                    // dropped for display; ",12P" shows "12" with the person icon. The icon is the
                    // person one only when the id ends with "P", otherwise the entity one. Several
                    // ids show a shared label and icon instead.
                    if (report.getClient_id()!=null && !report.getClient_id().isEmpty()){
                        // The CAD amount is passed along so the option dialog can decide whether
                        // to show its extra section.
                        ClientL.setOnMouseClicked(event -> showItemOption(report.getClient_id(), Container.parseDouble(report.getCad()), true));
                        Label client_id = (Label) ClientL.getChildren().get(1);
                        if (isMultipleID(report.getClient_id())){
                            client_id.setText(LangLoader.texts[473]);
                            ((ImageView) ClientL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                            // Marks the row so the invoice button below is disabled when either
                            // side holds several ids.
                            isMultipleClientOrBenef = true;
                        }else {
                            if (report.getClient_id().startsWith(",")){
                                client_id.setText(report.getClient_id().substring(1, report.getClient_id().length()-1));
                            }else {
                                client_id.setText(report.getClient_id().substring(0, report.getClient_id().length()-1));
                            }

                            Image img;
                            if (report.getClient_id().endsWith("P")){
                                img = new Image("elvitia/resource/person_selected.png");
                            }else{
                                img = new Image("elvitia/resource/entity_selected.png");
                            }
                            ((ImageView) ClientL.getChildren().get(0)).setImage(img);
                        }
                    }

                    if (report.getBenef_id()!=null && !report.getBenef_id().isEmpty()){
                        BeneficiaryL.setOnMouseClicked(event -> showItemOption(report.getBenef_id(), Container.parseDouble(report.getCad()), false));
                        Label benef_id = (Label) BeneficiaryL.getChildren().get(1);
                        if (isMultipleID(report.getBenef_id())){
                            benef_id.setText(LangLoader.texts[473]);
                            ((ImageView) BeneficiaryL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                            isMultipleClientOrBenef = true;
                        }else {
                            if (report.getBenef_id().startsWith(",")){
                                benef_id.setText(report.getBenef_id().substring(1, report.getBenef_id().length()-1));
                            }else {
                                benef_id.setText(report.getBenef_id().substring(0, report.getBenef_id().length()-1));
                            }

                            Image img;
                            if (report.getBenef_id().endsWith("P")){
                                img = new Image("elvitia/resource/person_selected.png");
                            }else{
                                img = new Image("elvitia/resource/entity_selected.png");
                            }
                            ((ImageView) BeneficiaryL.getChildren().get(0)).setImage(img);
                        }
                    }
                    Label sa_curr = (Label) CurrencyL.getChildren().get(0);
                    Label ca_curr = (Label) CurrencyL.getChildren().get(2);
                    // Only the text before " - " is shown, so a currency stored as "USD - ..."
                    // shows "USD"; an empty or null value shows "----".
                    if (report.getSa_currency()!=null && !report.getSa_currency().isEmpty()) {
                        sa_curr.setText(report.getSa_currency().split(" - ")[0]);
                    }else{
                        sa_curr.setText("----");
                    }
                    if (report.getCa_currency()!=null && !report.getCa_currency().isEmpty()) {
                        ca_curr.setText(report.getCa_currency().split(" - ")[0]);
                    }else{
                        ca_curr.setText("----");
                    }
                    CADL.setText(formatMoney(report.getCad()));
                    // The 24-hour rule cell is filled only for version 2 reports in this layout.
                    if (report.getVersion() == 2) {
                        H24Handler h24Handler = new H24Handler(this);
                        h24Handler.check24HV2(H24L, report);
                    }
                    DateL.setText(report.getDate_of_transaction());
                    CreatedL.setText(report.getCreated_at());
                    UpdatedL.setText(report.getUpdated_at());

                    // Clicking a date or the amount copies the raw stored value, not the formatted
                    // text shown.
                    DateL.setOnMouseClicked(mouseEvent -> copyText(report.getDate_of_transaction(), DateL));
                    CreatedL.setOnMouseClicked(mouseEvent -> copyText(report.getCreated_at(), CreatedL));
                    UpdatedL.setOnMouseClicked(mouseEvent -> copyText(report.getUpdated_at(), UpdatedL));
                    CADL.setOnMouseClicked(mouseEvent -> copyText(report.getCad(), CADL));

                    ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(event -> makeCopy(report));
                    // Reports that belong to an aggregation (non-empty concat_id) cannot be edited
                    // from here; for the others, edit clicks are ignored while the report is being
                    // submitted.
                    if (report.getConcat_id()!=null && !report.getConcat_id().isEmpty()){
                        ((Node) butt_cont1.getChildren().get(1)).setDisable(true);
                    }else {
                        ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(event -> {
                            if (report.isSubmitting()) return;
                            Container.controller.editReport(report, false);
                        });
                    }

                    // Invoices are only offered when both client and beneficiary are single ids.
                    if (!isMultipleClientOrBenef) ((Node) butt_cont2.getChildren().get(0)).setOnMouseClicked(event -> Container.controller.invoiceReport(report));
                    else ((Node) butt_cont2.getChildren().get(0)).setDisable(true);
                    // Wires the row's menu button to the action popup in its non-STR form.
                    showPopup(((Node) butt_cont2.getChildren().get(1)), report, hBox, false);

                    // The three placement branches must match the mode used for shading above;
                    // update uses idx as a container index, so the container order must equal
                    // reportList order.
                    if (update) {
                        container.getChildren().set(idx, hBox);
                    }else if (add_top) {
                        container.getChildren().add(0, hBox);
                    }else {
                        container.getChildren().add(hBox);
                    }
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }else {
                try {
                    // The aggregated layout has no client, beneficiary or currency cells; it
                    // shares the same child positions for the cells it does use.
                    HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_concat.fxml");
                    hBox.setStyle(hBox.getStyle()+style);

                    Label IDL = (Label) hBox.getChildren().get(0);
                    Label TypeL = (Label) hBox.getChildren().get(2);
                    Label ReferenceL = (Label) hBox.getChildren().get(4);
                    Label InternalL = (Label) hBox.getChildren().get(6);
                    VBox progress_cont = (VBox) hBox.getChildren().get(8);
                    Label CADL = (Label) hBox.getChildren().get(16);
                    MyLabel H24L = (MyLabel) hBox.getChildren().get(18);
                    Label DateL = (Label) hBox.getChildren().get(20);
                    Label CreatedL = (Label) hBox.getChildren().get(22);
                    Label UpdatedL = (Label) hBox.getChildren().get(24);
                    VBox butt_cont1 = (VBox) hBox.getChildren().get(26);

                    IDL.setText(""+report.getId());
                    TypeL.setText(getType(report.getForm_type()));
                    ReferenceL.setText(report.getReference());
                    InternalL.setText(report.getInternal());

                    if (statues == null){
                        String[] list = {"Not checked", "Reviewed", "Finalized"};
                        statues = FXCollections.observableArrayList(list);
                    }
                    report.setProgressBar((ProgressBar) progress_cont.getChildren().get(1));
                    ChoiceBox<String> StatusC = (ChoiceBox<String>) progress_cont.getChildren().get(0);
                    StatusC.setItems(statues);
                    StatusC.getSelectionModel().select(report.getStatus());
                    if (ProfileHelper.myRole == 3){
                        StatusC.setDisable(true);
                    }else {
                        switch (report.getStatus()) {
                            case "Submitted" -> {
                                progress_cont.setOnMouseClicked(event -> Container.controller.showSnack("Report UUID: " + report.getSuccess_code()));
                                StatusC.setDisable(true);
                            }
                            case "Finalized" -> StatusC.setDisable(true);
                            case "Error" -> StatusC.setOnMouseClicked(event -> askJsonError(report));
                        }

                        StatusC.getSelectionModel().selectedIndexProperty().addListener((ov, old_value, new_value) ->
                                new CheckFinalizeReport().checkSubmitted(report, StatusC, old_value.intValue(), new_value.intValue(), this));
                    }
                    CADL.setText(formatMoney(report.getCad()));

                    // Version 2 is implied here, so the 24-hour check always runs, and the same
                    // handler is reused by the row's aggregation button.
                    H24Handler h24Handler = new H24Handler(this);
                    h24Handler.check24HV2(H24L, report);
                    DateL.setText(report.getDate_of_transaction());
                    CreatedL.setText(report.getCreated_at());
                    UpdatedL.setText(report.getUpdated_at());

                    DateL.setOnMouseClicked(mouseEvent -> copyText(report.getDate_of_transaction(), DateL));
                    CreatedL.setOnMouseClicked(mouseEvent -> copyText(report.getCreated_at(), CreatedL));
                    UpdatedL.setOnMouseClicked(mouseEvent -> copyText(report.getUpdated_at(), UpdatedL));
                    CADL.setOnMouseClicked(mouseEvent -> copyText(report.getCad(), CADL));

                    ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(event -> {
                        // The handler's state for this report is reset before the aggregation
                        // stage reopens for its id.
                        h24Handler.reset(report);
                        h24Handler.createConcatStage(report.getId());
                    });
                    // A submitted aggregate has its send button disabled and relabelled; otherwise
                    // the button opens the error and resend flow.
                    if (report.getStatus().equals("Submitted")){
                        ((Node) butt_cont1.getChildren().get(1)).setDisable(true);
                        ((MyLabel)((HBox)butt_cont1.getChildren().get(1)).getChildren().get(0)).setText(LangLoader.texts[612]);
                    }else {
                        ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(event -> askJsonError(report));
                    }

                    if (update) {
                        container.getChildren().set(idx, hBox);
                    }else if (add_top) {
                        container.getChildren().add(0, hBox);
                    }else {
                        container.getChildren().add(hBox);
                    }
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }
        }else {
            try {
                // The STR layout has no 24-hour cell, so child position 18 is not read.
                HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_str.fxml");
                hBox.setStyle(hBox.getStyle()+style);

                Label IDL = (Label) hBox.getChildren().get(0);
                VBox TypeL = (VBox) hBox.getChildren().get(2);
                Label RefrenceL = (Label) hBox.getChildren().get(4);
                Label InternalL = (Label) hBox.getChildren().get(6);
                VBox progress_cont = (VBox) hBox.getChildren().get(8);
                HBox ClientL = (HBox) hBox.getChildren().get(10);
                HBox BenefL = (HBox) hBox.getChildren().get(12);
                VBox CurrencyL = (VBox) hBox.getChildren().get(14);
                Label CADL = (Label) hBox.getChildren().get(16);
                Label DateL = (Label) hBox.getChildren().get(20);
                Label CreatedL = (Label) hBox.getChildren().get(22);
                Label UpdatedL = (Label) hBox.getChildren().get(24);
                VBox butt_cont1 = (VBox) hBox.getChildren().get(26);
                VBox butt_cont2 = (VBox) hBox.getChildren().get(27);

                IDL.setText(""+report.getId());
                ((Label) TypeL.getChildren().get(0)).setText(getType(report.getForm_type()));
                // The type cell opens the link dialog and shows the partner badge, as in the
                // standard layout.
                TypeL.setOnMouseClicked(event -> makeLink(report));
                if (report.getLinked() == 0){
                    TypeL.getChildren().remove(1);
                }else {
                    HBox hBox1 = (HBox) TypeL.getChildren().get(1);
                    ((Label) hBox1.getChildren().get(1)).setText(""+report.getLinked());
                }
                RefrenceL.setText(report.getReference());
                InternalL.setText(report.getInternal());

                if (statues == null){
                    String[] list = {"Not checked", "Reviewed", "Finalized"};
                    statues = FXCollections.observableArrayList(list);
                }
                report.setProgressBar((ProgressBar) progress_cont.getChildren().get(1));
                ChoiceBox<String> StatusC = (ChoiceBox<String>) progress_cont.getChildren().get(0);
                StatusC.setItems(statues);
                StatusC.getSelectionModel().select(report.getStatus());
                if (ProfileHelper.myRole == 3){
                    StatusC.setDisable(true);
                }else {
                    switch (report.getStatus()) {
                        case "Submitted" -> {
                            progress_cont.setOnMouseClicked(event -> Container.controller.showSnack("Report UUID: " + report.getSuccess_code()));
                            StatusC.setDisable(true);
                        }
                        case "Finalized" -> StatusC.setDisable(true);
                        case "Error" -> StatusC.setOnMouseClicked(event -> askJsonError(report));
                    }

                    StatusC.getSelectionModel().selectedIndexProperty().addListener((ov, old_value, new_value) ->
                            new CheckFinalizeReport().checkSubmitted(report, StatusC, old_value.intValue(), new_value.intValue(), this));
                }

                if (report.getClient_id()!=null && !report.getClient_id().isEmpty()){
                    ClientL.setOnMouseClicked(event -> showItemOption(report.getClient_id(), Container.parseDouble(report.getCad()), true));
                    Label client_id = (Label) ClientL.getChildren().get(1);

                    if (isMultipleID(report.getClient_id())){
                        client_id.setText(LangLoader.texts[473]);
                        ((ImageView) ClientL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                    }else {
                        // Unlike the standard layout, the first character is always dropped here,
                        // so ids are expected to start with a comma; ",7E" shows "7".
                        client_id.setText(report.getClient_id().substring(1, report.getClient_id().length()-1));

                        Image img;
                        if (report.getClient_id().endsWith("P")){
                            img = new Image("elvitia/resource/person_selected.png");
                        }else{
                            img = new Image("elvitia/resource/entity_selected.png");
                        }
                        ((ImageView) ClientL.getChildren().get(0)).setImage(img);
                    }
                }

                if (report.getBenef_id()!=null && !report.getBenef_id().isEmpty()){
                    BenefL.setOnMouseClicked(event -> showItemOption(report.getBenef_id(), Container.parseDouble(report.getCad()), false));
                    Label benef_id = (Label) BenefL.getChildren().get(1);

                    if (isMultipleID(report.getBenef_id())){
                        benef_id.setText(LangLoader.texts[473]);
                        ((ImageView) BenefL.getChildren().get(0)).setImage(new Image("elvitia/resource/all.png"));
                    }else {
                        benef_id.setText(report.getBenef_id().substring(1, report.getBenef_id().length()-1));

                        Image img;
                        if (report.getBenef_id().endsWith("P")){
                            img = new Image("elvitia/resource/person_selected.png");
                        }else{
                            img = new Image("elvitia/resource/entity_selected.png");
                        }
                        ((ImageView) BenefL.getChildren().get(0)).setImage(img);
                    }
                }

                Label sa_curr = (Label) CurrencyL.getChildren().get(0);
                Label ca_curr = (Label) CurrencyL.getChildren().get(2);
                if (report.getSa_currency()!=null && !report.getSa_currency().isEmpty()) {
                    sa_curr.setText(report.getSa_currency().split(" - ")[0]);
                }else{
                    sa_curr.setText("----");
                }
                if (report.getCa_currency()!=null && !report.getCa_currency().isEmpty()) {
                    ca_curr.setText(report.getCa_currency().split(" - ")[0]);
                }else{
                    ca_curr.setText("----");
                }
                CADL.setText(formatMoney(report.getCad()));
                DateL.setText(report.getDate_of_transaction());
                CreatedL.setText(report.getCreated_at());
                UpdatedL.setText(report.getUpdated_at());

                // Clicking a date or the amount copies the raw stored value to the clipboard.
                DateL.setOnMouseClicked(mouseEvent -> copyText(report.getDate_of_transaction(), DateL));
                CreatedL.setOnMouseClicked(mouseEvent -> copyText(report.getCreated_at(), CreatedL));
                UpdatedL.setOnMouseClicked(mouseEvent -> copyText(report.getUpdated_at(), UpdatedL));
                CADL.setOnMouseClicked(mouseEvent -> copyText(report.getCad(), CADL));

                ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(event -> Container.controller.editReport(report, false));
                ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(event -> deleteReport(report, hBox));
                ((Node) butt_cont2.getChildren().get(0)).setOnMouseClicked(event -> {
                    // Exports this single report to Excel, passing the current filters along with
                    // its id.
                    BackupReport backupReport = new BackupReport();
                    backupReport.setValues(start_date, end_date, col_name1, col_value1, col_value2, cb_type, user_id);
                    backupReport.makeExcel(report.getId());
                });
                // STR rows get direct edit and delete buttons; the popup is built in its reduced
                // STR form.
                showPopup(((Node)butt_cont2.getChildren().get(1)), report, hBox, true);

                if (update) {
                    container.getChildren().set(idx, hBox);
                }else if (add_top) {
                    container.getChildren().add(0, hBox);
                }else {
                    container.getChildren().add(hBox);
                }
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Each call adds one to the counter shown on the reset label; after three calls the label
     * reads the reset text followed by " (3)". Reset sets it back to zero.
     */
    public void notifyRefresh(){
        notify_refresh++;
        def_reset.setText(LangLoader.texts[59] + " ("+ notify_refresh +")");
    }

    /**
     * Lists reports with no SuccessCode over the full date range. The fragment has no placeholder,
     * so both bind values are cleared; the client type and sort order are kept.
     */
    public void notSubmitted(){
        col_name1 = " and SuccessCode is NULL";
        col_value1 = "";
        col_value2 = "";
        start_date = "2000-01-01";
        end_date = "2080-01-01";

        makePagination();
    }

    /**
     * Builds the row's action menu from pop_report.fxml, whose five children are used by position.
     * The menu opens at the node's top-left corner in screen coordinates. The shared backdrop is
     * shown while the menu is open and hidden when the pointer leaves it.
     */
    private void showPopup(Node node, Report report, HBox parent, boolean isStr){
        Popup popup = new Popup();
        popup.setAutoFix(true);
        VBox tooltipUI = new VBox();
        try {
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/pop_report.fxml");
        } catch (IOException exc) {
            Logger.log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());

        // For STR rows children 4, 1 and 0 are removed from the highest index down, so the two
        // left are the original send item, now at 0, and the original edit item, now at 1.
        if (isStr){
            tooltipUI.getChildren().remove(4);
            tooltipUI.getChildren().remove(1);
            tooltipUI.getChildren().remove(0);

            // Sending is enabled only for "Finalized" reports.
            if (!report.getStatus().equals("Finalized")){
                ((Node) tooltipUI.getChildren().get(0)).setDisable(true);
            }else {
                ((Node) tooltipUI.getChildren().get(0)).setOnMouseClicked(mouseEvent -> askJsonError(report));
            }
            ((Node) tooltipUI.getChildren().get(1)).setOnMouseClicked(mouseEvent -> {
                // Edits started while a submission is running are ignored.
                if (report.isSubmitting()) return;
                Container.controller.editReport(report, true);
            });

            if (report.getStatus().equals("Submitted")){
                ((Label)((HBox)tooltipUI.getChildren().get(0)).getChildren().get(0)).setText(LangLoader.texts[612]);
            }
        }else {
            // Version 2 reports inside an aggregation keep only the export item; delete, send,
            // edit and cheque are disabled.
            if (report.getVersion() == 2 && report.getConcat_id()!=null && !report.getConcat_id().isEmpty()){
                ((Node) tooltipUI.getChildren().get(0)).setDisable(true);
                ((Node) tooltipUI.getChildren().get(2)).setDisable(true);
                ((Node) tooltipUI.getChildren().get(3)).setDisable(true);
                ((Node) tooltipUI.getChildren().get(4)).setDisable(true);
            } else {
                ((Node) tooltipUI.getChildren().get(0)).setOnMouseClicked(event -> deleteReport(report, parent));
                ((Node) tooltipUI.getChildren().get(3)).setOnMouseClicked(event -> {
                    // Full edit mode is opened with true; clicks are ignored while the report is
                    // being submitted.
                    if (report.isSubmitting()) return;
                    Container.controller.editReport(report, true);
                });
                ((Node) tooltipUI.getChildren().get(4)).setOnMouseClicked(mouseEvent -> Container.controller.showCheque(report));

                // The send item is enabled only for "Finalized" reports and goes through
                // askJsonError, so earlier errors can be reviewed first.
                if (!report.getStatus().equals("Finalized")){
                    ((Node) tooltipUI.getChildren().get(2)).setDisable(true);
                }else {
                    ((Node) tooltipUI.getChildren().get(2)).setOnMouseClicked(mouseEvent -> askJsonError(report));
                }
            }
            ((Node) tooltipUI.getChildren().get(1)).setOnMouseClicked(event -> {
                // Export is wired in both branches, so it stays available even when every other
                // item is disabled.
                BackupReport backupReport = new BackupReport();
                backupReport.setValues(start_date, end_date, col_name1, col_value1, col_value2, cb_type, user_id);
                backupReport.makeExcel(report.getId());
            });
        }

        popup.getContent().add(tooltipUI);
        // The menu opens at the node's top-left corner, converted to screen coordinates with the
        // main stage's position.
        node.setOnMouseClicked(event -> {
            Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
            popup.show(node, boundsInScene.getMinX()+Container.stage.getX(), boundsInScene.getMinY() + Container.stage.getY());
            Container.controller.pop_back.setVisible(true);
        });
        tooltipUI.setOnMouseExited(event -> {
            popup.hide();
            Container.controller.pop_back.setVisible(false);
        });
    }

    /**
     * Sends one report on a virtual thread; role 3 is refused up front. The JSON builder depends
     * on the form type: 1 and 2 use the single or aggregate builder (chosen by concatenated ==
     * -1), 3 likewise, 4 uses the STR builder, and any other type sends an empty string.
     */
    private void makeJson(Report report){
        if (ProfileHelper.myRole == 3) {
            Container.controller.showSnack(LangLoader.texts[647]);
            return;
        }
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            String result = switch (report.getForm_type()) {
                case 1, 2 -> {
                    if (report.getConcatenated() == -1) {
                        JSEFT jseft = new JSEFT(report);
                        jseft.makeList();
                        yield jseft.getResult().toString();
                    } else {
                        JSAGEFT jsageft = new JSAGEFT(report);
                        jsageft.makeList();
                        yield jsageft.getResult().toString();
                    }
                }
                case 3 -> {
                    if (report.getConcatenated() == -1) {
                        JSLCTR jslctr = new JSLCTR(report);
                        jslctr.makeList();
                        yield jslctr.getResult().toString();
                    }else {
                        JSAGLCTR jslctr = new JSAGLCTR(report);
                        jslctr.makeList();
                        yield jslctr.getResult().toString();
                    }
                }
                case 4 -> {
                    JSSTR jsstr = new JSSTR(report);
                    jsstr.makeList();
                    yield jsstr.getResult().toString();
                }
                default -> "";
            };

            // The JSON is written to the Jsons folder under the root folder, named after the
            // report reference, so a report with the same reference overwrites the earlier file.
            File dir = new File(FileHelper.rootFolder() + "Jsons");
            if (!dir.exists()) dir.mkdirs();

            String path = dir.getPath() + File.separator + report.getReference() + ".json";
            try (PrintWriter out = new PrintWriter(path)) {
                out.println(result);
            } catch (FileNotFoundException e) {
                Logger.log(true, e);
                Platform.runLater(() -> Container.controller.dismissWait());
            }

            ApiHandler apiHandler = new ApiHandler(report);

            // An expired token is refreshed first. A result of 0 ends with a message, and role 1
            // is also sent to layout 2; -1 ends silently. In both cases the wait overlay is
            // dismissed.
            if (apiHandler.tokenExpired()){
                int received = apiHandler.getApiKey();
                if (received == 0){
                    Platform.runLater(() -> {
                        Container.controller.dismissWait();
                        if (ProfileHelper.myRole == 1){
                            Container.controller.showSnack(LangLoader.texts[635]);
                            Container.controller.changeLayout(2, 0, true);
                        }else {
                            Container.controller.showSnack(LangLoader.texts[636]);
                        }
                    });
                    return;
                }else if (received == -1) {
                    Platform.runLater(() -> Container.controller.dismissWait());
                    return;
                }
            }
            APIResp apiResp = apiHandler.sendJson(path);

            // Status 1 marks the report "Submitted" and stores the returned message as its success
            // code. Status 0 stores the message as errors and marks it "Error". Any other status
            // leaves the report unchanged.
            if (apiResp.getStatus() == 1){
                report.setStatus("Submitted");
                report.setSuccess_code(apiResp.getMessage());
            }else if (apiResp.getStatus() == 0){
                report.setErrors(apiResp.getMessage());
                report.setStatus("Error");
            }

            // The index is looked up before switching threads; the row is redrawn only if the
            // report is still on the current page.
            int idx = findIDX(report.getId());
            Platform.runLater(() -> {

                try {
                    // A message that isn't valid JSON, or that lacks what showResponse reads,
                    // raises JSONException and is shown as a plain snack instead.
                    showResponse(new JSONObject(apiResp.message), report);
                }catch (JSONException e){
                    Container.controller.showSnack(apiResp.message);
                }

                if (idx != -1) {
                    makeUI(idx, true, false);
                }

                Container.controller.dismissWait();
            });
        });
    }

    /**
     * When earlier errors are stored, a dialog offers viewing them, resending, or cancelling; with
     * no stored errors the report is sent at once.
     */
    private void askJsonError(Report report){
        if (report.getErrors()!=null && !report.getErrors().isEmpty()){
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setResizable(false);

            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_ask_api_error.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());

                Button cancel = (Button) pane.lookup("#butt_cancel");
                Button errors = (Button) pane.lookup("#errors");
                Button upload = (Button) pane.lookup("#upload");

                cancel.setOnMouseClicked(event -> stage.close());
                errors.setOnMouseClicked(event -> {
                    stage.close();
                    // The stored errors are parsed as the same JSON shape the API returns and
                    // shown in the response dialog.
                    showResponse(new JSONObject(report.getErrors()), report);
                });
                upload.setOnMouseClicked(event -> {
                    stage.close();
                    makeJson(report);
                });

                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);

                stage.setScene(scene);
                stage.initOwner(Container.stage);
                stage.show();
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }else {
            makeJson(report);
        }
    }

    /**
     * Builds a draggable response dialog. Code 200 shows success, with the reference and external
     * UUID read from the payload, and hides resend. Any other code shows failure, with the local
     * reference and a resend action limited to roles below 3. Validation messages are listed
     * whenever the payload has them, whatever the code.
     */
    public void showResponse(JSONObject jsonObject, Report report) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_api_response.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());

            StackPane nav_close = (StackPane) vBox.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());

            HBox nav_bar = (HBox) vBox.lookup("#nav_bar");
            // Each press installs a fresh drag handler that keeps the press offset, so the window
            // follows the cursor without jumping to its corner.
            nav_bar.setOnMousePressed(pressEvent -> nav_bar.setOnMouseDragged(dragEvent -> {
                stage.setX(dragEvent.getScreenX() - pressEvent.getSceneX());
                stage.setY(dragEvent.getScreenY() - pressEvent.getSceneY());
            }));

            MyLabel status = (MyLabel) vBox.lookup("#status");
            MyLabel suc_code = (MyLabel) vBox.lookup("#suc_code");
            MyLabel reference = (MyLabel) vBox.lookup("#reference");
            VBox container = (VBox) ((ScrollPane) vBox.lookup("#container")).getContent();
            HBox resend = (HBox) vBox.lookup("#resend");

            // getInt throws JSONException when "code" is missing; the caller in makeJson turns
            // that into a snack.
            int code = jsonObject.getInt("code");
            if (code == 200) {
                status.setText(LangLoader.texts[681]);
                status.setStyle("-fx-text-fill: #1a9e5e; -fx-background-color: #E0FFE9; -fx-background-radius:10;");

                JSONObject payload = jsonObject.getJSONObject("payload");
                reference.setText(payload.getString("reportingEntityReportReference"));
                suc_code.setText(payload.getString("externalReportUuid"));

                resend.setVisible(false);
            }else {
                status.setText(LangLoader.texts[682]);
                status.setStyle("-fx-text-fill: #D0342C; -fx-background-color: #FEC0C0; -fx-background-radius:10;");

                suc_code.setText("----");
                reference.setText(report.getReference());

                resend.setOnMouseClicked(event -> {
                    if (ProfileHelper.myRole < 3) {
                        stage.close();
                        makeJson(report);
                    }
                });
            }

            if (jsonObject.has("payload")){
                JSONObject payload = jsonObject.getJSONObject("payload");
                if (payload.has("validationMessages")) {
                    JSONArray validations = payload.getJSONArray("validationMessages");
                    addErrorItem(validations, container, report.getForm_type());
                }
            }

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);

            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Handles two message shapes. Entries with instancePath are schema errors and are collected as
     * text into one snack. Entries without it must carry rule, type, path and error, and each
     * becomes an expandable row in the dialog. Only IOException is caught here.
     */
    private void addErrorItem(JSONArray validations, VBox container, int form_type) {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < validations.length(); i++) {
                JSONObject jsonObject = validations.getJSONObject(i);

                if (jsonObject.has("instancePath")){
                    builder.append("Path: ").append(jsonObject.getString("instancePath")).append("\n");

                    String keyword = jsonObject.getString("keyword");
                    JSONObject message_en = jsonObject.getJSONObject("message");
                    // Only these four keywords add a detail line from params; others show just the
                    // path and the English message.
                    if (jsonObject.has("params")){
                        JSONObject params = jsonObject.getJSONObject("params");
                        switch (keyword){
                            case "required" -> builder.append("missingProperty: ").append(params.getString("missingProperty")).append("\n");
                            case "type" ->  builder.append("type: ").append(params.getString("type")).append("\n");
                            case "additionalProperties" ->  builder.append("additionalProperty: ").append(params.getString("additionalProperty")).append("\n");
                            case "pattern" ->  builder.append("pattern: ").append(params.getString("pattern")).append("\n");
                        }
                    }
                    builder.append("message: ").append(message_en.getString("en"));
                }else {
                    int rule = jsonObject.getInt("rule");
                    String type = jsonObject.getString("type");
                    String path = jsonObject.getString("path");
                    JSONObject jj_error = jsonObject.getJSONObject("error");
                    String error = jj_error.getString("en");

                    VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_response.fxml");
                    HBox hBox = (HBox) vBox.getChildren().get(0);
                    VBox more = (VBox) vBox.getChildren().get(1);

                    ImageView arrow = (ImageView) hBox.getChildren().getFirst();
                    MyLabel typeL = (MyLabel) hBox.getChildren().get(1);
                    Label pathL = (Label) hBox.getChildren().get(2);
                    Label questL = (Label) more.lookup("#quest");
                    Label messageL = (Label) more.lookup("#message");

                    // The header's userData holds "0" or "1" for collapsed or expanded. Expanding
                    // sets prefHeight to -1, the computed size, and turns the arrow; collapsing
                    // sets it to 0.
                    hBox.setOnMouseClicked(event -> {
                        switch (hBox.getUserData().toString()){
                            case "0" -> {
                                hBox.setUserData("1");
                                arrow.setRotate(180);
                                more.setPrefHeight(-1);
                            }
                            case "1" -> {
                                hBox.setUserData("0");
                                arrow.setRotate(0);
                                more.setPrefHeight(0);
                            }
                        }
                    });

                    // "reject" entries get the red badge; every other type gets the orange one.
                    if (type.equals("reject")){
                        typeL.setText(LangLoader.texts[683]);
                        typeL.setStyle("-fx-text-fill: #D0342C; -fx-background-color: #FEC0C0; -fx-background-radius:10;");
                    }else {
                        typeL.setText(LangLoader.texts[684]);
                        typeL.setStyle("-fx-text-fill: #D08524; -fx-background-color: #FECC92; -fx-background-radius:10;");
                    }

                    // The API's dotted path is rewritten into a readable trail. For example,
                    // "transaction[0].startingActions[0].details.amount" loses "transaction[0]"
                    // and becomes "Starting-Action -> amount".
                    if (path.startsWith("reportDetails")){
                        path = path.replace("reportDetails.", "General-Information -> ");
                    }
                    if (path.contains(".beneficiaries")){
                        path = path.replace(".beneficiaries", " -> Beneficiary ");
                    }
                    if (path.contains(".requesters")){
                        path = path.replace(".requesters", " -> Requester ");
                    }

                    path = path.replace("transaction[0]", "");
                    path = path.replace(".receiver.details.", "Receiver -> ");
                    path = path.replace(".receiver.", "Receiver -> ");
                    path = path.replace(".initiator.details.", "Initiator -> ");
                    path = path.replace(".initiator.", "Initiator -> ");
                    path = path.replace(".startingActions[0].details.", "Starting-Action -> ");
                    path = path.replace(".completingActions[0].", "Completing-Action -> ");
                    path = path.replace(".completingActions[0].details.", "Completing-Action -> ");
                    path = path.replace(".startingActions[0].", "Starting-Action -> ");

                    // The transaction-details segment is renamed according to the form type, so
                    // each form's own key becomes "Transaction -> ".
                    switch (form_type) {
                        case 1, 2 -> {
                            if (path.contains("electronicFundsTransactionDetails.")) {
                                path = path.replace(".electronicFundsTransactionDetails.", "Transaction -> ");
                            }
                        }
                        case 3 -> {
                            if (path.contains("largeCashTransactionDetails.")) {
                                path = path.replace(".largeCashTransactionDetails.", "Transaction -> ");
                            }
                        }
                        case 4 -> {
                            if (path.contains("suspiciousTransactionDetails.")) {
                                path = path.replace(".suspiciousTransactionDetails.", "Transaction -> ");
                            }
                        }
                    }
                    // A trailing " -> " left by the replacements is trimmed, dropping its four
                    // characters.
                    if (path.endsWith(" -> ")){
                        path = path.substring(0, path.length()-4);
                    }

                    pathL.setText(path);

                    // The rule number is looked up in the rule table for the form type. When
                    // found, its question and message are shown; otherwise the API's English error
                    // text is shown.
                    APIRule apiRule = null;
                    switch (form_type){
                        case 1, 2 -> apiRule = Rules.eftr_rules.get(rule);
                        case 3 -> apiRule = Rules.lctr_rules.get(rule);
                        case 4 -> apiRule = Rules.str_rules.get(rule);
                    }
                    if (apiRule != null) {
                        questL.setText(apiRule.getQuestion());
                        messageL.setText(apiRule.getMessage());
                    } else {
                        messageL.setText(error);
                    }
                    container.getChildren().add(vBox);
                }
            }

            // The snack appears only when at least one schema-style message was collected.
            if (!builder.isEmpty()){
                Container.controller.showSnack(builder.toString());
            }
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * formatDP runs first, so date changes apply even when the column search is empty. Empty text
     * or the "all" column clears the column filter. Otherwise each column index sets a fragment
     * and its bind value; text columns use a contains match.
     */
    private void search(){
        formatDP();

        if (search_field.getText().isEmpty() || choice_column.getSelectionModel().getSelectedIndex() <= 0) {
            col_name1 = "";
            col_value1 = "";
            col_value2 = "";
        }else {
            col_value2 = "";
            switch (choice_column.getSelectionModel().getSelectedIndex()){
                case 1: //id
                    col_name1 = " and id=? ";
                    col_value1 = search_field.getText();
                    break;
                case 2: //refrence
                    col_name1 = " and refrence like ? ";
                    col_value1 = "%"+search_field.getText()+"%";
                    break;
                case 3: //Internal
                    col_name1 = " and internal like ? ";
                    col_value1 = "%"+search_field.getText()+"%";
                    break;
                case 4: //Status
                    col_name1 = " and status like ? ";
                    col_value1 = "%"+search_field.getText()+"%";
                    break;
                case 5: //Client
                    col_name1 = " and client_id like ? ";
                    // The value is prefixed with a comma so it matches one id within the stored
                    // list; "12P" becomes "%,12P%", which matches ",12P" and ",3E,12P".
                    col_value1 = "%,"+search_field.getText()+"%";
                    break;
                case 6: //Beneficiary
                    col_name1 = " and benef_id like ? ";
                    col_value1 = "%,"+search_field.getText()+"%";
                    break;
                case 7: //Amount
                    try {
                        // Amounts are parsed and rebound as the double's text, so "1500" is
                        // compared as "1500.0". Invalid input shows a snack and returns without
                        // reloading; the dates set by formatDP are kept.
                        col_value1 = ""+Double.parseDouble(search_field.getText());
                    }catch (Exception e){
                        Container.controller.showSnack(LangLoader.texts[645]);
                        return;
                    }
                    col_name1 = " and amount=? ";
                    break;
                case 8: //CAD
                    try {
                        col_value1 = ""+Double.parseDouble(search_field.getText());
                    }catch (Exception e){
                        Container.controller.showSnack(LangLoader.texts[645]);
                        return;
                    }
                    col_name1 = " and CAD=? ";
                    break;
                case 9: //Date
                    col_name1 = " and date_transaction like ? ";
                    col_value1 = "%"+search_field.getText()+"%";
                    break;
                case 10: //Updated
                    col_name1 = " and updated_at like ? ";
                    col_value1 = "%"+search_field.getText()+"%";
                    break;

            }
        }
        makePagination();
    }

    /**
     * A positive id filters to that single report. load_def reloads with the current filters, so
     * passing both rebuilds the list twice.
     */
    public void setReportID(int reportID, boolean load_def){
        if (reportID > 0){
            col_name1 = " and id=? ";
            col_value1 = ""+reportID;
            col_value2 = "";
            makePagination();
        }

        if (load_def){
            makePagination();
        }
    }

    /**
     * Lists each id from a comma-separated client or beneficiary field with its name and actions.
     * Empty pieces are skipped. Pieces ending in "E" are entities; all others are treated as
     * persons, and the numeric id is what remains after removing that letter.
     */
    public void showItemOption(String item_id, double report_cad, boolean isClient){
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_client_option.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            VBox item_cont = (VBox) ((ScrollPane)pane.getChildren().get(1)).getContent();

            Label title = (Label) pane.lookup("#item_info");
            title.setText(isClient ? "Client(s) Information" : "Beneficiary(s) Information");

            // Below 100000 in CAD the pane's third child is removed.
            if (report_cad < 100000){
                pane.getChildren().remove(2);
            }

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

            String[] items = item_id.split(",");
            // Height grows 140 per split piece, capped at 500, plus 100. ",12P" splits into two
            // pieces, one of them empty, so the height is 380; five or more pieces give 600.
            stage.setHeight(Math.min(items.length*140,500)+100);
            for (String item : items){
                if (!item.isEmpty()){
                    HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_item_option.fxml");

                    boolean isEntity = item.endsWith("E");
                    int ItemID = Integer.parseInt(item.replace(isEntity ? "E" : "P",""));
                    Client client = new Client();

                    // Names are read on the FX thread. A missing row leaves the Client at its
                    // defaults, and errors are logged without stopping the list.
                    try {
                        if (isEntity){
                            PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, entity_name, country from  entities where id=? limit 1");
                            statement.setInt(1, ItemID);
                            ResultSet rs = statement.executeQuery();
                            if (rs.next()) {
                                client.setId(rs.getInt("id"));
                                client.setFull_name(rs.getString("entity_name"));
                                client.setSurname("");
                                client.setGiven_name("");
                                client.setCountry(rs.getString("country"));
                                client.setDate_birth("");
                            }
                        }else {
                            PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, `surname`, given_name, country, date_birth from persons where id=? limit 1");
                            statement.setInt(1, ItemID);
                            ResultSet rs = statement.executeQuery();
                            if (rs.next()) {
                                client.setId(rs.getInt("id"));
                                client.setFull_name("");
                                client.setSurname(rs.getString("surname"));
                                client.setGiven_name(rs.getString("given_name"));
                                client.setCountry(rs.getString("country"));
                                client.setDate_birth(rs.getString("date_birth"));
                            }
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }

                    ImageView item_type = (ImageView) hBox.lookup("#item_type");
                    Label item_nameL = (Label) hBox.lookup("#item_name");
                    Label item_IDL = (Label) hBox.lookup("#item_id");
                    VBox butt_cont1 = (VBox) hBox.lookup("#item_butt1");
                    VBox butt_cont2 = (VBox) hBox.lookup("#item_butt2");

                    // Entities show their full name; persons show given name then surname.
                    String name = isEntity ? client.getFull_name() : client.getGiven_name() + " " + client.getSurname();
                    item_nameL.setText(name);
                    item_nameL.setOnMouseClicked(mouseEvent -> copyText(name, item_nameL, stage));
                    item_IDL.setText("ID: " + client.getId());
                    if (isEntity){
                        item_type.setImage(new Image("/elvitia/resource/entity_selected.png"));
                    }else {
                        item_type.setImage(new Image("/elvitia/resource/person_selected.png"));
                    }

                    ((Node) butt_cont1.getChildren().get(0)).setOnMouseClicked(event -> {
                        // Closes the dialog and runs a sanction check with this item's names,
                        // birth date and country.
                        stage.close();
                        Container.controller.checkSanction(client.getFull_name(), client.getSurname(), client.getGiven_name(), client.getDate_birth(), client.getCountry(), false);
                    });
                    ((Node) butt_cont1.getChildren().get(1)).setOnMouseClicked(event -> {
                        stage.close();
                        // Filters reports where this exact item appears on either side, so both
                        // placeholders get the same comma-prefixed value.
                        col_name1 = " and (client_id like ? or benef_id like ?)";
                        col_value1 = "%,"+item+"%";
                        col_value2 = "%,"+item+"%";
                        makePagination();
                    });
                    ((Node) butt_cont2.getChildren().get(0)).setOnMouseClicked(event -> {
                        stage.close();
                        // Layout 10 opens an entity profile and layout 8 a person profile, both
                        // for this id.
                        Container.controller.changeLayout(isEntity ? 10 : 8, ItemID, false);
                    });
                    ((Node) butt_cont2.getChildren().get(1)).setOnMouseClicked(event -> {
                        stage.close();
                        // The history search is called with 2 for entities and 1 for persons.
                        Container.controller.searchHisItem(ItemID ,isEntity ? 2 : 1);
                    });

                    item_cont.getChildren().add(hBox);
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
     * Sets the column box and text to match the filter, so a later search() reproduces it. The
     * filter is set directly, without formatDP, so the current date bounds stay in force.
     */
    public void searchReport(int id, boolean isPerson, boolean isClient){
        choice_column.getSelectionModel().select(isClient ? 5 : 6);
        search_field.setText(id+(isPerson?"P":"E"));
        col_name1 = isClient ? " and client_id like ? " : " and benef_id like ? ";
        col_value1 = "%,"+id+(isPerson ? "P" : "E")+"%";
        col_value2 = "";
        makePagination();
    }

    public void searchReportItem(int id, boolean isPerson){
        String item = id+(isPerson ? "P" : "E");
        // Matches the item in either the client or the beneficiary field, binding the same
        // comma-prefixed pattern twice.
        col_name1 = " and (client_id like ? or benef_id like ?)";
        col_value1 = "%,"+item+"%";
        col_value2 = "%,"+item+"%";
        makePagination();
    }

    /**
     * Success and failure counters shared by every submission task and read once all tasks finish.
     */
    class MyPairInt{
        public int succeed = 0, failed = 0;
    }
    /**
     * Sends every report that matches the current filters, whatever its status; role 3 is refused.
     * getReportOBJ with limit 0 replaces reportList with the full filtered set. The token is
     * checked once, up front, for all sends.
     */
    private void submitFinalized(){
        if (ProfileHelper.myRole == 3) {
            Container.controller.showSnack(LangLoader.texts[647]);
            return;
        }
        Container.controller.showWait();
        Container.pop_back.setVisible(true);
        MyPairInt pairInt = new MyPairInt();

        Thread.startVirtualThread(() -> {
            getReportOBJ(0, 0);
            ApiHandler tokenHandler = new ApiHandler();

            if (tokenHandler.tokenExpired()){
                int received = tokenHandler.getApiKey();
                if (received == 0){
                    Platform.runLater(() -> {
                        Container.controller.dismissWait();
                        Container.pop_back.setVisible(false);
                        if (ProfileHelper.myRole == 1){
                            Container.controller.showSnack(LangLoader.texts[635]);
                            Container.controller.changeLayout(2, 0, true);
                        }else {
                            Container.controller.showSnack(LangLoader.texts[636]);
                        }
                    });
                    return;
                }else if (received == -1) {
                    Platform.runLater(() -> {
                        Container.controller.dismissWait();
                        Container.pop_back.setVisible(false);
                    });
                    return;
                }
            }

            File dir = new File(FileHelper.rootFolder() + "Jsons");
            if (!dir.exists()) dir.mkdirs();

            // The latch starts at the list size and each task counts down in finally, including
            // tasks that stop early on a write error, so await returns once every report has been
            // handled.
            CountDownLatch latch = new CountDownLatch(reportList.size());
            ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
            // The semaphore caps concurrent sends at 50, although each report gets its own virtual
            // thread.
            Semaphore semaphore = new Semaphore(50);

            for (Report report : reportList) {
                executor.submit(() -> {
                    try {
                        semaphore.acquire();

                        // The same builder choice by form type as in makeJson; any unknown type
                        // produces an empty string.
                        String result = switch (report.getForm_type()) {
                            case 1, 2 -> {
                                if (report.getConcatenated() == -1) {
                                    JSEFT jseft = new JSEFT(report);
                                    jseft.makeList();
                                    yield jseft.getResult().toString();
                                } else {
                                    JSAGEFT jsageft = new JSAGEFT(report);
                                    jsageft.makeList();
                                    yield jsageft.getResult().toString();
                                }
                            }
                            case 3 -> {
                                if (report.getConcatenated() == -1) {
                                    JSLCTR jslctr = new JSLCTR(report);
                                    jslctr.makeList();
                                    yield jslctr.getResult().toString();
                                }else {
                                    JSAGLCTR jslctr = new JSAGLCTR(report);
                                    jslctr.makeList();
                                    yield jslctr.getResult().toString();
                                }
                            }
                            case 4 -> {
                                JSSTR jsstr = new JSSTR(report);
                                jsstr.makeList();
                                yield jsstr.getResult().toString();
                            }
                            default -> "";
                        };

                        String path = dir.getPath() + File.separator + report.getReference() + ".json";
                        try (PrintWriter out = new PrintWriter(path)) {
                            out.println(result);
                        } catch (FileNotFoundException e) {
                            Logger.log(true, e);
                            return;
                        }

                        ApiHandler apiHandler = new ApiHandler(report);
                        APIResp apiResp = apiHandler.sendJson(path);
                        // Status 1 counts as success and stores the UUID, status 0 counts as
                        // failure and stores the errors; any other status is not counted in either
                        // total.
                        if (apiResp.getStatus() == 1){
                            report.setStatus("Submitted");
                            report.setSuccess_code(apiResp.getMessage());
                            pairInt.succeed++;
                        }else if (apiResp.getStatus() == 0){
                            report.setErrors(apiResp.getMessage());
                            report.setStatus("Error");
                            pairInt.failed++;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        latch.countDown();
                        semaphore.release();
                    }
                });
            }

            try {
                latch.await();
            } catch (InterruptedException e) {
                Logger.log(true, e);
            }
            // Closing the executor after the latch returns waits for any task still finishing.
            executor.close();

            Platform.runLater(() -> {
                Container.controller.dismissWait();
                Container.pop_back.setVisible(false);
                // After the summary, the status column is searched for "Error" so the list shows
                // the reports that failed; search() also reapplies the date pickers.
                Container.controller.showSnack("All reports have been submitted. You can check the status in the reports list.\nTotal Succeed: " + pairInt.succeed + "\nTotal Failed: " + pairInt.failed);
                choice_column.getSelectionModel().select("Status");
                search_field.setText("Error");
                search();
            });
        });
    }
}
