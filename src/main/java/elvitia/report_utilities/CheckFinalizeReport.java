/*
 * Validates a report before its status changes, then writes the new status to the reports table.
 * checkSubmitted stores the report, the status ChoiceBox, the old and new choice indices and the
 * owning ReportsCr, then calls run, which maps the new index to a status string. Before writing
 * "Finalized", run has a fresh instance's checkReport reload the report's mandatory questions and
 * non-empty answers and list any unanswered ones in final_message. If that check fails, the
 * message is shown and the ChoiceBox is reset on the FX thread; otherwise the row is updated and
 * the parent redraws that report. fillAns, subjAns and final_message are filled by the loading
 * methods and read by the lookup and rule methods, so the loaders must run first.
 */
package elvitia.report_utilities;

import elvitia.controllers.ReportsCr;
import elvitia.lang.LangLoader;
import elvitia.model.Answer;
import elvitia.model.QuestionField;
import elvitia.model.Report;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ChoiceBox;

/**
 * Each instance holds the state of one check, so a separate instance is used when a check must not
 * disturb the caller's fields.
 */
public class CheckFinalizeReport {

    /**
     * The report being checked; checkReport replaces it with a new Report built from id, version
     * and form type.
     */
    Report report;
    Report parent_report;
    /**
     * Status selector whose selection run rolls back when finalizing is refused.
     */
    ChoiceBox choiceBox;
    /**
     * Choice indices: 0 is "Not checked", 1 "Reviewed", 2 "Finalized"; an old value of -1 is
     * treated as 0.
     */
    int old_value, new_value;
    /**
     * fillAns holds the report's non-empty answers loaded by checkFinalAnswers; subjAns holds one
     * subject's answers and is replaced for each subject by getSubjAnswers.
     */
    List<Answer> fillAns, subjAns;
    /**
     * Table controller used to find and redraw the report's row after the status is saved.
     */
    ReportsCr parentClass;
    /**
     * Created only in checkMandatoryAnswers when at least one mandatory field is missing; until
     * then it is null.
     */
    StringBuilder final_message;

    public CheckFinalizeReport() {
    }

    /**
     * UI entry point: stores the arguments in fields and runs the whole check-and-save
     * synchronously on the calling thread.
     */
    public void checkSubmitted(Report report, ChoiceBox choiceBox, int old_value, int new_value, ReportsCr parentClass) {
        this.report = report;
        this.choiceBox = choiceBox;
        this.old_value = old_value;
        this.new_value = new_value;
        this.parentClass = parentClass;
        run();
    }

    public void run() {
        // A ChoiceBox reports -1 when nothing was selected; mapping it to 0 makes a rollback
        // select "Not checked" instead of an invalid index.
        if (old_value == -1) {
            old_value = 0;
        }
        // Any index outside 0 to 2 keeps this default, so it is written as "Not checked".
        String status = "Not checked";
        switch (new_value) {
            case 0:
                status = "Not checked";
                break;
            case 1:
                status = "Reviewed";
                break;
            case 2:
                status = "Finalized";
                break;
        }
        // A separate instance is used because checkReport overwrites its report field, and this
        // instance still needs its own report for the update and setStatus below.
        CheckFinalizeReport check = new CheckFinalizeReport();
        // Only finalization is gated: moving to "Reviewed" or "Not checked" is written with no
        // check. For index 2, a report with an unanswered mandatory question stops here.
        if (new_value == 2 && !check.checkReport(report.getId(), report.getVersion(), report.getForm_type())) {
            // final_message is set whenever checkReport returns false, because the only false path
            // runs through checkMandatoryAnswers after it builds the message.
            Container.showSnack(check.final_message.toString());
            // ChoiceBox changes must happen on the JavaFX thread, so the rollback to the old index
            // is queued with runLater.
            Platform.runLater(() -> choiceBox.getSelectionModel().select(old_value));
            return;
        }
        try {
            // Only the status column of the one matching row is changed; "limit 1" is MySQL
            // syntax.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("Update reports set status=? where id=? limit 1");
            statement.setString(1, status);
            statement.setInt(2, report.getId());
            statement.executeUpdate();
            // The in-memory model changes only after executeUpdate returns, so the redrawn row
            // shows the stored value.
            report.setStatus(status);
            // findIDX gives -1 when the report is not in the parent's list; then no redraw is
            // queued.
            int idx = parentClass.findIDX(report.getId());
            if (idx != -1) {
                Platform.runLater(() -> parentClass.makeUI(idx, true, false));
            }
        } catch (Exception e) {
            // Any SQL or lookup failure is logged; if the update threw, the model's status stays
            // as it was.
            Logger.log(true, e);
        }
    }

