/*
 * Exports reports as CSV files into a CSV folder under FileHelper.rootFolder(). makeExcel writes
 * one report by id; showDigBackup opens a dialog whose choice starts a BackupCSVReport thread that
 * writes every report of one form type within a date range. For each report, getQuestionAnswer
 * walks its pages and their subjects and calls getJoinedAnswer to turn each question list and its
 * answers into a pair of quoted CSV rows. setValues must fill the shared date and filter fields
 * before an export thread runs, and the export work runs on a separate thread with a wait
 * indicator shown around it.
 */
package elvitia.report_utilities;

import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class BackupReport {

    /**
     * These strings are shared with the export thread. col_name1, cb_type and user_id are spliced
     * into the report query as SQL text, while col_value1 and col_value2 are bound as parameters.
     */
    String start_date,end_date,col_name1,col_value1,col_value2,cb_type,user_id;

    /**
     * Only four strings get "" here. start_date, end_date and user_id stay null, and the export
     * thread calls start_date.contains, so setValues must run before an export starts.
     */
    public BackupReport(){
        col_name1 = col_value1 = col_value2 = cb_type = "";
    }

    /**
     * Makes sure the root folder exists, then creates the empty file inside its CSV subfolder; a
     * failure to create it is only logged. Both callers create the CSV subfolder themselves before
     * calling this.
     */
    private void makeCSVFile(String name){
        File dir = new File(FileHelper.rootFolder());
        if(!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(FileHelper.rootFolder()+"CSV" + File.separator + name);
        if(!file.exists()){
            try {
                file.createNewFile();
            }catch (IOException exc){
                Logger.log(false,exc);
            }
        }
    }

    /**
     * Writes one report to a new file named "reports-7-now-" for id 7, plus a yyyy-MM-dd-HH-mm-ss
     * stamp and ".csv", then opens it. The wait indicator is shown on the calling thread and
     * dismissed through Platform.runLater from the virtual thread, including on the early return
     * when the file cannot be opened.
     */
    public void makeExcel(int report_id){
        Container.controller.showWait();
        Thread.startVirtualThread(()->{
            DateTimeFormatter dtf=DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
            LocalDateTime now=LocalDateTime.now();
            File root = new File(FileHelper.rootFolder() + "CSV" + File.separator);
            if (!root.exists()) {
                root.mkdirs();
            }
            String name = "reports" + "-" + report_id + "-now-" + dtf.format(now) + ".csv";
            String path = FileHelper.rootFolder() + "CSV" + File.separator + name;
            File file = new File(path);
            if (!file.exists()) {
                makeCSVFile(name);
            }
            BufferedWriter buf;
            try {
                buf = new BufferedWriter(new FileWriter(file, true));
            }catch (IOException exc){
                Logger.log(false,exc);
                Platform.runLater(()-> Container.controller.dismissWait());
                return;
            }
            try {
                // The key holds every row of the report; the value is normally empty (see
                // getQuestionAnswer), so the second write adds only a line break.
                Pair<String, String> pair = getQuestionAnswer(report_id);
                buf.write(pair.getKey() + "\n");
                buf.write(pair.getValue() + "\n");
                buf.flush();
            }catch (Exception e){
                Logger.log(true,e);
            }
            try {
                buf.close();
            }catch (IOException e){
                Logger.log(true,e);
            }
            // The file is opened even when writing failed, showing whatever was written.
            FileHelper.openFile(file.getPath(),false);
            Platform.runLater(()-> Container.controller.dismissWait());
        });
    }

    public void setValues(String start_date,String end_date,String col_name1,String col_value1,String col_value2,String cb_type,String user_id){
        this.start_date = start_date;
        this.end_date = end_date;
        this.col_name1 = col_name1;
        this.col_value1 = col_value1;
        this.col_value2 = col_value2;
        this.cb_type = cb_type;
        this.user_id = user_id;
    }

    /**
     * Shows a transparent, undecorated dialog owned by the main stage that displays the date range
     * and the root folder, with one pane per form type. Clicking a pane closes the dialog and
     * starts a BackupCSVReport for type 1 to 4, and the close button swaps its background and icon
     * on hover. If the FXML fails to load, the error is logged and no dialog appears.
     */
    public void showDigBackup(){
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_backup.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Label startL = (Label)pane.lookup("#back_start");
            Label endL = (Label)pane.lookup("#back_end");
            Label addrL = (Label)pane.lookup("#back_addr");
            AnchorPane eftiL = (AnchorPane) pane.lookup("#back_efti");
            AnchorPane eftoL = (AnchorPane) pane.lookup("#back_efto");
            AnchorPane lctrL = (AnchorPane) pane.lookup("#back_lctr");
            AnchorPane strL = (AnchorPane) pane.lookup("#back_str");
            StackPane nav_close = (StackPane) pane.lookup("#nav_close");

            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView)nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView)nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());
            startL.setText(start_date);
            endL.setText(end_date);
            eftiL.setOnMouseClicked(event -> {
                stage.close();new BackupCSVReport(1).start();
            });
            eftoL.setOnMouseClicked(event -> {
                stage.close();new BackupCSVReport(2).start();
            });
            lctrL.setOnMouseClicked(event -> {
                stage.close();new BackupCSVReport(3).start();
            });
            strL.setOnMouseClicked(event -> {
                stage.close();new BackupCSVReport(4).start();
            });
            addrL.setText(FileHelper.rootFolder());
            Scene scene = new Scene(pane);
            // A transparent fill keeps the scene from painting behind the pane, matching the
            // TRANSPARENT stage style.
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        }catch (IOException e){
            Logger.log(false,e);
        }
    }

    // Builds CSV text for a report: for each page and subject a question row followed by its answer row
    private Pair<String,String> getQuestionAnswer(int report_id){
        StringBuilder questions = new StringBuilder(),answers = new StringBuilder();
        try {
            // Each page of the report adds one block, and each of the page's subjects adds a
            // further block after it.
            ResultSet rs4 = DBHandler.select("report_pages", List.of("id","orders","form_part"),List.of(new WhereSQL("report_id=", report_id)), null,0, "orders",0,true);
            while(rs4.next()){
                int page_id = rs4.getInt("id"),form_part = rs4.getInt("form_part");
                String form_part_str = "";
                // Looks up the form part's name; if no row is found, the first answer cell of the
                // block stays empty.
                ResultSet rs3 = DBHandler.select("formparts",List.of(DBHandler.name_field), List.of(new  WhereSQL("id=",form_part)),null,1,null,0,true);
                if(rs3.next()){
                    form_part_str = rs3.getString(1);
                }
                rs3.close();
                // Suppose a form part is named "P" and has questions Q1 and Q2 answered "a1" and
                // null. The block is then Section,"Q1","Q2" followed by P,"a1","" on the next
                // line, then an empty line.
                questions.append("Section").append(",");
                answers.append(form_part_str).append(",");
                Pair<String,String> pair = getJoinedAnswer(DBHandler.forms,"answers","page_id",page_id);
                questions.append(pair.getKey()).append("\n");
                answers.append(pair.getValue()).append("\n");
                // The answer row is folded into questions and answers is reset. After each block
                // answers is therefore empty, and the returned value holds text only if an
                // exception stops a block midway.
                questions.append(answers).append("\n");
                answers = new StringBuilder();

                // Each subject of the page gets its own block, with "Subject" in the first answer
                // cell and its questions taken from DBHandler.subj_forms.
                ResultSet rs2 = DBHandler.select("subjs", List.of("id"),List.of(new WhereSQL("page_id=", page_id)), null,1,null,0,true);
                while(rs2.next()) {
                    questions.append("Section").append(",");
                    answers.append("Subject").append(",");
                    int subj_id = rs2.getInt("id");
                    pair = getJoinedAnswer(DBHandler.subj_forms, "subj_answers", "subj_id", subj_id);
                    questions.append(pair.getKey()).append("\n");
                    answers.append(pair.getValue()).append("\n");
                    questions.append(answers).append("\n");
                    answers = new StringBuilder();
                }
                rs2.close();
            }
            rs4.close();
        }catch (Exception e){
            Logger.log(true,e);
        }
        // Exceptions are only logged, and whatever was built up to that point is still returned.
        return new Pair<>(questions.toString(),answers.toString());
    }

    /**
     * Joins the question table to the answer table on form_id, keeps rows whose given id column
     * equals the id, and orders them by `order`. It returns one comma-separated, double-quoted
     * question row and one answer row. Table and column names are spliced into the SQL and only
     * the id is bound. The callers here pass DBHandler.forms with answers and page_id, or
     * DBHandler.subj_forms with subj_answers and subj_id.
     */
    private Pair<String,String> getJoinedAnswer(String table_question,String table_answer,String answer_uniquID,int page_id){
        StringBuilder questions = new StringBuilder(),answers = new StringBuilder();
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select `question`,`answer` from "+table_question+" LEFT JOIN "+table_answer+" on "+
                    table_question+".id="+table_answer+".form_id where "+ table_answer+"."+answer_uniquID+"=? order by `order`;");
            statement.setInt(1,page_id);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                questions.append("\"").append(rs.getString("question")).append("\"");
                String answer = rs.getString("answer");
                if(answer == null){answer = "";}
                answers.append("\"").append(answer).append("\"");
                questions.append(",");
                answers.append(",");
            }
            rs.close();
            statement.close();
        }catch (SQLException e){
            Logger.log(true,e);
        }
        // Each row adds one cell to both builders, so they are empty or non-empty together.
        // Trimming drops the last comma, so "Q1","Q2", becomes "Q1","Q2"; with no rows both
        // strings stay empty.
        if(!questions.isEmpty() && !answers.isEmpty()){
            questions.deleteCharAt(questions.length() - 1);
            answers.deleteCharAt(answers.length() - 1);
        }
        return new Pair<>(questions.toString(),answers.toString());
    }

    /**
     * Writes all reports of one form type within the date range to one CSV file. As an inner
     * class, it reads and overwrites the outer date and filter fields.
     */
    private class BackupCSVReport extends Thread{

        final int form_type;
        BufferedWriter buf;
        String path;
        public BackupCSVReport(int form_type){
            this.form_type = form_type;
        }
        @Override
        public void run() {

            // This runs on its own thread, so the wait indicator is shown and later dismissed
            // through Platform.runLater.
            Platform.runLater(() -> Container.controller.showWait());

            DateTimeFormatter dtf=DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
            LocalDateTime now=LocalDateTime.now();

            String s;
            // Types 1 to 3 map to EFTI, EFTO and LCTR; 4 and any other value give STR.
            switch (form_type){
                case 1:
                    s="EFTI";
                    break;
                case 2:
                    s="EFTO";
                    break;
                case 3:
                    s="LCTR";
                    break;
                default:
                    s="STR";
                    break;
            }
            String form_type_str=s;
            // Only reports with Version 2 are selected, and the version also goes into the file
            // name.
            int version=2;
            // Keeps only the part before the first space, so "d t" becomes "d". This writes back
            // to the outer fields, so later exports start from the trimmed values.
            if(start_date.contains(" ")){
                start_date = start_date.split(" ")[0];
            }
            if(end_date.contains(" ")){
                end_date = end_date.split(" ")[0];
            }
            // For form type 2 the name is reports-EFTO-V2-from-<start>-to-<end>-now-<stamp>.csv.
            String name="reports"+"-"+form_type_str+"-V"+version+"-from-"+start_date+"-to-"+end_date+"-now-"+dtf.format(now)+".csv";
            File root = new File(FileHelper.rootFolder() + "CSV" + File.separator);
            if (!root.exists()) {
                root.mkdirs();
            }
            path = FileHelper.rootFolder() + "CSV" + File.separator + name;
            File file = new File(path);
            if (!file.exists()) {
                makeCSVFile(name);
            }
            try {
                // If opening fails, buf stays null and the error is only logged; the close step
                // below checks for null.
                buf = new BufferedWriter(new FileWriter(file, true));
            }catch (IOException exc){
                Logger.log(false,exc);
            }

            try {
                // col_name1, cb_type and user_id carry the extra filter clauses set through setValues
                PreparedStatement statement2 = DBHandler.dbc.prepareStatement("select `id` from reports where formtype_id=? and `Version`=? and date_transaction >= ?  and date_transaction <= ? " + col_name1 + cb_type + user_id);
                statement2.setInt(1, form_type);
                statement2.setInt(2, version);
                statement2.setString(3, start_date);
                statement2.setString(4, end_date);
                // Extra parameters start at index 5. col_value2 is bound at index 6 only when
                // col_value1 is non-empty, so the spliced clauses must hold exactly as many
                // placeholders as the non-empty values fill.
                int idx = 5;
                if(!col_value1.isEmpty()) {
                    statement2.setString(idx, col_value1);
                    idx++;
                    if(!col_value2.isEmpty()) {
                        statement2.setString(idx, col_value2);
                    }
                }

                ResultSet rs2 = statement2.executeQuery();

                // Each matching report adds its blocks followed by one blank line. Output is
                // flushed per report, so earlier reports stay in the file if a later one fails.
                while (rs2.next()) {
                    Pair<String, String> pair = getQuestionAnswer(rs2.getInt("id"));
                    buf.write(pair.getKey() + "\n");
                    buf.write(pair.getValue() + "\n");
                    buf.write("\n");
                    buf.flush();
                }
                rs2.close();
                statement2.close();

            }catch (Exception e){
                Logger.log(true,e);
            }
            try {
                if(buf != null) buf.close();
            }catch (IOException e){
                Logger.log(true,e);
            }
            // The file is opened even when the query failed, showing whatever was written.
            FileHelper.openFile(file.getPath(),false);

            Platform.runLater(() -> Container.controller.dismissWait());
        }

    }
}
