/*
 * Imports rows of a CSV file of electronic funds transfers as finalized reports in the database.
 * showImportReport opens a dialog whose date-format choice must exist before importReports runs.
 * importReports reads the file on a virtual thread and splits each line with parseCSV.
 * processReportLine resets and refills the per-row instance fields and then calls addReport.
 * addReport writes the report, its pages and answers, subject records for matched persons, and fee
 * and profit rows. Failed transaction numbers collect in builder, and the person ids collected in
 * ids are recalculated once, after the whole file.
 */
package elvitia.utility;

import elvitia.model.Selecter;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.CopyReport;
import elvitia.report_utilities.Recalculation;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

public class BulkIMPReport {

    /**
     * Assigned only in showImportReport; formatDateTIme reads its selected index, and without it
     * that call lands in its catch and returns an empty string.
     */
    ChoiceBox<String> date_format;

    /**
     * Id of the report row created by insertEmptyReport for the current CSV row; every page, fee,
     * profit and reference write for that row uses it.
     */
    int report_id;
    /**
     * Per-row values taken from the CSV columns; processReportLine clears all of them before each
     * row so no value carries over.
     */
    String trans_number, type, ca_currency, ca_amount, start_currency, start_amount;
    String req_name, benef_name, date_time, det_disposition, fee;
    /**
     * Set by insertRequester to a comma, the person id and "P" (for example ",42P"), and left
     * empty when no person matched; setPEPCheck relies on this shape.
     */
    String client_id = "";
    /**
     * Same shape as client_id, set by insertBeneficiary.
     */
    String benef_id = "";
    String lctr_method = "";
    String req_ref = "";
    String req_number = "";
    String req_type = "";
    String req_holder = "";
    String ben_ref = "";
    String ben_number = "";
    String ben_type = "";
    String ben_holder = "";
    String how_obtained = "";
    /**
     * sa_cad is derived in processReportLine; feeDouble is set by insertFee and read by
     * insertProfit, so the fee must be inserted first.
     */
    double ca_rate, sa_rate, ca_cad, sa_cad, feeDouble;
    /**
     * Set from the currency codes in processReportLine, and it can also turn true later in
     * insertSubjAnswer, before updateReferenceID reads it.
     */
    boolean ir2020 = false;
    boolean copy_lctr, threshold;
    /**
     * Person ids to recalculate after the import, with the value true for a client and false for a
     * beneficiary; addID keeps each id and role pair once.
     */
    List<Pair<String, Boolean>> ids = new ArrayList<>();
    /**
     * Transaction numbers of failed rows, one per line; importReports replaces it at the start of
     * each import and shows it at the end.
     */
    StringBuilder builder = new StringBuilder();

    /**
     * Returns true when the report was created, and false after recording the transaction number
     * in builder; the page inserts depend on report_id from insertEmptyReport.
     */
    private boolean addReport() {
        // Both the requester and the beneficiary names must match a person row, or nothing is
        // written for this row.
        if (!checkCLBF()) {
            builder.append(trans_number).append("\n");
            return false;
        }

        var success = insertEmptyReport();
        if (!success) {
            builder.append(trans_number).append("\n");
            return false;
        }

        // Each insertReportPage call makes a page under report_id and returns its id, or 0 on
        // failure; that id is passed to the method that fills the page. The general page id is
        // kept for updateReferenceID.
        int general_id = insertReportPage(0, 1);
        insertGeneral(general_id);
        insertTransaction(insertReportPage(1, 2));
        insertInitiator(insertReportPage(2, 25));
        insertStarting(insertReportPage(5, 18));
        // insertRequester and insertBeneficiary set client_id and benef_id as a side effect, which
        // the report update below stores.
        insertRequester(insertReportPage(6, 27));
        insertCompleting(insertReportPage(9, 22));
        insertBeneficiary(insertReportPage(11, 7));
        insertReceiver(insertReportPage(13, 6));
        // insertFee must precede insertProfit because profit subtracts feeDouble.
        insertFee();
        insertProfit();

        try {
            // If this update fails, the rows already inserted for the report stay, and the row
            // still counts as failed.
            DBHandler.update("reports", List.of(new Pair<>("client_id", client_id), new Pair<>("benef_id", benef_id)), List.of(new Pair<>("id=", report_id)), 1, null);
        } catch (SQLException e) {
            Logger.log(true, e);
            builder.append(trans_number).append("\n");
            return false;
        }

        // addID is called once per role, with the other argument empty, so each id is queued with
        // the correct client or beneficiary flag.
        if (!client_id.trim().isEmpty())
            addID(client_id, "");
        if (!benef_id.trim().isEmpty())
            addID("", benef_id);

        // A CAD completing amount of 100,000 or more (for example "150000") stamps the requester's
        // PEP check through setPEPCheck.
        if (ca_currency.equals("CAD") && !ca_amount.trim().isEmpty() && Double.parseDouble(ca_amount) >= 100_000) {
            setPEPCheck();
        }

        // Uses the completing amount when it is in CAD and the starting amount otherwise; "9,500"
        // becomes 9500, which is below 10,000. The IR2020 reference prefix applies only when
        // ir2020 is set and the amount is below that threshold.
        String amount_str = (ca_currency.equals("CAD") ? ca_amount : start_amount).replace(",", "").trim();
        boolean below_threshold = !amount_str.isEmpty() && Double.parseDouble(amount_str) < 10_000;
        updateReferenceID(general_id, ir2020 && below_threshold);

        // Copy only outgoing rows that asked for it; completeLCTRCopy runs only when a method was
        // given in the last column.
        if (type.equals("EFTO") && copy_lctr) {
            CopyReport copyReport = new CopyReport(report_id, 2, 3);
            int lctr_id = copyReport.getNew_reportID();
            if (!lctr_method.trim().isEmpty())
                completeLCTRCopy(lctr_id);
        }

        return true;
    }

