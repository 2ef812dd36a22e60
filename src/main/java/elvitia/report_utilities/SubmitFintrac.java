/*
 * Drives a Firefox browser through Selenium to log into the FINTRAC reporting site and enter one
 * stored report, reading every answer from the application database. run does the work on a
 * background thread. login reads the site credentials, signs in, opens a new report of the kind
 * given by the report's form type, and then calls the make* step methods in a fixed order. Each
 * step pulls the answers for one form part through getAnswers, which hands each row to fillForms;
 * subject answers go through fillSubject and getSubjAnswers into fillSubjForms. waitLoading runs
 * between page actions, and the final step saves any rejections shown by the site as a JSON error
 * list on the report.
 */
package elvitia.report_utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.lang.LangLoader;
import elvitia.model.Report;
import elvitia.model.Subject;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Runs on its own thread so the browser session and the many sleeps in waitLoading stay off the
 * JavaFX application thread; progress-bar updates are posted back with Platform.runLater.
 */
public class SubmitFintrac extends Thread {

    /**
     * Report being submitted; it supplies the id, form type, version and progress bar, and
     * receives the status, errors and submitting flag.
     */
    final Report report;
    /**
     * Browser session opened in login and used by every page action after it; it stays null if
     * login returns before the credentials pass their checks.
     */
    WebDriver driver;
    /**
     * Set to true only as the last statement of login, so any early return or exception there
     * leaves it false and run skips the notifications.
     */
    private boolean completed;

    /**
     * Only stores the report; nothing touches the browser or database until start runs run on the
     * new thread.
     */
    public SubmitFintrac(Report report) {
        this.report = report;
    }

    /**
     * We Login to the fintrac site and fill fields according to report form type
     */
    @Override
    public void run() {
        // Shows a localized notice that submission has begun, before any progress is drawn.
        Container.controller.showSnack(LangLoader.texts[427]);
        // The bar is made visible and set to 0.1; each later make* call adds another 0.1, so 0.1
        // plus the nine EFTI or EFTO calls brings it to 1.0.
        Platform.runLater(() -> {
            report.getProgressBar().setPrefHeight(10);
            report.getProgressBar().setProgress(.1);
        });
        //first step is logging into the fintrac site
        try {
            // Any exception thrown by a page action in login, such as a missing element or a
            // waitLoading timeout, lands here and is logged, with completed left false.
            login();
        } catch (Exception e) {
            Logger.log(true, e);
        }
        // On failure the submitting flag is cleared and no message goes out, so the report can be
        // submitted again.
        if (!completed) {
            report.setSubmitting(false);
            return;
        }
        // The same "L"/"SF" message with the report id is sent on each admin channel that is open;
        // a null channel is skipped.
        if (AdminHandler.managerIO != null) {
            AdminHandler.managerIO.new SendMessage("L", "SF", report.getId() + "", null).start();
        }
        if (AdminHandler.officerIO != null) {
            AdminHandler.officerIO.new SendMessage("L", "SF", report.getId() + "", null).start();
        }
        // Records the submission in the home log with the same code and report id used for the
        // admin messages.
        Container.controller.addHomeLog("SF", report.getId() + "", null);
        //once it has been submitted we can make the submitting false
        report.setSubmitting(false);
    }

