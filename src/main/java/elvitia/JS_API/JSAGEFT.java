/*
 * Builds one JSON document from a stored report: a "reportDetails" object, a "definitions" array
 * with one entry for every subject on every page, and a "transactions" array with one entry per
 * sub-report. Each transaction is built by walking that sub-report's pages in order through a
 * shared cursor (the sub-report's page order, advanced with inc_order) and the field current_rp,
 * which every findAnswer-based helper reads from. The transaction builders therefore have to run
 * in the fixed order makeTransactions uses, because each one consumes the pages it recognises by
 * form part and leaves the cursor on the next section. Free-text answers are turned into numeric
 * codes or short "stand" codes through database lookups. Values that come back null are dropped
 * from the output, because org.json's put with a null value removes the key.
 */
package elvitia.JS_API;

import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.model.Answer;
import elvitia.model.Report;
import elvitia.model.ReportPage;
import elvitia.model.SubReport;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.CommonFunctions;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javafx.util.Pair;

@SuppressWarnings("Duplicates")
public class JSAGEFT {
    /**
     * Root object filled by makeList and handed out by getResult; it stays empty until makeList
     * has run.
     */
    final JSONObject mainList;
    /**
     * Sub-reports, one per transaction, each holding its ordered pages and the page cursor that
     * the transaction builders advance.
     */
    final List<SubReport> answerList;
    /**
     * Report-level pages for this report; the constructor keeps only those with form part 1, and
     * makeList reads the first of them for the header answers.
     */
    final List<ReportPage> parent_answerList;
    final Report report;
    /**
     * Page that findAnswer searches; almost every builder reassigns it before reading answers, so
     * its value at any moment depends on the call order.
     */
    ReportPage current_rp;
    /**
     * Sub-report whose pages are currently being walked; makeTransactions sets it before calling
     * the transaction builders.
     */
    SubReport subReport;
    /**
     * Filled by getRequiredID from the settings row; if no row is found, these keep their defaults
     * of 0 or null and are written out that way.
     */
    int contact_id;
    int reporting_entity_id;
    int submit_id;
    String location_id;

    /**
     * Loads the answers for the report id, trims the report-level pages, then reads the entity and
     * contact ids, so the instance is ready for makeList.
     */
    public JSAGEFT(Report report) {
        this.report = report;
        mainList = new JSONObject();
        answerList = CommonFunctions.getAnswerAG(report.getId());
        parent_answerList = CommonFunctions.getAnswerPagesSubjs(report.getId());
        // Walks backwards so that removing an element never shifts an index that is still to be
        // visited.
        for (int i = parent_answerList.size() - 1; i >= 0; i--) {
            if (parent_answerList.get(i).getForm_part() != 1) {
                parent_answerList.remove(i);
            }
        }
        getRequiredID();
    }

    /**
     * Must be called before getResult. Each call re-puts the three top-level keys into the same
     * root object.
     */
    public void makeList() {
        // The header helpers (activity sector, 24-hour rule) read through findAnswer, so
        // current_rp has to point at the first form part 1 page before they run; an empty list
        // throws here.
        current_rp = parent_answerList.getFirst();
        // Runs before makeTransactions, which moves current_rp onto transaction pages, so the
        // header answers are read from the form part 1 page.
        mainList.put("reportDetails", makeReportDetails());
        mainList.put("definitions", makeDefinitions());
        mainList.put("transactions", makeTransactions());
    }

    /**
     * Produces one transaction object per sub-report, in list order.
     */
    private JSONArray makeTransactions() {
        JSONArray transactions = new JSONArray();
        for (SubReport subRp : answerList) {
            JSONObject jsonObject = new JSONObject();
            // The builders below read the field rather than a parameter, so it must be set before
            // any of them runs.
            subReport = subRp;
            // Java evaluates these arguments in this order: details, initiator, senders,
            // involvements, starting actions, completing actions, receiver. Each step consumes its
            // pages from the cursor, so reordering these lines would make builders read the wrong
            // pages.
            jsonObject.put("electronicFundsTransactionDetails", getTransDetails());
            jsonObject.put("initiator", getInitiator());
            jsonObject.put("senders", getSender());
            jsonObject.put("involvements", getInvolvement());
            jsonObject.put("startingActions", getStartingActions());
            jsonObject.put("completingActions", getCompletingActions());
            // Runs last and reads whatever page the cursor points to after the completing actions
            // have been consumed.
            jsonObject.put("receiver", getReceiver());

            transactions.put(jsonObject);
        }
        return transactions;
    }

    /**
     * Scans from the cursor to the end of the sub-report. Every page with form part 22 starts one
     * completing action, followed by its involvement pages (28) and its beneficiary pages (7).
     */
    private JSONArray getCompletingActions() {
        JSONArray finalArray = new JSONArray();

        // The loop index moves on its own, so pages already consumed by the nested builders are
        // visited again, but only a form part 22 page triggers any output.
        for (int i = subReport.getPage_order(); i < subReport.getAnswerList().size(); i++) {
            current_rp = subReport.getAnswerList().get(i);
            // Before reading, the cursor is moved forward to this page so that the later inc_order
            // and the nested builders start just after it.
            if (current_rp.getForm_part() == 22) {
                while (subReport.getPage_order() < i) subReport.inc_order();
                JSONObject json_main = new JSONObject();
                JSONObject json_det = new JSONObject();

                // A blank answer gives null and the field is left out. A text with no matching row
                // gives 0, which is sent as code 11 together with the raw text; a match sends its
                // code.
                Integer dispose = getFinCode(822, "dispositions2");
                if (dispose != null) {
                    if (dispose == 0) {
                        json_det.put("dispositionCode", 11);
                        json_det.put("dispositionOther", findAnswer(822));
                    } else
                        json_det.put("dispositionCode", dispose);
                }
                // When no amount is given, the value in Canadian dollars is sent instead. For
                // example, "1,250.5" becomes "1250.50" and the fallback is skipped.
                String amount = getAmount(823);
                json_det.put("amount", amount);
                json_det.put("currencyCode", getCurrencyCode(824));
                if (amount == null)
                    json_det.put("valueInCanadianDollars", getAmount(827));

                // Uses the same cleanup as amounts. For example, "1.3" becomes "1.30".
                json_det.put("exchangeRate", makeRate(findAnswer(826)));
                // The pair holds the raw answer and its stand code. A null stand (no row or lookup
                // error) leaves both fields out; an empty stand means the item has no code, so
                // "OTH" is sent with the raw text.
                Pair<String, String> virt_currnty = getStand(825, "virtualcurrencies");
                if (virt_currnty.getValue() != null) {
                    if (virt_currnty.getValue().isEmpty()) {
                        json_det.put("virtualCurrencyTypeCode", "OTH");
                        json_det.put("virtualCurrencyTypeOther", virt_currnty.getKey());
                    } else
                        json_det.put("virtualCurrencyTypeCode", virt_currnty.getValue());
                }

                // Read before inc_order, while current_rp is still this page; anything other than
                // "Yes", or no answer, gives false.
                boolean has_involve = checkAnswerNonNull(828);
                json_det.put("involvementsIndicator", has_involve);

                json_main.put("details", json_det);
                // Moves past this action page so that the involvement and beneficiary loops start
                // on the pages that follow it.
                subReport.inc_order();
                // When the indicator is false, an empty array is written and no form part 28 pages
                // are consumed.
                if (has_involve)
                    json_main.put("involvements", getCompInvolve());
                else json_main.put("involvements", new JSONArray());

                // Beneficiaries are always gathered. If the next page is not form part 7, the loop
                // exits at once and the array is empty.
                json_main.put("beneficiaries", getCompBenef());

                finalArray.put(json_main);
            }
        }

        return finalArray;
    }