    /**
     * An empty name gives 0 from findPerson, so a row missing either name fails here.
     */
    private boolean checkCLBF() {
        return findPerson(req_name) > 0 && findPerson(benef_name) > 0;
    }

    /**
     * Returns true only when addReport succeeds. Header and blank rows return false without being
     * added to builder.
     */
    private boolean processReportLine(String[] columns) {
        if (columns[0].trim().isEmpty())
            return false;

        // Codes 48 to 57 are the ASCII digits, so only rows whose first field starts with a digit
        // are processed.
        var firstChar = (int) columns[0].charAt(0);
        if (firstChar < 48 || firstChar > 57)
            return false;

        // The instance is reused for every row, so all fields are cleared; otherwise values from a
        // previous row would leak into a row that lacks them.
        trans_number = "";
        type = "";
        ca_currency = "";
        ca_amount = "";
        start_currency = "";
        start_amount = "";
        req_name = "";
        fee = "";
        date_time = "";
        benef_name = "";
        det_disposition = "";
        client_id = "";
        benef_id = "";
        lctr_method = "";
        req_ref = "";
        req_number = "";
        req_type = "";
        req_holder = "";
        ben_ref = "";
        ben_number = "";
        ben_type = "";
        ben_holder = "";
        how_obtained = "";
        ca_rate = 0;
        sa_rate = 0;
        ca_cad = 0;
        sa_cad = 0;
        feeDouble = 0;
        ir2020 = false;
        copy_lctr = false;
        threshold = false;

        // idx walks a fixed layout of 24 required columns: transaction number and type, then three
        // starting fields, four completing fields, fee, threshold, disposition and how obtained.
        // Date and time, the two names and four account fields each for the requester and the
        // beneficiary follow.
        int idx = 0;

        try {
            trans_number = columns[idx++];
            type = columns[idx++];
            // Any type other than EFTO or EFTI, in any case, becomes EFTO when it equals the
            // literal below and EFTI otherwise.
            if (!type.equalsIgnoreCase("EFTO") && !type.equalsIgnoreCase("EFTI"))
                type = type.equals("خرید") ? "EFTO" : "EFTI";

            // Commas and quotes are stripped before parsing, so "1,250.50" becomes 1250.50.
            start_amount = columns[idx++].replace(",", "").replaceAll("\"", "");
            start_currency = columns[idx++];
            var temp_sa_rate = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_sa_rate.isEmpty())
                sa_rate = Double.parseDouble(temp_sa_rate);

            ca_amount = columns[idx++].replace(",", "").replaceAll("\"", "");
            ca_currency = columns[idx++];
            // A completing currency of ETRANS is handled as CAD from here on.
            if (ca_currency.equals("ETRANS"))
                ca_currency = "CAD";

            var temp_ca_rate = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_ca_rate.isEmpty())
                ca_rate = Double.parseDouble(temp_ca_rate);

            var temp_ca_cad = columns[idx++].replace(",", "").replaceAll("\"", "");
            if (!temp_ca_cad.isEmpty())
                ca_cad = Double.parseDouble(temp_ca_cad);

            // The fee keeps its commas here; insertFee strips them before parsing.
            fee = columns[idx++].replaceAll("\"", "");
            threshold = columns[idx++].equals("1");
            det_disposition = columns[idx++];
            how_obtained = columns[idx++];
            date_time = formatDateTIme(columns[idx++]);
            req_name = columns[idx++];
            benef_name = columns[idx++];

            req_ref = columns[idx++];
            req_number = columns[idx++];
            req_type = columns[idx++];
            req_holder = columns[idx++];