    /**
     * here we login into the fintrac site
     *
     */
    private void login() {

        String user_name = null;
        String password = null;
        //username and passwords for fintrac site is taken from the database
        try {
            // Credentials come from the userinformations row with id 1; a missing row leaves both
            // values null, so the checks below fail.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `fintracUsername`,`fintracPassword` FROM `userinformations`"
                    + " WHERE `id`=1 limit 1");
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                user_name = rs.getString("fintracUsername");
                password = rs.getString("fintracPassword");
            }
            // A null or empty username shows a message and returns before any browser is opened,
            // leaving completed false; the password check below does the same.
            if (user_name == null || user_name.isEmpty()) {
                //we do not have a valid username
                Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[280]));
                return;
            }
            if (password == null || password.isEmpty()) {
                Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[282]));
                return;
            }
        } catch (Exception e) {
            Logger.log(true, e);
            return;
        }
        // we have valid username and password
        driver = new FirefoxDriver();
        //we navigate to the site
        boolean logged_in = false;
        // logged_in is set to true before the attempt, so the body runs once; any failure while
        // loading the page or typing credentials is logged and login returns with completed false.
        while (!logged_in) {
            try {
                logged_in = true;
                driver.get("https://www6.fintrac-canafe.gc.ca/f2r/secure/");

                /// click element by name
                driver.findElement(By.name("j_username")).sendKeys(user_name);
                driver.findElement(By.name("j_password")).sendKeys(password);
                driver.findElement(By.id("reporting_login_login")).click();
            } catch (Exception e) {
                Logger.log(true, e);
                return;
            }
        }
        //if we are here we have successfully logged in
        //click on report to fintrac
        driver.findElement(By.linkText("Report to FINTRAC")).click();
        // Passing true adds a half-second pause before waiting for the loading mask and the
        // document state, giving the click time to start a page change.
        waitLoading(true);
        //select reporting entity if we have its name
        try {
            // The first entry with the name-definition class is taken as the reporting entity; if
            // the link or entry is missing the error is logged and login returns.
            driver.findElement(By.linkText("Select a reporting entity")).click();
            WebElement org1 = driver.findElement(By.cssSelector(".name-definition.single-definition"));
            if (org1 != null) {
                org1.click();
                waitLoading(true);
            }
        } catch (Exception e) {
            Logger.log(true, e);
            return;
        }

        // Opens the first incomplete task entry, which leads to the page offering one radio option
        // per report kind.
        driver.findElement(By.cssSelector(".incompleteTaskName-definition.single-definition")).click();
        waitLoading(true);
        // The radio buttons are used by position: index 0 for form type 1, 1 for 2, 2 for 3 and 3
        // for 4, so a change in their page order changes which report is created.
        List<WebElement> radios = driver.findElements(By.className("radio-field"));
        // A form type outside 1 to 4 matches no case and falls through to completed = true below
        // without a report being created.
        switch (report.getForm_type())
        {
            case 1:
                // After creating the report, waitLoading(false) checks only the mask and document
                // state, with no pause, before the first step.
                radios.get(0).click();
                driver.findElement(By.cssSelector(".create-button.btn.btn-default.btn-icon-createReport")).click();
                waitLoading(false);
                // Steps 1 to 8 each fill or click one page and then press next page; step 0 only
                // reads the rejections, so it must come last.
                makeEFTI(1, 1);
                makeEFTI(2, 1);
                makeEFTI(3, 1);
                makeEFTI(4, 1);
                makeEFTI(5, 1);
                makeEFTI(6, 1);
                makeEFTI(7, 1);
                makeEFTI(8, 1);
                makeEFTI(0, 1);
                break;
            case 2:
                radios.get(1).click();
                driver.findElement(By.cssSelector(".create-button.btn.btn-default.btn-icon-createReport")).click();
                waitLoading(false);
                makeEFTO(1, 2);
                makeEFTO(2, 2);
                makeEFTO(3, 2);
                makeEFTO(4, 2);
                makeEFTO(5, 2);
                makeEFTO(6, 2);
                makeEFTO(7, 2);
                makeEFTO(8, 2);
                makeEFTO(0, 2);
                break;
            case 3:
                // Third radio button; this report kind is created only after the date field below
                // is filled.
                radios.get(2).click();
                // The earliest transaction date is typed from the report's transaction timestamp
                // exactly as stored.
                driver.findElement(By.xpath("//input[@title='Select report earliest transaction start date or posting date']")).sendKeys(report.getTimestamp_of_transaction());
                driver.findElement(By.cssSelector(".create-button.btn.btn-default.btn-icon-createReport")).click();
                waitLoading(true);
                // Version 2 reports are walked page by page according to their titles in
                // makeLCTR2, instead of the fixed step list below.
                if (report.getVersion() == 2) {
                    makeLCTR2();
                } else {
                    // Parts run in the order 9, 2, 12, 10, which must match the order of the
                    // site's pages, since each call presses next page when done.
                    makeLCTR(9);
                    makeLCTR(2);
                    makeLCTR(12);
                    makeLCTR(10);
                    // Starts as an empty string, so if no answer row exists for form id 184, part
                    // 11 is still filled; only a stored non-empty answer skips it.
                    String deposit = "";
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `answer` FROM `answers` WHERE `form_id`=? and report_id=? limit 1");
                        statement.setInt(1, 184);
                        statement.setInt(2, report.getId());
                        ResultSet rs = statement.executeQuery();
                        if (rs.next()) {
                            deposit = rs.getString("answer");
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                        return;
                    }
                    // Part 11 runs only when the form id 184 answer is empty; any non-empty text
                    // skips it, and a null column value skips it too.
                    if (deposit != null && deposit.isEmpty()) {
                        makeLCTR(11);
                    }
                    String behalf = "";
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `answer` FROM `answers` WHERE `form_id`=? and report_id=? limit 1");
                        statement.setInt(1, 209);
                        statement.setInt(2, report.getId());
                        ResultSet rs = statement.executeQuery();
                        if (rs.next()) {
                            behalf = rs.getString("answer");
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                        return;
                    }
                    // The behalf answer is checked only when the deposit answer was empty;
                    // "entity" is tested first, so a value containing both words runs part 16, and
                    // a value containing neither adds no part.
                    if (behalf != null && deposit != null && deposit.isEmpty()) {
                        if (behalf.contains("entity")) {
                            makeLCTR(16);
                        } else if (behalf.contains("individual")) {
                            makeLCTR(17);
                        }
                    }

                    makeLCTR(0);
                }
                break;
            case 4:
                // The behalf answer for form id 297 is read before the report is created; if the
                // query fails, login returns before any STR page is touched.
                String behalf = null;
                if (report.getForm_type() == 4) {
                    try {
                        PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `answer` FROM `answers` WHERE `form_id`=? and report_id=? limit 1");
                        statement.setInt(1, 297);
                        statement.setInt(2, report.getId());
                        ResultSet rs = statement.executeQuery();
                        if (rs.next()) {
                            behalf = rs.getString("answer");
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                        return;
                    }
                }
                // Fourth radio button; a missing answer row leaves behalf null, which skips parts
                // 16 and 17.
                radios.get(3).click();
                driver.findElement(By.cssSelector(".create-button.btn.btn-default.btn-icon-createReport")).click();
                waitLoading(false);

                makeSTR(9);
                makeSTR(2);
                makeSTR(12);
                makeSTR(10);
                makeSTR(11);
                // contains is case-sensitive, so for example "Entity" matches neither branch.
                if (behalf != null) {
                    if (behalf.contains("entity")) {
                        makeSTR(16);
                    } else if (behalf.contains("individual")) {
                        makeSTR(17);
                    }
                }
                // Parts 13 and 14 always follow, then step 0 checks the submit buttons and
                // rejections.
                makeSTR(13);
                makeSTR(14);
                makeSTR(0);
                break;
        }//end of switch
        // Reached for every form type once the switch ends, including when a step logged an error
        // without throwing.
        completed = true;
    }

    /**
     * We make Electronic Funds Transfer by incoming requests
     *
     * @param form_part the step we want to work on
     * @param form_type type of the form
     */
    public void makeEFTI(int form_part, int form_type) {
        // Each call, including step 0, adds 0.1 to the bar on the FX thread; nothing caps the
        // value at 1.0.
        Platform.runLater(() -> report.getProgressBar().setProgress(report.getProgressBar().getProgress() + 0.1));
        switch (form_part) {
            case 1:
                // Step 1 only clicks the button that fills in the contact details; no database
                // answers are used for it.
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-myContact")).click();
                break;
            case 2: {
                getAnswers(2, form_type);
            }
            break;
            case 3:// Reportin Entity Location
                getAnswers(3, form_type);
                break;
            case 4://Initial or Correction
                getAnswers(4, form_type);
                break;
            case 5://number of transaction
                getAnswers(5, form_type);
                break;
            case 6://choose my location
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseMainLocation")).click();
                break;
            case 7:
                getAnswers(7, form_type);
                break;
            case 8:
                getAnswers(8, form_type);
                break;
            case 0:
                // Step 0 returns before the shared next-page block, because the last page has no
                // next page to press.
                getResult();
                return;
        }
        // Every filling step ends here: it waits without a pause, presses next page, then waits
        // with the half-second pause for the new page.
        waitLoading(false);
        WebElement next_page = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-nextPage"));
        next_page.click();
        waitLoading(true);
    }

    /**
     * We make Electronic Funds Transfer by outgoing requests
     *
     * @param form_part the step we want to work on
     * @param form_type type of the form
     */
    public void makeEFTO(int form_part, int form_type) {
        // Same progress step as makeEFTI; the part numbers differ, with the main location chosen
        // at step 4 instead of step 6.
        Platform.runLater(() -> report.getProgressBar().setProgress(report.getProgressBar().getProgress() + 0.1));
        switch (form_part) {
            case 1:
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-myContact")).click();
                waitLoading(true);
                break;
            case 2:
                getAnswers(2, form_type);
                break;
            case 3: //Reporting Entity Location
                getAnswers(3, form_type);
                break;
            case 4:
                // Clicks the main-location button without using any database answers; the page is
                // left by the shared block below.
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseMainLocation")).click();
            //choose my location
            break;
            case 5://Initial or Correction
                getAnswers(5, form_type);
                break;
            case 6://number of transactions
                getAnswers(6, form_type);
                break;
            case 7:
                getAnswers(7, form_type);
                break;
            case 8:
                getAnswers(8, form_type);
                break;
            case 0:
                // Step 0 collects the rejection rows directly, doing the same as getResult in
                // makeEFTI.
                List<WebElement> reject_list = driver.findElements(By.cssSelector(".rejects.definition-row"));
                makeErrors(reject_list);
                return;

        }
        // Same ending as makeEFTI: wait, press next page, then wait with the pause.
        waitLoading(false);
        WebElement next_page = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-nextPage"));
        next_page.click();
        waitLoading(true);
    }

    /**
     * We make LCTR report.
     */
    public void makeLCTR2() {
        // Runs one iteration per page until a page title is not found in the formparts table or an
        // exception occurs.
        boolean finished = false;
        while (!finished) {
            Platform.runLater(() -> report.getProgressBar().setProgress(report.getProgressBar().getProgress() + 0.1));
            // The page title is the text of the first span inside the element with id wb-cont; it
            // is matched exactly against the name column chosen by DBHandler.name_field.
            WebElement wb_cont = driver.findElement(By.id("wb-cont"));
            WebElement wb_cont_span = wb_cont.findElement(By.cssSelector("span"));
            String title = wb_cont_span.getText();
            System.out.println(title);
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `id` FROM `formparts` where " + DBHandler.name_field + "=? limit 1");
                statement.setString(1, title);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    int form_part = rs.getInt("id");
                    // Answers are filled before the part's button is pressed, always under form
                    // type 3, with the part id found from the title.
                    getAnswers(form_part, 3);
                    // Part 1 presses the contact button, part 22 adds a beneficiary and part 2
                    // chooses the main location; other parts only have their answers filled.
                    switch (form_part) {
                        case 1:
                            waitLoading(false);
                            driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-myContact")).click();
                            waitLoading(true);
                            break;
                        case 22:
                            driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addBeneficiary")).click();
                            waitLoading(true);
                            break;
                        case 2:
                            //Choose my Loaction
                            driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseMainLocation")).click();
                            waitLoading(true);
                            break;
                    }
                    // After every known page the loop presses next page and waits, so the next
                    // iteration reads the title of the new page.
                    WebElement next_page = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-nextPage"));
                    next_page.click();
                    waitLoading(true);
                } else {
                    System.out.println("Not FOUND TITLE " + title);
                    List<WebElement> reject_list = driver.findElements(By.cssSelector(".rejects.definition-row"));
                    makeErrors(reject_list);
                    finished = true;
                    return;
                }
            } catch (Exception e) {
                Logger.log(true, e);
                finished = true;
            }
        }

    }

    /**
     * We make LCTR report.
     */
    public void makeLCTR(int form_part) {
        // Same 0.1 progress step as the other make* methods.
        Platform.runLater(() -> report.getProgressBar().setProgress(report.getProgressBar().getProgress() + 0.1));
        switch (form_part) {
            // Part 9 fills its answers first, then presses the contact and main-location buttons,
            // waiting after each.
            case 9:
                getAnswers(form_part, 3);
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-myContact")).click();
                waitLoading(true);
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseMainLocation")).click();
                waitLoading(true);
                break;
            // These parts only fill their answers; parts 10 and 11 below do the same and are
            // listed separately only for their comments.
            case 2:
            case 12:
            case 16:
            case 17:
            case 22:
                getAnswers(form_part, 3);
                break;
            case 10: //Reporting Entity Location
                //country
                getAnswers(10, 3);
                break;
            case 11: //Reporting Entity Location
                //location
                getAnswers(11, 3);
                break;
            // Step 0 gathers the rejections and returns without pressing next page.
            case 0:
                List<WebElement> reject_list = driver.findElements(By.cssSelector(".rejects.definition-row"));
                makeErrors(reject_list);
                return;

        }
        waitLoading(false);
        WebElement next_page = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-nextPage"));
        next_page.click();
        waitLoading(true);

    }

    /**
     * We make STR report.
     */
    public void makeSTR(int form_part) {
        Platform.runLater(() -> report.getProgressBar().setProgress(report.getProgressBar().getProgress() + 0.1));
        // Every part except 9 and 0 just fills its answers under form type 4 before the shared
        // next-page block.
        switch (form_part) {
            case 9://we fill my contact Info
                getAnswers(form_part, 4);
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-myContact")).click();
                waitLoading(true);
                driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseMainLocation")).click();
                waitLoading(true);
                break;
            case 2://we fill form parameters
            case 10: //Reporting Entity Location
                // we get country
            case 16://get information on behalf
            case 17://get information on behalf
            case 11://correction
            case 12://information on subj involved in suspicion
            case 13://information on suspicion
            case 14:
                getAnswers(form_part, 4);
                break;
            // Step 0 looks at the submit buttons on the final page instead of pressing next page.
            case 0:
                List<WebElement> submit_list = driver.findElements(By.xpath("//button[@type='submit']"));
                // Rejection rows are read and saved only when the page does not show exactly two
                // submit buttons; with exactly two, nothing is recorded.
                if (submit_list.size() != 2) {
                    List<WebElement> reject_list = driver.findElements(By.cssSelector(".rejects.definition-row"));
                    makeErrors(reject_list);
                }
                return;
        }
        waitLoading(false);
        WebElement next_page = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-nextPage"));
        next_page.click();
        waitLoading(true);
    }


    /**
     * Here we get answers of the forms and try to to fill them with answers
     *
     * @param form_part the part of the form we go to fill
     * @param form_type the type of the form
     */
    private void getAnswers(int form_part, int form_type) {
        try {
            // The question table name comes from DBHandler.forms. Rows are limited to this report,
            // non-empty answers, the given form type and part, questions flagged for Fintrac and
            // the report's version, in the stored order.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `question`,`answer`,wait, type, options FROM `" + DBHandler.forms + "` INNER join `answers` on `answers`.`form_id`="
                    + "`" + DBHandler.forms + "`.`id` WHERE `answers`.`report_id`=? and answer!='' and `formtype_id`=? and `formpart_id`=? and `Fintrac`=1 and `Version`=? order BY `order`");
            statement.setInt(1, report.getId());
            statement.setInt(2, form_type);
            statement.setInt(3, form_part);
            statement.setInt(4, report.getVersion());
            ResultSet rs = statement.executeQuery();
            //we fill forms
            while (rs.next()) {
                String question = rs.getString("question");
                // A trailing colon is dropped so the question matches the element titles; for
                // example, "Name:" becomes "Name".
                if (question.endsWith(":")) {
                    question = question.substring(0, question.length() - 1);
                }
                // This field always gets "1", whatever answer is stored.
                if (question.equals("5. Exchange rate")) {
                    driver.findElement(By.xpath("//input[@title='" + question + "']")).sendKeys("1");
                } else {
                    // wait is true only when the stored column equals 1.
                    fillForms(rs.getInt("type"), question, rs.getString("answer"), rs.getInt("wait") == 1, rs.getString("options"));
                }
            }
        } catch (Exception e) {
            // A failure in any row stops the remaining rows of this part; the caller still presses
            // next page afterwards.
            Logger.log(true, e);
        }
    }

    /**
     * Here we handle the errors If there's common way to report: Put the most
     * recent (one under the other) table line by line. If there are some lines
     * already filled, handle later. This table will be a json string so that it
     * can be easily processed.
     *
     * @param reject_list whill has all the error tags and rejection reason tags
     * under it
     */
    private void makeErrors(List<WebElement> reject_list) {
        // Each rejection row contributes one object with field, part and reason; a row missing
        // either element makes findElement throw to the caller.
        JSONArray jsonArray = new JSONArray();

        for (WebElement reject : reject_list) {
            WebElement definition = reject.findElement(By.cssSelector(".rejectField-definition.single-definition"));
            WebElement reason = reject.findElement(By.cssSelector(".rejectReason-definition.single-definition"));

            if (definition != null && reason != null) {
                String definition_text = definition.getText();
                WebElement def_tag_a = definition.findElement(By.tagName("a"));
                String def_link = def_tag_a.getAttribute("href");
                // The match starts at "edit-" in the field's link and runs through the hyphenated
                // words up to a slash; the captured last word is not used.
                Pattern pattern = Pattern.compile("edit-(?:\\w+-)+(\\w+)\\/");

                Matcher matcher = pattern.matcher(def_link);

                String desiredField = "";
                if (matcher.find()) {
                    // Worked example: the match "edit-ab-starting-actions/" loses its first seven
                    // characters, leaving "-starting-actions/", and hyphens become spaces, giving
                    // " starting actions/".
                    String part = matcher.group().substring(7).replace("-", " ");
                    // Removes the space before any word starting with s, so " starting actions/"
                    // becomes "starting actions/"; a later s-word would be joined to the word
                    // before it in the same way.
                    part = part.replace(" s", "s");
                    // Drops the closing slash, giving "starting actions"; with no match the part
                    // stays "".
                    desiredField = part.substring(0, part.length() - 1);
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("field", definition_text);
                jsonObject.put("part", desiredField);
                jsonObject.put("reason", reason.getText());
                jsonArray.put(jsonObject);

            }

        }
        // Only a non-empty list marks the report as Error; an empty one leaves the status and
        // stored errors unchanged.
        if (!jsonArray.isEmpty()) {
            report.setStatus("Error");
            report.setErrors(jsonArray.toString());
        }
        if (jsonArray.isEmpty()) {
            return;
        }
        // Writes the same JSON text and the Error status to the report's row, so the rejection
        // list is kept in the database.
        try {
            PreparedStatement statement3 = DBHandler.dbc.prepareStatement(
                    "UPDATE `reports` SET `Errors`=?, `status`='Error' WHERE id=? limit 1");

            statement3.setString(1, jsonArray.toString());
            statement3.setInt(2, report.getId());

            statement3.executeUpdate();
        } catch (Exception e) {
            Logger.log(true, e);
        }

    }

    /**
     * With this method we fill forms according to their type.
     *
     * @param type type of the form to be filled
     * @param question question of the answer that is going to be filled
     * @param answer answer to the filled question.
     * @param wait if we have to wait the process to continue
     * @param form_options if the form is matching if we want to do matching
     * operations
     */
    private void fillForms(int type, String question, String answer, boolean wait, String form_options) {
        WebElement element;
        WebElement label;
        // Types 3 and 5 are choice fields, type 10 is a subject reference, and every other type is
        // typed text, with type 4 meaning a textarea.
        if (type == 5 || type == 3) {
            boolean found = false;
            try {
                // These three option sets are radio groups: the div whose title equals the
                // question holds labels, and the label whose title equals the answer is clicked.
                if (form_options.equals("indicators") || form_options.equals("transactionstatuses") || form_options.equals("aggregations")) {
                    WebElement radiobutton = driver.findElement(By.xpath("//div[@title='" + question + "']"));
                    List<WebElement> labels = radiobutton.findElements(By.cssSelector("label"));
                    for (WebElement option : labels) {
                        String title = option.getAttribute("title");
                        // If no label matches, found stays false, which only prints a notice
                        // below.
                        if (title.equals(answer)) {
                            waitLoading(false);
                            option.click();
                            found = true;
                            break;
                        }
                    }
                } else {
                    WebElement dropdown;
                    // A question ending in "?" matches any select whose title contains the
                    // question without the "?"; one containing "-" matches on the text before the
                    // first hyphen, so "Type - other" searches for "Type "; otherwise the title
                    // must match exactly.
                    if (question.endsWith("?")) {
                        dropdown = driver.findElement(By.xpath("//select[contains(@title,\""
                                + question.substring(0, question.length() - 1) + "\")]"));
                    } else if (question.contains("-")) {
                        dropdown = driver.findElement(By.xpath("//select[contains(@title,\""
                                + question.substring(0, question.indexOf("-")) + "\")]"));
                    } else {
                        dropdown = driver.findElement(By.xpath("//select[@title=\"" + question + "\"]"));
                    }
                    // A disabled dropdown is handled as plain text input by calling again with
                    // type 2; this call then returns, so only the inner call's final wait runs.
                    if (!dropdown.isEnabled()) {
                        fillForms(2, question, answer, wait, form_options);
                        return;
                    }
                    waitLoading(false);

                    List<WebElement> options = dropdown.findElements(By.cssSelector("option"));
                    String text;
                    String desired_value = null;
                    WebElement option;
                    // Starts at 0, so when neither the answer nor an "Other" option is present,
                    // the first option is selected and the answer goes into the follow-up field.
                    int other_idx = 0;
                    for (int i = 0; i < options.size(); i++) {
                        option = options.get(i);
                        text = option.getText();
                        if (text.equals(answer)) {
                            Select selector = new Select(dropdown);
                            selector.selectByIndex(i);
                            desired_value = answer;
                            break;
                        } else if (text.equals("Other")) {
                            other_idx = i;
                        }
                    }
                    // No option text equals the answer, so "Other" (or index 0) is chosen and the
                    // answer is typed into the field that this choice reveals.
                    if (desired_value == null) {
                        WebElement other;
                        Select selector = new Select(dropdown);
                        selector.selectByIndex(other_idx);
                        if (wait) {
                            waitLoading(true);
                        }
                        // Short pause after choosing the option, before looking for the revealed
                        // field.
                        Thread.sleep(100);
                        // Known questions map to the name of their "other" textarea or input; the
                        // lookup uses contains on the name attribute.
                        switch (question) {
                            case "identifier type?":
                                String title = "identificationTypeOther";
                                element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            case "Relationship?":
                                title = "relationshipOfConductorTypeOther";
                                element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            case "Relationship":
                                title = "relationshipOfConductorTypeOther";
                                element = driver.findElement(By.xpath("//input[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            case "Details of disposition":
                                title = "dispositionTypeOther";
                                element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            case "Account type":
                                title = "accountTypeOther";
                                element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            case "Method of transaction":
                                title = "transactionMethodTypeOther";
                                element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                if (element != null) {
                                    element.sendKeys(answer);
                                }
                                break;
                            default:
                                // The follow-up title is built from the numbering before the first
                                // dot, so "7. Method" gives "7a. If "; a question with no dot
                                // makes substring throw, which is logged below.
                                title = question.substring(0, question.indexOf('.')) + "a. If ";
                                other = driver.findElement(By.xpath("//input[contains(@title,'" + title + "')]"));
                                other.sendKeys(answer);
                                break;
                        }
                    }
                    // Set to true once a dropdown is handled, even when the answer went into an
                    // "Other" field.
                    found = true;
                }
            } catch (Exception ex) {
                Logger.log(true, ex);
            }
            // Unmatched answers are only printed; nothing is recorded on the report.
            if (!found) {
                System.out.println("NOT FOUND: " + question + " " + answer);
            }
        } else if (type == 10) {
            fillSubject(answer);
        } else {
            try {
                // The label with this title is found, and the textarea is looked for inside its
                // parent element.
                if (type == 4) {
                    label = driver.findElement(By.xpath("//label[@title=\"" + question + "\"]"));
                    WebElement parent = label.findElement(By.xpath("./.."));
                    element = parent.findElement(By.tagName("textarea"));
                    element.sendKeys(answer);
                } else {
                    // Text fields are found by exact title; date fields, recognized by a
                    // placeholder starting "YYYY-MM-DD", get a click on the page body and a wait
                    // after typing.
                    element = driver.findElement(By.xpath("//input[@title=\"" + question + "\"]"));
                    element.sendKeys(answer);
                    String place_holder = element.getAttribute("placeholder");
                    if (place_holder != null && place_holder.startsWith("YYYY-MM-DD")) {
                        driver.findElement(By.tagName("body")).click();
                        waitLoading(true);
                    }
                }
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                // Known questions whose titles do not match exactly are retried with looser
                // locators; if a retry fails, the exception leaves fillForms and getAnswers stops
                // that part.
                if (question.equals("13. Client's account number")) {
                    driver.findElement(By.xpath("//input[contains(@title,'account number')]")).sendKeys(answer);
                } else if (question.equals("Reason for suspicion") || question.contains("Description of action")) {
                    driver.findElement(By.cssSelector("textarea")).sendKeys(answer);
                } else if (question.contains("Individual's employer")) {
                    driver.findElement(By.xpath("//input[contains(@title,'Individual')]")).sendKeys(answer);
                } else {
                    Logger.log(true, e);
                }
            }
        }

        // Fields flagged to wait get the paused waitLoading after their value is entered.
        if (wait) {
            waitLoading(true);
        }
    }

    /**
     * If we intend to fill subject form we do it here, It finds subject id's
     * subject form it to submit.
     *
     * @param subject_id the id of the subject to be processed.
     */
    private void fillSubject(String subject_id) {

        // An unknown or unreadable id gives null and only prints a notice, leaving the page
        // unchanged.
        Subject subject = getSubject(subject_id);
        if (subject != null) {
            WebElement choose_subject = driver.findElement(By.xpath("//span[text()='Select subject']"));
            if (choose_subject != null) {
                choose_subject.click();
            }
            waitLoading(true);
            WebElement create_subject = driver.findElement(By.cssSelector(".btn-icon-createSubjectFromFooter"));
            if (create_subject != null) {
                create_subject.click();
            }
            waitLoading(true);
            // The subject's form part picks the creation link; parts 3 and 4 also add an
            // identification block and part 4 an authorized person, so those inputs exist before
            // answers are typed.
            switch (subject.getForm_part()) {
                case 1:
                    driver.findElement(By.xpath("//a[text()='Create person name']")).click();
                    break;
                case 2:
                    driver.findElement(By.xpath("//a[text()='Create entity name']")).click();
                    break;
                case 3:
                    driver.findElement(By.xpath("//a[text()='Create person details']")).click();
                    waitLoading(true);
                    driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addIdentification")).click();
                    break;
                case 4:
                    driver.findElement(By.xpath("//a[text()='Create entity details']")).click();
                    waitLoading(true);
                    driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addIdentification")).click();
                    waitLoading(true);
                    driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addAuthorizedPerson")).click();
                    break;
            }
            waitLoading(true);
            // Answers are filled for the same form part that chose the link; the subject is then
            // chosen and the page returns to the report.
            getSubjAnswers(subject.getForm_part(), subject_id);
            // The click happens even if some answers failed, since getSubjAnswers logs errors
            // instead of throwing.
            WebElement select_return = driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-chooseAndReturn"));
            select_return.click();
            waitLoading(true);
        } else {
            System.out.println("Subject is Null");
        }
    }

    /**
     * Here the Application periodically checks the loading of the pages until
     * they are loaded to continue.
     *
     * @param wait if have to wait or not
     */
    private void waitLoading(boolean wait) {
        // The optional half-second pause comes before any check, so a page change started by a
        // click has time to show its mask.
        if (wait) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }

        // Polls the loading mask every three seconds while it is shown; if the page has no mask,
        // findElement throws and the loop is skipped.
        try {
            while (true) {
                WebElement doc = driver.findElement(By.id("artisan-mask"));
                // isDisplayed reflects visibility, so a mask that is present but hidden ends the
                // loop at once.
                if (doc.isDisplayed()) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            // here the page has no loading mask
        }

        // Then waits up to ten seconds for the document to be complete or interactive; a timeout
        // throws to the caller.
        WebDriverWait wait2 = new WebDriverWait(driver, Duration.ofSeconds(10));
        wait2.until(d -> ((JavascriptExecutor) d).executeScript("return (document.readyState === 'complete' || document.readyState === 'interactive')"));
    }

    /**
     * Here we find if there are any rejections from the website.
     */
    private void getResult() {
        // Rejection rows are read from the page as it stands; if none are found, makeErrors
        // changes nothing.
        List<WebElement> reject_list = driver.findElements(By.cssSelector(".rejects.definition-row"));
        makeErrors(reject_list);
    }

    /**
     * Loads a subject from the database
     *
     * @param subj_id subject id's
     * @return a subject object extracted from name and id's
     */
    private Subject getSubject(String subj_id) {
        // The id is bound as a string for the query and parsed to an int for the Subject, so a
        // non-numeric id that matches a row throws, is logged, and null is returned.
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select name, form_part from subjs "
                    + "where id=? limit 1");
            statement.setString(1, subj_id);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                // The Subject keeps the name, form part and numeric id; only the form part is used
                // in this class.
                return new Subject(rs.getString("name"), rs.getInt("form_part"), Integer.parseInt(subj_id));
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Fills the form paramaters from database
     *
     * @param form_part the form part that has the methods we need
     * @param subj_id the subject's id we are processing on.
     */
    private void getSubjAnswers(int form_part, String subj_id) {
        //getting answers for Personal or Subject 
        try {
            // Same shape as getAnswers but over the subject question table named by
            // DBHandler.subj_forms, also returning the question id and options; there is no form
            // type or version filter.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `question`,`answer`,wait, type,"
                    + DBHandler.subj_forms + ".id," + DBHandler.subj_forms + ".options"
                    + " FROM `" + DBHandler.subj_forms + "` "
                    + "INNER join `subj_answers` on `subj_answers`.`form_id`=`" + DBHandler.subj_forms + "`.`id` "
                    + "WHERE `subj_answers`.`subj_id`=? and answer!='' and `formpart_id`=? and `Fintrac`=1 order BY `order`");
            statement.setString(1, subj_id);
            statement.setInt(2, form_part);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                String question = rs.getString("question");
                if (question.endsWith(":")) {
                    question = question.substring(0, question.length() - 1);
                }
                if (question.equals("5. Exchange rate")) {
                    driver.findElement(By.xpath("//input[@title='" + question + "']")).sendKeys("1");
                } else {
                    // The question id is passed so fillSubjForms can add the registration sections
                    // after form id 30.
                    fillSubjForms(rs.getInt("type"), question, rs.getString("answer"), rs.getInt("wait") == 1,
                            rs.getInt("id"), rs.getString("options"));
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Fills one subject field in the same way as fillForms, except that only "indicators" options
     * form a radio group, there is no "-" title rule, "Other" is used only when the dropdown has
     * one, and unmatched choices fall back to a province text field or a radio group.
     */
    private void fillSubjForms(int type, String question, String answer, boolean wait, int form_id, String form_options) {
        WebElement element;
        WebElement label;
        if (type == 3 || type == 5) {
            try {
                boolean found = false;
                WebElement dropdown = null;
                try {
                    // Radio groups are matched as in fillForms: the label whose title equals the
                    // answer is clicked.
                    if (form_options.equals("indicators")) {
                        WebElement radiobutton = driver.findElement(By.xpath("//div[@title='" + question + "']"));

                        List<WebElement> labels = radiobutton.findElements(By.cssSelector("label"));
                        for (WebElement option : labels) {
                            String title = option.getAttribute("title");
                            if (title.equals(answer)) {
                                waitLoading(false);
                                option.click();
                                found = true;
                                break;
                            }
                        }
                    } else {
                        if (question.endsWith("?")) {
                            dropdown = driver.findElement(By.xpath("//select[contains(@title,'" + question.substring(0, question.length() - 1) + "')]"));

                        } else if (question.equals("Jurisdiction of issue (country)") || question.equals("Jurisdiction of issue (province or state)")) {
                            // Several selects may share these titles; the first whose class is not
                            // exactly "form-control changed-input" is used, skipping selects
                            // already changed.
                            List<WebElement> webElementList = driver.findElements(By.xpath("//select[@title='" + question + "']"));

                            for (WebElement webElement : webElementList) {
                                System.out.println(webElement.getAttribute("class"));
                                if (!webElement.getAttribute("class").equals("form-control changed-input")) {
                                    dropdown = webElement;
                                    break;
                                }
                            }
                        } else {
                            dropdown = driver.findElement(By.xpath("//select[@title='" + question + "']"));
                        }

                        // If no unchanged select of that title exists, the method returns without
                        // the form id 30 step or the final wait.
                        if (dropdown == null) {
                            Logger.log(true, new Exception("DROP DOWN IS NULL"));
                            return;
                        }
                        // A disabled dropdown is left untouched and found stays false, so the
                        // fallback below is tried.
                        if (dropdown.isEnabled()) {
                            waitLoading(false);

                            List<WebElement> options = dropdown.findElements(By.cssSelector("option"));
                            String text;
                            String desired_value = null;
                            WebElement option;
                            // Starts at -1, so an answer with no matching option and no "Other"
                            // option leaves the dropdown unchanged, yet found is still set.
                            int other_idx = -1;
                            for (int i = 0; i < options.size(); i++) {
                                option = options.get(i);
                                text = option.getText();
                                if (text.equals(answer)) {
                                    Select selector = new Select(dropdown);
                                    selector.selectByIndex(i);
                                    desired_value = answer;
                                    break;
                                } else if (text.equals("Other")) {
                                    other_idx = i;
                                }
                            }
                            if (desired_value == null && other_idx >= 0) {
                                WebElement other;
                                Select selector = new Select(dropdown);
                                selector.selectByIndex(other_idx);
                                Thread.sleep(100);
                                switch (question) {
                                    case "identifier type?":
                                    case "identifier type":
                                        String title = "identificationTypeOther";
                                        element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                        if (element != null) {
                                            element.sendKeys(answer);
                                        }
                                        break;
                                    case "Relation?":
                                        title = "relationshipOfConductorTypeOther";
                                        element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                        if (element != null) {
                                            element.sendKeys(answer);
                                        }
                                        break;
                                    case "Details of disposition":
                                        title = "dispositionTypeOther";
                                        element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                        if (element != null) {
                                            element.sendKeys(answer);
                                        }
                                        break;
                                    case "Account type":
                                        title = "accountTypeOther";
                                        element = driver.findElement(By.xpath("//textarea[contains(@name,'" + title + "')]"));
                                        if (element != null) {
                                            element.sendKeys(answer);
                                        }
                                        break;
                                    default:
                                        try {
                                            // The title uses the first two characters of the
                                            // question, so "12. Type" gives "12a. If " and "5.
                                            // Type" gives "5.a. If ".
                                            title = question.substring(0, 2) + "a. If ";
                                            other = driver.findElement(By.xpath("//input[contains(@title,'" + title + "')]"));
                                            other.sendKeys(answer);
                                        } catch (Exception e) {
                                            Logger.log(true, e);
                                        }
                                        break;
                                }
                            }
                            found = true;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(true, e);


                }
                // Fallback when no choice was made: province questions become typed text, and
                // other questions are tried as a radio group found by div title.
                if (!found) {
                    // Both capitalizations are checked because contains is case-sensitive.
                    if (question.contains("Province") || question.contains("province")) {
                        driver.findElement(By.xpath("//input[@title='" + question + "']")).sendKeys(answer);
                    } else {
                        WebElement radiobutton = driver.findElement(By.xpath("//div[@title='" + question + "']"));

                        List<WebElement> labels = radiobutton.findElements(By.cssSelector("label"));
                        for (WebElement option : labels) {
                            String title = option.getAttribute("title");
                            if (title.equals(answer)) {
                                waitLoading(false);
                                option.click();
                                break;
                            }
                        }
                    }
                }

                // Answering "Yes" to form id 30 adds registration and incorporation sections,
                // waiting after each, so their fields exist for the rows that follow.
                if (form_id == 30) {
                    if (answer.equals("Yes")) {
                        driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addRegistration")).click();
                        waitLoading(true);
                        driver.findElement(By.cssSelector(".btn.btn-default.btn-icon-addIncorporation")).click();
                        waitLoading(true);
                    }
                }

            } catch (Exception ex) {
                Logger.log(true, ex);
            }

        } else {
            try {
                if (type == 4) {
                    label = driver.findElement(By.xpath("//label[@title='" + question + "']"));
                    WebElement parent = label.findElement(By.xpath("./.."));
                    element = parent.findElement(By.tagName("textarea"));
                    element.sendKeys(answer);
                } else {
                    // Unlike fillForms, date placeholders get no extra click or wait here.
                    driver.findElement(By.xpath("//input[@title='" + question + "']")).sendKeys(answer);
                }
            } catch (Exception e) {

                // Same looser-locator retries as fillForms; a failing retry propagates to
                // getSubjAnswers and ends that subject part.
                System.out.println(e.getLocalizedMessage());
                if (question.equals("13. Client's account number")) {
                    driver.findElement(By.xpath("//input[contains(@title,'account number')]")).sendKeys(answer);
                } else if (question.equals("Reason for suspicion") || question.contains("Description of action")) {
                    driver.findElement(By.cssSelector("textarea")).sendKeys(answer);
                } else if (question.contains("Individual's employer")) {
                    driver.findElement(By.xpath("//input[contains(@title,'Individual')]")).sendKeys(answer);
                } else {
                    Logger.log(true, e);
                }
            }
        }
        // Paused wait for fields flagged in the database, run after the value is entered.
        if (wait) {
            waitLoading(true);
        }
    }

}