    /**
     * Consumes consecutive form part 7 pages. Each subject linked to form 832 becomes a
     * beneficiary whose details, account and on-behalf parties are read from the current page and
     * the pages after it.
     */
    private JSONArray getCompBenef() {
        JSONArray finalArray = new JSONArray();

        // Stops at the first page whose form part is not 7, as judged by checkFormPart on the
        // sub-report.
        while (subReport.checkFormPart(7)) {
            // Remembers the page so that a page with no matching subject can still be skipped at
            // the end of the pass.
            int curr_page = subReport.getPage_order();
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                // Subjects with other form ids on the page are ignored here; they still show up in
                // the definitions.
                if (subjectListPair.getKey().getRpFormID() == 832) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    JSONObject js_details = new JSONObject();
                    js_details.put("clientNumber", findAnswer(829));
                    js_details.put("username", findAnswer(830));
                    js_details.put("emailAddress", findAnswer(831));
                    js_details.put("accounts", getCompAccount());
                    // Read before the cursor moves, because findAnswer searches current_rp, which
                    // is still the beneficiary page.
                    boolean has_behalf = checkAnswerNonNull(833);
                    js_details.put("onBehalfOfIndicator", has_behalf);

                    // Steps past the beneficiary page so that getCompBehalf starts on the form
                    // part 19 pages that follow it.
                    subReport.inc_order();
                    if (has_behalf)
                        jsonObject.put("onBehalfOfs", getCompBehalf());
                    else
                        jsonObject.put("onBehalfOfs", new JSONArray());

                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            // If no matching subject moved the cursor, it is advanced here; without this step the
            // while loop would keep returning the same page.
            if (subReport.getPage_order() == curr_page)
                subReport.inc_order();
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 28 pages. Each subject linked to form 871 adds one entry with
     * its account, policy and identifying numbers.
     */
    private JSONArray getCompInvolve() {
        JSONArray finalArray = new JSONArray();

        // The cursor moves one page per pass whether or not the page held a matching subject.
        while (subReport.checkFormPart(28)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 871) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    JSONObject js_details = new JSONObject();
                    js_details.put("accountNumber", findAnswer(868));
                    js_details.put("policyNumber", findAnswer(869));
                    js_details.put("identifyingNumber", findAnswer(870));

                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            subReport.inc_order();
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 4 pages. Each subject linked to form 815 becomes a sender
     * with its identifiers and its relationships to the initiator and to the receiver.
     */
    private JSONArray getSender() {
        JSONArray finalArray = new JSONArray();

        // Sender pages must directly follow the initiator page, because getInitiator leaves the
        // cursor just after that page.
        while (subReport.checkFormPart(4)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 815) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    JSONObject js_details = new JSONObject();
                    js_details.put("bicOrBeiCode", findAnswer(811));
                    js_details.put("eftActivityIdentificationNumber", findAnswer(812));
                    // Blank gives null and the field is omitted. Text with no code row gives 0,
                    // which is sent as code 9 with the raw text in the Other field.
                    Integer relation_init = getFinCode(813, "relationships_eftr");
                    if (relation_init != null) {
                        if (relation_init == 0) {
                            js_details.put("relationshipWithInitiatorCode", 9);
                            js_details.put("relationshipWithInitiatorOther", findAnswer(813));
                        } else
                            js_details.put("relationshipWithInitiatorCode", relation_init);
                    }
                    Integer relation_receiver = getFinCode(814, "relationships_eftr");
                    if (relation_receiver != null) {
                        if (relation_receiver == 0) {
                            js_details.put("relationshipWithReceiverCode", 9);
                            js_details.put("relationshipWithReceiverOther", findAnswer(814));
                        } else
                            js_details.put("relationshipWithReceiverCode", relation_receiver);
                    }

                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            // Exactly one page is consumed per pass.
            subReport.inc_order();
        }
        return finalArray;
    }

    /**
     * Builds the receiver from the single page at the cursor, then consumes that page.
     */
    private JSONObject getReceiver() {
        JSONObject jsonObject = new JSONObject();
        // Reads the page at the cursor without checking its form part, so the page layout decides
        // what is found here.
        current_rp = subReport.getAnswerList().get(subReport.getPage_order());

        JSONObject js_details = new JSONObject();
        // For form type 1 the stored location id from the settings row is used; otherwise the
        // location is taken from the answer on the page. getInitiator applies the reverse rule for
        // form type 2.
        if (report.getForm_type() == 1)
            js_details.put("reportingEntityLocation", new JSONObject().put("id", location_id));
        else
            js_details.put("reportingEntityLocation", new JSONObject().put("id", findAnswer(889)));
        js_details.put("bicOrBeiCode", findAnswer(834));
        js_details.put("eftActivityIdentificationNumber", findAnswer(835));

        jsonObject.put("details", js_details);
        // When several subjects match, put overwrites, so the last one's type and ref id win.
        boolean found = false;
        for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
            if (subjectListPair.getKey().getRpFormID() == 837) {
                Subject subject = subjectListPair.getKey();
                jsonObject.put("typeCode", subject.getForm_part());
                jsonObject.put("refId", subject.getRef_id());
                found = true;
            }
        }
        // A typeCode of 0 marks a receiver page that has no linked subject; refId is then left
        // out.
        if (!found)
            jsonObject.put("typeCode", 0);

        // Consumed unconditionally, so the receiver always takes up exactly one page.
        subReport.inc_order();
        return jsonObject;
    }

    /**
     * Consumes consecutive form part 23 pages, using the same rules as getSender but with form 820
     * and its own answer ids.
     */
    private JSONArray getInvolvement() {
        JSONArray finalArray = new JSONArray();

        // Runs after the senders, so involvement pages must come directly after the sender pages.
        while (subReport.checkFormPart(23)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 820) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());


                    JSONObject js_details = new JSONObject();
                    js_details.put("bicOrBeiCode", findAnswer(816));
                    js_details.put("eftActivityIdentificationNumber", findAnswer(817));
                    Integer relation_init = getFinCode(818, "relationships_eftr");
                    if (relation_init != null) {
                        if (relation_init == 0) {
                            js_details.put("relationshipWithInitiatorCode", 9);
                            js_details.put("relationshipWithInitiatorOther", findAnswer(818));
                        } else
                            js_details.put("relationshipWithInitiatorCode", relation_init);
                    }
                    Integer relation_receiver = getFinCode(819, "relationships_eftr");
                    if (relation_receiver != null) {
                        if (relation_receiver == 0) {
                            js_details.put("relationshipWithReceiverCode", 9);
                            js_details.put("relationshipWithReceiverOther", findAnswer(819));
                        } else
                            js_details.put("relationshipWithReceiverCode", relation_receiver);
                    }

                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            subReport.inc_order();
        }
        return finalArray;
    }

    /**
     * Builds the single-account array for a beneficiary from the page current_rp points to, which
     * is still the beneficiary page at this point.
     */
    private JSONArray getCompAccount() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("referenceNumber", findAnswer(850));
        jsonObject.put("otherRelatedReferenceNumber", findAnswer(851));
        jsonObject.put("financialInstitutionNumber", findAnswer(852));
        jsonObject.put("branchNumber", findAnswer(853));
        jsonObject.put("number", findAnswer(854));

        // A blank answer omits the type. An unmatched text gives 0, which is sent as code 4 plus
        // the raw text.
        Integer account_type = getFinCode(855, "accounttypes");
        if (account_type != null) {
            if (account_type == 0) {
                jsonObject.put("typeCode", 4);
                jsonObject.put("typeOther", findAnswer(855));
            } else
                jsonObject.put("typeCode", account_type);
        }

        jsonObject.put("currencyCode", getCurrencyCode(856));

        jsonObject.put("dateOpened", findAnswer(858));
        // Holders are the subjects on the same page that are linked to form 861.
        jsonObject.put("holders", getCompHolder());

        // The result always holds exactly one account object, even when all its fields are blank.
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Collects the type and ref id of every subject on current_rp linked to form 861; no matching
     * subject gives an empty array.
     */
    private JSONArray getCompHolder() {
        JSONArray finalArray = new JSONArray();
        // Unlike the page-walking builders, this neither moves the cursor nor changes current_rp.
        for (Pair<Subject, List<Answer>> pair : current_rp.getSubj_list()) {
            if (pair.getKey().getRpFormID() == 861) {
                Subject subject = pair.getKey();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("typeCode", subject.getForm_part());
                jsonObject.put("refId", subject.getRef_id());
                finalArray.put(jsonObject);
            }
        }
        return finalArray;
    }

    /**
     * Same layout as getCompAccount, but for a requester and with the requester's answer ids; it
     * reads the requester page before the cursor moves.
     */
    private JSONArray getRequesterAccount() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("referenceNumber", findAnswer(838));
        jsonObject.put("otherRelatedReferenceNumber", findAnswer(839));
        jsonObject.put("financialInstitutionNumber", findAnswer(840));
        jsonObject.put("branchNumber", findAnswer(841));
        jsonObject.put("number", findAnswer(842));

        Integer account_type = getFinCode(843, "accounttypes");
        if (account_type != null) {
            if (account_type == 0) {
                jsonObject.put("typeCode", 4);
                jsonObject.put("typeOther", findAnswer(843));
            } else
                jsonObject.put("typeCode", account_type);
        }

        jsonObject.put("currencyCode", getCurrencyCode(844));

        jsonObject.put("dateOpened", findAnswer(846));
        jsonObject.put("holders", getRequesterHolder());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Lists subjects on current_rp linked to form 849 as account holders.
     */
    private JSONArray getRequesterHolder() {
        JSONArray finalArray = new JSONArray();
        for (Pair<Subject, List<Answer>> pair : current_rp.getSubj_list()) {
            if (pair.getKey().getRpFormID() == 849) {
                Subject subject = pair.getKey();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("typeCode", subject.getForm_part());
                jsonObject.put("refId", subject.getRef_id());
                finalArray.put(jsonObject);
            }
        }
        return finalArray;
    }

    /**
     * Builds the initiator from the page at the cursor, which is the page right after the
     * transaction details, and then consumes it.
     */
    private JSONObject getInitiator() {
        JSONObject jsonObject = new JSONObject();
        // The page's form part is not checked; the fixed call order after getTransDetails is what
        // places the initiator page here.
        current_rp = subReport.getAnswerList().get(subReport.getPage_order());

        JSONObject js_details = new JSONObject();
        // For form type 2 the stored location id is used; for any other type the location comes
        // from the answer on the page.
        if (report.getForm_type() == 2)
            js_details.put("reportingEntityLocation", new JSONObject().put("id", location_id));
        else
            js_details.put("reportingEntityLocation", new JSONObject().put("id", findAnswer(882)));
        js_details.put("bicOrBeiCode", findAnswer(787));
        js_details.put("eftActivityIdentificationNumber", findAnswer(788));

        jsonObject.put("details", js_details);
        // With no subject linked to form 790 the initiator gets typeCode 0 and no refId; when
        // several match, the last one wins.
        boolean found = false;
        for (Pair<Subject, List<Answer>> pair : current_rp.getSubj_list()) {
            if (pair.getKey().getRpFormID() == 790) {
                Subject subject = pair.getKey();
                jsonObject.put("typeCode", subject.getForm_part());
                jsonObject.put("refId", subject.getRef_id());
                found = true;
            }
        }
        if (!found)
            jsonObject.put("typeCode", 0);

        subReport.inc_order();
        return jsonObject;
    }

    /**
     * Scans from the cursor to the end of the sub-report. Each form part 18 page becomes one
     * starting action, with source-of-funds pages (26) and requester pages (27) read after it.
     */
    private JSONArray getStartingActions() {
        JSONArray finalArray = new JSONArray();

        // Starts from the cursor left by the involvements, and the index keeps running past pages
        // consumed by the nested builders.
        for (int i = subReport.getPage_order(); i < subReport.getAnswerList().size(); i++) {
            current_rp = subReport.getAnswerList().get(i);
            // Only form part 18 pages produce output; any other page is skipped by the index
            // without moving the cursor.
            if (current_rp.getForm_part() == 18) {
                JSONObject jsonObject = new JSONObject();
                JSONObject details = new JSONObject();
                details.put("amount", getAmount(768));
                details.put("currencyCode", getCurrencyCode(769));
                details.put("exchangeRate", makeRate(findAnswer(770)));
                details.put("howFundsObtained", findAnswer(782));
                // Anything other than "Yes", including a missing answer, gives false and an empty
                // sourcesOfFunds array.
                boolean has_source = checkAnswerNonNull(781);
                details.put("sourceOfFundsObtainedIndicator", has_source);

                jsonObject.put("details", details);

                // The cursor advances by one before the nested builders read, so they start on the
                // page following the current cursor position.
                subReport.inc_order();
                if (has_source)
                    jsonObject.put("sourcesOfFunds", MakeSourceFund());
                else
                    jsonObject.put("sourcesOfFunds", new JSONArray());
                // Requesters are always gathered. An empty array results when the page at the
                // cursor is not form part 27.
                jsonObject.put("requesters", getRequester());

                finalArray.put(jsonObject);
            }
        }

        return finalArray;
    }

    /**
     * Returns the answer with its commas removed, and adds a trailing zero when exactly one digit
     * follows the point. For example, "1,000.5" becomes "1000.50", "1,000" becomes "1000", and
     * "2.345" stays "2.345".
     */
    private String getAmount(int form_id) {
        String value = findAnswer(form_id);
        // findAnswer already maps empty answers to null, so both blank and missing amounts give
        // null and the amount key is dropped.
        if (value != null && !value.isEmpty()) {
            value = value.replace(",", "");
            int idx = value.indexOf('.');
            // A point in the second-to-last position means exactly one decimal digit, so only that
            // case is padded.
            if (idx != -1 && idx == (value.length() - 2))
                return value + '0';
            return value;
        }
        return null;
    }

    /**
     * Consumes consecutive form part 26 pages. Each subject linked to form 786 adds a source of
     * funds with its account, policy and identifying numbers.
     */
    private JSONArray MakeSourceFund() {
        JSONArray jsonArray_source = new JSONArray();

        // Moves one page per pass and stops at the first page that is not form part 26.
        while (subReport.checkFormPart(26)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 786) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_source = new JSONObject();
                    json_source.put("typeCode", subject.getForm_part());
                    json_source.put("refId", subject.getRef_id());

                    JSONObject json_det = new JSONObject();
                    json_det.put("accountNumber", findAnswer(783));
                    json_det.put("policyNumber", findAnswer(784));
                    json_det.put("identifyingNumber", findAnswer(785));
                    json_source.put("details", json_det);
                    jsonArray_source.put(json_source);
                }
            }
            subReport.inc_order();
        }

        return jsonArray_source;
    }

    /**
     * Consumes consecutive form part 27 pages. Each subject linked to form 867 becomes a requester
     * with device and session details, accounts, other holders and on-behalf parties.
     */
    private JSONArray getRequester() {
        JSONArray finalArray = new JSONArray();

        while (subReport.checkFormPart(27)) {
            // Saved so that a page without a matching subject is still passed over after the
            // subject loop.
            int curr_page = subReport.getPage_order();
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());

            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 867) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_conductor = new JSONObject();
                    json_conductor.put("typeCode", subject.getForm_part());
                    json_conductor.put("refId", subject.getRef_id());

                    JSONObject js_conduct_det = new JSONObject();
                    js_conduct_det.put("clientNumber", findAnswer(791));
                    js_conduct_det.put("emailAddress", findAnswer(798));
                    Integer devType = getFinCode(793, "dev_type");
                    if (devType != null) {
                        if (devType == 0) {
                            js_conduct_det.put("typeOfDeviceCode", 4);
                            js_conduct_det.put("typeOfDeviceOther", findAnswer(793));
                        } else
                            js_conduct_det.put("typeOfDeviceCode", devType);
                    }
                    js_conduct_det.put("username", findAnswer(794));
                    js_conduct_det.put("deviceIdentifierNumber", findAnswer(795));
                    js_conduct_det.put("internetProtocolAddress", findAnswer(796));

                    // The session time is written only when both the time answer and its timezone
                    // stand code exist; the stand is appended directly with no separator.
                    String time = findAnswer(792);
                    if (time != null) {
                        // getStand is queried even if the timezone answer is blank; a null stand
                        // leaves the field out.
                        String timezone = getStand(797, "timezones").getValue();
                        if (timezone != null)
                            js_conduct_det.put("dateTimeOfOnlineSession", time + timezone);
                    }

                    js_conduct_det.put("accounts", getRequesterAccount());
                    // Both indicators are read before inc_order moves current_rp off the requester
                    // page.
                    boolean has_other_holder = checkAnswerNonNull(802);
                    js_conduct_det.put("otherAccountHoldersIndicator", has_other_holder);
                    boolean has_behalf = checkAnswerNonNull(801);
                    js_conduct_det.put("onBehalfOfIndicator", has_behalf);

                    json_conductor.put("details", js_conduct_det);

                    // Steps past the requester page. The other holders (form part 24) must come
                    // next, followed by the on-behalf pages (form part 19), matching the order of
                    // the two calls below.
                    subReport.inc_order();
                    // When the indicator is false no pages are consumed, so the next loop is
                    // tested on the same page.
                    if (has_other_holder)
                        json_conductor.put("otherAccountHolders", getOtherHolder());
                    else
                        json_conductor.put("otherAccountHolders", new JSONArray());
                    // Reads on-behalf pages starting from wherever getOtherHolder left the cursor.
                    if (has_behalf)
                        json_conductor.put("onBehalfOfs", getOnBehalf());
                    else
                        json_conductor.put("onBehalfOfs", new JSONArray());

                    finalArray.put(json_conductor);
                }
            }
            // A page whose subjects never moved the cursor is consumed here, so the loop always
            // makes progress.
            if (subReport.getPage_order() == curr_page)
                subReport.inc_order();
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 19 pages for a requester. Each subject linked to form 809
     * gets its client number, email and relationship; an unmatched relationship text becomes code
     * 9 plus the text.
     */
    private JSONArray getOnBehalf() {
        JSONArray array_behalf = new JSONArray();

        while (subReport.checkFormPart(19)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 809) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_behalf = new JSONObject();
                    json_behalf.put("typeCode", subject.getForm_part());
                    json_behalf.put("refId", subject.getRef_id());

                    JSONObject behalf_det = new JSONObject();

                    behalf_det.put("clientNumber", findAnswer(807));
                    behalf_det.put("emailAddress", findAnswer(808));
                    Integer behalf_relation = getFinCode(810, "relationships");
                    if (behalf_relation != null) {
                        if (behalf_relation == 0) {
                            behalf_det.put("relationshipOfRequesterCode", 9);
                            behalf_det.put("relationshipOfRequesterOther", findAnswer(810));
                        } else
                            behalf_det.put("relationshipOfRequesterCode", behalf_relation);
                    }

                    json_behalf.put("details", behalf_det);
                    array_behalf.put(json_behalf);
                }
            }
            subReport.inc_order();
        }

        return array_behalf;
    }

    /**
     * Same page walk and field mapping as getOnBehalf, used for beneficiaries in completing
     * actions.
     */
    private JSONArray getCompBehalf() {
        JSONArray array_behalf = new JSONArray();

        while (subReport.checkFormPart(19)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 809) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_behalf = new JSONObject();
                    json_behalf.put("typeCode", subject.getForm_part());
                    json_behalf.put("refId", subject.getRef_id());

                    JSONObject behalf_det = new JSONObject();

                    behalf_det.put("clientNumber", findAnswer(807));
                    behalf_det.put("emailAddress", findAnswer(808));
                    Integer behalf_relation = getFinCode(810, "relationships");
                    if (behalf_relation != null) {
                        if (behalf_relation == 0) {
                            behalf_det.put("relationshipOfRequesterCode", 9);
                            behalf_det.put("relationshipOfRequesterOther", findAnswer(810));
                        } else
                            behalf_det.put("relationshipOfRequesterCode", behalf_relation);
                    }

                    json_behalf.put("details", behalf_det);
                    array_behalf.put(json_behalf);
                }
            }
            subReport.inc_order();
        }

        return array_behalf;
    }

    /**
     * Consumes consecutive form part 24 pages. Each subject linked to form 805 becomes an
     * additional account holder, and the relationship code falls back to 9 plus text when
     * unmatched.
     */
    private JSONArray getOtherHolder() {
        JSONArray array_holder = new JSONArray();

        while (subReport.checkFormPart(24)) {
            current_rp = subReport.getAnswerList().get(subReport.getPage_order());
            for (Pair<Subject, List<Answer>> subjectListPair : current_rp.getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 805) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_behalf = new JSONObject();
                    json_behalf.put("typeCode", subject.getForm_part());
                    json_behalf.put("refId", subject.getRef_id());

                    JSONObject behalf_det = new JSONObject();

                    behalf_det.put("clientNumber", findAnswer(803));
                    behalf_det.put("emailAddress", findAnswer(804));
                    Integer behalf_relation = getFinCode(806, "relationships");
                    if (behalf_relation != null) {
                        if (behalf_relation == 0) {
                            behalf_det.put("relationshipOfRequesterCode", 9);
                            behalf_det.put("relationshipOfRequesterOther", findAnswer(806));
                        } else
                            behalf_det.put("relationshipOfRequesterCode", behalf_relation);
                    }

                    json_behalf.put("details", behalf_det);
                    array_holder.put(json_behalf);
                }
            }
            subReport.inc_order();
        }

        return array_holder;
    }

    /**
     * Reads the transaction-level answers from the first page at the cursor and consumes that
     * page, so it has to run first among the transaction builders.
     */
    private JSONObject getTransDetails() {
        // Sets current_rp for all the findAnswer and lookup calls below.
        current_rp = subReport.getAnswerList().get(subReport.getPage_order());
        JSONObject jsonObject = new JSONObject();
        // Blank gives null and the key is left out; text with no row in the lookup gives 0.
        jsonObject.put("eftTypeCode", getFinCode(765, "swift"));
        // thresholdIndicator always appears and defaults to false; the regulatory flag uses
        // checkAnswer, so a blank answer drops the key.
        jsonObject.put("thresholdIndicator", checkAnswerNonNull(771));
        // checkAnswer returns null on a blank answer, and org.json removes the key when given
        // null.
        jsonObject.put("regulatoryExceptionIndicator", checkAnswer(773));
        String date = findAnswer(766);
        if (date != null) {
            String value = getStand(767, "timezones").getValue();
            if (value != null)
                jsonObject.put("dateTimeOfTransaction", date + value);
        }
        jsonObject.put("reportingEntityTransactionReference", findAnswer(772));

        // Form type 1 reads its flag and institution code from answers 779 and 780; every other
        // type reads them from 774 and 775.
        jsonObject.put("initiatorAndReceiverIndicator", report.getForm_type() == 1 ? checkAnswer(779) : checkAnswer(774));
        // The same form-type rule picks the answer id that is translated through the indicators
        // table.
        jsonObject.put("fundsReceivedOrInitiatedWithinInstitutionCode", getFinCode(report.getForm_type() == 1 ? 780 : 775, "indicators"));

        jsonObject.put("requesterClientStatusCode", getFinCode(776, "resident"));
        jsonObject.put("beneficiaryClientStatusCode", getFinCode(777, "resident"));

        // The indicator is written only when answer 778 exists. It is true only for the exact text
        // "Out of Canada" on a form type 1 report, and false otherwise.
        String status = findAnswer(778);
        if (status != null)
            jsonObject.put("fundsOriginatingOutsideCanadaIndicator", checkStatus(778, "Out of Canada", 1));

        jsonObject.put("additionalPartiesSendingIndicator", checkAnswerNonNull(872));
        jsonObject.put("additionalPartiesEffectingSwiftIndicator", checkAnswerNonNull(873));

        // Because null puts are skipped, a missing tag and raw value leave this object empty. An
        // unmatched tag text still gives tag 0, which makes the object non-empty.
        JSONObject json_tag = new JSONObject();
        json_tag.put("tag", getFinCode(865, "tags"));
        json_tag.put("rawValue", findAnswer(866));

        JSONArray jsonArray_tag = new JSONArray();
        // An empty tag object is not added, so the array can be empty.
        if (!json_tag.isEmpty())
            jsonArray_tag.put(json_tag);
        jsonObject.put("additionalPaymentInformations", jsonArray_tag);
        // Consumes the details page so that getInitiator starts on the page after it.
        subReport.inc_order();
        return jsonObject;
    }

    /**
     * Tri-state check: null when the answer is blank or missing; otherwise true only when the text
     * matches exactly and the report's form type equals the one given.
     */
    private Boolean checkStatus(int form_id, String text, int form_type) {
        String answer = findAnswer(form_id);
        if (answer != null && !answer.isEmpty()) {
            // The comparison is case-sensitive and exact, so extra spaces give false.
            return answer.equals(text) && (report.getForm_type() == form_type);
        }
        return null;
    }

    /**
     * Emits one definition for every subject pair on every page of every sub-report, without
     * removing duplicates, so a subject listed on two pages is defined twice.
     */
    private JSONArray makeDefinitions() {
        JSONArray definitions = new JSONArray();
        // The loop variable shadows the subReport field, so the field and its cursor are left
        // untouched here.
        for (SubReport subReport : answerList) {
            for (ReportPage rp : subReport.getAnswerList()) {
                // The subject's own answer list is searched with findSubjAnswer, so current_rp
                // plays no part in this section.
                for (Pair<Subject, List<Answer>> subjectListPair : rp.getSubj_list()) {
                    Subject subject = subjectListPair.getKey();
                    List<Answer> subj_answerList = subjectListPair.getValue();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    // The subject's form part selects the field layout. Form parts not listed here
                    // (for example 5 or 6) get only typeCode and refId.
                    switch (subject.getForm_part()) {
                        case 1 -> {//Person
                            jsonObject.put("givenName", findSubjAnswer(subj_answerList, 1));
                            jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 2));
                            jsonObject.put("surname", findSubjAnswer(subj_answerList, 3));
                        }
                        case 2 -> {//Entity
                            jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 4));
                        }
                        case 3 -> {//Beneficiary Person
                            jsonObject.put("givenName", findSubjAnswer(subj_answerList, 5));
                            jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 6));
                            jsonObject.put("surname", findSubjAnswer(subj_answerList, 7));
                            jsonObject.put("alias", findSubjAnswer(subj_answerList, 8));
                            jsonObject.put("dateOfBirth", findSubjAnswer(subj_answerList, 9));
                            jsonObject.put("countryOfResidenceCode", getStandSubj(10, "countries", subj_answerList));
                            jsonObject.put("nameOfEmployer", findSubjAnswer(subj_answerList, 11));
                            jsonObject.put("occupation", findSubjAnswer(subj_answerList, 12));
                            jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 22));
                            jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 23));
                            // Sets a fixed address type code for this subject kind; the address
                            // object built below also carries its own type code of 1.
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj3(subj_answerList));
                            jsonObject.put("identifications", getIdentiSubj3(subj_answerList));
                        }
                        case 4 -> {//Beneficiary Entity
                            jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 28));
                            jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 46));
                            jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 47));
                            jsonObject.put("natureOfPrincipalBusiness", findSubjAnswer(subj_answerList, 29));
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj4(subj_answerList));
                            jsonObject.put("identifications", getIdentiSubj4(subj_answerList));
                            jsonObject.put("authorizedPersons", getAuthorizedSubj4(subj_answerList));
                            // The flag is true only for an answer of exactly "Yes". When it is
                            // false, an empty array is written and no registration lookups are
                            // made.
                            boolean flag = checkAnswerSubj(subj_answerList, 30);
                            jsonObject.put("registrationIncorporationIndicator", flag);
                            if (flag)
                                jsonObject.put("registrationsIncorporations", getRegisterSubj4(subj_answerList));
                            else
                                jsonObject.put("registrationsIncorporations", new JSONArray());
                        }
                        case 7 -> {//On behalf person
                            jsonObject.put("surname", findSubjAnswer(subj_answerList, 144));
                            jsonObject.put("givenName", findSubjAnswer(subj_answerList, 145));
                            jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 146));
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj7(subj_answerList));
                        }
                        case 8 -> {//On behalf entity
                            jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 156));
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj8(subj_answerList));
                        }
                        case 9 -> {//Person through which funds
                            jsonObject.put("surname", findSubjAnswer(subj_answerList, 166));
                            jsonObject.put("givenName", findSubjAnswer(subj_answerList, 167));
                            jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 168));
                            jsonObject.put("dateOfBirth", findSubjAnswer(subj_answerList, 178));
                            jsonObject.put("occupation", findSubjAnswer(subj_answerList, 179));
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj9(subj_answerList));
                            jsonObject.put("identifications", getIdentiSubj9(subj_answerList));
                        }
                        case 10 -> {//Entity through which funds
                            jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 182));
                            jsonObject.put("natureOfPrincipalBusiness", findSubjAnswer(subj_answerList, 192));
                            jsonObject.put("addressTypeCode", 1);
                            jsonObject.put("address", getAddressSubj10(subj_answerList));
                            jsonObject.put("identifications", getIdentiSubj10(subj_answerList));
                            boolean flag = checkAnswerSubj(subj_answerList, 193);
                            jsonObject.put("registrationIncorporationIndicator", flag);
                            if (flag)
                                jsonObject.put("registrationsIncorporations", getRegisterSubj10(subj_answerList));
                            else
                                jsonObject.put("registrationsIncorporations", new JSONArray());
                        }
                    }

                    definitions.put(jsonObject);
                }
            }
        }
        return definitions;
    }

    /**
     * Builds a one-element array with the entity's registration or incorporation details.
     */
    private JSONArray getRegisterSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // Unlike the identifier helpers, a 0 from an unmatched type text is written as-is, with no
        // Other field.
        jsonObject.put("typeCode", getFinCodeSubj(findSubjAnswer(subj_answerList, 76), "en_type"));
        jsonObject.put("number", findSubjAnswer(subj_answerList, 31));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(32, "countries", subj_answerList));
        // A null stand (blank answer, no row or lookup error) omits both province fields. An empty
        // stand sends the raw text as the name; otherwise the code is sent.
        String stand = getStandSubj(33, "states", subj_answerList);
        // Checking for null comes first, because an empty stand is a valid lookup result with its
        // own meaning.
        if (stand != null) {
            if (stand.isEmpty())
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 33));
            else
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Same as getRegisterSubj4 but for the entity through which funds pass, using answer ids 194
     * to 197.
     */
    private JSONArray getRegisterSubj10(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("typeCode", getFinCodeSubj(findSubjAnswer(subj_answerList, 194), "en_type"));
        jsonObject.put("number", findSubjAnswer(subj_answerList, 195));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(196, "countries", subj_answerList));
        String stand = getStandSubj(197, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty())
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 197));
            else
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Always returns three authorized-person objects built from three fixed answer groups. Blank
     * names leave their keys out, so unused slots become empty objects.
     */
    private JSONArray getAuthorizedSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();

        // The first group reads 54, 52 and 53 for surname, given name and initial, while the other
        // two groups run in order.
        JSONObject jj1 = new JSONObject();
        JSONObject jj2 = new JSONObject();
        JSONObject jj3 = new JSONObject();
        jj1.put("surname", findSubjAnswer(subj_answerList, 54));
        jj1.put("givenName", findSubjAnswer(subj_answerList, 52));
        jj1.put("otherNameInitial", findSubjAnswer(subj_answerList, 53));

        jj2.put("surname", findSubjAnswer(subj_answerList, 70));
        jj2.put("givenName", findSubjAnswer(subj_answerList, 71));
        jj2.put("otherNameInitial", findSubjAnswer(subj_answerList, 72));

        jj3.put("surname", findSubjAnswer(subj_answerList, 73));
        jj3.put("givenName", findSubjAnswer(subj_answerList, 74));
        jj3.put("otherNameInitial", findSubjAnswer(subj_answerList, 75));

        jsonArray.put(jj1);
        jsonArray.put(jj2);
        jsonArray.put(jj3);
        return jsonArray;
    }

    /**
     * Builds a one-element identification array for a beneficiary person. The type is looked up in
     * the identifiers table, and an unmatched text is sent as code 3 plus the raw text.
     */
    private JSONArray getIdentiSubj3(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 24);
        // The raw text is kept so that the same string can be sent as the Other value when the
        // lookup gives 0.
        Integer type = getFinCodeSubj(identifier, "identifiers");
        // A blank identifier gives null and the type fields are left out entirely.
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 3);
                jsonObject.put("identifierTypeOther", identifier);
            } else
                jsonObject.put("identifierTypeCode", type);
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 25));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(26, "countries", subj_answerList));
        // Answer 59 holds the issuing province or state, so its lookup runs on that id rather than
        // 27.
        String stand = getStandSubj(59, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty())
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 59));
            else
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Same as getIdentiSubj3 for the person through which funds pass, but only the type and number
     * are sent, with no jurisdiction.
     */
    private JSONArray getIdentiSubj9(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 180);
        Integer type = getFinCodeSubj(identifier, "identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 3);
                jsonObject.put("identifierTypeOther", identifier);
            } else
                jsonObject.put("identifierTypeCode", type);
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 181));
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Entity identification using the en_identifiers table; an unmatched type text becomes code 7
     * plus the raw text.
     */
    private JSONArray getIdentiSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 48);
        Integer type = getFinCodeSubj(identifier, "en_identifiers");
        if (type != null) {
            if (type == 0) {
                // Entities use 7 as their Other code, while persons use 3.
                jsonObject.put("identifierTypeCode", 7);
                jsonObject.put("identifierTypeOther", identifier);
            } else
                jsonObject.put("identifierTypeCode", type);
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 49));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(50, "countries", subj_answerList));
        String stand = getStandSubj(51, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty())
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 51));
            else
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Entity-through-which-funds version of getIdentiSubj4, limited to the type and number.
     */
    private JSONArray getIdentiSubj10(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 198);
        Integer type = getFinCodeSubj(identifier, "en_identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 7);
                jsonObject.put("identifierTypeOther", identifier);
            } else
                jsonObject.put("identifierTypeCode", type);
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 199));
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Builds the address of a beneficiary person from answers 13 to 21. The country is sent as its
     * stand code and the province follows the null, empty or code rule.
     */
    private JSONObject getAddressSubj3(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 13));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 14));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 15));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 16));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 17));
        jsonAddress.put("countryCode", getStandSubj(18, "countries", subj_answerList));
        // A null result drops both province keys; an empty stand falls back to the raw province
        // text as provinceStateName.
        String state = getStandSubj(19, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 19));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 20));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 21));
        return jsonAddress;
    }

    /**
     * Same address layout as getAddressSubj3, read from answers 169 to 177.
     */
    private JSONObject getAddressSubj9(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 169));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 170));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 171));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 172));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 173));
        jsonAddress.put("countryCode", getStandSubj(174, "countries", subj_answerList));
        String state = getStandSubj(175, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 175));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 176));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 177));
        return jsonAddress;
    }

    /**
     * Same address layout, read from answers 147 to 155 for an on-behalf person.
     */
    private JSONObject getAddressSubj7(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 147));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 148));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 149));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 150));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 151));
        jsonAddress.put("countryCode", getStandSubj(152, "countries", subj_answerList));
        String state = getStandSubj(153, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 153));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 154));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 155));
        return jsonAddress;
    }

    /**
     * Same address layout, read from answers 37 to 45 for a beneficiary entity.
     */
    private JSONObject getAddressSubj4(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 37));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 38));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 39));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 40));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 41));
        jsonAddress.put("countryCode", getStandSubj(42, "countries", subj_answerList));
        String state = getStandSubj(43, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 43));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 44));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 45));
        return jsonAddress;
    }

    /**
     * Same address layout, read from answers 183 to 191 for an entity through which funds pass.
     */
    private JSONObject getAddressSubj10(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 183));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 184));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 185));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 186));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 187));
        jsonAddress.put("countryCode", getStandSubj(188, "countries", subj_answerList));
        String state = getStandSubj(189, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 189));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 190));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 191));
        return jsonAddress;
    }

    /**
     * Same address layout, read from answers 157 to 165 for an on-behalf entity.
     */
    private JSONObject getAddressSubj8(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 157));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 158));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 159));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 160));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 161));
        jsonAddress.put("countryCode", getStandSubj(162, "countries", subj_answerList));
        String state = getStandSubj(163, "states", subj_answerList);
        if (state != null) {
            if (state.isEmpty())
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 163));
            else
                jsonAddress.put("provinceStateCode", state);
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 164));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 165));
        return jsonAddress;
    }

    /**
     * Returns the text of the first answer with the given form id, or null when there is none.
     * Only the first match counts, even if the id appears more than once.
     */
    private String findSubjAnswer(List<Answer> subj_answerList, int form_id) {
        for (Answer answer : subj_answerList) {
            if (answer.getForm_id() == form_id) {
                // An empty answer is turned into null here, so every caller treats blank and
                // missing alike, and an empty string never reaches the JSON.
                if (answer.getAnswer().isEmpty())
                    return null;
                return answer.getAnswer();
            }
        }
        return null;
    }

    /**
     * Assembles the header from fixed codes, the ids loaded by getRequiredID, and answers on the
     * form part 1 page held in current_rp.
     */
    private JSONObject makeReportDetails() {
        JSONObject report_details = new JSONObject();
        // A fixed report type and submit type are sent with every report built here.
        report_details.put("reportTypeCode", 145);
        report_details.put("submitTypeCode", 1);
        // Both the reporting and the submitting entity numbers come from the same stored reporting
        // entity id.
        report_details.put("reportingEntityNumber", reporting_entity_id);
        report_details.put("submittingReportingEntityNumber", reporting_entity_id);
        report_details.put("reportingEntityReportReference", report.getReference());
        report_details.put("activitySectorCode", getFinCode(756, "activities"));
        report_details.put("reportingEntityContactId", contact_id);
        // Form type 1 gives direction code 2; every other form type gives 1.
        report_details.put("eftDirectionCode", (report.getForm_type() == 1) ? 2 : 1);
        report_details.put("twentyFourHourRule", get24H());
        // The directive code is added only when the report reference contains the exact substring
        // "IR2020"; get24H also skips the period for such reports.
        if (report.getReference().contains("IR2020"))
            report_details.put("ministerialDirectiveCode", "IR2020");
        return report_details;
    }

    /**
     * Looks up an answer on the page held in current_rp; callers have to set that field first.
     */
    private String findAnswer(int form_id) {
        // Form id 0 is treated as "no question" and gives null without searching.
        if (form_id == 0)
            return null;
        // Only the first answer with a matching id is used; blank text gives null, the same as
        // findSubjAnswer.
        for (Answer answer : current_rp.getAnswerList()) {
            if (answer.getForm_id() == form_id) {
                if (answer.getAnswer().isEmpty())
                    return null;
                return answer.getAnswer();
            }
        }
        return null;
    }

    /**
     * Tri-state yes/no: null when unanswered, so the key is dropped, true only for the exact text
     * "Yes", and false for any other text.
     */
    private Boolean checkAnswer(int form_id) {
        String answer = findAnswer(form_id);
        if (answer != null && !answer.isEmpty()) {
            return answer.equals("Yes");
        }
        return null;
    }

    /**
     * Same test as checkAnswer, but an unanswered question gives false, so the key is always
     * present.
     */
    private boolean checkAnswerNonNull(int form_id) {
        String answer = findAnswer(form_id);
        if (answer != null && !answer.isEmpty()) {
            return answer.equals("Yes");
        }
        return false;
    }

    /**
     * Works like checkAnswerNonNull, but searches a subject's own answer list.
     */
    private boolean checkAnswerSubj(List<Answer> subj_answerList, int form_id) {
        String answer = findSubjAnswer(subj_answerList, form_id);
        if (answer == null)
            return false;
        return answer.equals("Yes");
    }

    /**
     * Keeps the part before the first " - ". For example, "ABC - Some Name" gives "ABC", while
     * text without the separator is returned whole.
     */
    private String getCurrencyCode(int form_id) {
        String currency = findAnswer(form_id);
        if (currency == null)
            return null;
        // split always returns at least one element for a non-empty string, so index 0 is present.
        return currency.split(" - ")[0];
    }

    /**
     * Turns the answer on current_rp into a numeric code by matching it against the name column of
     * the given table. Blank gives null; a match gives its fin_code.
     */
    private Integer getFinCode(int form_id, String table) {
        String answer = findAnswer(form_id);
        if (answer != null && !answer.isEmpty()) {
            try {
                // The raw answer text is used as the match value, so it must equal the stored name
                // exactly.
                ResultSet rs = DBHandler.select(table, List.of("fin_code"),
                        List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
                if (rs.next())
                    return rs.getInt("fin_code");
                rs.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
            // Reached when no row matches or the lookup threw. Callers read 0 as "not in the list"
            // and usually send an Other code with the raw text.
            return 0;
        }
        // null here means the question was blank, which callers keep apart from 0.
        return null;
    }

    /**
     * Same lookup as getFinCode, but takes the answer text directly, so it can be used with
     * subject answer lists.
     */
    private Integer getFinCodeSubj(String answer, String table) {
        if (answer != null && !answer.isEmpty()) {
            try {
                ResultSet rs = DBHandler.select(table, List.of("fin_code"),
                        List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
                if (rs.next())
                    return rs.getInt("fin_code");
                rs.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
            return 0;
        }
        return null;
    }

    /**
     * Returns the raw answer paired with its stand code from the given table. The stand is null
     * when no row matches or the lookup fails, and can be an empty string when the row holds one.
     */
    private Pair<String, String> getStand(int form_id, String table) {
        String answer = findAnswer(form_id);
        String stand = null;
        try {
            // The query runs even when the answer is null, and no blank check is made first.
            ResultSet rs = DBHandler.select(table, List.of("stand"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            if (rs.next())
                stand = rs.getString("stand");
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        // Callers use the key for free-text fallbacks and the value to decide which field to
        // write.
        return new Pair<>(answer, stand);
    }

    /**
     * Subject-list version of the stand lookup. It gives null for a blank answer, a missing row or
     * an error, and gives the stored stand (possibly empty) when a row matches.
     */
    private String getStandSubj(int form_id, String table, List<Answer> subj_answer) {
        String answer = findSubjAnswer(subj_answer, form_id);
        // Returning early here means an empty stand can only come from a real row, which callers
        // rely on to choose the free-text field.
        if (answer == null || answer.isEmpty())
            return null;
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            // The first matching row wins.
            if (rs.next())
                return rs.getString("stand");
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Builds the 24-hour-rule object: an aggregation code from the report's concatenation setting,
     * plus a period taken from the form part 1 page.
     */
    private JSONObject get24H() {
        JSONObject jsonObject = new JSONObject();
        // Any value other than -1 to 3 falls to the default branch.
        switch (report.getConcatenated()) {
            case -1 -> jsonObject.put("aggregationTypeCode", 4);//Any
            case 0, 1 -> jsonObject.put("aggregationTypeCode", 5);//By Contact
            case 2, 3 -> jsonObject.put("aggregationTypeCode", 1);//By Initiator
            default -> jsonObject.put("aggregationTypeCode", 3);//No
        }

        // Reports whose reference contains "IR2020" never get a period.
        if (!report.getReference().contains("IR2020")) {
            String timezone = getStand(752, "timezones").getValue();
            String start = findAnswer(750);
            String end = findAnswer(751);
            // The period is all-or-nothing; if the timezone stand, the start or the end is
            // missing, only the aggregation code is returned.
            if (timezone == null || start == null || end == null) {
                return jsonObject;
            }
            jsonObject.put("periodStart", start + timezone);
            jsonObject.put("periodEnd", end + timezone);
        }
        return jsonObject;
    }

    /**
     * Reads the reporting entity, location and contact ids from the settings row with id 1. If no
     * row is found or the query fails, the fields keep their defaults.
     */
    @SuppressWarnings("Duplicates")
    private void getRequiredID() {
        try {
            // Only row id 1 is asked for, with a limit of one row.
            ResultSet rs = DBHandler.select("userinformations", List.of("reporting_entity", "submit_entity", "location_id", "contact_id"), List.of(new WhereSQL("id=", 1)), null, 1, null, 0, true);
            // Only the first row is read; the submit_entity column is selected, but submit_id is
            // set from the reporting entity instead.
            if (rs.next()) {
                reporting_entity_id = Container.parseInt(rs.getString("reporting_entity"));
                location_id = rs.getString("location_id");
                contact_id = Container.parseInt(rs.getString("contact_id"));
                // Only SQLException is caught; any other exception from the parse calls propagates
                // out of the constructor.
                submit_id = reporting_entity_id;
            }
            rs.close();//Close ResultSet
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Returns the live root object rather than a copy, so changes made by the caller are visible
     * here and later makeList calls overwrite its keys.
     */
    public JSONObject getResult() {
        return mainList;
    }

    /**
     * Cleans up an exchange rate the same way getAmount cleans amounts: commas are removed and a
     * single decimal digit is padded. For example, "1,234.5" becomes "1234.50", and null or empty
     * gives null.
     */
    private String makeRate(String rate) {
        if (rate != null && !rate.isEmpty()) {
            rate = rate.replace(",", "");
            int idx = rate.indexOf('.');
            if (idx != -1 && idx == (rate.length() - 2))
                return rate + '0';
            return rate;
        }
        return null;
    }
}
