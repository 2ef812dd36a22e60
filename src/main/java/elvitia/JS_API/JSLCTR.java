/*
 * Builds the JSON body of a large cash transaction report from the report's answered pages, in
 * three parts: report details, subject definitions and a single transaction. The constructor loads
 * the pages, with their answers and subjects, and reads entity, contact and location ids from a
 * userinformations row. getResult returns an empty object until makeList has run. Most builders
 * read answers through findAnswer, which looks only at the page under the shared cursor
 * page_order. So the builders walk the pages in a fixed order: report details on page 0,
 * transaction details on page 1, then starting and completing actions, each consuming its nested
 * pages by form part. Dropdown answers become codes by looking up their text by name in database
 * tables, as a fin_code or a stand value.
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
import java.util.List;

import javafx.util.Pair;

/**
 * JSON output for Structure of list of large cash transaction reports
 */
public class JSLCTR {

    /**
     * Result document; makeList fills it and getResult hands it out.
     */
    final JSONObject mainList;
    /**
     * Report pages in their stored order. Position matters because builders walk this list with
     * page_order and read answers only from the page it points at.
     */
    final List<ReportPage> answerList;
    final elvitia.model.Report report;
    /**
     * Shared cursor into answerList. findAnswer reads only answerList.get(page_order), so each
     * builder sets or advances it before reading. It starts at 0, which is the page
     * makeReportDetails reads.
     */
    int page_order = 0;
    /**
     * These ids come from the userinformations row with id 1 in getRequiredID; if that row is
     * missing they keep 0 and null.
     */
    int contact_id;
    int reporting_entity_id;
    int submit_id;
    String location_id;

    /**
     * Loads the pages and ids but builds nothing; makeList must run before getResult has content.
     */
    public JSLCTR(Report report) {
        this.report = report;
        this.mainList = new JSONObject();
        answerList = CommonFunctions.getAnswerPagesSubjs(report.getId());
        getRequiredID();
    }

    /**
     * The order of the three puts matters. makeReportDetails relies on page_order still being 0,
     * and makeTransactions then moves it to 1, 2 and onward. Calling this again would read report
     * details from whatever page the cursor last reached.
     */
    public void makeList() {
        mainList.put("reportDetails", makeReportDetails());
        mainList.put("definitions", makeDefinitions());
        mainList.put("transactions", makeTransactions());
    }

    /**
     * Emits exactly one transaction object. Its values are evaluated in put order: getTransDetails
     * puts the cursor on page 1, getStartingActions restarts at page 2, and getCompletingActions
     * begins where the starting-action walk stopped.
     */
    private JSONArray makeTransactions() {
        JSONArray transactions = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // Taken from userinformations, not from the report's answers; a null value leaves the key
        // out.
        jsonObject.put("reportingEntityLocationId", location_id);
        jsonObject.put("largeCashTransactionDetails", getTransDetails());
        jsonObject.put("startingActions", getStartingActions());
        jsonObject.put("completingActions", getCompletingActions());
        transactions.put(jsonObject);
        return transactions;
    }

