/*
 * Turns a report's stored answer pages into one nested JSON object with sections for report
 * details, subject definitions, one transaction with its starting and completing actions,
 * suspicion details, action taken and related reports. The constructor loads the pages and the
 * submitting entity's ids, makeList fills the object, and getResult hands it back. Most values
 * come from findAnswer, which reads whichever page the shared cursor page_order points at, so each
 * section builder first moves that cursor and nested builders advance it over runs of pages with a
 * given form part. Subject definitions instead read each subject's own answer list, and coded
 * answers are mapped through database lookup tables, with a 0 or empty lookup result sent as an
 * "Other" code plus the raw text.
 */
package elvitia.JS_API;

import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.model.Answer;
import elvitia.model.Report;
import elvitia.model.ReportPage;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.CommonFunctions;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

/**
 * All builders share the mutable cursor page_order and write into one mainList, so calls on a
 * single instance must not interleave, and the JSON is only complete after makeList has run once.
 */
public class JSSTR {

    /**
     * The result document; makeList fills it and getResult returns this same object rather than a
     * copy.
     */
    final JSONObject mainList;
    /**
     * Pages are used by position, not by lookup: index 1 holds the transaction details, action
     * pages are searched from index 2 on, and the last page holds the suspicion, action-taken and
     * related-report answers. findAnswer indexes this list directly, so it must not be empty.
     */
    final List<ReportPage> answerList;
    final Report report;
    /**
     * Index into answerList of the page that findAnswer reads; each section builder sets or
     * advances it before calling findAnswer.
     */
    int page_order = 0;
    /**
     * Set by getRequiredID from the first settings row; they stay 0 when that row is missing or
     * the query fails.
     */
    int contact_id, reporting_entity_id, submit_id;
    /**
     * Stays null when no settings row is found, and org.json's put drops a key whose value is
     * null, so the transaction then has no location key.
     */
    String location_id;

    /**
     * Loads the answer pages before anything else because every builder indexes answerList, then
     * queries the entity ids so both are in place before makeList runs.
     */
    public JSSTR(Report report) {
        this.report = report;
        this.mainList = new JSONObject();
        this.answerList = CommonFunctions.getAnswerPagesSubjs(report.getId());
        getRequiredID();
    }

    /**
     * Fills mainList one section at a time. The order matters: makeReportDetails reads the
     * activity sector from page 0 only because page_order starts at 0 on a new instance,
     * makeTransactions moves the cursor to 1 and then over the action pages, and makeSuspicion
     * parks it on the last page, which is where getActionTaken and getRelatedReports then read
     * their answers.
     */
    public void makeList() {
        mainList.put("reportDetails", makeReportDetails());
        mainList.put("definitions", makeDefinitions());
        mainList.put("transactions", makeTransactions());
        mainList.put("detailsOfSuspicion", makeSuspicion());
        mainList.put("actionTaken", getActionTaken());
        mainList.put("relatedReports", getRelatedReports());
    }

    /**
     * Reads the action description from the last page, relying on makeSuspicion having already
     * moved the cursor there; an unanswered description leaves the object empty because org.json's
     * put drops null values.
     */
    private JSONObject getActionTaken() {
        JSONObject json = new JSONObject();
        json.put("description", findAnswer(698));
        return json;
    }

