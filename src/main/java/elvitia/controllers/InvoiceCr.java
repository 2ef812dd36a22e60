/*
 * Shows the stored details of one report as an invoice on screen, and serves the same invoice to a
 * local web browser as HTML for printing. setFormType copies the report's identity and starts
 * setAnswers, which reads the answers on a virtual thread and fills the numbered labels on the FX
 * thread. setFormType also fills the agent details and loads the logo. The print button starts
 * Server_Thread, which opens a loopback server socket and hands each browser connection to
 * SendHTML. finish sets the shared finished flag and closes serverSocket, which stops that server
 * loop.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.lang.LangLoader;
import elvitia.model.Answer;
import elvitia.model.PropFile;
import elvitia.model.Report;
import elvitia.report_utilities.CommonFunctions;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import javax.imageio.ImageIO;

/**
 * Screen node that is itself a VBox. Its controls come from an FXML file loaded in the
 * constructor, and its fields hold the report being shown and the state of the print server.
 */
public class InvoiceCr extends VBox{

    /**
     * Root returned by the FXML loader; the buttons are found on it with lookup by fx:id.
     */
    Parent parent;
    /**
     * Content of the scroll pane with id inv_scroll. It holds every invoice label and image, and
     * its children are what sendHomeHtml turns into HTML.
     */
    VBox frag_cont;

    /**
     * Copied from the Report in setFormType and read later by the background thread in setAnswers,
     * so they must be set before setAnswers runs.
     */
    int report_id;
    int form_type;
    int report_version;
    /**
     * Flat answers of the report, assigned by setAnswers' background thread. findAnswer removes
     * each entry it returns, so the list shrinks as the labels are filled.
     */
    List<Answer> answerList;
    /**
     * One pair per subject loaded by getAllSubj: the key is the report page's form part and the
     * value is that subject's answers. It is created on first use and only ever appended to.
     */
    List<Pair<Integer, List<Answer>>> subjList;

    /**
     * Set by finish; the loop in Server_Thread checks it before each accept and again after an
     * accept fails.
     */
    boolean finished;
    /**
     * Listening socket of the most recently started print server; finish closes it so that a
     * blocked accept returns with an exception.
     */
    ServerSocket serverSocket;
    /**
     * Image served for requests to user.cheetah. It starts as the bundled small logo and is
     * replaced by a local file or by a logo received over the manager connection.
     */
    Image ex_logo;

    /**
     * Loads the FXML and wires the print and back buttons. If loading throws IOException, the
     * error is logged and the constructor returns early with frag_cont still null, so later label
     * lookups would throw NullPointerException.
     */
    public InvoiceCr(){
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_invoice.fxml", this);
        }catch (IOException e){
            Logger.log(true, e);
            return;
        }
        // The scroll pane's content is cast to VBox; any other content type throws
        // ClassCastException here.
        ScrollPane scrollPane = (ScrollPane) parent.lookup("#inv_scroll");
        frag_cont = (VBox) scrollPane.getContent();

        // Every click calls makeHTML, which starts a new server thread.
        parent.lookup("#inv_print").setOnMouseClicked(event -> makeHTML());

