/*
 * Saves a filled-in report form to the database and then refreshes and notifies the rest of the
 * application. Each of submitFormLCTR2, submitFormSTR2 and submitFormEFT2 reads the transaction
 * date, time, amounts and currencies from the page forms on a virtual thread and passes them to
 * submitReport. submitReport then writes, in order, the reports row, the profit rows, the pages
 * and answers with their subjects, persons, entities and contacts, the subject lists, the
 * reference string and the documents. report_id, ir2020 and complete_pageID are state shared by
 * these steps: report_id is filled on the first save, ir2020 can be switched on while answers and
 * subjects are written, and complete_pageID is set while pages are saved. The last step returns
 * control to the JavaFX thread to close the wait screen.
 */
package elvitia.report_utilities;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import elvitia.model.PContact;
import elvitia.model.PageForm;
import elvitia.model.PropFile;
import elvitia.model.QuestionField;
import elvitia.model.Selecter;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

/**
 * One instance carries one submission. report_id, ir2020 and complete_pageID change while a submit
 * runs, so an instance is built for a single submit call rather than reused across forms.
 */
public class SubmitReportsV2 {
    /**
     * Pages in display order. The submit methods read pages 0 and 1 at fixed field positions, and
     * insertAnswer stores each page's list position as its orders value, so reordering this list
     * changes both.
     */
    final List<PageForm> pageFormList;
    /**
     * Zero means the report has no row yet. submitReport replaces it with the inserted id, so
     * every later step sees the real id, including the CopyReport built after an EFT submission.
     */
    int report_id;
    final int report_version, form_type;
    /**
     * Comma-joined subject ids that were stored on the report before this edit, in the form Joiner
     * writes, for example ",12P,7E". An empty string means there were none. submitReport splits
     * them to find subjects that were dropped.
     */
    final String old_client_id, old_benef_id, old_behalf_id;
    final List<Subject> subjectList;
    /**
     * docList holds new files to copy or upload. hashDocFileList holds documents already attached;
     * processDocs acts only on entries flagged as deleted. Either list may be null, which
     * processDocs checks.
     */
    final List<File> docList;
    final List<PropFile> hashDocFileList;
    /**
     * Page id of the last visible page with form part 22. insertAnswer sets it, and
     * deleteOldAnswerLCTR2 uses it to find the answers to prune.
     */
    int complete_pageID = 0;
    /**
     * First set from a choice box by the submit method. insertAnswer, insertNewPerson,
     * updatePerson, insertNewEntity and updateEntity can only switch it to true, never back, so
     * the value updateReferenceID reads reflects every field written before it runs.
     */
    boolean ir2020;
    /**
     * When true, submitFormEFT2 builds a CopyReport for the saved report after submitReport
     * returns.
     */
    boolean copy_lctr;

    public SubmitReportsV2(List<PageForm> pageFormList, int report_id, int report_version,
                           int form_type, String old_client_id, String old_benef_id,
                           String old_behalf_id, List<Subject> subjectList, List<File> docList,
                           List<PropFile> hashDocFileList, boolean copy_lctr) {
        this.pageFormList = pageFormList;
        this.report_id = report_id;
        this.report_version = report_version;
        this.form_type = form_type;
        this.old_client_id = old_client_id;
        this.old_benef_id = old_benef_id;
        this.old_behalf_id = old_behalf_id;
        this.subjectList = subjectList;
        this.docList = docList;
        this.hashDocFileList = hashDocFileList;
        this.copy_lctr = copy_lctr;
    }

