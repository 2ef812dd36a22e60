/*
 * Copies a stored report into a new report of the form type dest_type, writing the new report row,
 * its pages, chosen answers and subject records to the database. All of the work runs inside the
 * constructors, which call copy(). copy() inserts the report row, stamps its reference, then walks
 * the source's answer pages and re-inserts each chosen page and answer under the new ids, forcing
 * some answers to "No". When the source form type is 2 and the destination is 3, copyEFTO_LCTR
 * takes over instead: it renames answer form ids and links the two reports both ways. Callers read
 * the result afterwards through getNewReport and getNew_reportID.
 */
package elvitia.report_utilities;

import elvitia.lang.LangLoader;
import elvitia.model.Answer;
import elvitia.model.Report;
import elvitia.model.ReportPage;
import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

/**
 * Holds the state of one copy run. copy() and its helpers fill the fields in order and never reset
 * them, so each instance performs a single copy.
 */
public class CopyReport {
    /**
     * Source report. In the id-based constructor it is null until the row is loaded, and it stays
     * null when no row matches.
     */
    Report report;
    /**
     * Destination form type. 1 and 2 each pick their own prefix and any other value picks LCTR,
     * but only 1, 2 and 3 have answer-copy rules.
     */
    final int dest_type;
    /**
     * Built in copy() only after the row insert succeeds, so it stays null when the copy was
     * refused or the insert failed.
     */
    Report new_report;
    /**
     * Written to the new row's Version column. The first constructor takes it from the source and
     * the second starts at 2; the form type 2 to 3 path recomputes it from the transaction date.
     */
    int version;
    /**
     * True only for a copy from form type 2 to form type 3. It switches copy() to the remapping
     * path and changes which values insertNewReport writes.
     */
    final boolean isEFTO2LCTR;
    /**
     * Stays 0 until insertNewReport gets a generated id back; copy() treats 0 as failure and
     * stops.
     */
    int new_reportID = 0;
    String ftype;
    /**
     * Built by updateReference from ftype and the new id, then passed into the new in-memory
     * Report.
     */
    String reference = "";
    /**
     * Source pages with their answers, fetched once in copy(). Its Answer and ReportPage objects
     * are edited in place as they are copied.
     */
    List<ReportPage> answerList;

    /**
     * Copies an already loaded report at once; the new row's version starts as the source's own.
     */
    public CopyReport(Report report, int dest_type) {
        this.report = report;
        this.dest_type = dest_type;
        this.version = report.getVersion();
        isEFTO2LCTR = report.getForm_type() == 2 && dest_type == 3;
        copy();
    }

    /**
     * Loads the source row by id and copies it. If no row matches, copy() never runs and the
     * getters return null and 0. The Version column goes onto the loaded report, but the version
     * field used for the new row stays 2 unless the type 2 to 3 path recomputes it.
     */
    public CopyReport(int report_id, int form_type, int dest_type) {
        version = 2;
        isEFTO2LCTR = form_type == 2 && dest_type == 3;
        this.dest_type = dest_type;
        try {
            // Only the first matching row is read, and its columns are passed in order to the
            // Report constructor.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from reports where id=? limit 1");
            statement.setInt(1, report_id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                this.report = new Report(rs.getInt("id"),
                        rs.getString("refrence"),
                        rs.getString("internal"),
                        rs.getInt("user_id"),
                        rs.getInt("formtype_id"),
                        rs.getString("client_id"),
                        rs.getString("benef_id"),
                        rs.getString("behalf_id"),
                        rs.getString("sa_currency"),
                        rs.getString("ca_currency"),
                        rs.getString("amount"),
                        rs.getString("CAD"),
                        rs.getString("status"),
                        rs.getString("SuccessCode"),
                        rs.getInt("concatenated"),
                        rs.getString("concat_id"),
                        rs.getInt("linked"),
                        rs.getString("time_transaction"),
                        rs.getString("date_transaction"),
                        rs.getString("date_time_transaction"),
                        rs.getString("created_at"),
                        rs.getString("updated_at"),
                        rs.getString("Errors"));
                this.report.setVersion(rs.getInt("Version"));
                copy();
            }
        } catch (SQLException e) {
            // A query failure is only logged, leaving the instance without a copy.
            Logger.log(true, e);
        }
    }