        HBox back_butt = (HBox) parent.lookup("#back_butt");
        back_butt.setOnMouseClicked(event -> finish());
        // While the pointer is over the back button, the arrow icon turns white and the white
        // label style is added.
        back_butt.setOnMouseEntered(event -> { //go_back Button display on hover
            ((ImageView)back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));
            ((Node)back_butt.getChildren().get(1)).getStyleClass().add("Label-back-white");
        });
        // Clearing the style classes first removes the white class added on enter, so only the
        // blue one remains.
        back_butt.setOnMouseExited(event ->  { //go_back Button display on hover
            ((ImageView)back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));
            ((Node)back_butt.getChildren().get(1)).getStyleClass().clear();
            ((Node)back_butt.getChildren().get(1)).getStyleClass().add("Label-back-blue");
        });
    }

    /**
     * Entry point after construction. The fields are set first because setAnswers reads them from
     * another thread. The agent details and both dates are filled at once. The answer labels
     * change later, when setAnswers' FX task runs, and a received logo can arrive later still.
     */
    public void setFormType(Report report){
        this.report_id = report.getId();
        this.form_type = report.getForm_type();
        this.report_version = report.getVersion();
        setAnswers();
        setExchangeInfo();
        // Both timestamps are stored in the second pattern, a 24-hour time with seconds. They are
        // shown in the first pattern: English month name, day, year and a 12-hour time with AM/PM.
        SimpleDateFormat month_date1 = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
        SimpleDateFormat month_date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // If the stored text does not match the second pattern, parse throws ParseException, and
        // the catch logs it and shows the raw text instead.
        try {
            ((Label)frag_cont.lookup("#inv3")).setText(month_date1.format(month_date2.parse(report.getTimestamp_of_transaction())));
        } catch (ParseException e) {
            Logger.log(true, e);
            ((Label)frag_cont.lookup("#inv3")).setText(report.getTimestamp_of_transaction());
        }
        ((Label)frag_cont.lookup("#inv4")).setText(report.getStatus());
        ((Label)frag_cont.lookup("#inv5")).setText(report.getReference());
        try {
            ((Label)frag_cont.lookup("#inv6")).setText(month_date1.format(month_date2.parse(report.getCreated_at())));
        } catch (ParseException e) {
            Logger.log(true, e);
            ((Label)frag_cont.lookup("#inv6")).setText(report.getCreated_at());
        }

        // Default logo, kept when no local file is found and no logo is received.
        ex_logo = new Image("elvitia/resource/logo_small.png");
        // Role 1 reads the logo from the local file store; every other role asks the manager
        // connection for it.
        if(ProfileHelper.myRole == 1){ //local
            // FileHelper.getFilePath builds the path of logo.png; when that file does not exist,
            // the bundled logo stays.
            File logo = new File(FileHelper.getFilePath("", "", 0, "logo.png", false));
            if(logo.exists())
                addLocalLogo(logo);
            else
                ex_logo = new Image("elvitia/resource/logo_small.png");
        }else {
            // The handler is installed before the request below is sent, so the reply is routed to
            // this screen. Only messageReceived does any work; the login and sanction callbacks
            // are empty.
            AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                @Override
                public void loginStatus(boolean logged, String message, String user_db, String pass_db) {}

                @Override
                public void sanctionAnswered(String status) {}

                @Override
                public void messageReceived(String type, int id, JSONArray jsonArray) {
                    // Every element of the reply is applied as a logo, whatever the message type
                    // and id. Since runLater runs tasks in order, the last element wins when there
                    // are several.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jj = jsonArray.getJSONObject(i);
                        // The picture field carries the Base64 thumbnail that addReceivedLogo
                        // decodes.
                        PropFile propFile = new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture"));
                        // The ImageView is part of the scene, so the update is queued on the FX
                        // application thread.
                        Platform.runLater(()-> addReceivedLogo(propFile));
                    }
                }
            });
            // Starts a message of type RH with subject Logo; the answer comes back through the
            // handler installed above.
            AdminHandler.managerIO.new SendMessage("RH", "Logo", "", 0, 0).start(); //fetches company logo
        }
    }

    /**
     * Decodes a Base64 thumbnail into ex_logo and shows it in the ex_logo view. A null entry, a
     * null thumbnail or the text "0" leaves the current logo in place. Text that is not valid
     * Base64 makes the decoder throw IllegalArgumentException, which this method does not catch.
     */
    public void addReceivedLogo(PropFile propFile){
        if(propFile!=null && propFile.getThumbnail()!=null && !propFile.getThumbnail().equals("0")){
            byte[] decodedString = Base64.getDecoder().decode(propFile.getThumbnail());
            ex_logo = new Image(new ByteArrayInputStream(decodedString));
            ((ImageView)frag_cont.lookup("#ex_logo")).setImage(ex_logo);
        }
    }

    /**
     * Replaces ex_logo with a thumbnail that FileHelper reads from the file's path and shows it; a
     * null file changes nothing.
     */
    public void addLocalLogo(File file){
        if(file != null){
            ex_logo = FileHelper.loadThumbnail(file.getPath());
            ((ImageView)frag_cont.lookup("#ex_logo")).setImage(ex_logo);
        }
    }

    /**
     * Maps the form type to the code shown in label inv17. 1 gives EFTI, 2 gives EFTO, and any
     * other value, including 3 and 0, gives LCTR.
     */
    private String getForm(int form_type){
        return switch (form_type){
            case 1 -> "EFTI";
            case 2 -> "EFTO";
            default -> "LCTR";
        };
    }

    /**
     * Fills the agent name, street address and phone labels from the database. Each query has its
     * own try, so a failure in the first still lets the second run. A query that returns no row
     * leaves its labels with their FXML text.
     */
    private void setExchangeInfo(){
        try {//Name of Agent
            // The name comes from the users row whose id is the logged-in profile's id.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select name from users where id=?");
            statement.setInt(1, ProfileHelper.myID);
            ResultSet rs =statement.executeQuery();
            if(rs.next()) {
                ((Label) frag_cont.lookup("#inv0")).setText(rs.getString("name"));
            }
        }catch (Exception e){
            Logger.log(true, e);
        }

        try {//Address and Phone Number
            // Address and phone are read from the userinformations row with id 1, whatever the
            // current user is.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select Streetnumber, phone_number from userinformations where id=1");
            ResultSet rs =statement.executeQuery();
            if(rs.next()) {
                ((Label) frag_cont.lookup("#inv1")).setText(rs.getString("Streetnumber"));
                ((Label) frag_cont.lookup("#inv2")).setText(rs.getString("phone_number"));
            }
        }catch (Exception e){
            Logger.log(true, e);
        }
    }

    /**
     * Leaves the screen. finished is set before the socket is closed, so the exception thrown by
     * the blocked accept is taken as a shutdown and the server thread returns without logging.
     */
    private void finish(){
        finished = true;
        Container.controller.backController();
        if(serverSocket != null){
            try {
                // Closing makes a pending accept fail with SocketException; an error from close
                // itself is ignored.
                serverSocket.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Returns the first answer in answerList with the given form id and removes it, so each stored
     * answer is used at most once. Asking twice for an id stored once gives the value and then an
     * empty string. Form id 0 and ids with no answer also give an empty string. It must run after
     * setAnswers has assigned answerList.
     */
    private String findAnswer(int form_id){
        if(form_id == 0)
            return "";
        for(int i = 0; i < answerList.size(); i++){
            if(answerList.get(i).getForm_id() == form_id){
                String answer = answerList.get(i).getAnswer();
                answerList.remove(i);
                return answer;
            }
        }
        return "";
    }

    /**
     * Scans subjList for pairs whose key equals form_part and returns the first answer with the
     * given form id, in the order getAllSubj added the pairs. Unlike findAnswer it removes
     * nothing, so an id can be read any number of times. Form id 0, or no subjects loaded yet,
     * gives an empty string at once; the 0 arguments in setAnswers rely on this to blank a field.
     */
    private String findSubjAnswer(int form_id, int form_part){
        if(form_id == 0 || subjList == null)
            return "";
        for (Pair<Integer, List<Answer>> pair: subjList) {
            // getKey returns an Integer, which is unboxed here for a numeric comparison with
            // form_part.
            if (pair.getKey() == form_part) {
                for (Answer answer : pair.getValue()) {
                    if (answer.getForm_id() == form_id) {
                        return answer.getAnswer();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Loads the report's answers off the FX thread, then fills labels inv7 to inv30 and the two
     * currency flags on the FX thread. Version 1 reports read every field by form id from
     * answerList. Later versions read client and beneficiary details from subject answers and the
     * other fields from answerList. Form types other than 1, 2 and 3 leave the labels untouched.
     */
    private void setAnswers(){//0-name, 1-address, 2-phone#, 3-timeOfTrans, 4-status, 5-refNum, 6-date/time, 7-cPerson's name,
        // 8-type, 9-accountID, 10-institution, 11-branch, 12-country, 13-capacity, 14-ref#, 15-purpose, 16-b/voption, 17-formName,
        // 18-cAmmount, 19- cCurrency, 20-bs/number, 21-brokerC, 22-beneficiary, 23- transit#, 24-Cshift, 25-bCurrency, 26-bAmmount,
        // 27-ReceivedOn, 28,29,30, currency wallet type
        Thread.startVirtualThread(() -> {
            // CommonFunctions.getAllAnswers is the database read kept off the FX thread.
            // answerList is assigned here before the runLater task below is queued, so that task
            // sees the filled list.
            answerList = CommonFunctions.getAllAnswers(report_id);
            // Label changes must happen on the FX application thread, so every lookup and setText
            // call is queued there.
            Platform.runLater(() -> {
                switch (form_type){
                    case 1: //EFTI
                        // Version 1 reports keep each field as a flat answer; every other version
                        // value takes the structured branch.
                        if(report_version == 1){//for Unstructured Files
                            String c_name = findAnswer(14);
                            // When the answer for form id 14 is empty, the name is built from two
                            // other answers joined by a space. If those are empty too, the label
                            // shows a single space.
                            if(c_name.isEmpty())
                                c_name = findAnswer(16) + " " + findAnswer(15);
                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);

                            String b_name = findAnswer(59);
                            if(b_name.isEmpty())
                                b_name = findAnswer(61) + " " + findAnswer(60);
                            ((Label) frag_cont.lookup("#inv22")).setText(b_name);

                            // The currencies are kept in locals because each is used twice, once
                            // for its text label and once for its flag image.
                            String c_currency = findAnswer(12);
                            String b_currency = findAnswer(371);

                            ((Label) frag_cont.lookup("#inv8")).setText(findAnswer(18));
                            ((Label) frag_cont.lookup("#inv9")).setText(findAnswer(23));
                            ((Label) frag_cont.lookup("#inv10")).setText(findAnswer(24));
                            ((Label) frag_cont.lookup("#inv11")).setText(findAnswer(25));
                            ((Label) frag_cont.lookup("#inv12")).setText(findAnswer(27));
                            ((Label) frag_cont.lookup("#inv13")).setText(findAnswer(28));
                            ((Label) frag_cont.lookup("#inv14")).setText(findAnswer(347));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(361));
                            ((Label) frag_cont.lookup("#inv16")).setText(findAnswer(360));
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(11));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(13));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(358));
                            ((Label) frag_cont.lookup("#inv23")).setText(findAnswer(63));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(370));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(369));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(71));
                            // A single try covers both flags, so an exception while setting the
                            // client flag skips the beneficiary flag.
                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    // The flag file name is the first two letters of the
                                    // lower-cased currency; for example, USD gives
                                    // currencies/us.png. A currency shorter than two characters
                                    // makes substring throw, which the catch logs. The same two
                                    // letters are stored as user data, which nodeToHtml turns into
                                    // an image request such as us.cheetah.
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }else {//for Structured Files
                            // The name, the person flags and the client page part are collected
                            // while walking the subject rows, then used to fill the labels below.
                            String c_name = "";
                            String b_name = "";
                            int subj_form_part = 0, page_form_part;
                            int client_form_part = 0;
                            int subj_id;
                            // Set when the subject kind is 1 or 3; each flag chooses which subject
                            // form ids are read for that side's detail labels.
                            boolean isPersonC = false, isPersonB = false;
                            try{
                                // Fetches every subject of this report that sits on a page whose
                                // form part is 27 or 7. Part 27 is handled as the client side, and
                                // the other returned part as the beneficiary side.
                                PreparedStatement statement = DBHandler.dbc.prepareStatement("select subjs.id,rp.form_part, subjs.form_part from subjs inner join report_pages as rp on page_id=rp.id where  report_id=? and (rp.form_part=27 or rp.form_part=7)");
                                statement.setInt(1, report_id);
                                ResultSet rs = statement.executeQuery();
                                while (rs.next()){
                                    // Columns are read by qualified label because both joined
                                    // tables have a form_part column.
                                    subj_form_part = rs.getInt("subjs.form_part");
                                    page_form_part = rs.getInt("rp.form_part");
                                    subj_id = rs.getInt("id");
                                    // The subject's answers must be in subjList before
                                    // findSubjAnswer is called for the name just below.
                                    getAllSubj(subj_id, page_form_part);
                                    // The name is rebuilt for every client row, so when there are
                                    // several client subjects, c_name holds the last one's name.
                                    if(page_form_part == 27){
                                        client_form_part = page_form_part;
                                        // Kinds 1 and 3 join two answers with a space and mark the
                                        // subject as a person; kind 2 uses one answer; any other
                                        // kind uses form id 28. Kinds 1 and 3 differ only in which
                                        // form ids are joined.
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(3, client_form_part) + " " + findSubjAnswer(1, client_form_part);
                                                break;
                                            case 2:
                                                c_name = findSubjAnswer(4, client_form_part);
                                                break;
                                            case 3:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(7, client_form_part) + " " + findSubjAnswer(5, client_form_part);
                                                break;
                                            default:
                                                c_name = findSubjAnswer(28, client_form_part);
                                                break;
                                        }
                                    }else{
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(3, page_form_part) + " " + findSubjAnswer(1, page_form_part);
                                                break;
                                            case 2:
                                                b_name = findSubjAnswer(4, page_form_part);
                                                break;
                                            case 3:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(7, page_form_part) + " " + findSubjAnswer(5, page_form_part);
                                                break;
                                            default:
                                                b_name = findSubjAnswer(28, page_form_part);
                                                break;
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            // These ids are looked up in the flat answerList after the subject
                            // loop, and each is consumed by findAnswer. Label inv23 reads the
                            // beneficiary detail from page part 7 directly. A 0 in a ternary
                            // blanks the field for non-person subjects.
                            String c_currency = findAnswer(769);
                            String b_currency = findAnswer(824);

                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);
                            ((Label) frag_cont.lookup("#inv8")).setText(findSubjAnswer(isPersonC? 15: 39, client_form_part));
                            ((Label) frag_cont.lookup("#inv9")).setText(findSubjAnswer(isPersonC? 22: 46, client_form_part));
                            ((Label) frag_cont.lookup("#inv10")).setText(findSubjAnswer(isPersonC? 9: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv11")).setText(findSubjAnswer(isPersonC? 12: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv12")).setText(findSubjAnswer(isPersonC? 24: 48, client_form_part));
                            ((Label) frag_cont.lookup("#inv13")).setText(findSubjAnswer(isPersonC? 25: 49, client_form_part));
                            ((Label) frag_cont.lookup("#inv14")).setText(findSubjAnswer(isPersonC? 206: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(782));
                            ((Label) frag_cont.lookup("#inv16")).setText("");
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(768));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(770));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(827));
                            ((Label) frag_cont.lookup("#inv22")).setText(b_name);
                            ((Label) frag_cont.lookup("#inv23")).setText(findSubjAnswer(isPersonB? 15: 39, 7));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(823));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(822));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(854));
                            ((Label) frag_cont.lookup("#inv29")).setText(LangLoader.texts[469]+": ");
                            ((Label) frag_cont.lookup("#inv30")).setText(findAnswer(895));

                            // Each flag has its own try here, so a failure for one currency still
                            // lets the other flag be set. Label inv29 above gets a text ending
                            // with ": ", which nodeToHtml renders as a title paragraph.
                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            try{
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }
                        break;
                    // Same label layout as the EFTI case, using the EFTO form ids.
                    case 2: //EFTO
                        // Version 1: the client name comes from form id 98, or else from two other
                        // answers joined by a space.
                        if(report_version == 1){
                            String c_name = findAnswer(98);
                            if(c_name.isEmpty())
                                c_name = findAnswer(100) + " " + findAnswer(99);
                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);

                            String b_name = findAnswer(143);
                            if(b_name.isEmpty())
                                b_name = findAnswer(145) + " " + findAnswer(144);
                            ((Label) frag_cont.lookup("#inv22")).setText(b_name);

                            String c_currency = findAnswer(96);
                            String b_currency = findAnswer(375);

                            ((Label) frag_cont.lookup("#inv8")).setText(findAnswer(102));
                            ((Label) frag_cont.lookup("#inv9")).setText(findAnswer(107));
                            ((Label) frag_cont.lookup("#inv10")).setText(findAnswer(108));
                            ((Label) frag_cont.lookup("#inv11")).setText(findAnswer(109));
                            ((Label) frag_cont.lookup("#inv12")).setText(findAnswer(111));
                            ((Label) frag_cont.lookup("#inv13")).setText(findAnswer(112));
                            ((Label) frag_cont.lookup("#inv14")).setText(findAnswer(352));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(367));
                            ((Label) frag_cont.lookup("#inv16")).setText(findAnswer(366));
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(95));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(97));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(364));
                            ((Label) frag_cont.lookup("#inv23")).setText(findAnswer(147));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(374));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(373));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(155));

                            // Same flag logic as the other version 1 branches: a two-letter
                            // lower-case prefix of each currency, with one try covering both
                            // images.
                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }else{
                            // Structured EFTO report: identical to the structured EFTI branch,
                            // including page parts 27 and 7 and every form id.
                            String c_name = "";
                            String b_name = "";
                            int subj_form_part = 0, page_form_part;
                            int client_form_part = 0;
                            int subj_id;
                            boolean isPersonC = false, isPersonB = false;
                            try{
                                PreparedStatement statement = DBHandler.dbc.prepareStatement("select subjs.id,rp.form_part, subjs.form_part from subjs inner join report_pages as rp on page_id=rp.id where  report_id=? and (rp.form_part=27 or rp.form_part=7)");
                                statement.setInt(1, report_id);
                                ResultSet rs = statement.executeQuery();
                                while (rs.next()){
                                    subj_form_part = rs.getInt("subjs.form_part");
                                    page_form_part = rs.getInt("rp.form_part");
                                    subj_id = rs.getInt("id");
                                    getAllSubj(subj_id, page_form_part);
                                    if(page_form_part == 27){
                                        client_form_part = page_form_part;
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(3, client_form_part) + " " + findSubjAnswer(1, client_form_part);
                                                break;
                                            case 2:
                                                c_name = findSubjAnswer(4, client_form_part);
                                                break;
                                            case 3:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(7, client_form_part) + " " + findSubjAnswer(5, client_form_part);
                                                break;
                                            default:
                                                c_name = findSubjAnswer(28, client_form_part);
                                                break;
                                        }
                                    }else{
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(3, page_form_part) + " " + findSubjAnswer(1, page_form_part);
                                                break;
                                            case 2:
                                                b_name = findSubjAnswer(4, page_form_part);
                                                break;
                                            case 3:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(7, page_form_part) + " " + findSubjAnswer(5, page_form_part);
                                                break;
                                            default:
                                                b_name = findSubjAnswer(28, page_form_part);
                                                break;
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            String c_currency = findAnswer(769);
                            String b_currency = findAnswer(824);

                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);
                            ((Label) frag_cont.lookup("#inv8")).setText(findSubjAnswer(isPersonC? 15: 39, client_form_part));
                            ((Label) frag_cont.lookup("#inv9")).setText(findSubjAnswer(isPersonC? 22: 46, client_form_part));
                            ((Label) frag_cont.lookup("#inv10")).setText(findSubjAnswer(isPersonC? 9: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv11")).setText(findSubjAnswer(isPersonC? 12: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv12")).setText(findSubjAnswer(isPersonC? 24: 48, client_form_part));
                            ((Label) frag_cont.lookup("#inv13")).setText(findSubjAnswer(isPersonC? 25: 49, client_form_part));
                            ((Label) frag_cont.lookup("#inv14")).setText(findSubjAnswer(isPersonC? 206: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(782));
                            ((Label) frag_cont.lookup("#inv16")).setText("");
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(768));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(770));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(827));
                            ((Label) frag_cont.lookup("#inv22")).setText(b_name);
                            ((Label) frag_cont.lookup("#inv23")).setText(findSubjAnswer(isPersonB? 15: 39, 7));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(823));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(822));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(854));
                            ((Label) frag_cont.lookup("#inv29")).setText(LangLoader.texts[469]+": ");
                            ((Label) frag_cont.lookup("#inv30")).setText(findAnswer(895));

                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            try{
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }
                        break;
                    // LCTR form. Version 1 fills only the client name and leaves inv22 and inv23
                    // with their FXML text.
                    case 3: //LCTR
                        if(report_version == 1){
                            String c_name = findAnswer(225);
                            if(c_name.isEmpty())
                                c_name = findAnswer(223) + " " + findAnswer(222);
                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);

                            // In version 1 the second currency is still read, from form id 212,
                            // and shown in inv26 with its flag.
                            String c_currency = findAnswer(187);
                            String b_currency = findAnswer(212);

                            ((Label) frag_cont.lookup("#inv8")).setText(findAnswer(226));
                            ((Label) frag_cont.lookup("#inv9")).setText(findAnswer(264));
                            ((Label) frag_cont.lookup("#inv10")).setText(findAnswer(269));
                            ((Label) frag_cont.lookup("#inv11")).setText(findAnswer(270));
                            ((Label) frag_cont.lookup("#inv12")).setText(findAnswer(265));
                            ((Label) frag_cont.lookup("#inv13")).setText(findAnswer(266));
                            ((Label) frag_cont.lookup("#inv14")).setText(findAnswer(383));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(389));
                            ((Label) frag_cont.lookup("#inv16")).setText(findAnswer(388));
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(186));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(396));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(386));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(211));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(390));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(216));

                            // One try covers both flags, as in the other version 1 branches.
                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }else{
                            // Structured LCTR report: client subjects sit on pages with form part
                            // 11 or 21, and beneficiary subjects on form part 7.
                            String c_name = "";
                            String b_name = "";
                            int subj_form_part = 0, page_form_part;
                            int client_form_part = 0;
                            int subj_id;
                            boolean isPersonC = false, isPersonB = false;
                            try{
                                // Two page parts count as client here. client_form_part takes the
                                // part of the last client row, and the detail lookups below search
                                // that part.
                                PreparedStatement statement = DBHandler.dbc.prepareStatement("select subjs.id, rp.form_part, subjs.form_part from subjs inner join report_pages as rp on page_id=rp.id where  report_id=? and (rp.form_part=11 or rp.form_part=21 or rp.form_part=7)");
                                statement.setInt(1, report_id);
                                ResultSet rs = statement.executeQuery();
                                while (rs.next()){
                                    subj_form_part = rs.getInt("subjs.form_part");
                                    page_form_part = rs.getInt("rp.form_part");
                                    subj_id = rs.getInt("id");
                                    getAllSubj(subj_id, page_form_part);
                                    // Part 11 or 21 routes a row to the client branch; the only
                                    // other value the query can return is 7, which goes to the
                                    // beneficiary branch.
                                    if(page_form_part == 11 || page_form_part == 21){
                                        client_form_part = page_form_part;
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(3, client_form_part) + " " + findSubjAnswer(1, client_form_part);
                                                break;
                                            case 2:
                                                c_name = findSubjAnswer(4, client_form_part);
                                                break;
                                            case 3:
                                                isPersonC = true;
                                                c_name = findSubjAnswer(7, client_form_part) + " " + findSubjAnswer(5, client_form_part);
                                                break;
                                            default:
                                                c_name = findSubjAnswer(28, client_form_part);
                                                break;
                                        }
                                    }else{
                                        switch (subj_form_part){
                                            case 1:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(3, page_form_part) + " " + findSubjAnswer(1, page_form_part);
                                                break;
                                            case 2:
                                                b_name = findSubjAnswer(4, page_form_part);
                                                break;
                                            case 3:
                                                isPersonB = true;
                                                b_name = findSubjAnswer(7, page_form_part) + " " + findSubjAnswer(5, page_form_part);
                                                break;
                                            default:
                                                b_name = findSubjAnswer(28, page_form_part);
                                                break;
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            // The currencies and remaining fields come from answerList using the
                            // LCTR form ids. Label inv29 gets the language text without ": ", so
                            // nodeToHtml renders it as a title only if that text itself ends in a
                            // colon.
                            String c_currency = findAnswer(522);
                            String b_currency = findAnswer(540);

                            ((Label) frag_cont.lookup("#inv7")).setText(c_name);
                            ((Label) frag_cont.lookup("#inv8")).setText(findSubjAnswer(isPersonC? 15: 39, client_form_part));
                            ((Label) frag_cont.lookup("#inv9")).setText(findSubjAnswer(isPersonC? 22: 46, client_form_part));
                            ((Label) frag_cont.lookup("#inv10")).setText(findSubjAnswer(isPersonC? 9: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv11")).setText(findSubjAnswer(isPersonC? 12: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv12")).setText(findSubjAnswer(isPersonC? 24: 48, client_form_part));
                            ((Label) frag_cont.lookup("#inv13")).setText(findSubjAnswer(isPersonC? 25: 49, client_form_part));
                            ((Label) frag_cont.lookup("#inv14")).setText(findSubjAnswer(isPersonC? 206: 0, client_form_part));
                            ((Label) frag_cont.lookup("#inv15")).setText(findAnswer(523));
                            ((Label) frag_cont.lookup("#inv16")).setText(findAnswer(513));
                            ((Label) frag_cont.lookup("#inv17")).setText(getForm(form_type));
                            ((Label) frag_cont.lookup("#inv18")).setText(findAnswer(521));
                            ((Label) frag_cont.lookup("#inv19")).setText(c_currency);
                            ((Label) frag_cont.lookup("#inv20")).setText(findAnswer(542));
                            ((Label) frag_cont.lookup("#inv21")).setText(findAnswer(541));
                            ((Label) frag_cont.lookup("#inv22")).setText(b_name);
                            ((Label) frag_cont.lookup("#inv23")).setText(findSubjAnswer(isPersonB? 15: 39, 7));
                            ((Label) frag_cont.lookup("#inv25")).setText(findAnswer(539));
                            ((Label) frag_cont.lookup("#inv26")).setText(b_currency);
                            ((Label) frag_cont.lookup("#inv27")).setText(findAnswer(538));
                            ((Label) frag_cont.lookup("#inv28")).setText(findAnswer(532));
                            ((Label) frag_cont.lookup("#inv29")).setText(LangLoader.texts[469]);
                            ((Label) frag_cont.lookup("#inv30")).setText(findAnswer(896));

                            // Separate tries per flag, as in the other structured branches.
                            try{
                                if(!c_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_c_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + c_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(c_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                            try{
                                if(!b_currency.isEmpty()){
                                    ImageView imageView = ((ImageView)frag_cont.lookup("#inv_b_curr"));
                                    imageView.setImage(new Image("elvitia/resource/currencies/" + b_currency.toLowerCase().substring(0, 2) + ".png"));
                                    imageView.setUserData(b_currency.toLowerCase().substring(0, 2));
                                }
                            }catch (Exception e){
                                Logger.log(true, e);
                            }
                        }
                        break;
                    // Unknown form types leave every answer label as it was loaded from FXML.
                    default:
                        break;
                }
            });
        });


    }

    /**
     * Loads all answers of one subject and appends them to subjList under the page's form part. A
     * subject with no answers still adds a pair with an empty list. If the query throws, nothing
     * is appended and the error is logged.
     */
    private void getAllSubj(int subj_id, int form_part){
        try{
            // subjList starts null, and findSubjAnswer treats null as no subjects, so the list is
            // created here on first use.
            if(subjList == null)
                subjList = new ArrayList<>();
            List<Answer> answers = new ArrayList<>();
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select form_id, answer from subj_answers where subj_id=?");
            statement.setInt(1, subj_id);
            ResultSet rs = statement.executeQuery();
            while (rs.next()){
                answers.add(new Answer(rs.getInt("form_id"), rs.getString("answer")));
            }
            // Closing the statement also closes its result set.
            statement.close();
            subjList.add(new Pair<>(form_part, answers));
        }catch (Exception e){
            Logger.log(true, e);
        }
    }

    /**
     * Each call starts a separate server thread that listens on its own random port.
     */
    private void makeHTML(){
        new Server_Thread().start();
    }

    /**
     * Serves the invoice over HTTP on the loopback address until finish is called, starting one
     * virtual thread per connection.
     */
    class Server_Thread extends Thread{
        @Override
        public void run() {//Runs server to listen for requests when print button is clicked
            // Math.random returns a value in [0, 1), so the port falls between 1024 and 65534. For
            // example, 0.5 gives 32255.5 + 1024 = 33279.5, which truncates to 33279. If the chosen
            // port is already in use, the constructor throws and the thread ends after logging.
            int port = (int) (Math.random() * 64511 + 1024); //Calculates a random port number greater than or equal to 1024
            try {//open site with 127.0.0.1:number
                serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                serverSocket.setReuseAddress(true);
                // A timeout of 0 makes accept wait without limit; the loop ends only through
                // finished and the socket close in finish.
                serverSocket.setSoTimeout(0);
                // ProfileHelper.OS picks how the browser is opened: 0 runs x-www-browser, 1 uses
                // the Desktop API, and any other value runs open.
                if (ProfileHelper.OS == 0) //Linux
                    new ProcessBuilder("x-www-browser", "http://127.0.0.1:" + port).start();
                else if (ProfileHelper.OS == 1) //Windows
                    Desktop.getDesktop().browse(new URI("http://127.0.0.1:" + port));
                else //Mac
                    new ProcessBuilder("open", "http://127.0.0.1:" + port).start();
            } catch (Exception e) {
                Logger.log(false, e);
                return;
            }

            // finished is checked before each accept. After finish closes the socket, accept
            // throws and the catch below returns.
            while (!finished){
                try {
                    Socket socket = serverSocket.accept();
                    socket.setReuseAddress(true);
                    // Each connection runs on its own virtual thread, so a slow request does not
                    // hold up the next accept.
                    Thread.startVirtualThread(new SendHTML(socket));
                }catch (Exception e){
                    // While not finished, accept errors are ignored and the loop tries again.
                    if(finished) return;
                }

            }
            // Reached only when finished became true after an accept returned normally.
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }

    /**
     * Handles one browser request. The path "/" gets the HTML page; any other path gets a PNG
     * image named by the path.
     */
    private class SendHTML implements Runnable{//sends html webpage to browser

        final Socket socket;
        int message_length;
        /**
         * Holds the raw request at first, then is reused for the PNG bytes of the response.
         */
        byte[] message_buffer;

        SendHTML(Socket socket){
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                // Only the first read, of at most 10 KB, is parsed; the request line is at its
                // start.
                message_buffer = new byte[10*1024];
                // The status line is written before the request is read, so every response starts
                // with 200 OK whatever the path.
                outputStream.write("HTTP/1.1 200 OK\r\n".getBytes()); //header

                message_length = inputStream.read(message_buffer);//read request

                // read returns -1 when the browser closed the stream without sending anything; in
                // that case nothing more is written.
                if(message_length<=0) //no message received
                    return;

                // The request is split on CRLF, and only the first line, the request line, is
                // used.
                String[] message = new String(message_buffer, 0, message_length, StandardCharsets.UTF_8).split("\r\n"); //header
                // For a request line such as GET /us.cheetah HTTP/1.1, result[1] is the path
                // /us.cheetah. A line with no space makes result[1] throw, and the outer catch
                // logs it.
                String[] result = message[0].split(" "); //read url

                if(result[1].equals("/")){ //home
                    sendHomeHtml(outputStream);
                }else { // send images
                    // Every slash is removed, then the .cheetah suffix. So /us.cheetah becomes us,
                    // and /favicon.ico stays favicon.ico, which makeBuffer serves from the bundled
                    // small logo.
                    String value = result[1].replace("/", "");
                    String id = value.replace(".cheetah", "");

                    try {
                        outputStream.write("Content-Type:image/png\r\n".getBytes());
                        // The id user maps to the current ex_logo and fintrac to its bundled
                        // image. Any other id is treated by makeBuffer's default case as a
                        // currency flag name.
                        if(id.equals("user"))
                            message_buffer = makeBuffer("logo");
                        else if (id.equals("fintrac"))
                            message_buffer = makeBuffer("fintrac");
                        else
                            message_buffer = makeBuffer(id);

                        // The blank line ends the headers. No Content-Length is sent, so the body
                        // ends when the stream is closed.
                        outputStream.write("\r\n".getBytes());
                        DataOutputStream dout = new DataOutputStream(outputStream);
                        dout.write(message_buffer);
                        dout.flush();
                        // Closing the DataOutputStream closes the socket's output stream, and with
                        // it the socket, before the close below runs.
                        dout.close();
                    } catch (IOException e) {
                        Logger.log(false, e);
                    } catch (Exception e){
                        Logger.log(true, e);
                    }
                }
            } catch (IOException e) {
                Logger.log(false, e);
            } catch (Exception e){
                Logger.log(true, e);
            }
            // Runs after either branch and after any caught exception, so the connection is closed
            // on those paths.
            try {
                socket.close();
            } catch (Exception e) {
                Logger.log(false, e);
            }
        }

        /**
         * Writes the HTML page: headers, a fixed style sheet, then each child of frag_cont
         * converted by nodeToHtml inside a centered content box. The vertical and horizontal
         * classes follow the VBox and HBox nesting of the screen.
         */
        private void sendHomeHtml(OutputStream outputStream) throws IOException{ //converts invoice pane to html
            outputStream.write("Content-Type: text/html\r\n".getBytes());
            outputStream.write("\r\n".getBytes());
            // 2000 is only the starting capacity; the builder grows as needed.
            StringBuilder builder = new StringBuilder(2000);

            builder.append("<!DOCTYPE html><html lang=\"en\"><head>");
            builder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
            builder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            builder.append("<meta charset=\"UTF-8\"> <title>Elvitia</title> <style type=\"text/css\"> ");
            builder.append("body{font-family: sans-serif, Arial !important; font-size: 16px;}");
            builder.append(".vertical{padding: 1px; display:inline-block;} ");
            builder.append(".horizontal{ display: flex; flex-direction: row; padding: 1px;}");
            builder.append(".thumb{ width:80px; height:80px; background-position: center; background-size: cover; margin-right:25px; margin-left:10px; border-radius: 5px;}");
            builder.append(".content{margin: 20px auto; padding: 30px 30px 30px 50px; background: #ffffff; border-radius: 10px;");
            builder.append("box-shadow: 0 4px 8px 0 rgba(0, 0, 0, 0.2), 0 6px 20px 0 rgba(0, 0, 0, 0.19); display:inline-block; width:297mm; }");
            builder.append(".title{ font-size: 16px; margin-right: 5px;} ");
            builder.append(".textfield{background-color: #fefefe; border-style: solid; border-width: 1px; border-radius: 5px; padding:10px; min-height:20px;  border-color: rgba(0, 0, 0, 0.2); font-size: 16px; margin-left: auto; margin-right: auto;}");
            builder.append(".logo{ width:70px; height:70px; padding: 10px 0px 0px 10px;}");
            builder.append("</style></head><body>");

            builder.append("<div style=\"width:100%; background-color: #F6F8FF; display: flex; justify-content: center;\"><div class=\"content\"> ");
            // The live scene nodes are read at request time, so the page shows the labels as they
            // are filled at that moment.
            for(Object object: frag_cont.getChildren()){
                builder.append(nodeToHtml(object));
            }
            outputStream.write(builder.toString().getBytes()); //send
            // These closing tags match the two divs opened before the loop.
            outputStream.write("</div></div></body></html>".getBytes());
            outputStream.flush();
        }

        /**
         * The ampersand is replaced first, so the ampersands of entities added by the later
         * replacements are not escaped again. For example, <a & b> becomes &lt;a &amp; b&gt;.
         * Single quotes are left as they are; the attributes built here use double quotes.
         */
        private String escapeHtml(String text){ //escapes text placed into html
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        /**
         * Converts one node, recursing into VBox and HBox children. The node kind is chosen by its
         * simple class name, so only classes named exactly Label, MyLabel, Line, ImageView, VBox
         * or HBox produce output. A MyLabel must be a Label for the cast to succeed.
         */
        private StringBuilder nodeToHtml(Object object){ //converts nodes on ui to equivalent html class
            StringBuilder builder = new StringBuilder();
            switch (object.getClass().getSimpleName()) {
                case "Label", "MyLabel" -> {
                    Label label = (Label) object;
                    String text = label.getText();
                    if (text == null)
                        text = "";
                    text = escapeHtml(text);
                    // Text ending with a colon, or a colon and a space, is treated as a field
                    // title: 22px when the font size is 19 or more, otherwise 13px.
                    if (text.endsWith(":") || text.endsWith(": ")) {//titles
                        builder.append("<p class=\"title\" style=\"font-size:")
                                .append(label.getFont().getSize() >= 19 ? "22px" : "13px").append("\">").append(text);
                    } else {
                        Object user_date = label.getUserData();
                        // User data marks special labels. sign1 and sign2 are signature lines of
                        // different widths, with sign2 indented, and end is a full-width centered
                        // line. Labels without user data get the general paragraph with a 300px
                        // maximum width.
                        if (user_date != null) {//signature labels and table data labels
                            if (label.getUserData().toString().equals("sign1"))
                                builder.append("<p class=\"title\" style=\" max-width:600px; font-size:")
                                        .append(label.getFont().getSize() >= 19 ? "20px" : "13px").append("\">").append(text);
                            if (label.getUserData().toString().equals("sign2"))
                                builder.append("<p class=\"title\" style=\" max-width:400px; margin-left:30px; font-size:")
                                        .append(label.getFont().getSize() >= 19 ? "20px" : "13px").append("\">").append(text);
                            else if (label.getUserData().toString().equals("end"))//centered label
                                builder.append("<p class=\"title\" style=\"width:100%; text-align:center; font-size:")
                                        .append(label.getFont().getSize() >= 19 ? "20px" : "13px").append("\">").append(text);
                        } else//general labels
                            builder.append("<p style=\"max-width:300px; font-size:")
                                    .append(label.getFont().getSize() >= 19 ? "20px" : "13px").append("\">").append(text);
                    }
                    // Appended for every label, closing the paragraph opened above.
                    builder.append("</p>");
                }
                // A Line becomes a thin, semi-transparent horizontal rule.
                case "Line" -> // a line
                        builder.append("<hr style=\"height:1px; opacity:0.20; border-width:0; background-color:#212121;\">");
                // Only image views that carry user data are exported. The values user and fintrac
                // request those images by name. Any other value, such as a two-letter currency
                // code set by setAnswers, becomes a request like us.cheetah that SendHTML answers
                // through makeBuffer.
                case "ImageView" -> {//logo and currency flag images
                    ImageView imageView = (ImageView) object;
                    if (imageView.getUserData() != null) {
                        String user_date = imageView.getUserData().toString();
                        if (user_date.equals("user"))
                            builder.append("<img style=\"height:100px; width:100px;\" src=\"user.cheetah\">");
                        else if (user_date.equals("fintrac"))
                            builder.append("<img style=\"height:100px; width:100px;\" src=\"fintrac.cheetah\">");
                        else
                            builder.append("<img style=\"margin-top:70px; height:70px; width:100px;\" src=\"").append(escapeHtml(user_date)).append(".cheetah\">");
                    }
                }
                case "VBox" -> {
                    VBox vBox = (VBox) object;
                    // The width is the box's width divided by 1390 times Resolution.scaleX, as a
                    // percentage. For example, a 695-pixel box at scale 1 gives (695 / 1390) * 100
                    // = 50%.
                    builder.append("<div class=\"vertical\" style=\"width:").append((vBox.getWidth()/(1390.0 * Resolution.scaleX)) * 100).append("%;");
                    // A bottom-left aligned box is pushed to the bottom of its flex row, as it is
                    // in the UI.
                    if(vBox.getAlignment() == Pos.BOTTOM_LEFT)
                        builder.append("align-self: flex-end;");
                    builder.append("\">");
                    for(Object object1: vBox.getChildren()){
                        builder.append(nodeToHtml(object1));
                    }
                    builder.append("</div>");
                }
                // An HBox becomes a full-width flex row, so its children sit side by side as on
                // screen.
                case "HBox" -> {
                    HBox hBox = (HBox) object;
                    builder.append("<div class=\"horizontal\" style=\" width:100%;\">");
                    for (Object object1 : hBox.getChildren()) {
                        builder.append(nodeToHtml(object1));
                    }
                    builder.append("</div>");
                }
                // Any other node type adds no HTML; its class name is printed to standard output.
                default -> System.out.println(object.getClass().getSimpleName());
            }
            return builder;
        }

        /**
         * Returns PNG bytes for a named image. logo gives the current ex_logo, fintrac and
         * favicon.ico give bundled images, and any other name loads currencies/<name>.png. If PNG
         * encoding throws, the error is logged and whatever bytes were written so far are
         * returned.
         */
        private byte[] makeBuffer(String name) { //returns byte array after reading image

            // This local ex_logo shadows the outer field, so the field is reached as
            // InvoiceCr.this.ex_logo.
            Image ex_logo = switch (name) {
                case "logo" -> InvoiceCr.this.ex_logo;
                case "fintrac" -> new Image("elvitia/resource/fintrac.png");
                case "favicon.ico" -> new Image("elvitia/resource/logo_small.png");
                default -> new Image("elvitia/resource/currencies/" + name + ".png");
            };
            // SwingFXUtils converts the JavaFX image into an AWT BufferedImage that ImageIO can
            // encode.
            java.awt.image.BufferedImage bImage = javafx.embed.swing.SwingFXUtils.fromFXImage(ex_logo, null);
            java.io.ByteArrayOutputStream s = new java.io.ByteArrayOutputStream();
            try {
                ImageIO.write(bImage, "png", s);
            } catch (IOException e) {
                Logger.log(false, e);
            }
            // toByteArray returns a copy of the bytes written to the stream.
            return s.toByteArray();
        }
    }
}