    /**
     * Scans from the cursor left by getStartingActions for form part 22 pages. Each one yields an
     * entry with details read from that page, then consumes the involvement pages (form part 23)
     * and beneficiary pages (form part 7) that directly follow it. The index i still visits the
     * consumed pages, but skips them because their form part is not 22.
     */
    private JSONArray getCompletingActions() {
        JSONArray finalArray = new JSONArray();
        for (int i = page_order; i < answerList.size(); i++) {
            ReportPage reportPage = answerList.get(i);
            if (reportPage.getForm_part() == 22) {//completing action
                // Point the cursor at this page so that findAnswer and getCompHolder read its
                // answers and subjects.
                page_order = i;
                JSONObject json_main = new JSONObject();
                JSONObject json_det = new JSONObject();
                // getFinCode gives null when 538 is unanswered, and then no key is written. It
                // gives 0 when the text is not in dispositions2, which is sent as code 11 with the
                // free text; otherwise it gives the table's fin_code.
                Integer dispose = getFinCode(538, "dispositions2");
                if (dispose != null) {
                    if (dispose == 0) {
                        json_det.put("dispositionCode", 11);
                        json_det.put("dispositionOther", findAnswer(538));
                    } else {
                        json_det.put("dispositionCode", dispose);
                    }
                }
                String amount = getAmount(539);
                json_det.put("amount", amount);

                String currency_code = getCurrencyCode(540);
                json_det.put("currencyCode", currency_code);

                // When 539 is empty, the Canadian dollar value from 541 is written instead; when
                // 539 is given, 541 is not read at all.
                if (amount == null) {
                    json_det.put("valueInCanadianDollars", getAmount(541));
                }
                json_det.put("exchangeRate", makeRate(findAnswer(542)));
                json_det.put("referenceNumber", findAnswer(543));
                json_det.put("referenceNumberOtherRelatedNumber", findAnswer(544));

                // True only for the exact text "Yes"; the same flag decides below whether
                // involvement pages are consumed.
                Boolean has_involve = checkAnswerNonNull(551);
                json_det.put("involvementIndicator", has_involve);

                // getStand returns the raw answer and its stand from virtualcurrencies. A null
                // stand means 555 was unanswered, so nothing is written. An empty stand means no
                // row matched or the lookup failed, which gives "OTH" with the raw text. Otherwise
                // the stand itself is the code.
                Pair<String, String> virt_currnty = getStand(555, "virtualcurrencies");
                if (virt_currnty.getValue() != null) {
                    if (virt_currnty.getValue().isEmpty()) {
                        json_det.put("virtualCurrencyTypeCode", "OTH");
                        json_det.put("virtualCurrencyTypeOther", virt_currnty.getKey());
                    } else {
                        json_det.put("virtualCurrencyTypeCode", virt_currnty.getValue());
                    }
                }
                // Must run before page_order++ below: getCompHolder collects holder subjects from
                // the page at the cursor, which here is still this completing action page.
                json_det.put("account", getCompAccount());
                json_main.put("details", json_det);
                // Move past the completing action page so that the nested builders start on the
                // page after it.
                page_order++;

                // Without "Yes" the involvement pages are not consumed. A form part 23 page right
                // after this one would then stop getCompBenef at once, leaving no beneficiaries.
                if (has_involve) {
                    json_main.put("involvements", getCompInvolve());
                } else {
                    json_main.put("involvements", new JSONArray());
                }

                // Beneficiaries are consumed in every case, but only from pages that directly
                // follow the involvement pages.
                json_main.put("beneficiaries", getCompBenef());
                finalArray.put(json_main);
            }
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 7 pages from the cursor and stops at the first page of
     * another part or at the end of the list, leaving the cursor there. Each subject with rpFormID
     * 608 on a page gives one entry. Its details come through findAnswer from that same page, so
     * two such subjects on one page get identical details.
     */
    private JSONArray getCompBenef() {
        JSONArray finalArray = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 7) {//for each beneficiary page
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 608) {//searching for beneficiary subject
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    // typeCode and refId repeat the subject's form part and ref id, the same
                    // fields makeDefinitions writes for that subject.
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    JSONObject js_details = new JSONObject();
                    js_details.put("clientNumber", findAnswer(613));
                    js_details.put("emailAddress", findAnswer(614));
                    Integer relation = getFinCode(615, "relationships");
                    if (relation != null) {
                        if (relation == 0) {
                            js_details.put("relationshipOfConductorCode", 9);
                            js_details.put("relationshipOfConductorOther", findAnswer(615));
                        } else {
                            js_details.put("relationshipOfConductorCode", relation);
                        }
                    }
                    jsonObject.put("details", js_details);

                    finalArray.put(jsonObject);
                }
            }
            page_order++;
        }
        return finalArray;
    }

    /**
     * Same page-consuming pattern as getCompBenef, for form part 23 pages and subjects with
     * rpFormID 617; answers 552 to 554 are read from each involvement page.
     */
    private JSONArray getCompInvolve() {
        JSONArray finalArray = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 23) {//for each involvement page
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 617) {//searching for involvement subject
                    Subject subject = subjectListPair.getKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeCode", subject.getForm_part());
                    jsonObject.put("refId", subject.getRef_id());

                    JSONObject js_details = new JSONObject();
                    js_details.put("accountNumber", findAnswer(552));
                    js_details.put("policyNumber", findAnswer(553));
                    js_details.put("identifyingNumber", findAnswer(554));
                    jsonObject.put("details", js_details);

                    finalArray.put(jsonObject);
                }
            }
            page_order++;
        }
        return finalArray;
    }

    /**
     * Reads the account fields from the completing action page at the cursor. An account type not
     * found in accounttypes becomes typeCode 4, with the free text in typeOther.
     */
    private JSONObject getCompAccount() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("financialInstitutionNumber", findAnswer(545));
        jsonObject.put("branchNumber", findAnswer(546));
        jsonObject.put("number", findAnswer(547));

        Integer account_type = getFinCode(549, "accounttypes");
        if (account_type != null) {
            if (account_type == 0) {
                jsonObject.put("typeCode", 4);
                jsonObject.put("typeOther", findAnswer(549));
            } else {
                jsonObject.put("typeCode", account_type);
            }
        }
        jsonObject.put("currencyCode", getCurrencyCode(550));
        jsonObject.put("dateOpened", findAnswer(548));


        jsonObject.put("holders", getCompHolder());
        return jsonObject;
    }

    /**
     * Lists every subject with rpFormID 864 on the current page as a typeCode and refId reference.
     * It reads the page's subject list, not its answers, and adds no details.
     */
    private JSONArray getCompHolder() {
        JSONArray finalArray = new JSONArray();
        for (Pair<Subject, List<Answer>> pair : answerList.get(page_order).getSubj_list()) {
            if (pair.getKey().getRpFormID() == 864) {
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
     * Always restarts at page 2, after the report details and transaction details pages. Each form
     * part 18 page becomes one starting action with details from that page. The cursor then moves
     * past it, optional source-of-cash pages are consumed, and conductors are collected from the
     * pages that follow.
     */
    private JSONArray getStartingActions() {
        page_order = 2;
        JSONArray finalArray = new JSONArray();
        for (int i = page_order; i < answerList.size(); i++) {
            ReportPage reportPage = answerList.get(i);
            if (reportPage.getForm_part() == 18) {//starting action
                // Set the cursor here so that answers 521 to 525 come from this page.
                page_order = i;
                JSONObject jsonObject = new JSONObject();
                JSONObject details = new JSONObject();
                details.put("amount", getAmount(521));
                details.put("currencyCode", getCurrencyCode(522));
                details.put("howCashObtained", findAnswer(523));

                Boolean has_source = checkAnswerNonNull(524);
                details.put("sourceOfCashIndicator", has_source);

                Boolean business = checkAnswerNonNull(525);
                details.put("depositToBusinessAccountIndicator", business);
                jsonObject.put("details", details);

                // Advance before the nested builders so that they begin on the following page.
                page_order++;
                // Source pages are consumed only when 524 is "Yes". Otherwise an empty array is
                // written, and a form part 20 page left at the cursor stops the first conductor
                // pass before it reaches any form part 11 page.
                if (has_source) {
                    jsonObject.put("sourcesOfCash", MakeSourceCash());
                }//yes
                else {
                    jsonObject.put("sourcesOfCash", new JSONArray());
                }

                jsonObject.put("conductors", getConductor());

                finalArray.put(jsonObject);
            }
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 20 pages. Each subject with rpFormID 611 gives one entry,
     * with details 532 to 534 read from that same page. The cursor is left on the first page of
     * another part.
     */
    private JSONArray MakeSourceCash() {
        JSONArray jsonArray_source = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 20) {//source of cash
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 611) {//searching for source of cash subject
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_source = new JSONObject();
                    json_source.put("typeCode", subject.getForm_part());
                    json_source.put("refId", subject.getRef_id());
                    JSONObject json_det = new JSONObject();
                    json_det.put("accountNumber", findAnswer(532));
                    json_det.put("policyNumber", findAnswer(533));
                    json_det.put("identifyingNumber", findAnswer(534));
                    json_source.put("details", json_det);
                    jsonArray_source.put(json_source);
                }
            }
            page_order++;
        }
        return jsonArray_source;
    }

    /**
     * Collects conductors in two passes. The first walks only the consecutive form part 11 pages
     * starting at the cursor. The second scans every remaining page to the end of the list for
     * form part 21 pages. Either kind may be followed by its own on-behalf-of pages, which
     * getOnBehalf consumes.
     */
    private JSONArray getConductor() {
        JSONArray finalArray = new JSONArray();
        // The update i = page_order lets the loop jump over on-behalf pages consumed inside the
        // body instead of stepping by one. The loop ends at the first page whose form part is not
        // 11.
        for (int i = page_order; i < answerList.size() && answerList.get(i).getForm_part() == 11; i = page_order) {//conductor there may be several pages
            if (answerList.get(i).getForm_part() == 11) {
                // Remembered so that a page holding no 609 subject is stepped past below; without
                // that step neither i nor page_order would move, and the loop would not end.
                int curr_page = page_order;
                for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(i).getSubj_list()) {
                    if (subjectListPair.getKey().getRpFormID() == 609) {//conductor
                        // Resume point after this conductor: the later of the cursor and the page
                        // after i. Example: conductor page 3 is followed by on-behalf pages 4 and
                        // 5 and another conductor page 6. next_page is 4 and answers are read with
                        // the cursor at 3. The cursor is then set to 4, getOnBehalf consumes pages
                        // 4 and 5 and leaves it at 6, and the loop continues with i = 6.
                        int next_page = Math.max(page_order, i + 1);
                        // Point the cursor back at the conductor page, since an earlier conductor
                        // on the same page may have moved it past its on-behalf pages. All 609
                        // subjects on one page therefore share answers 526 to 528.
                        page_order = i;
                        Subject subject = subjectListPair.getKey();

                        JSONObject json_conductor = new JSONObject();
                        json_conductor.put("typeCode", subject.getForm_part());
                        json_conductor.put("refId", subject.getRef_id());

                        JSONObject js_conduct_det = new JSONObject();
                        js_conduct_det.put("clientNumber", findAnswer(526));
                        js_conduct_det.put("emailAddress", findAnswer(527));

                        Boolean has_behalf = checkAnswerNonNull(528);
                        js_conduct_det.put("onBehalfOfIndicator", has_behalf);
                        json_conductor.put("details", js_conduct_det);

                        // Restore the resume point so that getOnBehalf starts after the conductor
                        // page, or after pages already consumed for an earlier conductor on it.
                        page_order = next_page;
                        if (has_behalf) {
                            json_conductor.put("onBehalfOfs", getOnBehalf());
                        }//yes
                        else {
                            json_conductor.put("onBehalfOfs", new JSONArray());
                        }
                        finalArray.put(json_conductor);
                    }
                }
                if (page_order == curr_page) {
                    page_order++;
                }
            }
        }
        // Unlike the first pass, this loop does not stop at a page of another form part: it visits
        // all later pages and acts only on form part 21. Pages consumed inside the body are still
        // visited by i, but their form part is 19, so they are skipped.
        for (int i = page_order; i < answerList.size(); i++) {//third party deemed conductor there may be several pages
            if (answerList.get(i).getForm_part() == 21) {
                int curr_page = page_order;
                for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(i).getSubj_list()) {
                    if (subjectListPair.getKey().getRpFormID() == 612) {//third party deemed conductor
                        Subject subject = subjectListPair.getKey();

                        JSONObject json_conductor = new JSONObject();
                        json_conductor.put("typeCode", subject.getForm_part());
                        json_conductor.put("refId", subject.getRef_id());

                        JSONObject js_conduct_det = new JSONObject();
                        // Answers 535 to 537 are read from the page at page_order, which is this
                        // page i when the form part 21 page directly follows the pages consumed so
                        // far.
                        js_conduct_det.put("clientNumber", findAnswer(535));
                        js_conduct_det.put("emailAddress", findAnswer(536));

                        Boolean has_behalf = checkAnswerNonNull(537);
                        js_conduct_det.put("onBehalfOfIndicator", has_behalf);
                        json_conductor.put("details", js_conduct_det);

                        // Each 612 subject found moves the cursor on by one page before its
                        // on-behalf pages are consumed.
                        page_order++;
                        if (has_behalf) {
                            json_conductor.put("onBehalfOfs", getOnBehalf());
                        }//yes
                        else {
                            json_conductor.put("onBehalfOfs", new JSONArray());
                        }
                        finalArray.put(json_conductor);
                    }
                }
                if (page_order == curr_page) {
                    page_order++;
                }
            }
        }
        return finalArray;
    }

    /**
     * Consumes consecutive form part 19 pages from the cursor. Each subject with rpFormID 610
     * yields an entry whose details come from that page. A relationship not found in relationships
     * is sent as code 9, with the text in relationshipOfConductorOther.
     */
    private JSONArray getOnBehalf() {
        JSONArray array_behalf = new JSONArray();
        while (page_order < answerList.size() && answerList.get(page_order).getForm_part() == 19) {//on behalf of
            for (Pair<Subject, List<Answer>> subjectListPair : answerList.get(page_order).getSubj_list()) {
                if (subjectListPair.getKey().getRpFormID() == 610) {//searching for on behalf of subject
                    Subject subject = subjectListPair.getKey();
                    JSONObject json_behalf = new JSONObject();
                    json_behalf.put("typeCode", subject.getForm_part());
                    json_behalf.put("refId", subject.getRef_id());

                    JSONObject behalf_det = new JSONObject();
                    behalf_det.put("clientNumber", findAnswer(529));
                    behalf_det.put("emailAddress", findAnswer(530));
                    Integer behalf_relation = getFinCode(531, "relationships");
                    if (behalf_relation != null) {
                        if (behalf_relation == 0) {
                            behalf_det.put("relationshipOfConductorCode", 9);
                            behalf_det.put("relationshipOfConductorOther", findAnswer(531));
                        } else {
                            behalf_det.put("relationshipOfConductorCode", behalf_relation);
                        }
                    }
                    json_behalf.put("details", behalf_det);

                    array_behalf.put(json_behalf);
                }
            }
            page_order++;
        }
        return array_behalf;
    }

    /**
     * Reads the transaction details from page 1, the page after the report details page, and
     * leaves the cursor there for getStartingActions to reset.
     */
    private JSONObject getTransDetails() {
        page_order = 1;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("thresholdIndicator", checkAnswerNonNull(507));
        String date = findAnswer(508);
        if (date != null) {
            // The date is written only when 509 is answered, and the stand from timezones is
            // appended directly. With date D and stand Z the value is D followed by Z. If 509 is
            // answered but not found in the table, the stand is empty and the date goes out with
            // no suffix.
            String value = getStand(509, "timezones").getValue();
            if (value != null) {
                jsonObject.put("dateTimeOfTransaction", date + value);
            }
        }
        // Text not found in transactionmethods gives 0, which is sent as methodCode 7 with the
        // text in methodOther.
        Integer methodeCode = getFinCode(512, "transactionmethods");
        if (methodeCode != null) {
            if (methodeCode == 0) {//Other
                jsonObject.put("methodCode", 7);
                jsonObject.put("methodOther", findAnswer(512));
            } else {
                jsonObject.put("methodCode", methodeCode);
            }
        }
        String date_post = findAnswer(510);
        String time_post = findAnswer(656);
        String timezone = getStand(511, "timezones").getValue();
        // Posting date and time are joined with "T" and then the timezone stand; if any of the
        // three answers is missing, the key is left out. A timezone not found in the table gives
        // an empty stand, which still passes this check.
        if (date_post != null && time_post != null && timezone != null) {
            jsonObject.put("dateTimeOfPosting", date_post + "T" + time_post + timezone);
        }
        jsonObject.put("reportingEntityTransactionReference", findAnswer(506));
        jsonObject.put("purpose", findAnswer(513));
        return jsonObject;
    }

    /**
     * Emits one definition for each subject on each page, independent of page_order. Fields come
     * from each subject's own answer list through findSubjAnswer. Only form parts 1 to 4 add
     * fields; any other form part yields just typeCode and refId.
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

                switch (subject.getForm_part()) {
                    case 1 -> {//PERSON NAME ONLY
                        jsonObject.put("givenName", findSubjAnswer(subj_answerList, 1));
                        jsonObject.put("otherNameInitial", findSubjAnswer(subj_answerList, 2));
                        jsonObject.put("surname", findSubjAnswer(subj_answerList, 3));
                    }
                    case 2 -> {//ENTITY NAME ONLY
                        jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 4));
                    }
                    case 3 -> {//PERSON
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
                        jsonObject.put("addressTypeCode", 1);//always
                        jsonObject.put("address", getAddressSubj3(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj3(subj_answerList));
                    }
                    case 4 -> {//ENTITY
                        jsonObject.put("nameOfEntity", findSubjAnswer(subj_answerList, 28));
                        jsonObject.put("telephoneNumber", findSubjAnswer(subj_answerList, 46));
                        jsonObject.put("extensionNumber", findSubjAnswer(subj_answerList, 47));
                        jsonObject.put("natureOfPrincipalBusiness", findSubjAnswer(subj_answerList, 29));
                        jsonObject.put("addressTypeCode", 1);//always
                        jsonObject.put("address", getAddressSubj4(subj_answerList));
                        jsonObject.put("identifications", getIdentiSubj4(subj_answerList));
                        jsonObject.put("authorizedPersons", getAuthorizedSubj4(subj_answerList));
                        // Registrations are listed only when answer 30 is exactly "Yes"; the
                        // indicator itself is always written.
                        boolean flag = checkAnswerSubj(subj_answerList, 30);
                        jsonObject.put("registrationIncorporationIndicator", flag);
                        if (flag) {
                            jsonObject.put("registrationsIncorporations", getRegisterSubj4(subj_answerList));
                        }
                    }
                }
                definitions.put(jsonObject);
            }
        }
        return definitions;
    }

    /**
     * Builds a one-element array. typeCode comes from en_type using the raw text of answer 76, and
     * is 0 when that text is not found. The province or state is sent as a code when the states
     * table has a non-empty stand for it, as a name when the stand is empty, and not at all when
     * unanswered or not found.
     */
    private JSONArray getRegisterSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("typeCode", getFinCodeSubj(findSubjAnswer(subj_answerList, 76), "en_type"));
        jsonObject.put("number", findSubjAnswer(subj_answerList, 31));
        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(32, "countries", subj_answerList));

        String stand = getStandSubj(33, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {//other
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 33));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Always returns three objects, one for each fixed group of name answers (54, 52, 53; 70 to
     * 72; 73 to 75). org.json drops a key whose value is null, so a person with no answers becomes
     * an empty object rather than being left out.
     */
    private JSONArray getAuthorizedSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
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
     * One identification built from answers 24 to 26 and 59. An identifier type not in identifiers
     * is sent as code 3 with the raw text in identifierTypeOther.
     */
    private JSONArray getIdentiSubj3(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        String identifier = findSubjAnswer(subj_answerList, 24);

        Integer type = getFinCodeSubj(identifier, "identifiers");
        if (type != null) {
            if (type == 0) {//Other
                jsonObject.put("identifierTypeCode", 3);
                jsonObject.put("identifierTypeOther", identifier);
            } else {
                jsonObject.put("identifierTypeCode", type);
            }
        }

        jsonObject.put("number", findSubjAnswer(subj_answerList, 25));

        jsonObject.put("jurisdictionOfIssueCountryCode", getStandSubj(26, "countries", subj_answerList));

        String stand = getStandSubj(59, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {//other
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 59));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }

        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Entity counterpart of getIdentiSubj3, using answers 48 to 51, the en_identifiers table and
     * code 7 for an unlisted type.
     */
    private JSONArray getIdentiSubj4(List<Answer> subj_answerList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String identifier = findSubjAnswer(subj_answerList, 48);
        Integer type = getFinCodeSubj(identifier, "en_identifiers");
        if (type != null) {
            if (type == 0) {//Other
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
            if (stand.isEmpty()) {//other
                jsonObject.put("jurisdictionOfIssueProvinceStateName", findSubjAnswer(subj_answerList, 51));
            } else {
                jsonObject.put("jurisdictionOfIssueProvinceStateCode", stand);
            }
        }
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Person address from answers 13 to 21. The province or state follows the same code, name or
     * absent rule as in getRegisterSubj4.
     */
    private JSONObject getAddressSubj3(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);//always

        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 13));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 14));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 15));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 16));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 17));

        jsonAddress.put("countryCode", getStandSubj(18, "countries", subj_answerList));
        String stand = getStandSubj(19, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {//other
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 19));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }

        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 20));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 21));

        return jsonAddress;
    }

    /**
     * Entity address with the same layout and rules, from answers 37 to 45.
     */
    private JSONObject getAddressSubj4(List<Answer> subj_answerList) {
        JSONObject jsonAddress = new JSONObject();
        jsonAddress.put("typeCode", 1);//always

        jsonAddress.put("unitNumber", findSubjAnswer(subj_answerList, 37));
        jsonAddress.put("buildingNumber", findSubjAnswer(subj_answerList, 38));
        jsonAddress.put("streetAddress", findSubjAnswer(subj_answerList, 39));
        jsonAddress.put("city", findSubjAnswer(subj_answerList, 40));
        jsonAddress.put("district", findSubjAnswer(subj_answerList, 41));

        jsonAddress.put("countryCode", getStandSubj(42, "countries", subj_answerList));
        String stand = getStandSubj(43, "states", subj_answerList);
        if (stand != null) {
            if (stand.isEmpty()) {//other
                jsonAddress.put("provinceStateName", findSubjAnswer(subj_answerList, 43));
            } else {
                jsonAddress.put("provinceStateCode", stand);
            }
        }

        jsonAddress.put("subProvinceSubLocality", findSubjAnswer(subj_answerList, 44));
        jsonAddress.put("postalZipCode", findSubjAnswer(subj_answerList, 45));
        return jsonAddress;
    }

    /**
     * Returns the first answer with the given form id in the subject's own list. It returns null
     * when there is none or its text is empty, so callers cannot tell an empty answer from a
     * missing one.
     */
    private String findSubjAnswer(List<Answer> subj_answerList, int form_id) {
        for (Answer answer : subj_answerList) {
            if (answer.getForm_id() == form_id) {
                if (answer.getAnswer().isEmpty()) {
                    return null;
                } else {
                    return answer.getAnswer();
                }
            }
        }
        return null;
    }

    /**
     * Reads from the page at page_order, which is page 0 when called from makeList. The report
     * type and submit type codes are fixed, and the same userinformations number fills both entity
     * number keys.
     */
    private JSONObject makeReportDetails() {
        JSONObject report_details = new JSONObject();
        report_details.put("reportTypeCode", 106);
        report_details.put("submitTypeCode", 1);
        report_details.put("reportingEntityNumber", reporting_entity_id);
        report_details.put("submittingReportingEntityNumber", reporting_entity_id);
        report_details.put("reportingEntityReportReference", report.getReference());
        report_details.put("activitySectorCode", getFinCode(497, "activities"));
        report_details.put("reportingEntityContactId", contact_id);

        report_details.put("twentyFourHourRule", get24H());
        // A reference containing "IR2020" gets the directive code here, and get24H then adds no
        // period start or end.
        if (report.getReference().contains("IR2020")) {
            report_details.put("ministerialDirectiveCode", "IR2020");
        }
        return report_details;
    }

    /**
     * Every page-based lookup goes through here. It searches only the answers of the page at
     * page_order and returns the first match, or null when the id is 0, absent or answered with
     * empty text. page_order must be a valid index, since the list access throws past the end.
     * org.json's put drops a key whose value is null, so an unanswered field does not appear in
     * the output.
     */
    private String findAnswer(int form_id) {
        if (form_id == 0) {
            return null;
        }
        for (Answer answer : answerList.get(page_order).getAnswerList()) {
            if (answer.getForm_id() == form_id) {
                if (answer.getAnswer().isEmpty()) {
                    return null;
                } else {
                    return answer.getAnswer();
                }
            }
        }
        return null;
    }

    private Boolean checkAnswer(int form_id) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        return answer.equals("Yes");
    }

    /**
     * Two-valued yes/no: only the exact, case-sensitive text "Yes" is true; missing, empty and any
     * other text are false.
     */
    private boolean checkAnswerNonNull(int form_id) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return false;
        }
        return answer.equals("Yes");
    }

    /**
     * Same yes/no rule, applied to a subject's own answer list instead of the current page.
     */
    private boolean checkAnswerSubj(List<Answer> subj_answerList, int form_id) {
        String answer = findSubjAnswer(subj_answerList, form_id);
        if (answer == null) {
            return false;
        }
        return answer.equals("Yes");
    }

    /**
     * Keeps the text before the first " - ", so "CAD - Canadian dollar" gives "CAD"; text without
     * that separator is returned whole.
     */
    private String getCurrencyCode(int form_id) {
        String currency = findAnswer(form_id);
        if (currency == null) {
            return null;
        }
        return currency.split(" - ")[0];
    }

    /**
     * Maps the answer text on the current page to the fin_code of the table row whose name field
     * equals it. Callers rely on three outcomes: null when unanswered, the fin_code when a row
     * matches, and 0 when no row matches or the query fails, which callers treat as other and pair
     * with the free text. A matching row whose fin_code is SQL NULL also reads as 0, since JDBC
     * getInt returns 0 for NULL.
     */
    private Integer getFinCode(int form_id, String table) {//db table
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("fin_code"), List.of(new WhereSQL(DBHandler.name_field + "=", answer)),
                    null, 1, null, 0, true);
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
     * Like getFinCode, but it takes the answer text itself so it can serve subject answer lists;
     * it has the same null, code and 0 outcomes.
     */
    private Integer getFinCodeSubj(String answer, String table) {//db table
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("fin_code"), List.of(new WhereSQL(DBHandler.name_field + "=", answer)),
                    null, 0, null, 0, true);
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
     * Returns the pair of answer text and stand. Unanswered gives ("", null). Answered gives the
     * text with the table's stand, or with "" when no row matches or the query fails. Callers read
     * null as write nothing and "" as other.
     */
    private Pair<String, String> getStand(int form_id, String table) {
        String answer = findAnswer(form_id);
        if (answer == null || answer.isEmpty()) {
            return new Pair<>("", null);
        }
        String stand = "";
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"), List.of(new WhereSQL(DBHandler.name_field + "=", answer)),
                    null, 0, null, 0, true);
            if (rs.next()) {
                stand = rs.getString("stand");
            }
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return new Pair<>(answer, stand);
    }

    /**
     * Removes commas and pads a single decimal digit: "1,500.5" becomes "1500.50", while "1500"
     * and "1500.25" keep their digits. Padding happens only when the first decimal point is the
     * second-to-last character.
     */
    private String getAmount(int form_id) {
        String value = findAnswer(form_id);
        if (value == null || value.isEmpty()) {
            return null;
        }
        value = value.replace(",", "");
        int idx = value.indexOf('.');
        if (idx != -1) {
            if (idx == value.length() - 2) {
                value += "0";
            }
        }
        return value;
    }

    /**
     * Returns the stand for a subject answer, or null when unanswered, not found or the query
     * fails. Callers get an empty string only when the matching row's stand is itself empty.
     */
    private String getStandSubj(int form_id, String table, List<Answer> subj_answer) {
        String answer = findSubjAnswer(subj_answer, form_id);
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            ResultSet rs = DBHandler.select(table, List.of("stand"), List.of(new WhereSQL(DBHandler.name_field + "=", answer)),
                    null, 0, null, 0, true);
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
     * aggregationTypeCode follows report.getConcatenated(): -1 gives 4, 0 or 1 give 2, 2 or 3 give
     * 1, and any other value gives 3.
     */
    private JSONObject get24H() {
        JSONObject jsonObject = new JSONObject();
        switch (report.getConcatenated()) {//24 hour rule
            case -1 -> jsonObject.put("aggregationTypeCode", 4);
            case 0, 1 -> jsonObject.put("aggregationTypeCode", 2);
            case 2, 3 -> jsonObject.put("aggregationTypeCode", 1);
            default -> jsonObject.put("aggregationTypeCode", 3);
        }
        // Period start and end are added only for references without "IR2020", and only when
        // timezone, start and end are all answered. Each value gets the timezone stand appended.
        if (!report.getReference().contains("IR2020")) {
            String timezone = getStand(486, "timezones").getValue();
            String start = findAnswer(487);
            String end = findAnswer(488);
            if (timezone == null || start == null || end == null) {
                return jsonObject;
            }
            jsonObject.put("periodStart", start + timezone);
            jsonObject.put("periodEnd", end + timezone);
        }
        return jsonObject;
    }

    /**
     * Reads the userinformations row with id 1 and copies the reporting entity number into
     * submit_id. A query error is logged and leaves the fields at their defaults.
     */
    private void getRequiredID() {
        try {
            ResultSet rs = DBHandler.select("userinformations", List.of("reporting_entity", "submit_entity", "location_id", "contact_id"),
                    List.of(new WhereSQL("id=", 1)), null, 1, null, 0, true);
            if (rs.next()) {
                reporting_entity_id = Container.parseInt(rs.getString("reporting_entity"));
                location_id = rs.getString("location_id");
                contact_id = Container.parseInt(rs.getString("contact_id"));
                submit_id = reporting_entity_id;
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    public JSONObject getResult() {
        return mainList;
    }

    /**
     * Same normalisation as getAmount, applied to text already read (answer 542 of the completing
     * action page): "1.3" becomes "1.30", and null or empty gives null.
     */
    private String makeRate(String rate) {
        if (rate == null || rate.isEmpty()) {
            return null;
        }
        rate = rate.replace(",", "");
        int idx = rate.indexOf('.');
        if (idx != -1) {
            if (idx == rate.length() - 2) {
                rate += "0";
            }
        }
        return rate;
    }
}