    /**
     * Runs the whole copy in order: refuse check, row insert, prefix, reference, page load,
     * in-memory Report, page copy, recalculation. The order matters because insertPage,
     * updateReference and copyEFTO_LCTR all read new_reportID, and copyEFTO_LCTR also needs
     * new_report and answerList already set.
     */
    private void copy() {
        // A form type 2 report whose linked column is already positive has been copied to type 3
        // before. Showing the message and returning leaves no new row.
        if (isEFTO2LCTR && report.getLinked() > 0) {
            Container.controller.showSnack(LangLoader.texts[210]);
            return;
        }
        // Any exception inside is logged and leaves new_reportID at 0, which the next check turns
        // into an early return.
        insertNewReport();
        if (new_reportID == 0)
            return;
        // For example, dest_type 2 gives the prefix EFTO, and dest_type 3 or any value other than
        // 1 or 2 gives LCTR.
        switch (this.dest_type) {
            case 1:
                ftype = "EFTI";
                break;
            case 2:
                ftype = "EFTO";
                break;
            default:
                ftype = "LCTR";
                break;
        }
        updateReference();
        // Loaded by the source id after the new row exists, so the page rows inserted below can
        // point at new_reportID.
        answerList = CommonFunctions.getAnswerPages(report.getId());
        // The setters below copy the source's amount, currencies, party ids and internal value
        // onto the in-memory report, and the current profile id becomes its user.
        new_report = new Report(report, new_reportID, reference, dest_type, version);
        new_report.setAmount(report.getAmount());
        new_report.setCad(report.getCad());
        new_report.setBenef_id(report.getBenef_id());
        new_report.setClient_id(report.getClient_id());
        new_report.setBehalf_id(report.getBehalf_id());
        new_report.setSa_currency(report.getSa_currency());
        new_report.setCa_currency(report.getCa_currency());
        new_report.setUser_id(ProfileHelper.myID);
        new_report.setInternal(report.getInternal());
        // Outside the type 2 to 3 path, pages are copied per form_part. A page whose part has no
        // case gets no new page row, so its answers are dropped.
        if (!isEFTO2LCTR) {
            switch (dest_type) {
                // Destinations 1 and 2 share one rule set. A destination with no case in this
                // switch copies no pages at all.
                case 1, 2 -> {
                    for (ReportPage reportPage : answerList) {
                        switch (reportPage.getForm_part()) {
                            // Only three form ids survive on part 1 pages; every other answer
                            // there is skipped.
                            case 1 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    switch (answer.getForm_id()) {
                                        case 749, 756, 753 -> {
                                            answer.setPage_id(page_id);
                                            insertAnswer(answer, page_id);
                                        }
                                    }
                                }
                            }
                            // Every answer on the page is copied, but the listed ids get their
                            // answer text replaced by "No" first.
                            case 2 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    int id = answer.getForm_id();
                                    if (id == 872 || id == 873) answer.setAnswer("No");
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                            }
                            // Besides the answers, every subject record of the old page is copied
                            // to the new page. Each subject keeps its own rpform_id because both
                            // extra arguments are 0.
                            case 7 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    int id = answer.getForm_id();
                                    // Form id 833 is forced to "No" on part 7 pages. The same
                                    // pattern applies to 781 on part 18, 828 on part 22, and 801
                                    // and 802 on part 27.
                                    if (id == 833) answer.setAnswer("No");
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                            case 18 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    if (answer.getForm_id() == 781) {
                                        answer.setAnswer("No");
                                    }
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                            }
                            case 22 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    int id = answer.getForm_id();
                                    if (id == 828) answer.setAnswer("No");
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                            }
                            case 27 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    int id = answer.getForm_id();
                                    if (id == 801 || id == 802) answer.setAnswer("No");
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                            // Parts 6 and 25 copy every answer unchanged, plus the page's
                            // subjects.
                            case 6, 25 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    answer.setPage_id(page_id);
                                    insertAnswer(answer, page_id);
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                        }
                    }
                }
                // Destination 3 is stricter: most parts keep only a listed set of form ids, and
                // some ids are kept with the answer forced to "No".
                case 3 -> {
                    for (ReportPage reportPage : answerList) {
                        switch (reportPage.getForm_part()) {
                            case 1 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    switch (answer.getForm_id()) {
                                        case 486, 489, 497 -> {
                                            answer.setPage_id(page_id);
                                            insertAnswer(answer, page_id);
                                        }
                                    }
                                }
                            }
                            case 2 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    switch (answer.getForm_id()) {
                                        case 512, 513, 509 -> {
                                            answer.setPage_id(page_id);
                                            insertAnswer(answer, page_id);
                                        }
                                    }
                                }
                            }
                            // Only form id 608 is kept among the answers, but the subject copy
                            // below is not filtered, so all subjects of the page come across.
                            case 7 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    if (answer.getForm_id() == 608) {
                                        answer.setPage_id(page_id);
                                        insertAnswer(answer, page_id);
                                    }
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                            // For example, an answer with form id 528 is stored as "No", one with
                            // 609 keeps its text, and any other id is not inserted.
                            case 11 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    if (answer.getForm_id() == 528) {
                                        answer.setPage_id(page_id);
                                        answer.setAnswer("No");
                                        insertAnswer(answer, page_id);
                                    } else if (answer.getForm_id() == 609) {
                                        answer.setPage_id(page_id);
                                        insertAnswer(answer, page_id);
                                    }
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                            // Part 18 keeps 521, 522 and 525 as they are and stores 524 as "No";
                            // other ids are dropped.
                            case 18 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    switch (answer.getForm_id()) {
                                        case 521, 522, 525 -> {
                                            answer.setPage_id(page_id);
                                            insertAnswer(answer, page_id);
                                        }
                                        case 524 -> {
                                            answer.setPage_id(page_id);
                                            answer.setAnswer("No");
                                            insertAnswer(answer, page_id);
                                        }
                                    }
                                }
                            }
                            // Same pattern as part 11: 537 is forced to "No", 612 is copied as is,
                            // and the page's subjects follow.
                            case 21 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    if (answer.getForm_id() == 537) {
                                        answer.setPage_id(page_id);
                                        answer.setAnswer("No");
                                        insertAnswer(answer, page_id);
                                    } else if (answer.getForm_id() == 612) {
                                        answer.setPage_id(page_id);
                                        insertAnswer(answer, page_id);
                                    }
                                }
                                copySubject(reportPage.getId(), page_id, 0, 0);
                            }
                            // Part 22 keeps six listed ids unchanged and stores 551 as "No"; every
                            // other answer is dropped.
                            case 22 -> {
                                int page_id = insertPage(reportPage);
                                for (Answer answer : reportPage.getAnswerList()) {
                                    switch (answer.getForm_id()) {
                                        case 538, 539, 540, 541, 542, 555 -> {
                                            answer.setPage_id(page_id);
                                            insertAnswer(answer, page_id);
                                        }
                                        case 551 -> {
                                            answer.setPage_id(page_id);
                                            answer.setAnswer("No");
                                            insertAnswer(answer, page_id);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else copyEFTO_LCTR();
        // Recalculation runs for both parties of the source after any copy that reached this
        // point, passing true for the client id and false for the beneficiary id.
        Recalculation recalculation = new Recalculation();
        recalculation.recalculate(report.getClient_id(), true);
        recalculation.recalculate(report.getBenef_id(), false);
    }

    /**
     * Duplicates the subject rows of one page onto a new page. With old_form_id 0 every subject of
     * the page is copied, otherwise only subjects with that rpform_id. With form_id 0 each subject
     * keeps its rpform_id, otherwise it is overwritten. For example, (old page, new page, 608,
     * 832) copies only subjects with rpform_id 832 and stores them with 608.
     */
    private void copySubject(int old_page_id, int new_page_id, int form_id, int old_form_id) {
        try {
            List<WhereSQL> wheres = new ArrayList<>();
            wheres.add(new WhereSQL("page_id=", old_page_id));
            if (old_form_id != 0) wheres.add(new WhereSQL("rpform_id=", old_form_id));
            ResultSet rs = DBHandler.select("subjs", List.of("id", "item_id", "name", "form_part", "rpform_id"), wheres, null, 0, null, 0, true);
            while (rs.next()) {
                int old_subjID = rs.getInt("id");
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("page_id", new_page_id));
                columns.add(new Pair<>("item_id", rs.getString("item_id")));
                columns.add(new Pair<>("name", rs.getString("name")));
                columns.add(new Pair<>("form_part", rs.getInt("form_part")));
                if (form_id == 0) columns.add(new Pair<>("rpform_id", rs.getInt("rpform_id")));
                else columns.add(new Pair<>("rpform_id", form_id));
                // The new subject id is needed before its answers can be copied, so subjects are
                // inserted one at a time.
                int subj_id = DBHandler.insertReturnID("subjs", columns, null);
                // Copies all answers of the old subject in one INSERT ... SELECT, pointing each
                // copied row at the new subject id.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `subj_answers`(`subj_id`,`form_id`, `answer`) Select ?, `form_id`, `answer` from subj_answers where `subj_id`=?");
                statement.setInt(1, subj_id);
                statement.setInt(2, old_subjID);
                statement.executeUpdate();
                int subj_form_part = rs.getInt("form_part");
                // Only subjects with form_part 6 have pc rows copied. Each pc row gets a new id,
                // and its pc_answers are copied the same way.
                if (subj_form_part == 6) {
                    ResultSet rs2 = DBHandler.select("pc", List.of("id", "form_id", "name", "form_part"), List.of(new WhereSQL("subj_id=", old_subjID)), null, 0, null, 0, true);
                    while (rs2.next()) {
                        int old_pc_id = rs2.getInt("id");
                        List<Pair<String, Object>> columns_pc = new ArrayList<>();
                        columns_pc.add(new Pair<>("subj_id", subj_id));
                        columns_pc.add(new Pair<>("form_id", rs2.getInt("form_id")));
                        columns_pc.add(new Pair<>("name", rs2.getString("name")));
                        columns_pc.add(new Pair<>("form_part", rs2.getInt("form_part")));
                        int pc_id = DBHandler.insertReturnID("pc", columns_pc, null);
                        PreparedStatement statement2 = DBHandler.dbc.prepareStatement("INSERT INTO `pc_answers`(`pc_id`,`form_id`, `answer`) Select ?, `form_id`, `answer` from pc_answers where `pc_id`=?");
                        statement2.setInt(1, pc_id);
                        statement2.setInt(2, old_pc_id);
                        statement2.executeUpdate();
                    }
                }
            }
            rs.close();
        } catch (SQLException e) {
            // Unlike the other helpers, which only log, a database error here is rethrown
            // unchecked, so it propagates out of copy() and the constructor before recalculation
            // runs.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates one report_pages row for the new report with the page's order and form_part, and
     * returns its id, or 0 when the insert throws.
     */
    private int insertPage(ReportPage reportPage) {
        int new_pageID = 0;
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("report_id", new_reportID));
        columns.add(new Pair<>("orders", reportPage.getOrder()));
        columns.add(new Pair<>("form_part", reportPage.getForm_part()));
        try {
            new_pageID = DBHandler.insertReturnID("report_pages", columns, null);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        return new_pageID;
    }

    /**
     * Writes one answer row under the given page. A failure is logged, and the caller's loop
     * carries on with the next answer.
     */
    private void insertAnswer(Answer answer, int page_id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `answers` (`page_id`, `form_id`, `answer`) VALUES (?,?,?);");
            statement.setInt(1, page_id);
            statement.setInt(2, answer.getForm_id());
            statement.setString(3, answer.getAnswer());
            statement.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Sets the linked column of one report. Pointing the source at its copy is what lets the guard
     * in copy() refuse a second type 2 to 3 copy.
     */
    private void updateLink(int report_id, int new_id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("update reports set linked=? where id=? limit 1;");
            statement.setInt(1, new_id);
            statement.setInt(2, report_id);
            statement.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Null when copy() returned early or the id-based constructor found no row.
     */
    public Report getNewReport() {
        return new_report;
    }

    /**
     * Inserts the reports row and stores its generated id in new_reportID. The type 2 to 3 path
     * carries over the source's currencies, amounts, transaction date and time, plus a linked
     * column holding the source id. Every other path writes empty currencies, zero amounts and
     * today's date at midnight.
     */
    private void insertNewReport() {
        try {
            List<Pair<String, Object>> pairs = new ArrayList<>();
            pairs.add(new Pair<>("formtype_id", dest_type));
            pairs.add(new Pair<>("client_id", report.getClient_id()));
            pairs.add(new Pair<>("benef_id", report.getBenef_id()));
            pairs.add(new Pair<>("behalf_id", report.getBehalf_id()));
            pairs.add(new Pair<>("user_id", ProfileHelper.myID));
            pairs.add(new Pair<>("internal", report.getInternal()));
            if (isEFTO2LCTR) {
                // The transaction date is compared with a fixed cutoff: a date before the cutoff
                // gives version 1, and a date on or after it gives 2. A parse failure is logged
                // and leaves version unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String change_lctr = "2023-10-21";
                try {
                    if (sdf.parse(change_lctr).compareTo(sdf.parse(report.getDate_of_transaction())) > 0) version = 1;
                    else version = 2;
                } catch (ParseException e) {
                    Logger.log(false, e);
                }
            }
            pairs.add(new Pair<>("Version", version));
            if (isEFTO2LCTR) {
                pairs.add(new Pair<>("sa_currency", report.getSa_currency()));
                pairs.add(new Pair<>("ca_currency", report.getCa_currency()));
                pairs.add(new Pair<>("amount", report.getAmount()));
                pairs.add(new Pair<>("cad", report.getCad()));
                pairs.add(new Pair<>("time_transaction", report.getTime_of_transaction()));
                pairs.add(new Pair<>("date_transaction", report.getDate_of_transaction()));
                pairs.add(new Pair<>("date_time_transaction", report.getTimestamp_of_transaction()));
                pairs.add(new Pair<>("linked", report.getId()));
            } else {
                pairs.add(new Pair<>("sa_currency", ""));
                pairs.add(new Pair<>("ca_currency", ""));
                pairs.add(new Pair<>("amount", 0));
                pairs.add(new Pair<>("cad", 0));
                pairs.add(new Pair<>("time_transaction", "00:00:00"));
                pairs.add(new Pair<>("date_transaction", Container.getNowDate()));
                pairs.add(new Pair<>("date_time_transaction", Container.getNowDate() + " 00:00:00"));
            }
            // Any exception, including one from this insert, is logged and leaves new_reportID at
            // 0.
            new_reportID = DBHandler.insertReturnID("reports", pairs, null);
        } catch (Exception e) {
            Logger.log(true, e);
        }

    }

    /**
     * Builds the reference from the prefix and the new id and stores it on the new row; for
     * example, prefix EFTI and id 57 give EFTI57. For a type 2 to 3 copy whose source reference
     * begins with IR2020, the result is IR2020-LCTR57 instead.
     */
    private void updateReference() {
        try {
            PreparedStatement statement2 = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `refrence`=? where `id`=? limit 1");
            reference = ftype + new_reportID;
            if (isEFTO2LCTR && report.getReference().startsWith("IR2020")) {
                reference = "IR2020-" + ftype + new_reportID;
            }
            statement2.setString(1, reference);
            statement2.setInt(2, new_reportID);
            statement2.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Copies a form type 2 report into form type 3 by renaming answer form ids. It first links the
     * two reports in the database and on both in-memory objects. Only pages of parts 1, 2, 7, 18,
     * 22 and 27 are copied, and pages of other parts are dropped.
     */
    private void copyEFTO_LCTR() {
        updateLink(report.getId(), new_reportID);
        // The source object is updated too, so callers holding it see the new link without
        // reloading.
        report.setLinked(new_reportID);
        new_report.setLinked(report.getId());
        for (ReportPage reportPage : answerList) {
            if (reportPage.getForm_part() == 1 || reportPage.getForm_part() == 2 || reportPage.getForm_part() == 18 || reportPage.getForm_part() == 22) {
                // only answers with an LCTR counterpart are copied, under the LCTR form id
                int page_id = insertPage(reportPage);
                for (Answer answer : reportPage.getAnswerList()) {
                    // flag records whether the switch matched, and unmatched answers are not
                    // inserted. For example, form id 750 is stored as 487, while an id with no
                    // case is skipped.
                    boolean flag = false;
                    switch (answer.getForm_id()) {
                        case 749 -> {
                            flag = true;
                            // form_id is written directly on the Answer, which also changes the
                            // object held in answerList.
                            answer.form_id = 485;
                        }
                        case 750 -> {
                            flag = true;
                            answer.form_id = 487;
                        }
                        case 751 -> {
                            flag = true;
                            answer.form_id = 488;
                        }
                        case 752 -> {
                            flag = true;
                            answer.form_id = 486;
                        }
                        case 753 -> {
                            flag = true;
                            answer.form_id = 489;
                        }
                        case 756 -> {
                            flag = true;
                            answer.form_id = 497;
                        }
                        case 766 -> {
                            flag = true;
                            answer.form_id = 508;
                        }

                        case 767 -> {
                            flag = true;
                            answer.form_id = 509;
                        }
                        case 768 -> {
                            flag = true;
                            answer.form_id = 521;
                        }
                        case 769 -> {
                            flag = true;
                            answer.form_id = 522;
                        }

                        case 771 -> {
                            flag = true;
                            answer.form_id = 507;
                        }

                        case 822 -> {
                            flag = true;
                            answer.form_id = 538;
                        }

                        case 823 -> {
                            flag = true;
                            answer.form_id = 539;
                        }

                        case 824 -> {
                            flag = true;
                            answer.form_id = 540;
                        }
                        case 825 -> {
                            flag = true;
                            answer.form_id = 555;
                        }
                        case 826 -> {
                            flag = true;
                            answer.form_id = 542;
                        }
                        case 827 -> {
                            flag = true;
                            answer.form_id = 541;
                        }
                        case 829 -> {
                            flag = true;
                            answer.form_id = 613;
                        }
                        case 831 -> {
                            flag = true;
                            answer.form_id = 614;
                        }
                        case 832 -> {
                            flag = true;
                            answer.form_id = 608;
                        }
                    }
                    if (flag) {
                        answer.setPage_id(page_id);
                        insertAnswer(answer, page_id);
                    }
                }
            } else if (reportPage.getForm_part() == 7) {
                // Part 7 pages use a shorter map than parts 1, 2, 18 and 22: ids 749, 750, 751 and
                // 752 are not carried over here.
                int page_id = insertPage(reportPage);
                for (Answer answer : reportPage.getAnswerList()) {
                    boolean flag = false;
                    switch (answer.getForm_id()) {
                        case 753 -> {
                            flag = true;
                            answer.form_id = 489;
                        }
                        case 756 -> {
                            flag = true;
                            answer.form_id = 497;
                        }
                        case 767 -> {
                            flag = true;
                            answer.form_id = 509;
                        }

                        case 766 -> {
                            flag = true;
                            answer.form_id = 508;
                        }

                        case 768 -> {
                            flag = true;
                            answer.form_id = 521;
                        }

                        case 769 -> {
                            flag = true;
                            answer.form_id = 522;
                        }

                        case 771 -> {
                            flag = true;
                            answer.form_id = 507;
                        }
                        case 822 -> {
                            flag = true;
                            answer.form_id = 538;
                        }
                        case 823 -> {
                            flag = true;
                            answer.form_id = 539;
                        }
                        case 824 -> {
                            flag = true;
                            answer.form_id = 540;
                        }
                        case 825 -> {
                            flag = true;
                            answer.form_id = 555;
                        }
                        case 826 -> {
                            flag = true;
                            answer.form_id = 542;
                        }
                        case 827 -> {
                            flag = true;
                            answer.form_id = 541;
                        }
                        case 829 -> {
                            flag = true;
                            answer.form_id = 613;
                        }
                        case 831 -> {
                            flag = true;
                            answer.form_id = 614;
                        }
                        case 832 -> {
                            flag = true;
                            answer.form_id = 608;
                        }
                    }
                    if (flag) {
                        answer.setPage_id(page_id);
                        insertAnswer(answer, page_id);
                    }
                }
                // Only subjects attached to form id 832 are copied, and they are stored under 608,
                // matching the rename of answer 832 above.
                copySubject(reportPage.getId(), page_id, 608, 832);
            } else if (reportPage.getForm_part() == 27) {
                // The page is renumbered before insertPage reads it, so the new page row is stored
                // with part 11.
                reportPage.setForm_part(11);
                int page_id = insertPage(reportPage);
                // Only form id 867 is kept, renamed to 609, and the page's subjects move from
                // rpform_id 867 to 609 in the same way.
                for (Answer answer : reportPage.getAnswerList()) {
                    boolean flag = false;
                    switch (answer.getForm_id()) {
                        case 867 -> {
                            flag = true;
                            answer.form_id = 609;
                        }
                    }
                    if (flag) {
                        answer.setPage_id(page_id);
                        insertAnswer(answer, page_id);
                    }
                }
                copySubject(reportPage.getId(), page_id, 609, 867);
            }
        }
    }

    /**
     * 0 after a refused or failed copy; otherwise the id of the inserted reports row.
     */
    public int getNew_reportID() {
        return new_reportID;
    }

}