    /**
     * Builds at most one related-report entry from the last page: the report reference plus a
     * one-element list holding the transaction reference, when answered.
     */
    private JSONArray getRelatedReports() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("reportingEntityReportReference", findAnswer(862));
        String answer = findAnswer(863);
        // Only a non-null reference is wrapped, so the list is either left out or holds exactly
        // one string.
        if (answer != null) {
            JSONArray transactions = new JSONArray();
            transactions.put(answer);
            jsonObject.put("reportingEntityTransactionReferences", transactions);
        }
        // When neither answer is present the entry has no keys and the returned array stays empty
        // instead of holding {}.
        if (!jsonObject.isEmpty()) {
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Parks the cursor on the last page for these answers and for the two sections makeList builds
     * after this one.
     */
    private JSONObject makeSuspicion() {
        // With an empty answerList this becomes -1 and the next findAnswer call fails, so at least
        // one page is required.
        page_order = answerList.size() - 1;
        JSONObject json = new JSONObject();
        json.put("descriptionOfSuspiciousActivity", findAnswer(694));
        json.put("suspicionTypeCode", getFinCode(696, "suspicion_type"));
        json.put("publicPrivatePartnershipProjectNameCodes", getProjects());
        // checkAnswer yields null when unanswered, and putting null removes the key, so the
        // indicator is omitted rather than sent as false.
        json.put("politicallyExposedPersonIncludedIndicator", checkAnswer(697));
        return json;
    }

    /**
     * Maps a comma-separated list of project names to their numeric codes from the project_type
     * table, in the order they were entered.
     */
    private JSONArray getProjects() {
        JSONArray jsonArray = new JSONArray();
        String answer = findAnswer(695);
        if (answer != null && !answer.isEmpty()) {
            // Parts are not trimmed, so a space after a comma becomes part of the name that is
            // looked up; "A,B" yields two lookups, "A" and "B".
            String[] answers = answer.split(",");
            for (String project : answers) {
                try {
                    ResultSet rs = DBHandler.select("project_type", List.of("fin_code"),
                            List.of(new WhereSQL(DBHandler.name_field + "=", project)), null, 1, null, 0, true);
                    // A name with no matching row adds nothing, so the result can be shorter than
                    // the number of names entered.
                    if (rs.next()) {
                        jsonArray.put(rs.getInt("fin_code"));
                    }
                    rs.close();
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Builds the single transaction object; the three inner builders run in statement order
     * because each one moves page_order for the next.
     */
    private JSONArray makeTransactions() {
        JSONArray transactions = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("reportingEntityLocationId", this.location_id);
        jsonObject.put("suspiciousTransactionDetails", getTransDetails());
        jsonObject.put("startingActions", getStartingActions());
        jsonObject.put("completingActions", getCompletingActions());
        transactions.put(jsonObject);
        return transactions;
    }

    /**
     * Collects one entry per completing-action page (form part 22) found at or after the cursor
     * left by getStartingActions. For each such page the cursor is pointed at it so findAnswer
     * reads that page's fields; it is then moved to the next page so involvement pages (form part
     * 23) and then beneficiary pages (form part 7) can be consumed in that order.
     */
    private JSONArray getCompletingActions() {
        JSONArray finalArray = new JSONArray();
        // The loop index runs independently of page_order; pages consumed by the involvement and
        // beneficiary builders have other form parts, so the loop passes over them without
        // matching.
        for (int i = page_order; i < answerList.size(); i++) {
            ReportPage reportPage = answerList.get(i);
            if (reportPage.getForm_part() == 22) {
                // Points findAnswer at the current completing page before any of its fields are
                // read.
                page_order = i;
                JSONObject json_main = new JSONObject();
                JSONObject json_det = new JSONObject();
                //Details
                Integer dispose = getFinCode(710, "dispositions2");
                // getFinCode gives null when unanswered, so no disposition keys are written; 0
                // means the text matched no row, so a fixed code goes out alongside the raw text
                // in dispositionOther.
                if (dispose != null) {
                    if (dispose == 0) {
                        json_det.put("dispositionCode", 11);
                        json_det.put("dispositionOther", findAnswer(710));
                    } else {
                        json_det.put("dispositionCode", dispose);
                    }
                }
                // Amount is normalised by getAmount, for example "1,234.5" becomes "1234.50".
                String amount = getAmount(711);
                json_det.put("amount", amount);
                json_det.put("currencyCode", getCurrencyCode(712));
                String virt_currency = getStand(713, "virtualcurrencies");
                if (virt_currency != null) {
                    if (virt_currency.isEmpty()) {
                        json_det.put("virtualCurrencyTypeCode", "OTH");
                        json_det.put("virtualCurrencyTypeOther", findAnswer(713));
                    } else {
                        json_det.put("virtualCurrencyTypeCode", virt_currency);
                    }
                }
                json_det.put("exchangeRate", makeRate(findAnswer(714)));
                // The Canadian-dollar value is read only when no amount was given; with an amount
                // present the key is never written.
                if (amount == null) {
                    json_det.put("valueInCanadianDollars", getAmount(715));
                }
                json_det.put("virtualCurrencyTransactionIds", getSmallAnswer(716));
                json_det.put("sendingVirtualCurrencyAddresses", getSmallAnswer(717));
                json_det.put("receivingVirtualCurrencyAddresses", getSmallAnswer(718));
                json_det.put("referenceNumber", findAnswer(719));
                json_det.put("referenceNumberOtherRelatedNumber", findAnswer(720));
                // The account is built while the cursor still sits on this completing page, which
                // is where getCompHolder looks for holder subjects.
                json_det.put("account", getCompAccount());
                boolean has_invovle = checkAnswerNonNull(730);
                json_det.put("involvementIndicator", has_invovle);
                boolean has_benef = checkAnswerNonNull(731);
                json_det.put("beneficiaryIndicator", has_benef);
                // Moves off the completing page so the involvement and beneficiary builders start
                // at the page right after it.
                page_order++;
                json_main.put("details", json_det);
                //Involvements
                if (has_invovle) {
                    json_main.put("involvements", getCompInvolve());
                } else {
                    json_main.put("involvements", new JSONArray());
                }
                //Beneficiaries
                if (has_benef) {
                    json_main.put("beneficiaries", getCompBenef());
                } else {
                    json_main.put("beneficiaries", new JSONArray());
                }
                finalArray.put(json_main);
            }
        }
        return finalArray;
    }

    /**
     * Wraps one answer as a single-element array, or returns an empty array when the answer is
     * missing or blank, so these list keys are always present.
     */
    private JSONArray getSmallAnswer(int form_id) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return new JSONArray();
        }
        return new JSONArray().put(answer);
    }

    /**
     * Consumes the run of consecutive beneficiary pages (form part 7) starting at the cursor and
     * stops at the first page of another kind, leaving the cursor there.
     */
    private JSONArray getCompBenef() {
        JSONArray finalArray = new JSONArray();
        // The bounds check comes first so the loop also ends cleanly when the run reaches the last
        // page.
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 7) {
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                // Only subjects tagged 739 on a page become beneficiaries; other subjects on the
                // same page are ignored.
                if (subjectListPair.getKey().getRpFormID() == 739) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());
                    JSONObject js_details = new JSONObject();
                    // Details are read from the page at the cursor, so every matching subject on
                    // one page gets the same client number, username and email.
                    js_details.put("clientNumber", findAnswer(736));
                    js_details.put("username", findAnswer(737));
                    js_details.put("emailAddress", findAnswer(738));
                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            // Advances by one page whether or not any subject matched, so the loop always makes
            // progress.
            page_order++;
        }
        return finalArray;
    }

    /**
     * Consumes the run of consecutive involvement pages (form part 23) from the cursor, adding one
     * entry per subject tagged 735 with the account, policy and identifying numbers read from that
     * page.
     */
    private JSONArray getCompInvolve() {
        JSONArray finalArray = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 23) {
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 735) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());
                    JSONObject js_details = new JSONObject();
                    js_details.put("accountNumber", findAnswer(732));
                    js_details.put("policyNumber", findAnswer(733));
                    js_details.put("identifyingNumber", findAnswer(734));
                    jsonObject.put("details", js_details);
                    finalArray.put(jsonObject);
                }
            }
            page_order++;
        }
        return finalArray;
    }

    /**
     * Builds the completing action's account from the current completing page; it must run before
     * the caller advances the cursor, since getCompHolder reads holders from the same page.
     */
    private JSONObject getCompAccount() {
        //Account
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("financialInstitutionNumber", findAnswer(721));
        jsonObject.put("branchNumber", findAnswer(722));
        jsonObject.put("number", findAnswer(723));
        Integer account_type = getFinCode(724, "accounttypes");
        if (account_type != null) {
            // A type name with no match in accounttypes is sent as fixed type code 4 with the
            // typed text as typeOther.
            if (account_type == 0) {
                jsonObject.put("typeCode", 4);
                jsonObject.put("typeOther", findAnswer(724));
            } else {
                jsonObject.put("typeCode", account_type);
            }
        }
        jsonObject.put("currencyCode", getCurrencyCode(725));
        String virt_type = getStand(726, "virtualcurrencies");
        if (virt_type != null) {
            // Only an empty lookup result, meaning no matching row or a failed query, switches to
            // "OTH" with the raw text; a found code is used as is.
            if (virt_type.isEmpty()) {
                jsonObject.put("virtualCurrencyTypeCode", "OTH");
                jsonObject.put("virtualCurrencyTypeOther", findAnswer(726));
            } else {
                jsonObject.put("virtualCurrencyTypeCode", virt_type);
            }
        }
        jsonObject.put("dateOpened", findAnswer(727));
        jsonObject.put("dateClosed", findAnswer(728));
        // Holders come from subjects on this page rather than from a typed answer, unlike
        // getStartHolder.
        jsonObject.put("holders", getCompHolder());
        return jsonObject;
    }

    /**
     * Builds the starting action's account from the current starting page; its fields follow the
     * same pattern as the completing account, with holders taken from a single typed answer
     * instead of page subjects.
     */
    private JSONObject getStartAccount() {
        //Account
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("financialInstitutionNumber", findAnswer(672));
        jsonObject.put("branchNumber", findAnswer(673));
        jsonObject.put("number", findAnswer(674));
        Integer account_type = getFinCode(675, "accounttypes");
        if (account_type != null) {
            if (account_type == 0) {
                jsonObject.put("typeCode", 4);
                jsonObject.put("typeOther", findAnswer(675));
            } else {
                jsonObject.put("typeCode", account_type);
            }
        }
        String virt_type = getStand(677, "virtualcurrencies");
        if (virt_type != null) {
            // Unlike the completing account, a looked-up code of "OTH" also takes the other
            // branch, so the raw text is sent along with it.
            if (virt_type.isEmpty() || virt_type.equals("OTH")) {
                jsonObject.put("virtualCurrencyTypeCode", "OTH");
                jsonObject.put("virtualCurrencyTypeOther", findAnswer(677));
            } else {
                jsonObject.put("virtualCurrencyTypeCode", virt_type);
            }
        }
        jsonObject.put("currencyCode", getCurrencyCode(676));
        jsonObject.put("dateOpened", findAnswer(678));
        jsonObject.put("dateClosed", findAnswer(679));
        jsonObject.put("holders", getStartHolder());
        return jsonObject;
    }

    /**
     * Lists every subject tagged 741 on the page at the cursor as an account holder with its type
     * and reference; an empty array when there are none.
     */
    private JSONArray getCompHolder() {
        JSONArray finalArray = new JSONArray();
        // Uses answerList.get(page_order) directly, so it depends on the caller still pointing the
        // cursor at the completing page.
        for (Pair<Subject, List<Answer>> pair : answerList.get(page_order).getSubj_list()) {
            if (pair.getKey().getRpFormID() == 741) {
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
     * Builds at most one holder from the answer stored under 740, treating it as a subject id.
     */
    private JSONArray getStartHolder() {
        JSONArray finalArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String item_id = findAnswer(740);
        if (item_id != null && !item_id.isEmpty()) {
            // The type is taken from the id's last character, and the reference gets a fixed
            // suffix: "12P" gives typeCode 1 and refId "12P-N", while "12X" gives typeCode 2 and
            // "12X-N".
            jsonObject.put("typeCode", (item_id.endsWith("P")) ? 1 : 2);
            jsonObject.put("refId", item_id + "-N");
        }
        // An unanswered id leaves the object empty, and it is then not added, so the holders array
        // is empty.
        if (!jsonObject.isEmpty()) {
            finalArray.put(jsonObject);
        }
        return finalArray;
    }

    /**
     * Collects one entry per starting-action page (form part 18) from index 2 on. For each page
     * the cursor is set to it for the detail fields, then moved past it so the page's
     * source-of-funds pages and conductor pages can be consumed in that order; the cursor is left
     * wherever the last of these stops, which is where getCompletingActions begins.
     */
    private JSONArray getStartingActions() {
        // Resets the cursor to 2 because getTransDetails left it on page 1, and starting actions
        // are only searched from index 2 on.
        page_order = 2;
        JSONArray finalArray = new JSONArray();
        for (int i = page_order; i < answerList.size(); i++) {
            ReportPage reportPage = answerList.get(i);
            if (reportPage.getForm_part() == 18) {
                // Points findAnswer at this starting page before its fields are read.
                page_order = i;
                JSONObject jsonObject = new JSONObject();
                JSONObject details = new JSONObject();
                details.put("direction", getFinCode(661, "direction"));
                Integer fund_virt = getFinCode(662, "fund_vc");
                if (fund_virt != null) {
                    // A fund or asset name with no match in fund_vc is sent as fixed code 17 with
                    // the raw text.
                    if (fund_virt == 0) {
                        details.put("fundAssetVirtualCurrencyTypeCode", 17);
                        details.put("fundAssetVirtualCurrencyTypeOther", findAnswer(662));
                    } else {
                        details.put("fundAssetVirtualCurrencyTypeCode", fund_virt);
                    }
                }
                details.put("amount", getAmount(663));
                details.put("currencyCode", getCurrencyCode(664));
                String virtual = getStand(665, "virtualcurrencies");
                if (virtual != null) {
                    if (virtual.isEmpty() || virtual.equals("OTH")) {
                        details.put("virtualCurrencyTypeCode", "OTH");
                        details.put("virtualCurrencyTypeOther", findAnswer(665));
                    } else {
                        details.put("virtualCurrencyTypeCode", virtual);
                    }
                }
                details.put("exchangeRate", makeRate(findAnswer(666)));
                details.put("virtualCurrencyTransactionIds", getSmallAnswer(667));
                details.put("sendingVirtualCurrencyAddresses", getSmallAnswer(668));
                details.put("receivingVirtualCurrencyAddresses", getSmallAnswer(669));
                details.put("referenceNumber", findAnswer(670));
                details.put("referenceNumberOtherRelatedNumber", findAnswer(671));
                //Account
                details.put("account", this.getStartAccount());
                //end of account
                details.put("accountStatusAtTimeOfTransaction", findAnswer(680));
                details.put("howFundsOrVirtualCurrencyObtained", findAnswer(681));
                // checkAnswer can return null, which removes the key, but the put a few lines
                // below writes it again, so the key always ends up as plain true or false.
                details.put("sourcesOfFundsOrVirtualCurrencyIndicator", checkAnswer(682));
                //source of fund
                boolean has_source = checkAnswerNonNull(682);
                details.put("sourcesOfFundsOrVirtualCurrencyIndicator", has_source);
                //conductor
                boolean has_conductor = checkAnswerNonNull(683);
                details.put("conductorIndicator", has_conductor);
                jsonObject.put("details", details);
                // Moves past the starting page so the source and conductor builders start at the
                // next page.
                page_order++;
                // Sources are consumed before conductors, so within one action the source-of-funds
                // pages must come before the conductor pages in answerList.
                if (has_source) {
                    jsonObject.put("sourcesOfFundsOrVirtualCurrency", MakeSourceFund());
                } else {
                    jsonObject.put("sourcesOfFundsOrVirtualCurrency", new JSONArray());
                }
                //getting conductors
                if (has_conductor) {
                    jsonObject.put("conductors", getConductor());
                } else {
                    jsonObject.put("conductors", new JSONArray());
                }
                //end of conductors
                finalArray.put(jsonObject);
            }
        }
        return finalArray;
    }

    /**
     * Consumes the run of consecutive source-of-funds pages (form part 26) at the cursor, adding
     * one entry per subject tagged 708 with the account, policy and identifying numbers read from
     * that page.
     */
    private JSONArray MakeSourceFund() {
        JSONArray jsonArray_source = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 26) {
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 708) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_source = new JSONObject();
                    json_source.put("typeCode", subject.getForm_part());
                    json_source.put("refId", subject.getRef_id());
                    //====================Details
                    JSONObject json_det = new JSONObject();
                    json_det.put("accountNumber", findAnswer(705));
                    json_det.put("policyNumber", findAnswer(706));
                    json_det.put("identifyingNumber", findAnswer(707));
                    //==========================End of details
                    json_source.put("details", json_det);
                    jsonArray_source.put(json_source);
                }
            }
            page_order++;
        }
        return jsonArray_source;
    }

    /**
     * Consumes the run of conductor pages (form part 11) at the cursor. For each subject tagged
     * 693 it reads the conductor details from the page at the cursor, then advances the cursor
     * and, when the on-behalf answer is "Yes", consumes the following on-behalf pages (form part
     * 19).
     */
    private JSONArray getConductor() {
        JSONArray finalArray = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 11) {
            int i = page_order;
            if (answerList.get(i).getForm_part() == 11) {
                // Remembers where the cursor stood so the page can still be skipped when it holds
                // no conductor subject.
                int curr_page = page_order;
                for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(i).getSubj_list()) {
                    if (subjectListPair.getKey().getRpFormID() == 693) {
                        Subject subject = subjectListPair.getKey();
                        JSONObject json_conductor = new JSONObject();
                        json_conductor.put("typeCode", subject.getForm_part());
                        json_conductor.put("refId", subject.getRef_id());
                        //====================Details
                        JSONObject js_conduct_det = new JSONObject();
                        js_conduct_det.put("clientNumber", findAnswer(684));
                        js_conduct_det.put("emailAddress", findAnswer(691));
                        js_conduct_det.put("url", findAnswer(692));
                        Integer account_type = getFinCode(686, "dev_type");
                        if (account_type != null) {
                            if (account_type == 0) {
                                js_conduct_det.put("typeOfDeviceCode", 4);
                                js_conduct_det.put("typeOfDeviceOther", findAnswer(686));
                            } else {
                                js_conduct_det.put("typeOfDeviceCode", account_type);
                            }
                        }
                        js_conduct_det.put("username", findAnswer(687));
                        js_conduct_det.put("deviceIdentifierNumber", findAnswer(688));
                        js_conduct_det.put("internetProtocolAddress", findAnswer(689));
                        String time = findAnswer(685);
                        // The session date-time is written only when both the time and a timezone
                        // answer exist; a timezone name with no match looks up to "" and leaves
                        // the time unchanged, for example "10:15" stays "10:15".
                        if (time != null) {
                            String timezone = getStand(690, "timezones");
                            if (timezone != null) {
                                js_conduct_det.put("dateTimeOfOnlineSession", time + timezone);
                            }
                        }
                        boolean has_behalf = checkAnswerNonNull(709);
                        //==========================End of details
                        js_conduct_det.put("onBehalfOfIndicator", has_behalf);
                        json_conductor.put("details", js_conduct_det);
                        // Moves the cursor off the conductor page before on-behalf pages are read;
                        // getOnBehalf expects to start on the first of them.
                        page_order++;
                        //====================behalf of
                        if (has_behalf) {
                            json_conductor.put("onBehalfOfs", getOnBehalf());
                        } else {
                            json_conductor.put("onBehalfOfs", new JSONArray());
                        }
                        //==========================End of behalf
                        finalArray.put(json_conductor);
                    }
                }
                // When no subject on the page was tagged 693 the cursor has not moved, and without
                // this step the while loop would keep returning to the same page forever.
                if (page_order == curr_page) {
                    page_order++;
                }
            }
        }
        return finalArray;
    }

    /**
     * Consumes the run of on-behalf pages (form part 19) at the cursor, adding one entry per
     * subject tagged 745 with client number, email, URL and relationship read from that page.
     */
    private JSONArray getOnBehalf() {
        JSONArray array_behalf = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 19) {
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 745) {
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_behalf = new JSONObject();
                    json_behalf.put("typeCode", subject.getForm_part());
                    json_behalf.put("refId", subject.getRef_id());
                    //====================Details
                    JSONObject behalf_det = new JSONObject();
                    behalf_det.put("clientNumber", findAnswer(742));
                    behalf_det.put("emailAddress", findAnswer(744));
                    behalf_det.put("url", findAnswer(743));
                    Integer behalf_relation = getFinCode(746, "relationships");
                    if (behalf_relation != null) {
                        // A relationship with no match in relationships is sent as fixed code 9
                        // with the raw text as relationshipOfConductorOther.
                        if (behalf_relation == 0) {
                            behalf_det.put("relationshipOfConductorCode", 9);
                            behalf_det.put("relationshipOfConductorOther", findAnswer(746));
                        } else {

                            behalf_det.put("relationshipOfConductorCode", behalf_relation);
                        }
                    }
                    //==========================End of details
                    json_behalf.put("details", behalf_det);
                    array_behalf.put(json_behalf);
                }
            }
            page_order++;
        }
        return array_behalf;
    }

    /**
     * Reads the transaction-level fields from page 1; the cursor is left there until
     * getStartingActions resets it.
     */
    private JSONObject getTransDetails() {
        // Page 1 is fixed, so answerList needs at least two pages for this section.
        page_order = 1;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("attemptedTransactionIndicator", checkAnswerNonNull(649));
        jsonObject.put("reasonNotCompleted", findAnswer(650));
        jsonObject.put("dateOfTransaction", findAnswer(651));

        String time_trans = findAnswer(652);
        // Time of transaction needs both a time and a matched, non-empty timezone code; otherwise
        // the key is left out entirely.
        if (time_trans != null && !time_trans.isEmpty()) {
            String timezone = getStand(653, "timezones");
            if (timezone != null && !timezone.isEmpty()) {
                jsonObject.put("timeOfTransaction", time_trans + timezone);
            }
        }

        Integer methodeCode = getFinCode(654, "transactionmethods");
        if (methodeCode != null) {
            // A method name with no match in transactionmethods becomes fixed method code 7, with
            // the typed text as methodOther.
            if (methodeCode == 0) {
                jsonObject.put("methodCode", 7);
                jsonObject.put("methodOther", findAnswer(654));
            } else {
                jsonObject.put("methodCode", methodeCode);
            }
        }

        jsonObject.put("dateOfPosting", findAnswer(655));

        String time_post = findAnswer(874);
        // Only the posting time itself is checked here; whatever getStand returns for the timezone
        // is appended directly to it.
        if (time_post != null && !time_post.isEmpty()) {
            jsonObject.put("timeOfPosting", time_post + getStand(657, "timezones"));
        }

        jsonObject.put("reportingEntityTransactionReference", findAnswer(658));
        jsonObject.put("purpose", findAnswer(659));
        return jsonObject;
    }

    /**
     * Emits one definition per subject on every page, in page order, independent of page_order; a
     * subject listed on several pages produces several definitions.
     */
    private JSONArray makeDefinitions() {
        JSONArray definitions = new JSONArray();
        for (ReportPage rp : answerList) {
            for (Pair<Subject, List<Answer>> subjectListPair : rp.getSubj_list()) {
                Subject subject = subjectListPair.getKey();
                List<Answer> subj_answerList = subjectListPair.getValue();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("typeCode", subject.getForm_part());
                jsonObject.put("refId", subject.getRef_id());
                // The subject's form part selects which answer ids hold its fields; a form part
                // outside 1 to 6 yields a definition with only typeCode and refId.
                switch (subject.getForm_part()) {
                    case 1:
                        //non_client
                        jsonObject.put("givenName", findSubjAnswer(subj_answerList, 1));
                        jsonObject.put("surname", findSubjAnswer(subj_answerList, 3));
                        jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 2));
                        break;
                    case 2:
                        //organization
                        jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 4));
                        break;
                    case 3:
                        //Individual
                        jsonObject.put("givenName", findSubjAnswer(subj_answerList, 5));
                        jsonObject.put("surname", findSubjAnswer(subj_answerList, 7));
                        jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 6));
                        jsonObject.put("alias", findSubjAnswer(subj_answerList, 8));
                        jsonObject.put("dateOfBirth", findSubjAnswer(subj_answerList, 9));
                        jsonObject.put("countryOfResidenceCode", getStandSubj(10, "countries", subj_answerList));
                        jsonObject.put("nameOfEmployer", findSubjAnswer(subj_answerList, 11));
                        jsonObject.put("occupation", findSubjAnswer(subj_answerList, 12));
                        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 22));
                        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 23));
                        jsonObject.put("addressTypeCode", 1);
                        jsonObject.put("address", getAddressSubj3(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj3(subj_answerList));
                        break;
                    case 4:
                        //Non_in
                        jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 28));
                        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 46));
                        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 47));
                        jsonObject.put("natureOfPrincipalBusiness", findSubjAnswer(subj_answerList, 29));
                        jsonObject.put("addressTypeCode", 1);
                        jsonObject.put("address", getAddressSubj4(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj4(subj_answerList));
                        jsonObject.put("authorizedPersons", getAuthorizedSubj4(subj_answerList));
                        // The registration list is added only when the answer under 30 is exactly
                        // "Yes"; otherwise only the false indicator is sent.
                        boolean flag = checkAnswerSubj(subj_answerList, 30);
                        jsonObject.put("registrationIncorporationIndicator", flag);
                        if (flag) {
                            jsonObject.put("registrationsIncorporations", getRegisterSubj4(subj_answerList));
                        }
                        break;
                    case 5:
                        jsonObject.put("givenName", findSubjAnswer(subj_answerList, 77));
                        jsonObject.put("surname", findSubjAnswer(subj_answerList, 79));
                        jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 78));
                        jsonObject.put("alias", findSubjAnswer(subj_answerList, 80));
                        jsonObject.put("dateOfBirth", findSubjAnswer(subj_answerList, 81));
                        jsonObject.put("countryOfResidenceCode", getStandSubj(82, "countries", subj_answerList));
                        jsonObject.put("employerInformation", getEmployeeSubj5(subj_answerList));
                        jsonObject.put("occupation", findSubjAnswer(subj_answerList, 84));
                        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 94));
                        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 95));
                        jsonObject.put("addressTypeCode", 1);
                        jsonObject.put("address", getAddressSubj5(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj5(subj_answerList));
                        break;
                    case 6:
                        jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 111));
                        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 126));
                        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 127));
                        jsonObject.put("natureOfPrincipalBusiness", findSubjAnswer(subj_answerList, 112));
                        jsonObject.put("addressTypeCode", 1);
                        jsonObject.put("address", getAddressSubj6(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj6(subj_answerList));
                        jsonObject.put("authorizedPersons", getAuthorizedSubj6(subj_answerList));
                        boolean flag2 = checkAnswerSubj(subj_answerList, 113);
                        jsonObject.put("registrationIncorporationIndicator", flag2);
                        if (flag2) {
                            jsonObject.put("registrationsIncorporations", getRegisterSubj6(subj_answerList));
                        }
                        // Structure type 0, meaning no matching row or a failed lookup, is sent as
                        // code 0 with the raw text as structureTypeOther; unanswered leaves both
                        // keys out.
                        Integer structure = getFinCodeSubj(findSubjAnswer(subj_answerList, 142), "structure_type");
                        if (structure != null) {
                            if (structure == 0) {
                                jsonObject.put("structureTypeCode", 0);
                                jsonObject.put("structureTypeOther", findSubjAnswer(subj_answerList, 142));
                            } else {
                                jsonObject.put("structureTypeCode", structure);
                            }
                        }
                        //getting all pcontacts
                        jsonObject.put("directorsOfCorporation", getPContacts2(subject.getSubj_id(), 143));
                        jsonObject.put("personsOwningSharesOfCorporation", getPContacts1(subject.getSubj_id(), 200));
                        jsonObject.put("trusteesOfTrust", getPContacts2(subject.getSubj_id(), 201));
                        jsonObject.put("settlorsOfTrust", getPContacts2(subject.getSubj_id(), 202));
                        jsonObject.put("personsOwningUnitsOfTrust", getPContacts2(subject.getSubj_id(), 203));
                        jsonObject.put("beneficiariesOfTrust", getPContacts2(subject.getSubj_id(), 204));
                        jsonObject.put("personsOwningEntityNotCorporationOrTrust", getPContacts1(subject.getSubj_id(), 205));
                        break;
                }
                definitions.put(jsonObject);
            }
        }
        return definitions;
    }

    /**
     * For each pc row linked to this subject and form id, loads all of its answers and builds a
     * person with name, phone and a full address. Missing fields come back as "" from
     * findPCAnswer, so these keys are present with empty strings rather than omitted.
     */
    private JSONArray getPContacts2(int subj_id, int form_id) {
        JSONArray jsonArray = new JSONArray();
        try {
            ResultSet rs2 = DBHandler.select("pc", List.of("id"),
                    List.of(new WhereSQL("subj_id=", subj_id), new WhereSQL("form_id=", form_id)),
                    null, 0, null, 0, true);
            while (rs2.next()) {
                List<Answer> pc_answers = new ArrayList<>();
                int pc_id = rs2.getInt("id");
                //Answers
                ResultSet rs1 = DBHandler.select("pc_answers", List.of("form_id", "answer"),
                        List.of(new WhereSQL("pc_id=", pc_id)), null, 0, "form_id", 0, true);
                // Collects every answer for this contact into a local list that findPCAnswer
                // consumes entry by entry.
                while (rs1.next()) {
                    pc_answers.add(new Answer(rs1.getInt("form_id"), rs1.getString("answer")));
                }
                rs1.close();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("surname", findPCAnswer(pc_answers, 6));
                jsonObject.put("givenName", findPCAnswer(pc_answers, 4));
                jsonObject.put("otherNameInitial", findPCAnswer(pc_answers, 5));
                jsonObject.put("telephoneNumber", findPCAnswer(pc_answers, 16));
                jsonObject.put("extensionNumber", findPCAnswer(pc_answers, 17));
                jsonObject.put("addressTypeCode", 1);
                //Address
                JSONObject address = new JSONObject();
                address.put("typeCode", 1);
                address.put("unitNumber", findPCAnswer(pc_answers, 7));
                address.put("buildingNumber", findPCAnswer(pc_answers, 8));
                address.put("streetAddress", findPCAnswer(pc_answers, 9));
                address.put("city", findPCAnswer(pc_answers, 10));
                address.put("district", findPCAnswer(pc_answers, 11));
                // The String overload of getStand is used here, so a country with no match yields
                // "" and countryCode is still written.
                address.put("countryCode", getStand(findPCAnswer(pc_answers, 12), "countries"));
                String state = findPCAnswer(pc_answers, 13);
                // An empty state answer gives null and no province key; a state with no matching
                // row gives "" and is sent as a free-text name; a match is sent as the code.
                String stand = getStand(state, "states");
                if (stand != null) {
                    if (stand.isEmpty()) {
                        address.put("provinceStateName", state);
                    } else {
                        address.put("provinceStateCode", stand);
                    }
                }
                address.put("subProvinceSubLocality", findPCAnswer(pc_answers, 14));
                address.put("postalZipCode", findPCAnswer(pc_answers, 15));
                jsonObject.put("address", address);
                jsonArray.put(jsonObject);
            }
            rs2.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        return jsonArray;
    }

    /**
     * Same query pattern as getPContacts2 but reads only the three name answers, which use
     * different answer ids (1, 2, 3) for these contact forms.
     */
    private JSONArray getPContacts1(int subj_id, int form_id) {
        JSONArray jsonArray = new JSONArray();
        try {
            ResultSet rs2 = DBHandler.select("pc", List.of("id"),
                    List.of(new WhereSQL("subj_id=", subj_id), new WhereSQL("form_id=", form_id)),
                    null, 0, null, 0, true);
            while (rs2.next()) {
                List<Answer> pc_answers = new ArrayList<>();
                int pc_id = rs2.getInt("id");
                //Answers
                ResultSet rs1 = DBHandler.select("pc_answers", List.of("form_id", "answer"),
                        List.of(new WhereSQL("pc_id=", pc_id)), null, 0, "form_id", 0, true);
                while (rs1.next()) {
                    pc_answers.add(new Answer(rs1.getInt("form_id"), rs1.getString("answer")));
                }
                rs1.close();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("surname", findPCAnswer(pc_answers, 1));
                jsonObject.put("givenName", findPCAnswer(pc_answers, 2));
                jsonObject.put("otherNameInitial", findPCAnswer(pc_answers, 3));
                jsonArray.put(jsonObject);
            }
            rs2.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        return jsonArray;
    }

    /**
     * Returns the first answer with this id and removes it from the list, so a second call for the
     * same id returns the next occurrence; null answers and missing ids both come back as "".
     */
    private String findPCAnswer(List<Answer> answers, int form_id) {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).form_id == form_id) {
                String ans = answers.get(i).getAnswer();
                // Removing inside the loop is safe here only because the method returns right
                // after.
                answers.remove(i);
                if (ans == null) {
                    ans = "";
                }
                return ans;
            }
        }
        return "";
    }

    /**
     * Returns a one-element array with the registration type, number and issuing jurisdiction; a
     * type name with no match gives typeCode 0, and an unanswered one omits it.
     */
    private JSONArray getRegisterSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("typeCode", getFinCodeSubj(findSubjAnswer(subj_answerList, 76), "en_type"));
        jsonObject.put("number", findSubjAnswer(subj_answerList, 31));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(32, "countries", subj_answerList));
        // getStandSubj returns null both when unanswered and when no row matches, so the free-text
        // name branch is taken only when a matched row's code is empty.
        String stand = getStandSubj(33, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 33));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    private JSONArray getRegisterSubj6(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("typeCode", getFinCodeSubj(findSubjAnswer(subj_answerList, 141), "en_type"));
        jsonObject.put("number", findSubjAnswer(subj_answerList, 114));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(115, "countries", subj_answerList));
        String stand = getStandSubj(116, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 116));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Always returns three person entries, one per fixed set of answer ids, even when they are
     * unanswered; an entry with no names is sent as an empty object.
     */
    private JSONArray getAuthorizedSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jj1 = new JSONObject();
        JSONObject jj2 = new JSONObject();
        JSONObject jj3 = new JSONObject();
        // The first person's ids are not in surname, given, initial order (54, 52, 53), unlike the
        // second and third sets.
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

    private JSONArray getAuthorizedSubj6(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jj1 = new JSONObject();
        JSONObject jj2 = new JSONObject();
        JSONObject jj3 = new JSONObject();
        jj1.put("surname", findSubjAnswer(subj_answerList, 134));
        jj1.put("givenName", findSubjAnswer(subj_answerList, 132));
        jj1.put("otherNameInitial", findSubjAnswer(subj_answerList, 133));
        jj2.put("surname", findSubjAnswer(subj_answerList, 135));
        jj2.put("givenName", findSubjAnswer(subj_answerList, 136));
        jj2.put("otherNameInitial", findSubjAnswer(subj_answerList, 137));
        jj3.put("surname", findSubjAnswer(subj_answerList, 138));
        jj3.put("givenName", findSubjAnswer(subj_answerList, 139));
        jj3.put("otherNameInitial", findSubjAnswer(subj_answerList, 140));
        jsonArray.put(jj1);
        jsonArray.put(jj2);
        jsonArray.put(jj3);
        return jsonArray;
    }

    /**
     * Builds a one-element identification array for form part 3 subjects; identifier names with no
     * match in identifiers become fixed code 3 with the raw text as identifierTypeOther.
     */
    private JSONArray getIdentiSubj3(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 24);
        Integer type = getFinCodeSubj(identifier, "identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 3);
                jsonObject.put("identifierTypeOther", identifier);
            } else {
                jsonObject.put("identifierTypeCode", type);
            }
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 25));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(26, "countries", subj_answerList));
        // The jurisdiction state is read from answer 59, not from the run 24 to 26 used for the
        // other identification fields.
        String stand = getStandSubj(59, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 59));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    private JSONArray getIdentiSubj5(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 96);
        Integer type = getFinCodeSubj(identifier, "identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 3);
                jsonObject.put("identifierTypeOther", identifier);
            } else {
                jsonObject.put("identifierTypeCode", type);
            }
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 97));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(98, "countries", subj_answerList));
        String stand = getStandSubj(99, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 99));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Groups the employer's name, address and phone for form part 5 subjects into one object; the
     * phone and extension use ids 209 and 210, outside the 101 to 110 range of the other employer
     * fields.
     */
    private JSONObject getEmployeeSubj5(List<Answer> subj_answerList) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", findSubjAnswer(subj_answerList, 101));
        jsonObject.put("addressTypeCode", 1);
        jsonObject.put("address", getEmpAddressSubj5(subj_answerList));
        //To telephoneNumber
        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 209));
        //to extensionNumber
        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 210));
        return jsonObject;
    }

    /**
     * Entity identification for form part 4 subjects, mapped through en_identifiers; a name with
     * no match becomes fixed code 7 with the raw text.
     */
    private JSONArray getIdentiSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 48);
        Integer type = getFinCodeSubj(identifier, "en_identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 7);
                jsonObject.put("identifierTypeOther", identifier);
            } else {
                jsonObject.put("identifierTypeCode", type);
            }
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 49));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(50, "countries", subj_answerList));
        String stand = getStandSubj(51, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 51));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    private JSONArray getIdentiSubj6(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 128);
        Integer type = getFinCodeSubj(identifier, "en_identifiers");
        if (type != null) {
            if (type == 0) {
                jsonObject.put("identifierTypeCode", 7);
                jsonObject.put("identifierTypeOther", identifier);
            } else {
                jsonObject.put("identifierTypeCode", type);
            }
        }
        jsonObject.put("number", findSubjAnswer(subj_answerList, 129));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(130, "countries", subj_answerList));
        String stand = getStandSubj(131, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 131));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Builds a form part 3 subject's address from answers 13 to 21; the state follows the same
     * rule as in the registration builders, and a matched code wins over the name.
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
        String stand = getStandSubj(19, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 19));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 20));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 21));
        return jsonAddress;
    }

    private JSONObject getAddressSubj5(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 85));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 86));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 87));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 88));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 89));
        jsonAddress.put("countryCode", getStandSubj(90, "countries", subj_answerList));
        String stand = getStandSubj(91, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 91));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 92));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 93));
        return jsonAddress;
    }

    private JSONObject getEmpAddressSubj5(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 102));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 103));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 104));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 105));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 106));
        jsonAddress.put("countryCode", getStandSubj(107, "countries", subj_answerList));
        String stand = getStandSubj(108, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 108));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 109));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 110));
        return jsonAddress;
    }

    private JSONObject getAddressSubj4(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 37));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 38));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 39));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 40));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 41));
        jsonAddress.put("countryCode", getStandSubj(42, "countries", subj_answerList));
        String stand = getStandSubj(43, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 43));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 44));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 45));
        return jsonAddress;
    }

    private JSONObject getAddressSubj6(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);
        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 117));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 118));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 119));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 120));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 121));
        jsonAddress.put("countryCode", getStandSubj(122, "countries", subj_answerList));
        String stand = getStandSubj(123, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 123));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }
        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 124));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 125));
        return jsonAddress;
    }

    /**
     * Returns the first answer with this id from a subject's own list, turning an empty answer
     * into null so that put leaves the key out; a missing id also gives null.
     */
    private String findSubjAnswer(List<Answer> subj_answerList, int form_id) {
        for (Answer answer : subj_answerList) {
            if (answer.getForm_id() == form_id) {
                if (answer.getAnswer().isEmpty()) {
                    return null;
                }
                return answer.getAnswer();
            }
        }
        return null;
    }

    /**
     * Report-level fields: two fixed type codes, the entity ids read at construction, the report's
     * reference, and the activity sector read from the page at the cursor.
     */
    private JSONObject makeReportDetails() {
        JSONObject report_details = new JSONObject();
        report_details.put("reportTypeCode", 102);
        report_details.put("submitTypeCode", 1);
        report_details.put("reportingEntityNumber", reporting_entity_id);
        report_details.put("submittingReportingEntityNumber", submit_id);
        report_details.put("reportingEntityReportReference", report.getReference());
        report_details.put("activitySectorCode", getFinCode(640, "activities"));
        report_details.put("reportingEntityContactId", contact_id);
        // The directive code is added only when the report reference contains this marker text;
        // otherwise the key is absent.
        if (report.getReference().contains("IR2020")) {
            report_details.put("ministerialDirectiveCode", "IR2020");
        }
        return report_details;
    }

    /**
     * Reads the answer with this id from the page at page_order, so the result depends on where
     * the caller has moved the cursor; empty answers count as unanswered and come back as null.
     */
    private String findAnswer(int form_id) {
        // An id of 0 is treated as no question and short-circuits to null without touching
        // answerList.
        if (form_id == 0) {
            return null;
        }
        // Only the first answer with a matching id on the page is considered.
        for (Answer answer : answerList.get(page_order).getAnswerList()) {
            if (answer.getForm_id() == form_id) {
                if (answer.getAnswer().isEmpty()) {
                    return null;
                }
                return answer.getAnswer();
            }
        }
        return null;
    }

    /**
     * Three-way check: null when unanswered, so that put removes the key, true only for exactly
     * "Yes", and false for any other text, including "yes".
     */
    private Boolean checkAnswer(int form_id) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        return answer.equals("Yes");
    }

    /**
     * Same as checkAnswer but unanswered means false, for indicators that must always be present
     * and for deciding whether to consume follow-on pages.
     */
    private boolean checkAnswerNonNull(int form_id) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return false;
        }
        return answer.equals("Yes");
    }

    /**
     * Subject-list version of checkAnswerNonNull: missing or empty gives false, and only exactly
     * "Yes" gives true.
     */
    private boolean checkAnswerSubj(List<Answer> subj_answerList, int form_id) {
        String answer = findSubjAnswer(subj_answerList, form_id);
        if (answer == null) {
            return false;
        }
        return answer.equals("Yes");
    }

    /**
     * Keeps the part before the first " - ", so "ABC - Some name" gives "ABC"; text without that
     * separator is returned whole.
     */
    private String getCurrencyCode(int form_id) {
        String currency = findAnswer(form_id);
        if (currency == null) {
            return null;
        }
        return currency.split(" - ")[0];
    }

    /**
     * Maps the answer at the cursor to its numeric code in the given table: null when unanswered,
     * the row's fin_code when the name matches, and 0 when no row matches or the query fails.
     * Callers treat 0 as the "other" case.
     */
    private Integer getFinCode(int form_id, String table) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("fin_code"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 1, null, 0, true);
            if (rs.next()) {
                return rs.getInt("fin_code");
            }
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        // Reached on no match or after a logged failure; a matched row whose fin_code is SQL NULL
        // also reads as 0 through JDBC's getInt.
        return 0;
    }

    /**
     * Same mapping as getFinCode, but for an answer already taken from a subject list rather than
     * from the page at the cursor.
     */
    private Integer getFinCodeSubj(String answer, String table) {
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("fin_code"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            if (rs.next()) {
                return rs.getInt("fin_code");
            }
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return 0;
    }

    /**
     * Maps the answer at the cursor to the table's stand code: null when unanswered, "" when no
     * row matches or the query fails, otherwise the code. Callers rely on "" to switch to the
     * free-text "Other" branch.
     */
    private String getStand(int form_id, String table) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            String stand;
            if (rs.next()) {
                stand = rs.getString("stand");
            } else {
                stand = "";
            }
            rs.close();
            return stand;
        } catch (Exception e) {
            Logger.log(true, e);
            return "";
        }
    }

    /**
     * Same lookup for an answer passed in directly, used for contact answers; it differs from the
     * other overload only in returning null instead of "" when the query fails.
     */
    private String getStand(String answer, String table) {
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            String stand;
            if (rs.next()) {
                stand = rs.getString("stand");
            } else {
                stand = "";
            }
            rs.close();
            return stand;
        } catch (Exception e) {
            Logger.log(true, e);
            return null;
        }
    }

    /**
     * Normalises a money amount from the page at the cursor: commas are stripped and a single
     * digit after the point is padded, so "1,234.5" becomes "1234.50", while "12.345" and "7" are
     * returned unchanged.
     */
    private String getAmount(int form_id) {
        String value = findAnswer(form_id);
        if (value == null || value.isEmpty()) {
            return null;
        }
        value = value.replace(",", "");
        int idx = value.indexOf('.');
        // Pads only when the point is second-to-last, meaning exactly one decimal digit follows
        // it.
        if (idx != -1 && idx == value.length() - 2) {
            value += "0";
        }
        return value;
    }

    /**
     * Subject-list stand lookup: unlike getStand, no matching row and a failed query both give
     * null, the same as unanswered, so callers cannot tell those cases apart.
     */
    private String getStandSubj(int form_id, String table, List<Answer> subj_answer) {
        String answer = findSubjAnswer(subj_answer, form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"),
                    List.of(new WhereSQL(DBHandler.name_field + "=", answer)), null, 0, null, 0, true);
            if (rs.next()) {
                return rs.getString("stand");
            }
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Reads the reporting entity, location and contact ids from the settings row with id 1; if the
     * row is absent or the query fails, the ids stay at their defaults.
     */
    private void getRequiredID() {
        try {
            ResultSet rs = DBHandler.select("userinformations",
                    List.of("reporting_entity", "submit_entity", "location_id", "contact_id"),
                    List.of(new WhereSQL("id=", 1)), null, 1, null, 0, true);
            if (rs.next()) {
                reporting_entity_id = Container.parseInt(rs.getString("reporting_entity"));
                location_id = rs.getString("location_id");
                contact_id = Container.parseInt(rs.getString("contact_id"));
                // The submitting entity number is always the same as the reporting entity number.
                submit_id = reporting_entity_id;
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Returns the live result object; it is empty until makeList has run, and changes made by the
     * caller show up in it.
     */
    public JSONObject getResult() {
        return this.mainList;
    }

    /**
     * Applies the same comma stripping and one-decimal padding as getAmount to an exchange rate,
     * for example "1.5" becomes "1.50"; a missing or blank rate gives null, so the key is left
     * out.
     */
    private String makeRate(String rate) {
        if (rate == null || rate.isEmpty()) {
            return null;
        }
        rate = rate.replace(",", "");
        int idx = rate.indexOf('.');
        if (idx != -1 && idx == rate.length() - 2) {
            rate += "0";
        }
        return rate;
    }

}