    /**
     * Builds a Report from the given id, version and form type and runs the mandatory-field check;
     * returns true when every mandatory question for that form version has a non-empty answer.
     */
    public boolean checkReport(int report_id, int version,int form_type) {
        report = new Report(report_id, version, form_type); 
        return checkFinalAnswers();
    }

    /**
     * For each mandatory question it scans fillAns linearly for a matching form id, so cost grows
     * with questions times answers; questions without a match are collected in not_filled.
     */
    private boolean checkMandatoryAnswers(List<QuestionField> Mandatoryforms) {
        List<QuestionField> not_filled = new ArrayList<>();
        for (QuestionField questionField : Mandatoryforms) {
            boolean flag = false;
            for (Answer answer : fillAns) {
                if (answer.getForm_id() == questionField.getForm_id()) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                not_filled.add(questionField);
            }
        }
        // For form type 3, form ids 609 and 612 act as alternatives: if exactly one is missing it
        // is dropped, since the other was answered; if both are missing, both stay listed.
        if (report.getForm_type() == 3) {
            int conductor =-1, conductor_bus = -1;
            // The loop only records the positions of 609 and 612; one remove call follows, so the
            // recorded index is still valid when it is used.
            for(int i=not_filled.size()-1;i>=0;i--)
            {
                if(not_filled.get(i).getForm_id() == 609)
                {
                    conductor = i;
                    continue;
                }
                if(not_filled.get(i).getForm_id() == 612)
                {
                    conductor_bus = i;
                    continue;
                }
            }
            // Example: not_filled holds ids [609, 700] and 612 was answered, so conductor is 0,
            // conductor_bus is -1, 609 is removed and only 700 is reported.
            if(conductor >=0 && conductor_bus==-1)
            {
                not_filled.remove(conductor);
            }
            if(conductor==-1 && conductor_bus>=0)
            {
                not_filled.remove(conductor_bus);
            }
        }
        // The message numbers each missing field and names its section and question, for example
        // "1) At <section> Section:  <question>".
        if (!not_filled.isEmpty()) {
            final_message = new StringBuilder();
            final_message.append("Please provide answer for these fields (Report ID: ").append(report.getId()).append("):").append("\n");
            int index = 1;
            for (QuestionField form : not_filled) {
                // getFormPartName runs one query per missing field; a failed lookup leaves the
                // section name empty.
                final_message.append(index).append(") ").append("At ").append(getFormPartName(form.getForm_part())).append(" Section:  ").append(form.getQuestion()).append("\n");
                index++;
            }
            return false;
        }
        return true;
    }

    /**
     * Loads the mandatory question list and this report's filled answers into fillAns, then
     * delegates the comparison to checkMandatoryAnswers.
     */
    private boolean checkFinalAnswers() {
        List<QuestionField> Mandatoryforms = new ArrayList<>();

        //query main questionFiels
        try {
            // Form type 2 reuses the question set of form type 1, and the version must match so
            // questions line up with the report's form version. The table name comes from
            // DBHandler.forms.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select id,Mandatory,formtype_id, question, formpart_id from " + DBHandler.forms + " where formtype_id=? and Mandatory=1 and `Version`=?");
            statement.setInt(1, report.getForm_type()==2 ? 1 : report.getForm_type());
            statement.setInt(2, report.getVersion());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // The query selects "Mandatory" but reads "mandatory"; JDBC matches column labels
                // without regard to case.
                QuestionField field = new QuestionField(rs.getInt("id"), rs.getInt("mandatory"), rs.getString("question"), rs.getInt("formpart_id"));
                Mandatoryforms.add(field);
            }
        } catch (Exception e) {
            // If this query fails, Mandatoryforms stays partial or empty, and an empty list lets
            // the mandatory check pass.
            Logger.log(true, e);
        }