            ben_ref = columns[idx++];
            ben_number = columns[idx++];
            ben_type = columns[idx++];
            ben_holder = columns[idx++];
        } catch (Exception e) {
            builder.append(columns[0]).append("\n");
            return false;
        }

        // The two trailing columns are optional and must both be present: if the copy flag exists
        // but the method column does not, the catch resets copy_lctr to false.
        try {
            copy_lctr = columns[idx++].equals("1");
            lctr_method = columns[idx];
        } catch (Exception e) {
            copy_lctr = false;
        }

        // Either currency code starting with IRR marks the row as IR2020.
        ir2020 = ca_currency.startsWith("IRR") || start_currency.startsWith("IRR");
        try {
            if (sa_rate > 0) {
                // The ROOT locale symbols make the output use '.' so parseDouble can read it back;
                // for example 1000 × 0.7345 = 734.5 stays 734.5. If parsing fails, the error is
                // logged and sa_cad stays 0.
                DecimalFormat df2 = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
                sa_cad = Double.parseDouble(df2.format(sa_rate * Double.parseDouble(start_amount)));
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return addReport();
    }

    /**
     * Finds the first page of the copied report with form_part 2 and, if there is one, adds the
     * method as answer 512. The report status is set to Finalized even when the select or insert
     * failed.
     */
    private void completeLCTRCopy(int lctr_id) {
        try {
            List<WhereSQL> wheres1 = new ArrayList<>();
            wheres1.add(new WhereSQL("report_id=", lctr_id));
            wheres1.add(new WhereSQL("form_part=", 2));
            var rs = DBHandler.select("report_pages", List.of("id"), new Selecter().whereAnd(wheres1).limit(1));

            if (rs.next()) {
                int page_id = rs.getInt(1);
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("page_id", page_id));
                columns.add(new Pair<>("form_id", 512));
                columns.add(new Pair<>("answer", lctr_method));
                DBHandler.insert("answers", columns);
            }

            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }

        List<Pair<String, Object>> wheres1 = new ArrayList<>();
        wheres1.add(new Pair<>("id=", lctr_id));
        try {
            DBHandler.update("reports", List.of(new Pair<>("status", "Finalized")), wheres1, 1, null);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * An id is a duplicate only when it matches an existing entry with the same role, so one
     * person can be queued once as a client and once as a beneficiary. Empty ids are never added.
     */
    private void addID(String client_id, String benef_id) {

        boolean found_client = false;
        boolean found_benef = false;

        for (var id : ids) {
            if (id.getKey().equals(client_id) && id.getValue())
                found_client = true;
            if (id.getKey().equals(benef_id) && !id.getValue())
                found_benef = true;
        }

        if (!found_client && !client_id.trim().isEmpty())
            ids.add(new Pair<>(client_id, true));

        if (!found_benef && !benef_id.trim().isEmpty())
            ids.add(new Pair<>(benef_id, false));
    }

    /**
     * Answers with blank values are skipped by insertAnswer. The account holder becomes a subject
     * of part 1, and the beneficiary becomes a subject of part 3 and sets benef_id.
     */
    private void insertBeneficiary(int page_id) {
        insertAnswer(page_id, 850, ben_ref);
        insertAnswer(page_id, 854, ben_number);
        insertAnswer(page_id, 855, ben_type);

        // This repeats the person lookup, because checkCLBF keeps only the boolean result.
        int item_id1 = findPerson(ben_holder);
        if (item_id1 > 0)
            insertSubj(ben_holder, page_id, 861, 1, item_id1, true);

        int item_id = findPerson(benef_name);
        if (item_id > 0) {
            benef_id = "," + item_id + "P";
            insertSubj(benef_name, page_id, 832, 3, item_id, true);
        }
    }

    /**
     * Fills the completing page. Rates use grouping and up to seven decimals, so 1234.5 becomes
     * "1,234.5"; both formats use the default locale's symbols.
     */
    private void insertCompleting(int page_id) {
        DecimalFormat df = new DecimalFormat("###,###.#######");
        insertAnswer(page_id, 822, det_disposition);
        insertAnswer(page_id, 823, ca_amount);
        insertAnswer(page_id, 824, findCurrency(ca_currency));

        // Only positive rates and CAD values are written, so a zero left by the row reset adds no
        // answer.
        if (ca_rate > 0)
            insertAnswer(page_id, 826, df.format(ca_rate));

        insertAnswer(page_id, 828, "No");
        insertAnswer(page_id, 895, fee);
        if (ca_cad > 0) {
            insertAnswer(page_id, 827, new DecimalFormat("###.##").format(ca_cad));
        }
    }

    /**
     * With an empty fee, no row is written and feeDouble stays 0 from the reset. Commas are
     * stripped, so "1,200.00" becomes 1200.0.
     */
    private void insertFee() {
        if (fee.isEmpty())
            return;

        feeDouble = Double.parseDouble(fee.replace(",", ""));

        try {
            List<Pair<String, Object>> columns = new ArrayList<>();
            columns.add(new Pair<>("report_id", report_id));
            columns.add(new Pair<>("title", "Fee"));
            columns.add(new Pair<>("type", 2));
            columns.add(new Pair<>("cad", feeDouble));
            // Stores the fee as a proloss row of type 2, with the creation time set by NOW().
            DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Profit is written only when both CAD values are known and the result is positive. For
     * example, 734.50 − 700 − 20 = 14.50 is stored as type 1, titled with the transfer type.
     */
    private void insertProfit() {
        if (ca_cad > 0 && sa_cad > 0)
            try {
                double profit = sa_cad - ca_cad - feeDouble;

                if (profit <= 0)
                    return;

                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("report_id", report_id));
                columns.add(new Pair<>("title", type));
                columns.add(new Pair<>("type", 1));
                columns.add(new Pair<>("cad", profit));
                DBHandler.insertReturnID("proloss", columns, List.of(new Pair<>("created", "NOW()")));
            } catch (SQLException e) {
                Logger.log(true, e);
            }
    }

    /**
     * Creates the report row and sets report_id. The amount and its CAD value come from the
     * completing side for EFTI and the starting side otherwise. When that side's currency is not
     * CAD, the CAD value is the rate times the amount, for example 0.73 × 1000 = "730". It is
     * empty when it cannot be computed.
     */
    private boolean insertEmptyReport() {
        DecimalFormat df2 = new DecimalFormat("###.##");

        var time_split = date_time.split(" ");
        List<Pair<String, Object>> column = new ArrayList<>();
        column.add(new Pair<>("sa_currency", findCurrency(start_currency)));
        column.add(new Pair<>("ca_currency", findCurrency(ca_currency)));

        if (type.equals("EFTI")) {
            column.add(new Pair<>("amount", start_amount));
            if (ca_currency.startsWith("CAD"))
                column.add(new Pair<>("CAD", ca_amount));
            else {
                if (!ca_amount.trim().isEmpty())
                    column.add(new Pair<>("CAD", df2.format(ca_rate * Double.parseDouble(ca_amount))));
                else
                    column.add(new Pair<>("CAD", ""));
            }
        } else {
            column.add(new Pair<>("amount", ca_amount));
            if (start_currency.startsWith("CAD"))
                column.add(new Pair<>("CAD", start_amount));
            else if (!start_amount.trim().isEmpty() && sa_rate > 0)
                column.add(new Pair<>("CAD", df2.format(sa_rate * Double.parseDouble(start_amount))));
            else
                column.add(new Pair<>("CAD", ""));
        }

        // date_time holds a date and a time separated by a space; an empty value gives one empty
        // part, so the time is stored as empty.
        column.add(new Pair<>("time_transaction", time_split.length > 1 ? time_split[1] : ""));
        column.add(new Pair<>("date_transaction", time_split[0]));
        column.add(new Pair<>("date_time_transaction", date_time));
        column.add(new Pair<>("internal", trans_number));
        // EFTI gets form type 1; every other type gets 2.
        column.add(new Pair<>("formtype_id", type.equals("EFTI") ? 1 : 2));
        column.add(new Pair<>("user_id", ProfileHelper.myID));
        column.add(new Pair<>("Version", 2));
        column.add(new Pair<>("concatenated", -1));
        column.add(new Pair<>("status", "Finalized"));

        try {
            // report_id changes only on success; on failure the caller records the row and writes
            // nothing else.
            report_id = DBHandler.insertReturnID("reports", column, null);
        } catch (Exception e) {
            Logger.log(true, e);
            return false;
        }
        return true;
    }

    /**
     * The period bounds are written only when the row has a date. Answer 755 holds a provisional
     * reference that updateReferenceID later overwrites on this same page.
     */
    private void insertGeneral(int page_id) {
        if (!date_time.trim().isEmpty()) {
            insertAnswer(page_id, 750, getPeriodStart());
            insertAnswer(page_id, 751, getPeriodEnd());
        }
        insertAnswer(page_id, 755, (ir2020 ? "IR2020" : "") + type + report_id);
        insertAnswer(page_id, 756, "Foreign money services business");
        insertAnswer(page_id, 749, "Not applicable");
        insertAnswer(page_id, 752, ProfileHelper.getTimeZone());
        // With ir2020 false, the value is empty, so insertAnswer writes no answer 753.
        insertAnswer(page_id, 753, ir2020 ? "IR2020" : "");
    }

    /**
     * Fills the page with the default party through setDefSR, using form 790.
     */
    private void insertInitiator(int page_id) {
        setDefSR(790, page_id);
    }

    /**
     * Must run on the FX thread because it opens a file dialog. The file work runs on a virtual
     * thread, and results return to the UI through Platform.runLater.
     */
    public void importReports() {
        FileChooser fileChooser = new FileChooser();
        // Starts in the folder used last time; the chosen file's folder is saved back below.
        if (!Container.last_path.isEmpty())
            fileChooser.setInitialDirectory(new File(Container.last_path));

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Text Files", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        // Show open file dialog
        File selectedFile = fileChooser.showOpenDialog(null);
        // A cancelled dialog ends the import with no wait indicator shown.
        if (selectedFile == null)
            return;

        Container.last_path = selectedFile.getParent();

        // One-element arrays let the lambda assign the readers while staying effectively final, so
        // the finally block can close them.
        final BufferedReader[] br = {null};
        final InputStreamReader[] isr = {null};
        Container.controller.showWait();

        Thread.startVirtualThread(() -> {
            try {
                FileInputStream fis = new FileInputStream(selectedFile);
                // Chooses the charset from the leading bytes before the reader wraps the same
                // stream.
                Charset charset = detectEncoding(fis);

                isr[0] = new InputStreamReader(fis, charset);
                br[0] = new BufferedReader(isr[0]);

                builder = new StringBuilder();
                String line;
                int idx = 0;

                while ((line = br[0].readLine()) != null) {
                    var columns = parseCSV(line);
                    // Lines that yield at most one field, such as blank lines, are skipped and not
                    // counted as failures.
                    if (columns.length <= 1)
                        continue;

                    var result = processReportLine(columns);
                    if (result)
                        idx++;
                }

                // Runs after all rows, so a person who appears in many rows is recalculated once
                // per role.
                Recalculation recalculation = new Recalculation();
                for (var id : ids)
                    recalculation.recalculate(id.getKey(), id.getValue());

                // Copied to an effectively final local so the runLater lambda can read it.
                int finalIdx = idx;
                Platform.runLater(() -> {
                    Container.controller.dismissWait();

                    // The list of failed transaction numbers is shown before the count of added
                    // reports.
                    if (!builder.isEmpty()) {
                        Container.controller.showSnack("Could not add reports with transaction number:\n" + builder);
                    }

                    Container.controller.showSnack(finalIdx + " Report(s) added");
                    Container.controller.refreshReports();
                    Container.controller.refreshItems(1);
                    Container.controller.refreshItems(2);
                });
            } catch (IOException e) {
                Logger.log(true, e);
            } finally {
                // Each reader is closed in its own try, so a failure closing one still lets the
                // other be closed.
                try {
                    if (br[0] != null)
                        br[0].close();
                } catch (IOException e) {
                    Logger.log(true, e);
                }
                try {
                    if (isr[0] != null)
                        isr[0].close();
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }
        });
    }

    /**
     * Fills the page with the default party through setDefSR, using form 837.
     */
    private void insertReceiver(int page_id) {
        setDefSR(837, page_id);
    }

    /**
     * Mirrors insertBeneficiary. The holder becomes a part-1 subject, and the requester becomes a
     * part-3 subject and sets client_id, which addReport and setPEPCheck read.
     */
    private void insertRequester(int page_id) {
        insertAnswer(page_id, 838, req_ref);
        insertAnswer(page_id, 842, req_number);
        insertAnswer(page_id, 843, req_type);

        int item_id1 = findPerson(req_holder);
        if (item_id1 > 0)
            insertSubj(req_holder, page_id, 849, 1, item_id1, true);

        int item_id = findPerson(req_name);
        if (item_id > 0) {
            client_id = "," + item_id + "P";
            insertSubj(req_name, page_id, 867, 3, item_id, true);
        }
    }

    /**
     * Tries every split of the name into a given name and a surname and returns the first matching
     * person id, or 0. For "A B C", it tries "A" with "B C", then "A B" with "C", then "A B C"
     * with an empty surname.
     */
    private int findPerson(String name) {
        if (name.isEmpty())
            return 0;

        var parts = name.split(" ");

        // try every split of the full name into given name and surname
        for (int i = 1; i <= parts.length; i++) {

            String givenName = String.join(" ", Arrays.copyOfRange(parts, 0, i));
            String surname = String.join(" ", Arrays.copyOfRange(parts, i, parts.length));
            List<WhereSQL> wheres = new ArrayList<>();

            wheres.add(new WhereSQL("surname=", surname));
            wheres.add(new WhereSQL("given_name=", givenName));

            try {
                // An SQL error is logged and the next split is tried.
                ResultSet rs = DBHandler.selectStar("persons", wheres, 1);
                if (rs.next()) {
                    int item_id = rs.getInt("id");
                    rs.close();
                    return item_id;
                }
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }

        return 0;
    }

    /**
     * Creates a page row under report_id and returns its id; on failure it returns 0, and the
     * caller's answers are written against page 0.
     */
    private int insertReportPage(int order, int form_part) {
        try {
            List<Pair<String, Object>> page_columns = new ArrayList<>();
            page_columns.add(new Pair<>("orders", order));
            page_columns.add(new Pair<>("report_id", report_id));
            page_columns.add(new Pair<>("form_part", form_part));
            return DBHandler.insertReturnID("report_pages", page_columns, null);
        } catch (SQLException e) {
            Logger.log(true, e);
            return 0;
        }
    }

    /**
     * Fills the starting page. The rate uses grouping with up to seven decimals, and sa_cad uses
     * two decimals; each is written only when positive.
     */
    private void insertStarting(int page_id) {
        DecimalFormat df = new DecimalFormat("###,###.#######");

        insertAnswer(page_id, 768, start_amount);
        insertAnswer(page_id, 769, findCurrency(start_currency));
        insertAnswer(page_id, 781, "No");
        insertAnswer(page_id, 782, how_obtained);

        if (sa_rate > 0)
            insertAnswer(page_id, 770, df.format(sa_rate));

        if (sa_cad > 0) {
            insertAnswer(page_id, 902, new DecimalFormat("###.##").format(sa_cad));
        }
    }

    /**
     * The date and time get a T in place of the space to form an ISO-style timestamp. The
     * direction answers depend on whether the type is EFTI or not.
     */
    private void insertTransaction(int page_id) {
        insertAnswer(page_id, 772, trans_number);
        insertAnswer(page_id, 773, "No");
        insertAnswer(page_id, 771, threshold ? "Yes" : "No");
        insertAnswer(page_id, 765, "Non-SWIFT");
        insertAnswer(page_id, 766, date_time.replace(" ", "T"));
        insertAnswer(page_id, 767, ProfileHelper.getTimeZone());
        insertAnswer(page_id, 748, type.equals("EFTI") ? "Final receipt" : "Initiation");

        if (type.equals("EFTI")) {
            insertAnswer(page_id, 779, "No");
            insertAnswer(page_id, 780, "No");
            insertAnswer(page_id, 778, "Into Canada");
            insertAnswer(page_id, 777, "In Canada");
        } else {
            insertAnswer(page_id, 774, "No");
            insertAnswer(page_id, 775, "No");
            insertAnswer(page_id, 778, "Out of Canada");
            insertAnswer(page_id, 777, "Outside Canada");
        }

        insertAnswer(page_id, 776, "In Canada");
        insertAnswer(page_id, 872, "No");
    }

    /**
     * Splits the value into date, time and an optional AM/PM marker, and orders the date parts by
     * the dialog choice. Pads one-digit parts, puts "20" before two-digit years and sets the
     * seconds to 00. With a marker, the 12-hour time is converted to 24-hour. A date with other
     * than three parts is returned unchanged; errors return "".
     */
    private String formatDateTIme(String date) {
        try {
            if (date.trim().isEmpty())
                return date;

            var time_split = date.split(" ");

            String[] dates;
            if (time_split[0].contains("/"))
                dates = time_split[0].split("/");
            else
                dates = time_split[0].split("-");

            if (dates.length != 3)
                return date;

            String month, day, year;

            // Index 0 reads month/day/year and 2 reads day/month/year; 1, 3 and no selection read
            // year/month/day, matching the samples listed in showImportReport.
            switch (date_format.getSelectionModel().getSelectedIndex()) {
                case 0 -> {
                    month = dates[0];
                    day = dates[1];
                    year = dates[2];
                }
                case 2 -> {
                    day = dates[0];
                    month = dates[1];
                    year = dates[2];
                }
                default -> {
                    year = dates[0];
                    month = dates[1];
                    day = dates[2];
                }
            }
            if (month.length() == 1)
                month = "0" + month;
            if (day.length() == 1)
                day = "0" + day;
            if (year.length() == 2)
                year = "20" + year;

            var time = time_split[1].split(":");
            if (time[0].length() == 1)
                time[0] = "0" + time[0];
            if (time[1].length() == 1)
                time[1] = "0" + time[1];
            // Any seconds in the input are dropped; only hours and minutes are kept.
            time_split[1] = time[0] + ":" + time[1] + ":00";

            var date_time_12 = year + "-" + month + "-" + day + " " + time_split[1];
            if (time_split.length <= 2)
                return date_time_12;

            date_time_12 += (" " + time_split[2]);

            // With a marker, "09:07:00 PM" is parsed as 12-hour time and reformatted as
            // "21:07:00".
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            Date input = inputFormat.parse(date_time_12);

            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return outputFormat.format(input);

        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * ProfileHelper.getPeriodStart must return a time in HH:mm:ss, or parsing throws; the result
     * uses T between the date and the time.
     */
    private String getPeriodStart() {
        var time_split = date_time.split(" ");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateTime = LocalDateTime.parse(time_split[0] + " " + ProfileHelper.getPeriodStart(), formatter);
        return dateTime.format(formatter).replace(" ", "T");
    }

    /**
     * The end is one day after the same start time, minus one second, so a start of 06:00:00 ends
     * at 05:59:59 the next day.
     */
    private String getPeriodEnd() {
        var time_split = date_time.split(" ");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        var dateTime = LocalDateTime.parse(time_split[0] + " " + ProfileHelper.getPeriodStart(), formatter);
        var start = dateTime.plusDays(1).minusSeconds(1);
        return start.format(formatter).replace(" ", "T");
    }

    /**
     * Builds the borderless import dialog from FXML, owned by the main stage. The import and
     * download actions each close the dialog after starting their work. The date choices are
     * filled in the order that formatDateTIme's switch expects.
     */
    public void showImportReport() {

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_import_reports.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());

            StackPane nav_close = (StackPane) vBox.lookup("#nav_close");
            // Hovering swaps the close button's background and icon, and leaving restores the
            // default style.
            nav_close.setOnMouseEntered((event) -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });

            nav_close.setOnMouseExited((event) -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });

            nav_close.setOnMouseClicked((event) -> {
                stage.close();
            });

            vBox.lookup("#importt").setOnMouseClicked((event) -> {
                importReports();
                stage.close();
            });

            vBox.lookup("#download").setOnMouseClicked((event) -> {
                downloadSampleReports();
                stage.close();
            });

            date_format = (ChoiceBox<String>) vBox.lookup("#date_format");
            String[] columns_b = {"01/30/2025", "2025-01-30", "30/01/2025", "2025/01/30"};

            date_format.setItems(FXCollections.observableArrayList(columns_b));
            // The first choice, month/day/year, is preselected so formatDateTIme always has an
            // index.
            date_format.getSelectionModel().select(0);

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Finds the party flagged as default and adds it as a subject on the page. For form 790, EFTI
     * looks for def_sen and other types look for def_rec; form 837 uses the reverse. A person is
     * tried before an entity; any other form id inserts nothing.
     */
    private void setDefSR(int form_id, int page_id) {
        int item_id = 0;
        boolean isPerson = false;
        String name = "";

        ResultSet rsP, rsE;

        if (form_id == 790) {//sender
            if (type.equals("EFTI")) { // incoming
                try {
                    rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        // Person names are built as surname, then given name.
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    // Entities are queried only when no flagged person was found.
                    if (item_id == 0) {
                        rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            } else { // outgoing
                try {
                    rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
        } else if (form_id == 837) {
            if (type.equals("EFTI")) {// incoming
                try {
                    rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_rec=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            } else { // outgoing
                try {
                    rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                    if (rsP.next()) {
                        item_id = rsP.getInt("id");
                        name = rsP.getString("surname") + " " + rsP.getString("given_name");
                        isPerson = true;
                    }
                    if (item_id == 0) {
                        rsE = DBHandler.select("entities", List.of("id", "entity_name"), List.of(new WhereSQL("def_sen=", 1)), null, 1, null, 0, true);
                        if (rsE.next()) {
                            item_id = rsE.getInt("id");
                            name = rsE.getString("entity_name");
                            isPerson = false;
                        }
                    }
                    rsP.close();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
        }

        // EFTI with form 790, or another type with form 837, gives subject part 7 for a person or
        // 8 for an entity; the other pairs give 1 or 2.
        if (item_id > 0) {
            int subj_type;
            if (type.equals("EFTI")) {
                if (form_id == 790)
                    subj_type = isPerson ? 7 : 8;
                else
                    subj_type = isPerson ? 1 : 2;
            } else {
                if (form_id == 790) {
                    subj_type = isPerson ? 1 : 2;
                } else {
                    subj_type = isPerson ? 7 : 8;
                }
            }

            insertSubj(name, page_id, form_id, subj_type, item_id, isPerson);
        }
    }

    /**
     * Creates a subject row and an answer such as "42P," that links the page to the person or
     * entity. It then copies that record's fields into subject answers. Precondition: the Columns
     * list for subj_type must match the part's form rows in order and have at least as many
     * entries.
     */
    private void insertSubj(String name, int page_id, int form_id, int subj_type, int item_id, boolean isPerson) {
        int subj_id = 0;
        try {
            List<Pair<String, Object>> column = new ArrayList<>();
            column.add(new Pair<>("name", name));
            column.add(new Pair<>("form_part", subj_type));
            column.add(new Pair<>("item_id", item_id));
            column.add(new Pair<>("page_id", page_id));
            column.add(new Pair<>("rpform_id", form_id));
            subj_id = DBHandler.insertReturnID("subjs", column, null);
        } catch (Exception e) {
            Logger.log(true, e);
        }

        try {
            List<Pair<String, Object>> columns2 = new ArrayList<>();
            columns2.add(new Pair<>("page_id", page_id));
            columns2.add(new Pair<>("form_id", form_id));
            columns2.add(new Pair<>("answer", item_id + (isPerson ? "P," : "E,")));
            DBHandler.insert("answers", columns2);
        } catch (Exception e) {
            Logger.log(true, e);
        }

        List<Integer> form_ids = new ArrayList<>();
        try {
            // Form rows for this subject part are read in their `order`, so the n-th form id pairs
            // with the n-th selected column.
            var statement = DBHandler.dbc.prepareStatement("select * from " + DBHandler.subj_forms + " where formpart_id=? order by `order`");
            statement.setInt(1, subj_type);

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                form_ids.add(rs.getInt("id"));
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }

        List<String> columns;
        // Part 2 uses only the first entity column; part 8 and any other value fall to the default
        // list.
        switch (subj_type) {
            case 1 -> columns = Arrays.stream(Columns.person_fp1).toList();
            case 3 -> columns = Arrays.stream(Columns.person_main).toList();
            case 2 -> {
                columns = new ArrayList<>();
                columns.add(Columns.entity_main[0]);
            }
            case 4 -> columns = Arrays.stream(Columns.entity_main).toList();
            case 7 -> columns = Arrays.stream(Columns.person_fp7).toList();
            default -> columns = Arrays.stream(Columns.entity_fp8).toList();
        }
        try (ResultSet rs = DBHandler.select(isPerson ? "persons" : "entities", columns, List.of(new WhereSQL("id=", item_id)), null, 1, null, 0, true)) {
            if (rs.next()) {
                int idx = 1;
                for (int j = 0; j < form_ids.size(); j++) {
                    int subj_form_id = form_ids.get(j);
                    // Result-set columns are 1-based, so idx starts at 1 while j indexes the form
                    // list.
                    insertSubjAnswer(subj_id, subj_form_id, rs.getString(idx++));
                }
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Matches a currency name that starts with the code followed by " -", so "CAD" matches a name
     * beginning "CAD -". Returns the first match, or "" when there is none or on error, and an
     * empty result makes insertAnswer skip the field.
     */
    private String findCurrency(String curr) {
        List<WhereSQL> wheres = new ArrayList<>();
        wheres.add(new WhereSQL(DBHandler.name_field + " like ", curr + " -%"));
        try {
            try (ResultSet rs = DBHandler.select("currencies", List.of(DBHandler.name_field), new Selecter().whereAnd(wheres).limit(1))) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * Reads up to four bytes from the stream: the byte-order marks FF FE and FE FF select UTF-16
     * little or big endian, and anything else selects UTF-8.
     */
    public static Charset detectEncoding(FileInputStream fis) throws IOException {
        byte[] bom = new byte[4];
        int bytesRead = fis.read(bom);

        if (bytesRead >= 2) {
            if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
                return StandardCharsets.UTF_16LE; // UTF-16 Little Endian
            } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
                return StandardCharsets.UTF_16BE; // UTF-16 Big Endian
            }
        }
        return StandardCharsets.UTF_8; // Default to UTF-8
    }

    /**
     * Runs only when client_id has the ",<id>P" form from insertRequester; ",42P" becomes 42. The
     * NULL condition keeps the first check time already recorded.
     */
    private void setPEPCheck() {
        if (client_id.endsWith("P")) {
            try {
                var statement = DBHandler.dbc.prepareStatement("Update persons set pep_check = NOW()  where id=? and pep_check is NULL limit 1");
                statement.setInt(1, Integer.parseInt(client_id.substring(1, client_id.length() - 1)));
                statement.executeUpdate();
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Builds the final reference, for example "IR2020-EFTO123" or "EFTO123". It stores the
     * reference on the report and overwrites answer 755 on the general page. With IR2020, it also
     * sets answer 753 to "IR2020". Updates touch existing answers only and insert none.
     */
    private void updateReferenceID(int page_id, boolean IR2020) {
        try {
            int reference_form_id = 755; //in general
            int ir2020_formid = 753; //in general

            String reference;
            if (IR2020)
                reference = "IR2020-" + type + report_id;
            else
                reference = type + report_id;

            var statement1 = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `refrence`=? where `id`=? limit 1");
            statement1.setString(1, reference);
            statement1.setInt(2, report_id);
            statement1.executeUpdate();

            var statement2 = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
            statement2.setString(1, reference);
            statement2.setInt(2, reference_form_id);
            statement2.setInt(3, page_id);
            statement2.executeUpdate();

            if (IR2020) {
                var statement3 = DBHandler.dbc.prepareStatement("Update `answers` set `answer`=?  WHERE `form_id`=? and `page_id`=? limit 1");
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
     * Null or blank answers are skipped, so optional fields leave no answer row.
     */
    private void insertAnswer(int page_id, int form_id, String answer) {
        if (answer == null || answer.trim().isEmpty())
            return;

        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("page_id", page_id));
        columns.add(new Pair<>("form_id", form_id));
        columns.add(new Pair<>("answer", answer));
        try {
            DBHandler.insert("answers", columns);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Unlike insertAnswer, this stores blank and null values too. Any value starting with "Iran"
     * sets ir2020, which updateReferenceID reads later in the same addReport call.
     */
    private void insertSubjAnswer(int subj_id, int form_id, String answer) {
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("subj_id", subj_id));
        columns.add(new Pair<>("form_id", form_id));
        columns.add(new Pair<>("answer", answer));
        if (!ir2020 && answer != null && answer.startsWith("Iran"))
            ir2020 = true;
        try {
            DBHandler.insert("subj_answers", columns);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Picks the first reports_N.xlsx name not yet in the root folder, counting from 1, copies the
     * template there and opens the folder.
     */
    private void downloadSampleReports() {
        int idx = 1;
        while (true) {
            File file = new File(FileHelper.rootFolder() + File.separator + "reports_" + idx + ".xlsx");
            if (file.exists())
                idx++;
            else
                break;
        }

        FileHelper.copier(Container.run_path + File.separator + "reports.xlsx", FileHelper.rootFolder(), "reports_" + idx + ".xlsx");
        FileHelper.openFile(FileHelper.rootFolder(), true);
    }

    /**
     * Splits at commas outside double quotes; each quote flips the quoted state, so a doubled
     * quote flips it twice and leaves it unchanged. Each field is trimmed and passed through
     * BulkImporterPE.unquote. The result always has at least one field; for example 1,"2,500",CAD
     * gives three fields.
     */
    private String[] parseCSV(String line) {
        List<String> result = new ArrayList<>();
        int start = 0;
        boolean insideQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char currentChar = line.charAt(i);

            if (currentChar == '"') {
                insideQuotes = !insideQuotes; // Toggle quoted state
            } else if (currentChar == ',' && !insideQuotes) {
                result.add(BulkImporterPE.unquote(line.substring(start, i).trim()));
                start = i + 1;
            }
        }

        result.add(BulkImporterPE.unquote(line.substring(start).trim())); // Add the last field

        return result.toArray(new String[0]);
    }
}