    /**
     * Shows the wait screen on the calling thread, then does all reading and database work on a
     * virtual thread so the JavaFX thread stays responsive. finish later hands control back to it
     * through Platform.runLater.
     */
    public void submitFormLCTR2() {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            double amount_cad = 0;
            double amount = 0;
            String sa_currency = "";
            String ca_currency = "";
            // The date field holds date and time joined by "T". Text of the form dateTtime splits
            // into two parts. Text without a "T" gives one part, and empty text gives a single
            // empty string, which the checks below turn into today's date and 00:00:00.
            String[] dateTime = pageFormList.get(1).getQuestionFieldList().get(2).getTextField().getText().split("T");
            String date_of_transaction = dateTime[0];
            if (date_of_transaction.isEmpty())
                date_of_transaction = Container.getNowDate();
            String time;
            if (dateTime.length > 1)
                time = dateTime[1];
            else
                time = "00:00:00";
            // Pages 0 and 1 are skipped. Each later page with form part 18 adds its form id 521
            // value to amount and its 904 value to amount_cad, so repeated part-18 pages are
            // summed. Currency fields keep the text of the last matching page.
            for (int i = 2; i < pageFormList.size(); i++) {
                if (pageFormList.get(i).getForm_part() == 18) {
                    List<QuestionField> question7 = pageFormList.get(i).getQuestionFieldList();
                    for (QuestionField field : question7) {
                        if (field.getForm_id() == 521) {
                            amount += String2Double(field.getTextField().getText());
                        } else if (field.getForm_id() == 522) {
                            sa_currency = field.getAutoTextField().getText();
                        } else if (field.getForm_id() == 904) {
                            amount_cad += String2Double(field.getTextField().getText());
                        }
                    }
                } else if (pageFormList.get(i).getForm_part() == 22) {
                    List<QuestionField> question7 = pageFormList.get(i).getQuestionFieldList();
                    for (QuestionField field : question7)
                        if (field.getForm_id() == 540)
                            ca_currency = field.getAutoTextField().getText();
                }
            }
            // When the currency from form id 540 starts with CAD and no 904 value gave a CAD
            // amount, the plain amount is used. For example, amount 5000 with currency "CAD ..."
            // and an empty 904 field stores CAD 5000.
            if (ca_currency.startsWith("CAD") && amount_cad == 0)
                amount_cad = amount;
            // Selection index 1 of the choice box at page 0, field 5 turns ir2020 on. Any other
            // index, including -1 when nothing is picked, leaves it false.
            ir2020 = pageFormList.get(0).getQuestionFieldList().get(5).getChoiceBox().getSelectionModel().getSelectedIndex() == 1;
            String internal = pageFormList.get(1).getQuestionFieldList().get(0).getTextField().getText();
            // Runs on the virtual thread, so submitReport and all of its database calls stay off
            // the JavaFX thread.
            submitReport(amount, amount_cad, time, date_of_transaction, sa_currency, ca_currency, internal);
        });
    }

    /**
     * Linear search that returns the list index of the first field whose form id equals id, or -1
     * when none matches. An empty list also returns -1.
     */
    private int findPos(int id, List<QuestionField> questionFieldList) {
        QuestionField field;
        for (int i = 0; i < questionFieldList.size(); i++) {
            field = questionFieldList.get(i);
            if (field.getForm_id() == id)
                return i;
        }
        return -1;
    }

    /**
     * Same flow as submitFormLCTR2, but date and time sit in two separate fields on page 1 instead
     * of one "T"-joined value.
     */
    public void submitFormSTR2() {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            double amount_cad = 0;
            String sa_currency = "";
            String ca_currency = "";
            // Field positions 3 and 4 on page 1 are fixed. An empty date becomes today's date and
            // an empty time becomes 00:00:00, so date_time_transaction is always built from two
            // parts.
            String date_of_transaction = pageFormList.get(1).getQuestionFieldList().get(3).getTextField().getText();
            String time = pageFormList.get(1).getQuestionFieldList().get(4).getTextField().getText();
            if (date_of_transaction.isEmpty())
                date_of_transaction = Container.getNowDate();
            if (time.isEmpty())
                time = "00:00:00";
            // amount starts from page 2, field 2. The loop below then adds every form id 711 value
            // found on part-22 pages to it, and every 715 value to amount_cad.
            double amount = String2Double(pageFormList.get(2).getQuestionFieldList().get(2).getTextField().getText());
            // Unlike the LCTR path, this loop covers every page, pages 0 and 1 included, so a
            // part-22 or part-18 page at those positions is also read.
            for (PageForm pageForm : pageFormList) {
                if (pageForm.getForm_part() == 22) {
                    List<QuestionField> question8 = pageForm.getQuestionFieldList();
                    for (QuestionField field : question8)
                        if (field.getForm_id() == 712)
                            ca_currency = field.getAutoTextField().getText();
                        else if (field.getForm_id() == 715)
                            amount_cad += String2Double(field.getTextField().getText());
                        else if (field.getForm_id() == 711)
                            amount += String2Double(field.getTextField().getText());
                } else if (pageForm.getForm_part() == 18) {
                    List<QuestionField> question8 = pageForm.getQuestionFieldList();
                    for (QuestionField field : question8)
                        if (field.getForm_id() == 664)
                            sa_currency = field.getAutoTextField().getText();
                }
            }
            // Same CAD fallback as in the LCTR path, driven by the form id 712 currency. With
            // currency "CAD ..." and no 715 values, amount_cad takes the summed amount.
            if (ca_currency.startsWith("CAD") && amount_cad == 0)
                amount_cad = amount;
            // In this form the ir2020 choice box is field 3 of page 0 and the internal text is
            // field 0 of page 0, not page 1.
            ir2020 = pageFormList.get(0).getQuestionFieldList().get(3).getChoiceBox().getSelectionModel().getSelectedIndex() == 1;
            String internal = pageFormList.get(0).getQuestionFieldList().get(0).getTextField().getText();
            submitReport(amount, amount_cad, time, date_of_transaction, sa_currency, ca_currency, internal);
        });
    }

    /**
     * EFT entry point. form_type decides which pages feed amount and which feed amount_cad. After
     * submission it may also build a CopyReport.
     */
    public void submitFormEFT2() {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            double amount_cad = 0, amount = 0;
            String sa_currency = "";
            String ca_currency = "";
            String[] date = pageFormList.get(1).getQuestionFieldList().get(4).getTextField().getText().split("T");
            String date_of_transaction = date[0];
            String time;
            // Without a "T" part, the time is the current time returned by Container.getTimeNOW
            // with ":00" appended, not the fixed midnight the other forms use.
            if (date.length < 2)
                time = Container.getTimeNOW() + ":00";
            else
                time = date[1];

            if (date_of_transaction.isEmpty())
                date_of_transaction = Container.getNowDate();
            // With form_type 1, part-18 form id 768 feeds amount and part-22 form id 827 feeds
            // amount_cad. For any other EFT form_type, the roles are swapped across pages: part-18
            // form id 902 feeds amount_cad and part-22 form id 823 feeds amount. Currency ids 769
            // and 824 are shared by both branches.
            if (form_type == 1) {
                for (PageForm pageForm : pageFormList) {
                    if (pageForm.getForm_part() == 18) {
                        List<QuestionField> question8 = pageForm.getQuestionFieldList();
                        for (QuestionField field : question8)
                            if (field.getForm_id() == 768)
                                amount += String2Double(field.getTextField().getText());
                            else if (field.getForm_id() == 769)
                                sa_currency = field.getAutoTextField().getText();
                    } else if (pageForm.getForm_part() == 22) {
                        List<QuestionField> question8 = pageForm.getQuestionFieldList();
                        for (QuestionField field : question8)
                            if (field.getForm_id() == 827)
                                amount_cad += String2Double(field.getTextField().getText());
                            else if (field.getForm_id() == 824)
                                ca_currency = field.getAutoTextField().getText();
                    }
                }
            } else {
                for (PageForm pageForm : pageFormList) {
                    if (pageForm.getForm_part() == 18) {
                        List<QuestionField> question8 = pageForm.getQuestionFieldList();
                        for (QuestionField field : question8)
                            if (field.getForm_id() == 902)
                                amount_cad += String2Double(field.getTextField().getText());
                            else if (field.getForm_id() == 769)
                                sa_currency = field.getAutoTextField().getText();
                    } else if (pageForm.getForm_part() == 22) {
                        List<QuestionField> question8 = pageForm.getQuestionFieldList();
                        for (QuestionField field : question8)
                            if (field.getForm_id() == 823)
                                amount += String2Double(field.getTextField().getText());
                            else if (field.getForm_id() == 824)
                                ca_currency = field.getAutoTextField().getText();
                    }
                }
            }
            if (ca_currency.startsWith("CAD") && amount_cad == 0)
                amount_cad = amount;
            // ir2020 comes from field 7 of page 0 here, and internal from page 1, field 0.
            ir2020 = pageFormList.get(0).getQuestionFieldList().get(7).getChoiceBox().getSelectionModel().getSelectedIndex() == 1;
            String internal = pageFormList.get(1).getQuestionFieldList().get(0).getTextField().getText();
            submitReport(amount, amount_cad, time, date_of_transaction, sa_currency, ca_currency, internal);
            // Placed after submitReport so the CopyReport receives the id of the saved report,
            // which is the newly inserted id when the report was new.
            if (copy_lctr)
                new CopyReport(report_id, 2, 3);
        });
    }

    /**
     * Order matters. The reports row must exist first so that report_id is known to
     * calculateProfit, to the report_pages rows inserted by insertAnswer, and to the reference
     * built by updateReferenceID. The subject id lists are filled by insertAnswer before they are
     * written to the report and used for recalculation.
     */
    private void submitReport(double amount, double amount_cad, String time, String date_of_transaction,
                              String sa_currency, String ca_currency, String internal) {
        // Captured before the insert overwrites report_id. Later it selects insert or update for
        // profit rows and the SR or ER log code.
        boolean isNew = report_id == 0;
        List<Pair<String, Object>> column = new ArrayList<>();
        column.add(new Pair<>("sa_currency", sa_currency));
        column.add(new Pair<>("ca_currency", ca_currency));
        column.add(new Pair<>("amount", amount));
        column.add(new Pair<>("CAD", amount_cad));
        column.add(new Pair<>("time_transaction", time));
        column.add(new Pair<>("date_transaction", date_of_transaction));
        // Date and time joined by one space. A date part d and time 00:00:00 are stored as "d
        // 00:00:00".
        column.add(new Pair<>("date_time_transaction", date_of_transaction + " " + time));
        column.add(new Pair<>("internal", internal));
        // Only a new report gets formtype_id, user_id and Version. An edit updates the shared
        // columns and adds the role-based status instead.
        if (isNew) {
            try {
                column.add(new Pair<>("formtype_id", form_type));
                column.add(new Pair<>("user_id", ProfileHelper.myID));
                column.add(new Pair<>("Version", report_version));
                column.add(new Pair<>("concatenated", -1));
                // If the insert throws, the error is logged, the wait screen is dismissed and the
                // method returns, so no pages, answers or subjects are written without a report
                // row.
                report_id = DBHandler.insertReturnID("reports", column, null);
            } catch (Exception e) {
                Logger.log(true, e);
                Platform.runLater(() -> Container.controller.dismissWait());
                return;
            }
        } else {
            try {
                // The role decides the stored status on an edit: role 1 gives Finalized, role 2
                // gives Reviewed, and any other role gives Not checked. A failed update is only
                // logged, and the rest of the save still runs.
                String status = switch (ProfileHelper.myRole) {
                    case 1 -> "Finalized";
                    case 2 -> "Reviewed";
                    default -> "Not checked";
                };
                List<Pair<String, Object>> wheres = new ArrayList<>();
                column.add(new Pair<>("status", status));
                column.add(new Pair<>("concatenated", -1));
                wheres.add(new Pair<>("id=", report_id));
                DBHandler.update("reports", column, wheres, 1, null);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        // Runs before insertAnswer, so it reads fee and amount fields straight from the page
        // forms, not from saved answers.
        calculateProfit(isNew);
        List<String> clients = new ArrayList<>();
        List<String> benefs = new ArrayList<>();
        List<String> behalfs = new ArrayList<>();
        // Splitting Joiner's leading-comma form leaves an empty first element. ",12P,7E" gives
        // ["", "12P", "7E"], and the checks below drop the "". An empty string gives [""], which
        // becomes an empty list. Only index 0 is checked.
        List<String> old_clients = new ArrayList<>(List.of(old_client_id.split(",")));
        List<String> old_benefs = new ArrayList<>(List.of(old_benef_id.split(",")));
        List<String> old_behalfs = new ArrayList<>(List.of(old_behalf_id.split(",")));
        if (old_benefs.get(0).isEmpty())
            old_benefs.remove(0);
        if (old_clients.get(0).isEmpty())
            old_clients.remove(0);
        if (old_behalfs.get(0).isEmpty())
            old_behalfs.remove(0);
        int general_id;
        // form_type 4 passes null old lists, so insertAnswer records new subjects without matching
        // them against earlier ones. Later, no recalculation or PEP step runs for this type.
        if (form_type == 4)
            general_id = insertAnswer(clients, benefs, behalfs, null, null, null);
        else
            general_id = insertAnswer(clients, benefs, behalfs, old_clients, old_benefs, old_behalfs);
        try {
            List<Pair<String, Object>> columns = new ArrayList<>();
            List<Pair<String, Object>> wheres = new ArrayList<>();
            // Overwrites all three id columns with the subjects selected in this save, in Joiner's
            // leading-comma form. A role with no selected subject is stored as an empty string.
            columns.add(new Pair<>("client_id", Joiner(clients)));
            columns.add(new Pair<>("benef_id", Joiner(benefs)));
            columns.add(new Pair<>("behalf_id", Joiner(behalfs)));
            wheres.add(new Pair<>("id=", report_id));
            DBHandler.update("reports", columns, wheres, 1, null);
        } catch (Exception e) {
            Logger.log(true, e);
        }
        // The prefix flag is the combination of ir2020 and a CAD amount below 10000. For example,
        // with ir2020 true and amount_cad 20000 the flag is false. updateReferenceID still reads
        // the ir2020 field separately for its extra answer.
        updateReferenceID(ir2020 && amount_cad < 10000, general_id);
        if (form_type != 4) {
            // Recalculation runs on its own virtual thread so the save does not wait for it. The
            // old lists hold only subjects that insertAnswer did not find again, so both dropped
            // and current subjects are recalculated, clients with true and beneficiaries with
            // false. Behalf subjects are not recalculated.
            Thread.startVirtualThread(() -> {
                Recalculation recalculation = new Recalculation();
                for (String old_id : old_clients)
                    recalculation.recalculate(old_id, true);
                for (String old_id : old_benefs)
                    recalculation.recalculate(old_id, false);
                for (String client_id : clients)
                    recalculation.recalculate(client_id, true);
                for (String benef_id : benefs)
                    recalculation.recalculate(benef_id, false);
            });
            // Reached only for form types other than 4, and only when amount_cad is at least
            // 100000. Exactly 100000 qualifies.
            if (amount_cad >= 100000)
                setPEPCheck(clients);
        }
        // SR is logged for a new report and ER for an edit, after all database writes above have
        // been issued.
        sendLog(isNew ? "SR" : "ER", report_id);
        processDocs();
        // report_id is positive here after any successful insert or edit, so the cleanup of
        // deselected subjects runs on its own virtual thread, in parallel with finish.
        if (report_id > 0)
            deleteOldSubjs();
        // Closes the wait screen and ends the add-report flow on the JavaFX thread. It runs even
        // when earlier steps only logged failures.
        finish();
    }

    /**
     * Builds a transparent, non-resizable dialog owned by the main stage from FXML. It expects the
     * message label at child 1 and an HBox of two clickable nodes at child 2. An IOException while
     * loading is logged, and no dialog is shown.
     */
    private void showCheckSubmit(String final_message) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_check_message.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Label board = (Label) pane.getChildren().get(1);
            board.setText(final_message);
            HBox hBox = (HBox) pane.getChildren().get(2);
            ((Node) hBox.getChildren().get(0)).setOnMouseClicked((MouseEvent event) -> {
                stage.close();
                finish();
            });
            ((Node) hBox.getChildren().get(1)).setOnMouseClicked((MouseEvent event) -> {
                stage.close();
            });
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Only ids ending in "P" are handled, so entity ids ending in "E" are skipped. The SQL sets
     * pep_check only when it is still NULL, so an existing check time is never replaced.
     */
    private void setPEPCheck(List<String> clients) {
        for (String client : clients) {
            if (client.endsWith("P")) {
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Update persons set pep_check = NOW()  where id=? and pep_check is NULL limit 1");
                    // The id is the text without its last character: "15P" becomes person 15. A
                    // failure for one client is logged, and the loop continues with the next.
                    statement.setInt(1, Integer.parseInt(client.substring(0, client.length() - 1)));
                    statement.executeUpdate();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
        }
    }

    /**
     * Saves all pages and answers for report_id and fills clients, benefs and behalfs with the
     * selected subject ids. It also removes those ids from the old lists, when given, so only
     * dropped subjects remain in them. It returns the page id of page 0, or 0 when that page is
     * hidden or its insert failed.
     */
    private int insertAnswer(List<String> clients, List<String> benefs, List<String> behalfs,
                             List<String> old_clients, List<String> old_benefs, List<String> old_behalfs) {
        int conductor1, conductor2, benef, behalf;
        // The form ids of the client, second client, beneficiary and behalf questions for each
        // form_type. conductor2 is 0 where the form has only one client question.
        if (form_type == 4) {
            conductor1 = 693;
            conductor2 = 0;
            benef = 739;
            behalf = 745;
        } else if (form_type == 3) {
            conductor1 = 609;
            conductor2 = 612;
            benef = 608;
            behalf = 610;
        } else {
            conductor1 = 867;
            conductor2 = 0;
            benef = 832;
            behalf = 809;
        }
        final String insert = "INSERT INTO `answers` (`page_id`, `form_id`, `answer`) VALUES (?,?,?);";
        final String update = "UPDATE `answers` SET `answer`=? WHERE `page_id`=? and `form_id`=? limit 1;";
        String subj_id;
        int general_page_id = 0;
        long now = System.currentTimeMillis();
        PageForm pageForm;
        // First pass: syncs report_pages with page visibility. The second pass needs every visible
        // page to have an id before answers can point at it.
        for (int p = 0; p < pageFormList.size(); p++) {
            pageForm = pageFormList.get(p);
            int page_id = pageForm.getPage_id();
            // A hidden page that was saved before loses its answers and its page row. Subjects on
            // its subject fields (type 10 and up) are deselected, so the answer loop skips them
            // and deleteOldSubjs removes them later. Page id -1 marks the page to be skipped in
            // the second pass.
            if (!pageForm.isVisible()) {
                if (page_id != 0) {
                    DBHandler.delete("answers", List.of(new Pair<>("page_id=", page_id)), pageForm.getQuestionFieldList().size());
                    DBHandler.delete("report_pages", List.of(new Pair<>("id=", page_id)), 1);
                }
                List<QuestionField> questionFieldList = pageForm.getQuestionFieldList();
                for (QuestionField field : questionFieldList)
                    if (field.getType() >= 10 && field.getSubject() != null)
                        field.getSubject().setSelected(false);
                pageForm.setPage_id(-1);
            } else {
                List<Pair<String, Object>> page_columns = new ArrayList<>();
                // The page's list position is stored as its order on both insert and update, so a
                // reordered form keeps its new order.
                page_columns.add(new Pair<String, Object>("orders", p));
                try {
                    // Page id 0 means the page was never saved, so a new row is inserted with
                    // report_id and form_part. A failure is logged, and the page keeps id 0.
                    if (page_id == 0) {
                        page_columns.add(new Pair<>("report_id", report_id));
                        page_columns.add(new Pair<>("form_part", pageForm.getForm_part()));
                        page_id = DBHandler.insertReturnID("report_pages", page_columns, null);
                    } else {
                        DBHandler.update("report_pages", page_columns, List.of(new Pair<>("id=", page_id)), 1, null);
                    }
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                // If several visible pages have form part 22, the last one wins.
                if (pageForm.getForm_part() == 22)
                    complete_pageID = page_id;
                pageForm.setPage_id(page_id);
            }
        }

        // Turns off auto-commit on the shared connection so the answer batches issued on it below
        // are committed together by the single commit after the loop.
        try {
            DBHandler.dbc.setAutoCommit(false);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        // Second pass: builds one insert batch and one update batch per visible page.
        // submitSubject and submitPContact are called from inside this loop, while auto-commit is
        // off.
        for (int k = 0; k < pageFormList.size(); k++) {
            pageForm = pageFormList.get(k);
            List<QuestionField> questionFieldList = pageForm.getQuestionFieldList();
            try {
                int page_id = pageForm.getPage_id();
                if (page_id != -1) {
                    boolean hasINS = false, hasUPD = false;
                    // Only page 0 supplies the page that receives the reference answers. If page 0
                    // is hidden, its id is -1, this branch is skipped, and 0 is returned.
                    if (k == 0)
                        general_page_id = page_id;
                    QuestionField questionField;
                    PreparedStatement insertStmt = DBHandler.dbc.prepareStatement(insert);
                    PreparedStatement updateStmt = DBHandler.dbc.prepareStatement(update);
                    for (int qs = 0; qs < questionFieldList.size(); qs++) {
                        questionField = questionFieldList.get(qs);
                        String value = null;
                        // Field types map to their controls: 1 is a text field, 2 an auto-complete
                        // field, 3 and 5 either an auto-complete field or a choice box, 4 a text
                        // area, 6 a group of check boxes. Any other type is a subject field.
                        switch (questionField.getType()) {
                            case 1:
                                value = questionField.getTextField().getText();
                                break;
                            case 2:
                                value = questionField.getAutoTextField().getText();
                                break;
                            case 3, 5:
                                if (questionField.getAutoTextField() != null) {
                                    value = questionField.getAutoTextField().getText();
                                    // A currencies field holding the exact literal shown switches
                                    // ir2020 on for the rest of this save. It is checked only
                                    // while ir2020 is still false.
                                    if (!ir2020 && value != null && questionField.getOptions().equals("currencies") && value.equals("IRR - Iranian Rial"))
                                        ir2020 = true;
                                } else {
                                    Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                                    value = object != null ? object.toString() : "";
                                }
                                break;
                            case 4:
                                value = questionField.getTextArea().getText();
                                break;
                            case 6: {
                                StringBuilder builder = new StringBuilder();
                                HBox hBox;
                                CheckBox checkBox;
                                // Child 0 of the select_field6 box is skipped. Every later child
                                // must be an HBox of CheckBoxes, because each node is cast without
                                // a check.
                                for (int j = 1; j < questionField.getSelect_field6().getChildren().size(); j++) {
                                    hBox = (HBox) questionField.getSelect_field6().getChildren().get(j);
                                    for (Node nodeh : hBox.getChildren()) {
                                        checkBox = (CheckBox) nodeh;
                                        if (checkBox.isSelected())
                                            builder.append(checkBox.getText()).append(",");
                                    }
                                }
                                // The selected labels are joined by commas and the trailing comma
                                // is removed. With "A" and "C" checked, the value is "A,C". With
                                // none checked, it is "".
                                value = builder.toString();
                                if (value.endsWith(","))
                                    value = value.substring(0, value.length() - 1);
                                break;
                            }
                            // With a null subjectList, value stays null and is saved as "". An
                            // unselected or missing subject gives "". A selected subject on a
                            // field that fills no role yields just ",".
                            default:
                                if (subjectList != null) {
                                    StringBuilder builder = new StringBuilder();
                                    Subject subject = questionField.getSubject();
                                    if (subject != null && subject.isSelected()) {
                                        // Must run before reading getItem_id, because
                                        // submitSubject looks up or creates the person or entity
                                        // and stores its id on the subject.
                                        submitSubject(subject, page_id, questionField.getForm_id());
                                        if (questionField.getForm_id() == conductor1 || questionField.getForm_id() == conductor2) {
                                            builder.append(subject.getItem_id());
                                            // An even form part means an entity, an odd one a
                                            // person. Item 42 on form part 3 gives "42P", and the
                                            // answer becomes "42P,".
                                            boolean isEntity = subject.getForm_part() % 2 == 0;
                                            builder.append((isEntity ? "E" : "P"));
                                            subj_id = subject.getItem_id() + (isEntity ? "E" : "P");
                                            clients.add(subj_id);
                                            // Removes only the first equal id and stops. If old
                                            // clients were ["12P","7E"] and 12P is chosen again,
                                            // the list becomes ["7E"], so only 7E is treated as
                                            // dropped.
                                            if (old_clients != null) {
                                                for (int i = 0; i < old_clients.size(); i++) {
                                                    String client_id = old_clients.get(i);
                                                    if (client_id.equals(subj_id)) {
                                                        old_clients.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (questionField.getForm_id() == benef) {
                                            builder.append(subject.getItem_id());
                                            boolean isEntity = subject.getForm_part() % 2 == 0;
                                            builder.append((isEntity ? "E" : "P"));
                                            subj_id = subject.getItem_id() + (isEntity ? "E" : "P");
                                            benefs.add(subj_id);
                                            String benef_id;
                                            if (old_benefs != null) {
                                                for (int i = 0; i < old_benefs.size(); i++) {
                                                    benef_id = old_benefs.get(i);
                                                    if (benef_id.equals(subj_id)) {
                                                        old_benefs.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (questionField.getForm_id() == behalf) {
                                            builder.append(subject.getItem_id());
                                            boolean isEntity = subject.getForm_part() % 2 == 0;
                                            builder.append((isEntity ? "E" : "P"));
                                            subj_id = subject.getItem_id() + (isEntity ? "E" : "P");
                                            behalfs.add(subj_id);
                                            String behalf_id;
                                            if (old_behalfs != null) {
                                                for (int i = 0; i < old_behalfs.size(); i++) {
                                                    behalf_id = old_behalfs.get(i);
                                                    if (behalf_id.equals(subj_id)) {
                                                        old_behalfs.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        builder.append(",");
                                    }
                                    value = builder.toString();
                                }
                                break;
                        }
                        if (value == null)
                            value = "";
                        // An answer id of 0 means no saved answer row exists, so the value goes to
                        // the insert batch. Otherwise it goes to the update batch, which matches
                        // the row by page and form id.
                        if (questionField.getAnswer_id() == 0) {
                            hasINS = true;
                            insertStmt.setInt(1, page_id);
                            insertStmt.setInt(2, questionField.getForm_id());
                            insertStmt.setString(3, value);
                            insertStmt.addBatch();
                        } else {
                            hasUPD = true;
                            updateStmt.setString(1, value);
                            updateStmt.setInt(2, page_id);
                            updateStmt.setInt(3, questionField.getForm_id());
                            updateStmt.addBatch();
                        }
                    }
                    // A batch is executed only if something was added to it, so a page with only
                    // new or only existing answers runs a single statement.
                    if (hasINS) {
                        long now4 = System.currentTimeMillis();
                        insertStmt.executeBatch();
                        System.out.println("Insert time: " + (System.currentTimeMillis() - now4));
                    }
                    if (hasUPD) {
                        long now5 = System.currentTimeMillis();
                        updateStmt.executeBatch();
                        System.out.println("Update time: " + (System.currentTimeMillis() - now5));
                    }
                }
            } catch (Exception e) {
                // A failure on one page is logged, and the loop moves on. The commit below still
                // applies the statements that succeeded on other pages.
                Logger.log(true, e);
            }
        }
        long now4 = System.currentTimeMillis();
        try {
            // Commits every statement issued on the connection since auto-commit was turned off,
            // then turns auto-commit back on so later calls commit on their own.
            DBHandler.dbc.commit();
            DBHandler.dbc.setAutoCommit(true);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        System.out.println("Commit time " + (System.currentTimeMillis() - now4));
        System.out.println("Total time: " + (System.currentTimeMillis() - now));
        return general_page_id;
    }

    /**
     * Each element is preceded by a comma, so ["12P","7E"] becomes ",12P,7E" and an empty list
     * becomes "". The split in submitReport relies on this leading comma.
     */
    private String Joiner(List<String> myList) {
        StringBuilder sb = new StringBuilder();
        for (String each : myList)
            sb.append(",").append(each);
        return sb.toString();
    }

    /**
     * Saves one contact of a subject and its answers, then returns the contact id. A missing id (0
     * or less) inserts a new contact row tied to subj_id; otherwise the existing row's name and
     * form links are updated. If the insert fails, the old id is returned.
     */
    private int submitPContact(PContact pContact, int subj_id) {
        int pc_id = pContact.getPc_id();
        QuestionField questionField;
        List<Pair<String, Object>> column = new ArrayList<>();
        column.add(new Pair<String, Object>("name", pContact.getName()));
        column.add(new Pair<String, Object>("form_part", pContact.getForm_part()));
        column.add(new Pair<String, Object>("form_id", pContact.getParent_formID()));
        boolean isNew = pContact.getPc_id() <= 0;
        if (pContact.getPc_id() > 0) {
            try {
                List<Pair<String, Object>> wheres = new ArrayList<>();
                wheres.add(new Pair<>("id=", pContact.getPc_id()));
                DBHandler.update("pc", column, wheres, 1, null);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        } else {
            try {
                column.add(new Pair<String, Object>("subj_id", subj_id));
                pc_id = DBHandler.insertReturnID("pc", column, null);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        final String insert = "INSERT INTO `pc_answers` (`pc_id`, `form_id`, `answer`) VALUES (?,?,?);";
        final String update = "UPDATE `pc_answers` SET `answer`=? WHERE `pc_id`=? and `form_id`=? limit 1;";
        try {
            for (int qs = 0; qs < pContact.getFieldList().size(); qs++) {
                questionField = pContact.getFieldList().get(qs);
                // A new statement is prepared for every field. The insert and update texts take
                // their parameters in different orders, so the binding below follows isNew.
                PreparedStatement statement = DBHandler.dbc.prepareStatement(isNew ? insert : update);
                String value = null;
                // Only types 1 to 5 give a value. Any other type is stored as "".
                switch (questionField.getType()) {
                    case 1:
                        value = questionField.getTextField().getText();
                        break;
                    case 2:
                        value = questionField.getAutoTextField().getText();
                        break;
                    case 3, 5:
                        if (questionField.getAutoTextField() != null) {
                            value = questionField.getAutoTextField().getText();
                        } else {
                            Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                            value = object != null ? object.toString() : "";
                        }
                        break;
                    case 4:
                        value = questionField.getTextArea().getText();
                        break;
                }
                if (value == null)
                    value = "";
                if (!isNew) {
                    statement.setString(1, value);
                    statement.setInt(2, pc_id);
                    statement.setInt(3, questionField.getForm_id());
                } else {
                    statement.setInt(1, pc_id);
                    statement.setInt(2, questionField.getForm_id());
                    statement.setString(3, value);
                }
                int updated = statement.executeUpdate();
                // answer row missing for an existing contact: insert it instead
                if (!isNew && updated == 0) {
                    statement = DBHandler.dbc.prepareStatement(insert);
                    statement.setInt(1, pc_id);
                    statement.setInt(2, questionField.getForm_id());
                    statement.setString(3, value);
                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return pc_id;
    }

    /**
     * Resolves the person or entity behind a subject, then saves the subject row and its answers.
     * It also saves the subject's contacts and removes the ones that were deselected. It runs from
     * insertAnswer for each selected subject.
     */
    private void submitSubject(Subject subject, int page_id, int form_id) {
        int item_id;
        QuestionField questionField;
        // An odd form part is handled as a person and an even one as an entity, the same rule
        // insertAnswer uses for the P and E suffix.
        if (subject.getForm_part() % 2 != 0)
            item_id = checkIFPerson(subject);
        else
            item_id = checkIFEntity(subject);
        // The returned id is stored on the subject before anything else, because insertAnswer
        // reads getItem_id right after this call. A failed lookup stores 0.
        subject.setItem_id(item_id);
        int subj_id = subject.getSubj_id();
        // A subject id of 0 means a new subjs row, which records the page and the question it was
        // chosen on. Later saves only update the name, form part and item id.
        boolean isNew = subj_id == 0;
        List<Pair<String, Object>> column = new ArrayList<>();
        column.add(new Pair<String, Object>("name", subject.getName()));
        column.add(new Pair<String, Object>("form_part", subject.getForm_part()));
        column.add(new Pair<String, Object>("item_id", item_id));
        if (!isNew) {
            try {
                List<Pair<String, Object>> wheres = new ArrayList<>();
                wheres.add(new Pair<>("id=", subject.getSubj_id()));
                DBHandler.update("subjs", column, wheres, 1, null);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        } else {
            try {
                column.add(new Pair<String, Object>("page_id", page_id));
                column.add(new Pair<String, Object>("rpform_id", form_id));
                subj_id = DBHandler.insertReturnID("subjs", column, null);
                subject.setSubj_id(subj_id);
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        String update_script = "UPDATE `subj_answers` SET `answer`=? WHERE `subj_id`=? and `form_id`=? limit 1;";
        // New subjects get a single multi-row insert. One "(?,?,?)" group is added for each field,
        // and the trailing comma is cut before the statement is prepared.
        StringBuilder insert = new StringBuilder("INSERT INTO `subj_answers` (`subj_id`, `form_id`, `answer`) VALUES ");
        List<DataSubj> dataSubjs = new ArrayList<>();
        if (subject.getFieldList() != null && !subject.getFieldList().isEmpty()) {
            try {
                for (int qs = 0; qs < subject.getFieldList().size(); qs++) {
                    questionField = subject.getFieldList().get(qs);
                    String value = null;
                    switch (questionField.getType()) {
                        case 1:
                            value = questionField.getTextField().getText();
                            break;
                        case 2:
                            value = questionField.getAutoTextField().getText();
                            break;
                        case 3, 5:
                            if (questionField.getAutoTextField() != null) {
                                value = questionField.getAutoTextField().getText();
                            } else {
                                Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                                value = object != null ? object.toString() : "";
                            }
                            break;
                        case 4:
                            value = questionField.getTextArea().getText();
                            break;
                        // Contact fields store the ids of the selected contacts whose parent form
                        // id matches this field. Each id is saved first through submitPContact, so
                        // contacts 5 and 9 give "5,9,". A null contact list leaves the value "".
                        case 8, 9:
                            if (subject.getpContactList() != null) {
                                StringBuilder builder = new StringBuilder();
                                for (PContact pContact : subject.getpContactList()) {
                                    if (pContact.getParent_formID() == questionField.getForm_id() && pContact.isSelected()) {
                                        builder.append(submitPContact(pContact, subj_id));
                                        builder.append(",");
                                    }
                                }
                                value = builder.toString();
                            }
                            break;
                    }
                    if (value == null)
                        value = "";
                    if (isNew) {
                        insert.append("(?,?,?),");
                        dataSubjs.add(new DataSubj(value, subj_id, questionField.getForm_id()));
                    } else
                        dataSubjs.add(new DataSubj(value, subj_id, questionField.getForm_id()));
                }
                // Parameters are bound in groups of three in field order. Two fields give "VALUES
                // (?,?,?),(?,?,?)" with parameters 1 to 6. An empty field list skips this whole
                // block.
                if (isNew) {
                    insert.deleteCharAt(insert.length() - 1);
                    PreparedStatement statement = DBHandler.dbc.prepareStatement(insert.toString());
                    int idx = 1;
                    for (DataSubj data : dataSubjs) {
                        statement.setInt(idx++, data.subj_id);
                        statement.setInt(idx++, data.form_id);
                        statement.setString(idx++, data.value);
                    }
                    statement.executeUpdate();
                } else {
                    // Existing subjects are updated one statement per field. These updates are
                    // matched by subj_id and form_id, and a field that has no stored row is not
                    // inserted here.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement(update_script);
                    for (DataSubj data : dataSubjs) {
                        statement.setString(1, data.value);
                        statement.setInt(2, data.subj_id);
                        statement.setInt(3, data.form_id);
                        statement.executeUpdate();
                    }
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        // Called even when the subject has no fields, so deselected contacts are removed on every
        // save of the subject.
        deleteOldPC(subject.getpContactList());
    }

    /**
     * Stores the reference text on the reports row, and in the answer with the form's reference
     * form id on page page_id. IR2020 only chooses the prefix. The extra "IR2020" answer follows
     * the ir2020 field instead.
     */
    private void updateReferenceID(boolean IR2020, int page_id) {
        try {
            String ftype;
            int reference_form_id;
            int ir2020_formid;
            // form_type 1 and 2 share the same form ids and differ only in the text. form_type 3
            // has its own ids, and every other type, 4 included, uses the STR ids.
            switch (form_type) {
                case 1 -> {
                    reference_form_id = 755;
                    ir2020_formid = 753;
                    ftype = "EFTI";
                }
                case 2 -> {
                    reference_form_id = 755;
                    ir2020_formid = 753;
                    ftype = "EFTO";
                }
                case 3 -> {
                    ftype = "LCTR";
                    ir2020_formid = 489;
                    reference_form_id = 484;
                }
                default -> {
                    ftype = "STR";
                    ir2020_formid = 641;
                    reference_form_id = 639;
                }
            }
            String reference;
            // For report 57 on form_type 3, the reference is "LCTR57", or "IR2020-LCTR57" when
            // IR2020 is true.
            if (IR2020)
                reference = "IR2020-" + ftype + report_id;
            else
                reference = ftype + report_id;
            PreparedStatement statement1 = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `refrence`=? where `id`=? limit 1");
            statement1.setString(1, reference);
            statement1.setInt(2, report_id);
            statement1.executeUpdate();
            // Matched on page_id, which is the page id of page 0 from insertAnswer. When that was
            // 0, the update matches no answer row, and only the reports row gets the reference.
            PreparedStatement statement2 = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
            statement2.setString(1, reference);
            statement2.setInt(2, reference_form_id);
            statement2.setInt(3, page_id);
            statement2.executeUpdate();
            if (ir2020) {
                PreparedStatement statement3 = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
                statement3.setString(1, "IR2020");
                statement3.setInt(2, ir2020_formid);
                statement3.setInt(3, page_id);
                statement3.executeUpdate();
            }
        } catch (Exception e) {
            Logger.log(true, e);

        }
    }

    /**
     * Deletes stored contacts that are no longer selected: their answers first, then the contact
     * row. Contacts with no saved id are skipped.
     */
    private void deleteOldPC(List<PContact> pContacts) {
        for (PContact pContact : pContacts) {
            if (!pContact.isSelected() && pContact.getPc_id() > 0) {
                DBHandler.delete("pc_answers", List.of(new Pair<>("pc_id=", pContact.getPc_id())), 0);
                DBHandler.delete("pc", List.of(new Pair<>("id=", pContact.getPc_id())), 1);
            }
        }
    }


    /**
     * Finds the stored person that matches this subject, or creates one, and returns its id. A
     * match needs equal given name, surname, birth date, phone and extension, and a non-empty
     * surname. If the match's stored fields differ from the form, the old record is archived and
     * updated first.
     */
    private int checkIFPerson(Subject subject) {
        try {
            List<QuestionField> questionFieldList = subject.getFieldList();
            // A subject with no fields has nothing to match on, so it keeps the id it already has.
            if (questionFieldList.isEmpty()) return subject.getItem_id();
            String surname = questionFieldList.get(0).getAutoTextField().getText();
            String given_name = questionFieldList.get(1).getAutoTextField().getText();
            List<WhereSQL> wheres = new ArrayList<>();
            wheres.add(new WhereSQL("given_name=", given_name));
            wheres.add(new WhereSQL("surname=", surname));
            // Keeps an empty surname from matching any stored record that also has an empty
            // surname.
            wheres.add(new WhereSQL("surname!=", ""));
            String dob = null, phone = null, ext = null;
            // Birth date, phone and extension sit at different field positions in each person form
            // part. An unlisted form part leaves all three as "", so only records with those
            // columns empty can match.
            switch (subject.getForm_part()) {
                case 1 -> {
                    dob = questionFieldList.get(3).getTextField().getText();
                    phone = questionFieldList.get(4).getTextField().getText();
                    ext = questionFieldList.get(5).getTextField().getText();
                }
                case 3, 5 -> {
                    phone = questionFieldList.get(13).getTextField().getText();
                    ext = questionFieldList.get(14).getTextField().getText();
                    dob = questionFieldList.get(15).getTextField().getText();
                }
                case 7 -> {
                    dob = questionFieldList.get(12).getTextField().getText();
                    phone = questionFieldList.get(13).getTextField().getText();
                    ext = questionFieldList.get(14).getTextField().getText();
                }
                case 9 -> {
                    dob = questionFieldList.get(12).getTextField().getText();
                    phone = questionFieldList.get(18).getTextField().getText();
                    ext = questionFieldList.get(19).getTextField().getText();
                }
            }
            if (dob == null)
                dob = "";
            if (phone == null)
                phone = "";
            if (ext == null)
                ext = "";
            wheres.add(new WhereSQL("date_birth=", dob));
            wheres.add(new WhereSQL("phone_number=", phone));
            wheres.add(new WhereSQL("extension=", ext));
            List<String> defined_columns = new ArrayList<>();
            defined_columns.add("id");
            int max;
            Data data = new Data();
            // defined_columns starts with "id", so column k+1 lines up with field k-1 in
            // compareFields. Parts 1 and 3 pass length+1, so every field is compared. Parts 7 and
            // 9 pass the bare length, so their last column takes no part in the comparison. An
            // unlisted part leaves data unfound and leads to an insert.
            switch (subject.getForm_part()) {
                case 1 -> {
                    max = Columns.person_fp1.length + 1;
                    defined_columns.addAll(Arrays.stream(Columns.person_fp1).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "persons", wheres);
                }
                case 3 -> { // main form
                    max = Columns.person_main.length + 1;
                    defined_columns.addAll(Arrays.stream(Columns.person_main).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "persons", wheres);
                }
                case 5 -> {
                    // Columns with an empty name are dropped, and their fields are dropped with
                    // them, so both lists stay in step. With person_fp5 ["a","","b"], the columns
                    // are id,a,b and the fields are 0 and 2, with max 3.
                    List<String> newFP5 = new ArrayList<>();
                    List<QuestionField> fp5Fields = new ArrayList<>();
                    for (int f = 0; f < Columns.person_fp5.length; f++) {
                        if (!Columns.person_fp5[f].isEmpty()) {
                            newFP5.add(Columns.person_fp5[f]);
                            fp5Fields.add(questionFieldList.get(f));
                        }
                    }
                    max = newFP5.size() + 1;
                    defined_columns.addAll(newFP5);
                    data = compareFields(max, defined_columns, fp5Fields, "persons", wheres);
                }
                case 7 -> {
                    max = Columns.person_fp7.length;
                    defined_columns.addAll(Arrays.stream(Columns.person_fp7).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "persons", wheres);
                }
                case 9 -> {
                    max = Columns.person_fp9.length;
                    defined_columns.addAll(Arrays.stream(Columns.person_fp9).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "persons", wheres);
                }
            }
            // history is true only when compareFields found a differing field and archived the old
            // row. In that case, the person is updated with the form values. An unchanged match is
            // returned as it is.
            if (data.found) {
                if (data.history)
                    updatePerson(subject, data.item_id);
                return data.item_id;
            } else
                return insertNewPerson(subject);
        } catch (Exception e) {
            Logger.log(true, e);
            return 0;
        }
    }

    /**
     * Creates a persons row from the subject's fields and returns its new id, or 0 on failure.
     * Field i is written to column i, and only the non-empty column names of the form part's array
     * are used. Types not listed in the switch add no column.
     */
    private int insertNewPerson(Subject subject) {
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("user_id", ProfileHelper.myID));
        List<QuestionField> questionFieldList = subject.getFieldList();
        int max;
        String[] defined_columns;
        // Any form part other than 1, 3, 5 or 7 uses the person_fp9 columns.
        switch (subject.getForm_part()) {
            case 1 -> {
                max = Columns.person_fp1.length;
                defined_columns = Columns.person_fp1;
            }
            case 3 -> {
                max = Columns.person_main.length;
                defined_columns = Columns.person_main;
            }
            case 5 -> {
                max = Columns.person_fp5.length;
                defined_columns = Columns.person_fp5;
            }
            case 7 -> {
                max = Columns.person_fp7.length;
                defined_columns = Columns.person_fp7;
            }
            default -> {
                max = Columns.person_fp9.length;
                defined_columns = Columns.person_fp9;
            }
        }
        try {
            for (int i = 0; i < max; i++) {
                QuestionField questionField = questionFieldList.get(i);
                if (!defined_columns[i].isEmpty()) {
                    switch (questionField.getType()) {
                        case 2 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getAutoTextField().getText()));
                        case 1 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextField().getText()));
                        case 4 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextArea().getText()));
                        case 3, 5 -> {
                            if (questionField.getAutoTextField() != null) {
                                String value = questionField.getAutoTextField().getText();
                                columns.add(new Pair<>(defined_columns[i], value));
                                // A countries field with the exact literal shown switches ir2020
                                // on for the rest of the save. The check runs before the reference
                                // is built.
                                if (questionField.getOptions().equals("countries") && value != null && value.equals("Iran (Islamic Republic of)"))
                                    ir2020 = true;
                            } else {
                                Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                                columns.add(new Pair<>(defined_columns[i], object != null ? object.toString() : ""));
                            }
                        }
                    }
                }
            }
            // These pairs carry SQL expression text rather than values: the row's update time and
            // a next check date six months ahead.
            List<Pair<String, String>> directs = new ArrayList<>();
            directs.add(new Pair<>("updated_at", "NOW()"));
            directs.add(new Pair<>("next_check", "DATE_ADD(Now(), INTERVAL 6 MONTH)"));
            try {
                int inserted_id = DBHandler.insertReturnID("persons", columns, directs);
                sendLog("AP", inserted_id);
                return inserted_id;
            } catch (SQLException e) {
                Logger.log(true, e);
                return 0;
            }
        } catch (Exception e) {
            Logger.log(true, e);
            return 0;
        }
    }

    /**
     * Overwrites a matched person with the form's values, using the same field-to-column mapping
     * as insertNewPerson. checkIFPerson calls it only after compareFields has copied the old row
     * into history, so the history keeps the values from before the change.
     */
    private void updatePerson(Subject subject, int person_id) {
        List<QuestionField> questionFieldList = subject.getFieldList();
        List<Pair<String, Object>> columns = new ArrayList<>();
        int max;
        String[] defined_columns;
        switch (subject.getForm_part()) {
            case 1 -> {
                max = Columns.person_fp1.length;
                defined_columns = Columns.person_fp1;
            }
            case 3 -> {
                max = Columns.person_main.length;
                defined_columns = Columns.person_main;
            }
            case 5 -> {
                max = Columns.person_fp5.length;
                defined_columns = Columns.person_fp5;
            }
            case 7 -> {
                max = Columns.person_fp7.length;
                defined_columns = Columns.person_fp7;
            }
            default -> {
                max = Columns.person_fp9.length;
                defined_columns = Columns.person_fp9;
            }
        }
        try {
            for (int i = 0; i < max; i++) {
                QuestionField questionField = questionFieldList.get(i);
                if (!defined_columns[i].isEmpty()) {
                    switch (questionField.getType()) {
                        case 2 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getAutoTextField().getText()));
                        case 1 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextField().getText()));
                        case 4 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextArea().getText()));
                        case 3, 5 -> {
                            if (questionField.getAutoTextField() != null) {
                                String value = questionField.getAutoTextField().getText();
                                columns.add(new Pair<>(defined_columns[i], value));
                                if (questionField.getOptions().equals("countries") && value != null && value.equals("Iran (Islamic Republic of)"))
                                    ir2020 = true;
                            } else {
                                Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                                columns.add(new Pair<>(defined_columns[i], object != null ? object.toString() : ""));
                            }
                        }
                    }
                }
            }
            // Only the listed columns change, and updated_at is set on the database side. Failures
            // are logged, and the UP log is sent only when the update did not throw.
            DBHandler.update("persons", columns, List.of(new Pair<>("id=", person_id)), 1, List.of(new Pair<>("updated_at", "NOW()")));
            sendLog("UP", person_id);
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Copies the current persons row into history with role 1, the person id and the current user
     * as changer. It uses INSERT ... SELECT over the column list from Columns.joinPerson, so the
     * copy is made by the database.
     */
    private void insertHisPerson(int id) {
        try {
            String joined = Columns.joinPerson();
            PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `history`(`role_id`, `item_id`, `changer_id`, " + joined + " ) Select 1, `id`, ?, " + joined + " from `persons` where `id`=? limit 1");
            statement.setInt(1, ProfileHelper.myID);
            statement.setInt(2, id);
            statement.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Looks up the first row matching wheres. If there is one, it records its id and compares form
     * fields with the stored columns until one differs. Field i-1 is compared with result column
     * i+1, because column 1 is the id. With max 4, fields 0, 1 and 2 are checked against columns
     * 2, 3 and 4.
     */
    private Data compareFields(int max, List<String> defined_columns, List<QuestionField> questionFieldList, String table, List<WhereSQL> wheres) throws SQLException {
        Data data = new Data();
        ResultSet rs = DBHandler.select(table, defined_columns, wheres, null, 1, null, 0, true);
        if (rs.next()) {
            data.found = true;
            data.item_id = rs.getInt(1);
            for (int i = 1; i < max; i++) {
                QuestionField questionField = questionFieldList.get(i - 1);
                String value = null;
                switch (questionField.getType()) {
                    case 2 -> value = questionField.getAutoTextField().getText();
                    case 1 -> value = questionField.getTextField().getText();
                    case 4 -> value = questionField.getTextArea().getText();
                    case 3, 5 -> {
                        if (questionField.getAutoTextField() != null)
                            value = questionField.getAutoTextField().getText();
                        else {
                            Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                            value = object != null ? object.toString() : "";
                        }
                    }
                }
                // A field of a type not listed in the switch leaves value null and is not
                // compared, so it never triggers history.
                if (value != null) {
                    // first changed field: archive the stored record and stop comparing
                    if (!value.equals(rs.getString(i + 1))) {
                        if (table.equals("persons"))
                            insertHisPerson(data.item_id);
                        else
                            insertHisEntity(data.item_id);
                        data.history = true;
                        break;
                    }
                }
            }
        }
        rs.close();
        return data;
    }

    /**
     * Entity counterpart of checkIFPerson. A match needs only an equal, non-empty entity name.
     * Differences in the other columns lead to archiving and an update rather than a new entity.
     */
    private int checkIFEntity(Subject subject) {
        try {
            List<QuestionField> questionFieldList = subject.getFieldList();
            if (questionFieldList.isEmpty()) return subject.getItem_id();
            String entity_name = questionFieldList.get(0).getAutoTextField().getText();
            List<WhereSQL> wheres = new ArrayList<>();
            wheres.add(new WhereSQL("entity_name=", entity_name));
            wheres.add(new WhereSQL("entity_name!=", ""));
            List<String> defined_columns = new ArrayList<>();
            defined_columns.add("id");
            int max;
            Data data = new Data();
            switch (subject.getForm_part()) {
                case 2, 4 -> {
                    // Form part 2 passes max 1, so compareFields runs no comparison, history stays
                    // false, and a name match is returned unchanged. Part 4 compares the
                    // entity_main fields.
                    max = (subject.getForm_part() == 2 ? 1 : Columns.entity_main.length);
                    defined_columns.addAll(Arrays.stream(Columns.entity_main).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "entities", wheres);
                }
                case 6 -> {
                    max = Columns.entity_fp6.length;
                    defined_columns.addAll(Arrays.stream(Columns.entity_fp6).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "entities", wheres);
                }
                case 8 -> {
                    max = Columns.entity_fp8.length;
                    defined_columns.addAll(Arrays.stream(Columns.entity_fp8).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "entities", wheres);
                }
                case 10 -> {
                    max = Columns.entity_fp10.length;
                    defined_columns.addAll(Arrays.stream(Columns.entity_fp10).toList());
                    data = compareFields(max, defined_columns, questionFieldList, "entities", wheres);
                }
            }
            if (data.found) {
                if (data.history)
                    updateEntity(subject, data.item_id);
                return data.item_id;
            } else
                return insertNewEntity(subject);
        } catch (Exception e) {
            Logger.log(true, e);
            return 0;
        }
    }

    /**
     * Creates an entities row and returns its id, or 0 on failure. Each index below max maps field
     * i to column i. For form part 2, max is 1, so only the first field is stored. Any part other
     * than 2, 4, 6 or 8 uses the entity_fp10 columns.
     */
    private int insertNewEntity(Subject subject) {
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("user_id", ProfileHelper.myID));
        List<QuestionField> questionFieldList = subject.getFieldList();
        int max;
        String[] defined_columns;
        switch (subject.getForm_part()) {
            case 2, 4 -> {
                max = (subject.getForm_part() == 2 ? 1 : Columns.entity_main.length);
                defined_columns = Columns.entity_main;
            }
            case 6 -> {
                max = Columns.entity_fp6.length;
                defined_columns = Columns.entity_fp6;
            }
            case 8 -> {
                max = Columns.entity_fp8.length;
                defined_columns = Columns.entity_fp8;
            }
            default -> {
                max = Columns.entity_fp10.length;
                defined_columns = Columns.entity_fp10;
            }
        }
        try {
            for (int i = 0; i < max; i++) {
                QuestionField questionField = questionFieldList.get(i);
                switch (questionField.getType()) {
                    case 2 ->
                            columns.add(new Pair<>(defined_columns[i], questionField.getAutoTextField().getText()));
                    case 1 ->
                            columns.add(new Pair<>(defined_columns[i], questionField.getTextField().getText()));
                    case 4 ->
                            columns.add(new Pair<>(defined_columns[i], questionField.getTextArea().getText()));
                    case 3, 5 -> {
                        if (questionField.getAutoTextField() != null) {
                            String value = questionField.getAutoTextField().getText();
                            columns.add(new Pair<>(defined_columns[i], value));
                            if (questionField.getOptions().equals("countries") && value != null && value.equals("Iran (Islamic Republic of)"))
                                ir2020 = true;
                        } else {
                            Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                            columns.add(new Pair<>(defined_columns[i], object != null ? object.toString() : ""));
                        }
                    }
                }
            }
            List<Pair<String, String>> directs = new ArrayList<>();
            directs.add(new Pair<>("updated_at", "NOW()"));
            // Same SQL-expression pair as for persons: update time now, next check six months
            // later.
            directs.add(new Pair<>("next_check", "DATE_ADD(Now(), INTERVAL 6 MONTH)"));
            int inserted_id = DBHandler.insertReturnID("entities", columns, directs);
            sendLog("AE", inserted_id);
            return inserted_id;
        } catch (Exception e) {
            Logger.log(true, e);
            return 0;
        }
    }

    /**
     * Overwrites a matched entity after its old row was archived by compareFields. Columns with an
     * empty name are skipped, and the field index follows the column index. For form part 2, only
     * the first column is written.
     */
    private void updateEntity(Subject subject, int entity_id) {
        List<QuestionField> questionFieldList = subject.getFieldList();
        List<Pair<String, Object>> columns = new ArrayList<>();
        int max;
        String[] defined_columns;
        switch (subject.getForm_part()) {
            case 2, 4 -> {
                max = (subject.getForm_part() == 2 ? 1 : Columns.entity_main.length);
                defined_columns = Columns.entity_main;
            }
            case 6 -> {
                max = Columns.entity_fp6.length;
                defined_columns = Columns.entity_fp6;
            }
            case 8 -> {
                max = Columns.entity_fp8.length;
                defined_columns = Columns.entity_fp8;
            }
            default -> {
                max = Columns.entity_fp10.length;
                defined_columns = Columns.entity_fp10;
            }
        }
        try {
            QuestionField questionField;
            for (int i = 0; i < max; i++) {
                if (!defined_columns[i].isEmpty()) {
                    questionField = questionFieldList.get(i);
                    switch (questionField.getType()) {
                        case 2 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getAutoTextField().getText()));
                        case 1 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextField().getText()));
                        case 4 ->
                                columns.add(new Pair<>(defined_columns[i], questionField.getTextArea().getText()));
                        case 3, 5 -> {
                            if (questionField.getAutoTextField() != null) {
                                String value = questionField.getAutoTextField().getText();
                                columns.add(new Pair<>(defined_columns[i], value));
                                if (questionField.getOptions().equals("countries") && value != null && value.equals("Iran (Islamic Republic of)"))
                                    ir2020 = true;
                            } else {
                                Object object = questionField.getChoiceBox().getSelectionModel().getSelectedItem();
                                columns.add(new Pair<>(defined_columns[i], object != null ? object.toString() : ""));
                            }
                        }
                    }
                }
            }
            DBHandler.update("entities", columns, List.of(new Pair<>("id=", entity_id)), 1, List.of(new Pair<>("updated_at", "NOW()")));
            sendLog("UE", entity_id);
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Entity counterpart of insertHisPerson: copies the entities row into history with role 2 and
     * the current user as changer.
     */
    private void insertHisEntity(int id) {
        String joined = Columns.joinEntity();
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `history`(`role_id`, `item_id`, `changer_id`, " + joined + ") Select 2, `id`, ?, " + joined + " from `entities` where `id`=? limit 1");
            statement.setInt(1, ProfileHelper.myID);
            statement.setInt(2, id);
            statement.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Refreshes item lists 1 to 6 in the controller and adds a home log entry. It also sends an
     * "L" message with the type code and id on each admin connection that exists. Callers pass SR
     * or ER for reports, AP or UP for persons, and AE or UE for entities.
     */
    private void sendLog(String type, int id) {
        Container.controller.refreshItems(1);
        Container.controller.refreshItems(2);
        Container.controller.refreshItems(3);
        Container.controller.refreshItems(4);
        Container.controller.refreshItems(5);
        Container.controller.refreshItems(6);
        if (AdminHandler.managerIO != null)
            AdminHandler.managerIO.new SendMessage("L", type, id + "", null).start();
        if (AdminHandler.officerIO != null)
            AdminHandler.officerIO.new SendMessage("L", type, id + "", null).start();
        Container.controller.addHomeLog(type, id + "", null);
    }

    /**
     * Strips thousands separators before parsing, so "1,234.50" becomes 1234.5. A
     * NumberFormatException yields 0, so a blank or malformed field adds nothing to the sums.
     */
    private double String2Double(String text) {
        try {
            if (text.contains(","))
                text = text.replaceAll(",", "");
            return Container.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs on its own virtual thread. It reads the form id 538 answer on the complete page and
     * deletes that page's answers among 539 to 550 and 555 that the chosen answer does not keep.
     * Without a stored 538 answer, nothing is deleted.
     */
    private void deleteOldAnswerLCTR2() {
        Thread.startVirtualThread(() -> {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("Select answer from answers where form_id =? and page_id=? Limit 1");
                statement.setInt(1, 538);
                statement.setInt(2, complete_pageID);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    String mycolumns;
                    String all_columns = "539,540,541,542,543,544,545,546,547,548,549,550,555";
                    // Each listed answer keeps its own set of form ids. The default keeps 539 to
                    // 550, so only 555 is deleted. "Holding funds" keeps 539 to 544, so 545 to 550
                    // and 555 are deleted.
                    mycolumns = switch (rs.getString("answer")) {
                        case "Added to virtual currency wallet" -> "539,540,541,542,543,544,555";
                        case "Holding funds",
                                "Life insurance policy purchase/deposit",
                                "Outgoing email money transfer",
                                "Purchase of jewellery",
                                "Purchase precious metals" -> "539,540,541,542,543,544";
                        case "Exchange to virtual currency",
                                "Outgoing virtual currency transfer" ->
                                "539,540,541,542,543,544,545,546,547,548,549,550,555";
                        default -> "539,540,541,542,543,544,545,546,547,548,549,550";
                    };
                    String[] all_cols = all_columns.split(",");
                    String[] my_cols = mycolumns.split(",");
                    // collect the form ids that do not apply to the chosen disposition
                    StringBuilder builder = new StringBuilder(20);
                    builder.append("(");
                    for (String a : all_cols) {
                        boolean found = false;
                        for (String b : my_cols) {
                            if (a.equals(b)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            builder.append(a).append(",");
                    }
                    // When nothing is to be deleted, the builder holds only "(" and the comma
                    // check does nothing. Adding ")" gives "()", length 2, so no delete runs. For
                    // example, "Exchange to virtual currency" keeps every id.
                    if (builder.charAt(builder.length() - 1) == ',')
                        builder.deleteCharAt(builder.length() - 1);
                    builder.append(")");
                    if (builder.length() > 2) {
                        PreparedStatement statement2 = DBHandler.dbc.prepareStatement("Delete from answers where form_id in " + builder + " and page_id=?");
                        statement2.setInt(1, complete_pageID);
                        statement2.executeUpdate();
                    }
                }
            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Runs on its own virtual thread and deletes each unselected subject that was saved before:
     * its subjs row, then its answers. Each delete has its own try, so a failure in the first
     * still lets the answers be removed.
     */
    private void deleteOldSubjs() {
        Thread.startVirtualThread(() -> {
            for (Subject subject : subjectList) {
                if (!subject.isSelected() && subject.getSubj_id() > 0) {
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("Delete from subjs where  `id`=? Limit 1");
                        statement.setInt(1, subject.getSubj_id());
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `subj_answers` WHERE `subj_id`=?");
                        statement.setInt(1, subject.getSubj_id());
                        statement.executeUpdate();
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
            }
        });
    }

    /**
     * Role 1 handles documents on the local file system. Other roles send them over the manager
     * connection, when one exists. Without that connection and without role 1, documents are not
     * processed.
     */
    private void processDocs() {
        if (ProfileHelper.myRole == 1) {
            if (hashDocFileList != null) {
                String dest;
                for (PropFile propFile : hashDocFileList) {
                    if (propFile.isDeleted()) {
                        // A deleted document is moved into the recycler folder for this report,
                        // and the new path is logged with code DDR.
                        dest = FileHelper.mover(propFile.getPath(), FileHelper.getRecyclerPath("Document", "Report", report_id), propFile.getName());
                        Container.controller.addHomeLog("DDR", report_id + "", dest);
                    }
                }
            }
            if (docList != null && !docList.isEmpty()) {
                for (File file : docList) {
                    // Each new file is copied into this report's document folder under its own
                    // name.
                    FileHelper.copier(file.getPath(), FileHelper.getFilePath("Document", "Report", report_id, "", false), file.getName());
                }
            }
        } else if (AdminHandler.managerIO != null) {
            if (hashDocFileList != null) {
                for (PropFile propFile : hashDocFileList) {
                    if (propFile.isDeleted()) {
                        // The deletion is requested with a DF message. The home log for it carries
                        // no path, because the file is not moved here.
                        AdminHandler.managerIO.new SendMessage("DF", "Document", "Report", report_id, propFile.getName()).start();
                        Container.controller.addHomeLog("DDR", report_id + "", null);
                    }
                }
            }
            if (docList != null && !docList.isEmpty()) {
                // send the documents one by one, the next after each "R" reply
                final int[] idx = {0};
                // Replaces the reply handler on the manager's reply socket. Each "R" reply moves
                // the index on and sends the next file. With three files, file 0 is sent below,
                // the first R sends file 1, the second R sends file 2, and the third R sends
                // nothing. Other reply types and the other callbacks are ignored.
                AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                    @Override
                    public void messageReceived(String type, int id, JSONArray jsonArray) {
                        if (type.equals("R")) {
                            idx[0]++;
                            if (idx[0] < docList.size()) {
                                AdminHandler.managerIO.new SendMessage("SF", "Document", "Report", report_id, docList.get(idx[0]).getName(), docList.get(idx[0]).length()).start();
                                AdminHandler.managerIO.new SendFile(docList.get(idx[0]).getPath()).start();
                            }
                        }
                    }

                    @Override
                    public void loginStatus(boolean logged, String message, String user_db, String pass_db) {
                    }

                    @Override
                    public void sanctionAnswered(String status) {
                    }
                });
                // Each file is announced with an SF message holding its name and byte length, and
                // then sent. This first send starts the chain that the handler continues.
                AdminHandler.managerIO.new SendMessage("SF", "Document", "Report", report_id, docList.get(0).getName(), docList.get(0).length()).start();
                AdminHandler.managerIO.new SendFile(docList.get(0).getPath()).start();
            }
        }
    }

    /**
     * Both controller calls run on the JavaFX thread, because submitReport calls this from a
     * virtual thread.
     */
    private void finish() {
        Platform.runLater(() -> {
            Container.controller.dismissWait();
            Container.controller.finishAddReport();
        });
    }

    /**
     * Writes fee and profit rows for the report into proloss: type 2 for the fee and type 1 for
     * the profit. form_type 4 writes nothing. For form_type 3, the rows are written only when the
     * stored linked flag is 1, or when the row cannot be read.
     */
    private void calculateProfit(boolean isNew) {
        if (form_type == 4)
            return;
        if (form_type == 3) {
            if (report_id != 0) {
                // an existing LCTR found in the database counts only when it is linked
                List<WhereSQL> wheres = List.of(new WhereSQL("id=", report_id));
                try (ResultSet rs = DBHandler.select("reports", List.of("linked"), new Selecter().whereAnd(wheres).limit(1))) {
                    if (rs.next() && rs.getInt(1) != 1)
                        return;
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
        }
        String fee = null;
        double feeDouble = 0;
        // The fee is field 6 of the last part-22 page. An empty or missing fee writes no fee row
        // and leaves feeDouble at 0 for the profit.
        for (PageForm pageForm : pageFormList)
            if (pageForm.getForm_part() == 22)
                fee = pageForm.getQuestionFieldList().get(6).getTextField().getText();
        if (fee != null && !fee.isEmpty()) {
            try {
                feeDouble = Double.parseDouble(fee.replace(",", ""));
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("report_id", report_id));
                columns.add(new Pair<>("title", "Fee"));
                columns.add(new Pair<>("type", 2));
                columns.add(new Pair<>("cad", feeDouble));
                List<Pair<String, Object>> wheres = new ArrayList<>();
                wheres.add(new Pair<>("report_id=", report_id));
                wheres.add(new Pair<>("type=", 2));
                // A new report always inserts. An edit first updates the fee row for this report
                // and inserts one only when the update changed zero rows, so an edit that adds a
                // fee later still creates the row.
                if (isNew)
                    DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
                else {
                    int pos = DBHandler.update("proloss", columns, wheres, 1, null);
                    if (pos == 0)
                        DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
                }
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
        String amount_start = null;
        String amount_end = null;
        boolean currency_is_cad;
        // The start amount is field 3 of a part-18 page. If that is empty and the currency in
        // field 1 starts with CAD, field 0 is used. The end amount is field 5 of a part-22 page,
        // falling back to field 1 when its currency starts with CAD. The currency is in field 3
        // for form_type 3 and field 2 otherwise.
        for (PageForm pageForm : pageFormList) {
            if (pageForm.getForm_part() == 18) {
                amount_start = pageForm.getQuestionFieldList().get(3).getTextField().getText();
                if (amount_start == null || amount_start.isEmpty()) {
                    String currency = pageForm.getQuestionFieldList().get(1).getAutoTextField().getText();
                    currency_is_cad = currency.startsWith("CAD");
                    if (currency_is_cad)
                        amount_start = pageForm.getQuestionFieldList().get(0).getTextField().getText();
                }
            } else if (pageForm.getForm_part() == 22) {
                amount_end = pageForm.getQuestionFieldList().get(5).getTextField().getText();
                if (amount_end == null || amount_end.isEmpty()) {
                    String currency;
                    if (form_type == 3)
                        currency = pageForm.getQuestionFieldList().get(3).getAutoTextField().getText();
                    else
                        currency = pageForm.getQuestionFieldList().get(2).getAutoTextField().getText();
                    currency_is_cad = currency.startsWith("CAD");
                    if (currency_is_cad)
                        amount_end = pageForm.getQuestionFieldList().get(1).getTextField().getText();
                }
            }
        }
        String ftype = switch (form_type) {
            case 1 -> "EFTI";
            case 2 -> "EFTO";
            default -> "LCTR";
        };
        if (amount_start != null && amount_end != null && !amount_start.isEmpty() && !amount_end.isEmpty()) {
            try {
                double start = Double.parseDouble(amount_start.replace(",", ""));
                double end = Double.parseDouble(amount_end.replace(",", ""));
                // Only a positive result is stored, titled with the form name. Start 10,500, end
                // 10,000 and fee 100 give a profit of 400. A zero or negative result leaves any
                // earlier profit row untouched.
                double profit = start - end - feeDouble;
                if (profit > 0) {
                    List<Pair<String, Object>> columns = new ArrayList<>();
                    columns.add(new Pair<>("report_id", report_id));
                    columns.add(new Pair<>("title", ftype));
                    columns.add(new Pair<>("type", 1));
                    columns.add(new Pair<>("cad", profit));
                    List<Pair<String, Object>> wheres = new ArrayList<>();
                    wheres.add(new Pair<>("report_id=", report_id));
                    wheres.add(new Pair<>("type=", 1));
                    if (isNew)
                        DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
                    else {
                        int pos = DBHandler.update("proloss", columns, wheres, 1, null);
                        if (pos == 0)
                            DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
                    }
                }
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Records the source and the destination amount with their currency into curr_history: dir 1
     * for each part-18 page and dir 2 for each part-22 page. It uses the same form_type 4 exit and
     * linked check as calculateProfit. A page is recorded only when both its amount and currency
     * are non-empty.
     */
    private void insertCurrHistory() {
        if (form_type == 4)
            return;
        if (form_type == 3) {
            if (report_id != 0) {
                List<WhereSQL> wheres = List.of(new WhereSQL("id=", report_id));
                try (ResultSet rs = DBHandler.select("reports", List.of("linked"), new Selecter().whereAnd(wheres).limit(1))) {
                    if (rs.next() && rs.getInt(1) != 1)
                        return;
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
        }
        if (form_type == 3) {
            for (PageForm pageForm : pageFormList) {
                if (pageForm.getForm_part() == 18) {
                    String sa_amount = pageForm.getQuestionFieldList().get(0).getTextField().getText();
                    String sa_currency = pageForm.getQuestionFieldList().get(1).getAutoTextField().getText();
                    if (!sa_amount.isEmpty() && !sa_currency.isEmpty()) {
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        columns.add(new Pair<>("report_id", report_id));
                        // Only the first three characters of the currency text are kept, so "CAD
                        // ..." is stored as "CAD". The amount is stored as text with its commas
                        // removed.
                        columns.add(new Pair<>("currency", sa_currency.substring(0, 3)));
                        columns.add(new Pair<>("amount", sa_amount.replace(",", "")));
                        columns.add(new Pair<>("dir", 1));
                        try {
                            DBHandler.insert("curr_history", columns);
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    }
                } else if (pageForm.getForm_part() == 22) {
                    String ca_amount = pageForm.getQuestionFieldList().get(1).getTextField().getText();
                    String ca_currency = pageForm.getQuestionFieldList().get(3).getAutoTextField().getText();
                    if (!ca_amount.isEmpty() && !ca_currency.isEmpty()) {
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        columns.add(new Pair<>("report_id", report_id));
                        columns.add(new Pair<>("currency", ca_currency.substring(0, 3)));
                        columns.add(new Pair<>("amount", ca_amount.replace(",", "")));
                        columns.add(new Pair<>("dir", 2));
                        try {
                            DBHandler.insert("curr_history", columns);
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
        } else {
            // Same as the form_type 3 branch, except that the destination currency comes from
            // field 2 of the part-22 page instead of field 3.
            for (PageForm pageForm : pageFormList) {
                if (pageForm.getForm_part() == 18) {
                    String sa_amount = pageForm.getQuestionFieldList().get(0).getTextField().getText();
                    String sa_currency = pageForm.getQuestionFieldList().get(1).getAutoTextField().getText();
                    if (!sa_amount.isEmpty() && !sa_currency.isEmpty()) {
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        columns.add(new Pair<>("report_id", report_id));
                        columns.add(new Pair<>("currency", sa_currency.substring(0, 3)));
                        columns.add(new Pair<>("amount", sa_amount.replace(",", "")));
                        columns.add(new Pair<>("dir", 1));
                        try {
                            DBHandler.insert("curr_history", columns);
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    }
                } else if (pageForm.getForm_part() == 22) {
                    String ca_amount = pageForm.getQuestionFieldList().get(1).getTextField().getText();
                    String ca_currency = pageForm.getQuestionFieldList().get(2).getAutoTextField().getText();
                    if (!ca_amount.isEmpty() && !ca_currency.isEmpty()) {
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        columns.add(new Pair<>("report_id", report_id));
                        columns.add(new Pair<>("currency", ca_currency.substring(0, 3)));
                        columns.add(new Pair<>("amount", ca_amount.replace(",", "")));
                        columns.add(new Pair<>("dir", 2));
                        try {
                            DBHandler.insert("curr_history", columns);
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Result of compareFields. found means a matching row exists and item_id holds its id. history
     * means a field differed and the old row was archived. All three keep their default values
     * when nothing matched.
     */
    public class Data {
        boolean found, history;
        int item_id;
    }

    /**
     * One pending subj_answers row: the answer text and the subject and form ids. submitSubject
     * collects these so it can bind them in one multi-row insert or in per-field updates.
     */
    public class DataSubj {
        final String value;
        final int subj_id, form_id;

        public DataSubj(String value, int subj_id, int form_id) {
            this.value = value;
            this.subj_id = subj_id;
            this.form_id = form_id;
        }
    }
}