        //get filled answers
        fillAns = new ArrayList<>();
        List<Integer> filled_formID = new ArrayList<>();
        try {
            // Answers reach the report only through report_pages, and empty answers are excluded
            // so they count as missing.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select form_id, answer from answers inner join report_pages as rp on rp.id=answers.page_id where report_id=? and answer !=''");
            statement.setInt(1, report.getId());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Answer answer = new Answer(rs.getInt("form_id"), rs.getString("answer"));
                fillAns.add(answer);
                filled_formID.add(rs.getInt("form_id"));
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }


        //check Mandatory Answers
        if (!checkMandatoryAnswers(Mandatoryforms)) {
            return false;
        }
        return true;
    }

    /**
     * Applies cross-field rules to answers keyed by form id. Each failing rule appends a
     * LangLoader.texts entry and clears flag, and checking continues, so every failure is listed
     * together. The subject country check runs first and ends the method early if it fails.
     */
    private boolean checkLCTR2() {
        if (!getSubjAnswers()) //check if subject category and country is empty
        {
            return false;
        }
        boolean flag = true;
        // findAnswer returns "" for a form id with no stored answer, so the rules below test
        // absence with isEmpty.
        String activity_sector = findAnswer(497);
        String benef_subj = findAnswer(608);
        String threshold = findAnswer(507);
        String ministerial = findAnswer(489);

        String disposition = findAnswer(538);
        String amount = findAnswer(539);
        String method_of_transaction = findAnswer(512);
        String aggregation = findAnswer(485);

        String end24h = findAnswer(488);
        String start24h = findAnswer(487);

        // True only for the listed deposit-taking sectors; rule 15 requires the account fields 546
        // and 545 only for these.
        boolean activity_type = activity_sector.equals("Bank") || activity_sector.equals("Caisse populaire") || activity_sector.equals("Co-op credit society")
                || activity_sector.equals("Life insurance company") || activity_sector.equals("Credit union") || activity_sector.equals("Trust and/or loan company")
                || activity_sector.equals("Credit union central") || activity_sector.equals("Financial services cooperative");

        boolean isMinisterial = !ministerial.isEmpty();
        //1) Activity_sector must not be empty
        if (activity_sector.isEmpty()) {
            final_message.append("\n").append("Activity sector is empty");
            flag = false;
        }
        //2) if Threshold equals Yes 
        if (threshold.equals("Yes")) {
            if (!aggregation.equals("Not applicable")) {
                final_message.append("\n").append(LangLoader.texts[212]);
                flag = false;
            }
            if (benef_subj.isEmpty()) {
                final_message.append("\n").append(LangLoader.texts[213]);
                flag = false;
            }
            // 3) if Threshold equals Yes and Ministerial is not empty
            if (isMinisterial) {
                final_message.append("\n").append(LangLoader.texts[214]);
                flag = false;
            }

            // For in-person transactions, the subject id stored in form 609 selects the subject
            // whose listed fields must each exist in subj_answers.
            if (method_of_transaction.equals("In person")) {
                if (!findAnswer(525).equals("No")) {
                    final_message.append("\n").append(LangLoader.texts[215]);
                    flag = false;
                }

                String subject_id = findAnswer(609);

                if (subject_id.isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[216]);
                    flag = false;
                }

                // With an empty subject id the lookups still run and find no row, so each field
                // message is added as well as texts[216].
                if (findSubjAnswer(subject_id, 9).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[217]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 12).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[218]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 15).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[219]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 16).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[220]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 18).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[221]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 24).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[222]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 26).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[223]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 39).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[224]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 40).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[225]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 42).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[226]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 48).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[227]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 54).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[228]);
                    flag = false;
                }
                if (findSubjAnswer(subject_id, 54).isEmpty()) {
                    final_message.append("\n").append(LangLoader.texts[229]);
                    flag = false;
                }

            }
        }
        //4) if Aggregation is not 'Not applicable' and Ministerial is not empty
        if (!aggregation.equals("Not applicable") && isMinisterial) {
            final_message.append("\n").append(LangLoader.texts[230]);
            flag = false;
        }
        //5) if threshold answer is No and aggregation answer is NA
        if (threshold.equals("No") && aggregation.equals("Not applicable")) {
            final_message.append("\n").append(LangLoader.texts[231]);
            flag = false;
        }
        //6) if ministerial field is not filled and either of start24h or end24h time is not filled no matter what is the sector
        if (!isMinisterial && (start24h.isEmpty() || end24h.isEmpty())) {
            final_message.append("\n").append(LangLoader.texts[232]);
            flag = false;
        }
        //7) if ministerial field is filled, but either 24h start or end date/time is filled
        if (isMinisterial && (!start24h.isEmpty() || !end24h.isEmpty())) {
            final_message.append("\n").append(LangLoader.texts[233]);
            flag = false;
        }
        //8) if beneficiary is selected and that beneficiary DOB and occupation are empty
        if (!benef_subj.isEmpty() && findSubjAnswer(benef_subj, 48).isEmpty() && findSubjAnswer(benef_subj, 24).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[234]);
            flag = false;
        }
        //9) if beneficiary is selected and that beneficiary email and cell and home no are empty
        if (!benef_subj.isEmpty() && findSubjAnswer(benef_subj, 28).isEmpty() && findSubjAnswer(benef_subj, 52).isEmpty() && findSubjAnswer(benef_subj, 54).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[235]);
            flag = false;
        }
        //10) if Amount of money and Currency are both filled or both empty
        if (!amount.isEmpty() && !findAnswer(541).isEmpty() || amount.isEmpty() && findAnswer(541).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[236]);
            flag = false;
        }
        //11) if dispositin is empty 
        if (disposition.isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[237]);
            flag = false;
        }
        //12) if disposition is among the jewellery/precious purchases and amount is filled
        if ((disposition.equals("Purchase of jewellery") || disposition.equals("Purchase precious metals") || disposition.equals("Purchase of precious stones")) && !amount.isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[238]);
            flag = false;
        }

        //14) if amount/Currency is not empty but Virtual Currency is empty and also if disposition does not contain virtual
        if (!amount.isEmpty() && !disposition.contains("virtual") && findAnswer(540).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[239]);
            flag = false;
        }
        //13) if amount/Currency is not empty but it has virtual in disposition and Exchange rate or amount in CAD is empty
        if (!amount.isEmpty() && disposition.contains("virtual") && (findAnswer(555).isEmpty() || findAnswer(540).isEmpty())) {
            final_message.append("\n").append(LangLoader.texts[240]);
            flag = false;
        }
        //15) if disposition is Deposit to account, the account fields must be filled
        if (disposition.equals("Deposit to account")) {
            // Fields 550, 547 and 549 are required for every deposit to account; 546 and 545 only
            // when activity_type is true.
            if (findAnswer(546).isEmpty() && activity_type) {
                final_message.append("\n").append(LangLoader.texts[241]);
                flag = false;
            }
            if (findAnswer(550).isEmpty()) {
                final_message.append("\n").append(LangLoader.texts[242]);
                flag = false;
            }
            if (findAnswer(545).isEmpty() && activity_type) {
                final_message.append("\n").append(LangLoader.texts[243]);
                flag = false;
            }
            if (findAnswer(547).isEmpty()) {
                final_message.append("\n").append(LangLoader.texts[244]);
                flag = false;
            }
            if (findAnswer(549).isEmpty()) {
                final_message.append("\n").append(LangLoader.texts[245]);
                flag = false;
            }
        }
        //16) if Date/time of transaction and Date /time of posting is empty
        if (findAnswer(510).isEmpty() && findAnswer(508).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[246]);
            flag = false;
        }
        if (findAnswer(508).isEmpty() && (!method_of_transaction.equals("Night deposit") || !method_of_transaction.equals("Quick drop"))) {
            final_message.append("\n").append(LangLoader.texts[246]);
            flag = false;
        }
        //17) if method of advance has value, but term is empty
        if ((!findAnswer(528).isEmpty() || !findAnswer(528).isEmpty()) && findAnswer(618).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[247]);
            flag = false;
        }
        //18) if credit card info is answered, but Cardholder is empty
        if (findAnswer(551).equals("Yes") && findAnswer(617).isEmpty()) {
            final_message.append("\n").append(LangLoader.texts[248]);
            flag = false;
        }
        //20) check the 24h end date/time against now and against the 24h start
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // An empty value makes parse throw ParseException, which adds texts[250]; a value
            // without "T" or without a seconds part throws an unchecked exception that this catch
            // does not handle.
            Date start_date = sdf.parse(start24h.split("T")[0]);
            //set times as well 
            String[] start_time = start24h.split("T")[1].split(":");
            start_date.setHours(Integer.parseInt(start_time[0]));
            start_date.setMinutes(Integer.parseInt(start_time[1]));
            start_date.setSeconds(Integer.parseInt(start_time[2]));

            Date end_date = sdf.parse(end24h.split("T")[0]);

            String[] end_time = start24h.split("T")[1].split(":");
            end_date.setHours(Integer.parseInt(end_time[0]));
            end_date.setMinutes(Integer.parseInt(end_time[1]));
            end_date.setSeconds(Integer.parseInt(end_time[2]));
            Date now = new Date(System.currentTimeMillis());
            // A 24h end time later than the current clock is reported with texts[249].
            if (now.before(end_date)) {
                final_message.append("\n").append(LangLoader.texts[249]);
                flag = false;
            }
            if (!end_date.before(start_date)) {
                final_message.append("\n").append(LangLoader.texts[249]);
                flag = false;
            }
        } catch (ParseException ex) {
            final_message.append("\n").append(LangLoader.texts[250]);
            flag = false;
        }
        //21) post date must not be before trans date
        String date_trans = findAnswer(508).split("T")[0], date_post = findAnswer(510).split("T")[0];
        try {
            if (sdf.parse(date_post).before(sdf.parse(date_trans))) {
                final_message.append("\n").append(LangLoader.texts[250]);
                flag = false;
            }

        } catch (ParseException ex) {

        }

        return flag;
    }

    /**
     * Chooses which subject form ids hold country, jurisdiction and registration country and their
     * matching state fields: form part 3 uses 18/19 and 26/59, form part 4 uses 42/43, 50/51 and
     * 32/33. Other form parts leave every country empty, so no message is built.
     */
    private String checkSubjs(int form_part) {
        String country = "", jur_country = "", reg_country = "";
        int state = 0, jur_state = 0, reg_state = 0;
        switch (form_part) {
            //studio person
            case 3:
                country = findSubjAnswer(18);
                jur_country = findSubjAnswer(26);
                state = 19;
                jur_state = 59;
                break;
            //studio entity
            case 4:
                country = findSubjAnswer(42);
                reg_country = findSubjAnswer(32);
                jur_country = findSubjAnswer(50);
                state = 43;
                jur_state = 51;
                reg_state = 33;
                break;
        }

        String canada_Country = "Canada", usa_Country = "United States", mexico_Country = "Mexico";

        StringBuilder builder = new StringBuilder();

        boolean isDefinedCountry1 = country.equals("Canada") || country.equals("United States") || country.equals("Mexico");
        boolean isDefinedCountry2 = jur_country.equals("Canada") || jur_country.equals("United States") || jur_country.equals("Mexico");
        boolean isDefinedCountryReg = reg_country.equals("Canada") || reg_country.equals("United States") || reg_country.equals("Mexico");

        // if one of Canada, USA or Mexico is selected as a country and the matching province/state is empty, a message is collected
        if (isDefinedCountry1 && findSubjAnswer(state).isEmpty()) {
            builder.append("When selecting Country one of 'Canada' or 'United States' or 'Mexico', Province or state must be empty");
        }

        if (isDefinedCountry2 && findSubjAnswer(jur_state).isEmpty()) {
            builder.append("When selecting Jurisdiction of Issue Country one of 'Canada' or 'United States' or 'Mexico', Jurisdiction of Issue Province or state must not be empty");
        }
        if (isDefinedCountryReg && findSubjAnswer(reg_state).isEmpty()) {
            builder.append("When selecting Registration Country one of 'Canada' or 'United States' or 'Mexico', Registration Province or state must not be empty");
        }
        return "";
    }

    //loads each subject's answers and checks its country fields
    private boolean getSubjAnswers() {
        try {
            String sql = "select subjs.id, subjs.form_part, rp.form_part from subjs inner join report_pages as rp on  rp.id=subj.page_id where report_id=? and rp.form_part > 2";
            PreparedStatement statement = DBHandler.dbc.prepareStatement(sql);
            statement.setInt(1, report.getId());
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                rs.getInt("rp.form_part");
                int subj_formPart = rs.getInt("subjs.form_part");
                int subj_id = rs.getInt("subjs.id");
                // One extra query runs per subject, and subjAns is rebuilt each time, so it holds
                // only the current subject's answers.
                PreparedStatement statement2 = DBHandler.dbc.prepareStatement("select answer, form_id from subj_answers where subj_id=?");
                statement2.setInt(1, subj_id);
                ResultSet rs2 = statement2.executeQuery();
                subjAns = new ArrayList<>();
                while (rs2.next()) {
                    subjAns.add(new Answer(rs2.getInt("form_id"), rs2.getString("answer")));
                }
                String message;
                // Subjects with no stored answers are skipped rather than reported.
                if (!subjAns.isEmpty()) {
                    message = checkSubjs(subj_formPart);
                    if (!message.isEmpty()) {
                        final_message.append("\n").append("Subject's Country must not be empty");
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return false;
    }

    /**
     * Reads the section name from the column named by DBHandler.name_field; it returns "" when no
     * row matches or the query fails.
     */
    private String getFormPartName(int form_part_id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select " + DBHandler.name_field + " from formparts where id=? limit 1");
            statement.setInt(1, form_part_id);
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                return "";
            }
            return rs.getString(1);
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * Returns the first answer in fillAns with this form id, or "" when none matches; fillAns must
     * already be loaded.
     */
    private String findAnswer(int form_id) {
        for (Answer answer : fillAns) {
            if (answer.getForm_id() == form_id) {
                return answer.getAnswer();
            }
        }
        return "";
    }

    /**
     * Same lookup as findAnswer over fillAns, keyed by form id alone.
     */
    private String findSubjAnswer(int form_id) {
        for (Answer answer : fillAns) {
            if (answer.getForm_id() == form_id) {
                return answer.getAnswer();
            }
        }
        return "";
    }

    /**
     * The subject id comes from a form answer as text and is bound with setString. It returns ""
     * when no row exists or the query fails, and runs one query per call.
     */
    private String findSubjAnswer(String subj_id, int form_id) {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select form_id,answer from subj_answers where subj_id=? and form_id=? limit 1");
            statement.setString(1, subj_id);
            statement.setInt(2, form_id);
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                return "";
            }
            return rs.getString("answer");
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * Holds two ids and a column name, all set once in the constructor.
     */
    class CheckAnswer {

        final int id1, id2;
        final String Column;

        public CheckAnswer(int id1, int id2, String column) {
            this.id1 = id1;
            this.id2 = id2;
            Column = column;
        }

        public int getId1() {
            return id1;
        }

        public int getId2() {
            return id2;
        }

        public String getColumn() {
            return Column;
        }

    }
}
