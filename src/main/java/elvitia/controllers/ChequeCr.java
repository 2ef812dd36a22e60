/*
 * Builds a cheque form from an FXML view, keeps its fields formatted as the user types, and opens
 * a browser on a cheque URL whose query string carries every field. The constructor loads the
 * view, then findNodes looks up each field by id and attaches listeners and button handlers.
 * setReport can afterwards prefill amount, date, number and payee from a Report and the database.
 * Each change to the numeric amount rewrites the words field through the inner NumberToWords
 * converter.
 */
package elvitia.controllers;

import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.Report;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Controller for cheque creation view
 * Creates a cheque which can be used as template
 * Filled from report data
 */
public class ChequeCr extends VBox{

    /**
     * Root of the loaded view; every lookup in findNodes runs against it, so the fields below stay
     * null if loading fails.
     */
    Parent parent;
    AutoCompleteTF bank_name;
    TextField payee;
    TextField amount_words;
    TextField routing;
    TextField memo;
    TextField transit_number;
    TextField institution_number;
    TextField account_number;
    TextField number;
    TextField date;
    TextField amount_numeric;
    TextField signature;


    public ChequeCr(){
        try {
            // If loading throws, the exception is logged and findNodes is skipped, leaving all
            // fields null for later calls such as setReport.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_cheque.fxml", this);
            parent.getStylesheets().add(ProfileHelper.getStyle());
            findNodes();
        }catch(IOException e){
            Logger.log(true, e);
        }
    }


    /**
     * Helper method to find nodes in the parent
     * Assigns the nodes to class variables
     * Parent must be loaded before calling this method
     */
    private void findNodes(){
        // One converter instance is shared by the amount listener for the life of this form.
        NumberToWords numw = new NumberToWords();
        bank_name = (AutoCompleteTF) parent.lookup("#bank_name");
        payee = (TextField) parent.lookup("#payee");
        amount_words = (TextField) parent.lookup("#amount_words");
        routing = (TextField) parent.lookup("#routing");
        memo = (TextField) parent.lookup("#memo");
        transit_number = (TextField) parent.lookup("#transit_number");
        institution_number = (TextField) parent.lookup("#institution_number");
        account_number = (TextField) parent.lookup("#account_number");
        number = (TextField) parent.lookup("#number");
        date =(TextField) parent.lookup("#date");
        amount_numeric = (TextField) parent.lookup("#amount_numeric");
        signature = (TextField) parent.lookup("#signature");
        bank_name.setOption_table("banks");
        date.setOnMouseClicked(event -> {
           // Fills the current date only on a click into an empty field, so a typed or prefilled
           // date is never overwritten.
           if (date.getText().isEmpty()) date.setText(Container.getNowDate());
        });
        Container.checkPatternSmall(date, "YYYY-MM-DD", 20);
        Container.checkPatternSmall(amount_numeric, "X,XXX.XX", 20);
        // keep only digits and a dash, formatted as XXXXX-XXX
        routing.textProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the field is allowed without reformatting, so the user can delete
            // everything.
            if (newValue.isEmpty()) return;
            String value = routing.getText().replaceAll("[^\\d-]", "");
            if (!value.isEmpty()){
                // Truncation to nine characters happens before the dash is inserted, so
                // "123456789" first becomes "12345-6789"; setText then fires this listener again,
                // which cuts it to "12345-678" and stops because the value no longer changes.
                value = value.substring(0, Math.min(9, value.length()));
                // A sixth character that is not a dash gets one inserted, e.g. "12345678" becomes
                // "12345-678".
                if (value.length() > 5 && value.charAt(5) != '-')
                    value = value.substring(0, 5) + "-" + value.substring(5);
            }
            if (!value.equals(newValue)) routing.setText(value);
        });

        routing.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // On losing focus anything not exactly five digits, a dash and three digits, including
            // an empty field, shows the message and clears the field.
            if (!newValue && (!routing.getText().matches("^\\d{5}-\\d{3}$") || routing.getText().isEmpty())) {
                Container.controller.showSnack(LangLoader.texts[614]);
                routing.setText("");
            }
        });
        // Runs on every keystroke, including changes made by setReport and the reset button.
        amount_numeric.textProperty().addListener((observable, oldValue, newValue) ->
                amount_words.setText(numw.numberToWords(amount_numeric.getText())));
        parent.lookup("#but_reset").setOnMouseClicked(event -> {
            bank_name.setMyText("");
            payee.setText("");
            amount_words.setText("");
            routing.setText("");
            memo.setText("");
            transit_number.setText("");
            institution_number.setText("");
            account_number.setText("");
            number.setText("");
            date.setText("");
            amount_numeric.setText("");
            signature.setText("");
        });

        parent.lookup("#but_ok").setOnMouseClicked(event -> {
            try{
                // Each value except the numeric amount is percent-encoded before being appended;
                // parameters are joined with "&" and the last one has no trailing separator.
                StringBuilder builder = new StringBuilder("https://www.app-host.example/cheque?");
                builder.append("bank_name=").append(encodeParam(bank_name.getText())).append("&");
                builder.append("no=").append(encodeParam(number.getText())).append("&");
                builder.append("date=").append(encodeParam(date.getText())).append("&");
                builder.append("payee=").append(encodeParam(payee.getText())).append("&");
                builder.append("amount_numeric=").append(amount_numeric.getText()).append("&");
                builder.append("amount_words=").append(encodeParam(amount_words.getText())).append("&");
                builder.append("routing=").append(encodeParam(routing.getText())).append("&");
                builder.append("memo=").append(encodeParam(memo.getText())).append("&");
                builder.append("signature=").append(encodeParam(signature.getText())).append("&");
                builder.append("transit_number=").append(encodeParam(transit_number.getText())).append("&");
                builder.append("institution_number=").append(encodeParam(institution_number.getText())).append("&");
                builder.append("account_number=").append(encodeParam(account_number.getText()));
                // The launch command depends on the OS code: 0 starts x-www-browser, 1 uses the
                // AWT Desktop browser, and any other value runs "open"; failures are only logged.
                if (ProfileHelper.OS == 0) {
                    new ProcessBuilder("x-www-browser", builder.toString()).start();
                }else if (ProfileHelper.OS == 1) {
                    Desktop.getDesktop().browse(new URI(builder.toString()));
                } else {
                    new ProcessBuilder("open", builder.toString()).start();
                }
            }catch(Exception e){Logger.log(false, e);}
        });
    }

    /**
     * Encodes a value for use in the query string, spaces as %20
     */
    private static String encodeParam(String value) {
        // URLEncoder uses form encoding, which turns spaces into "+"; a literal "+" is already
        // encoded as "%2B", so this replace only affects spaces.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * get Report as parameter, add proper fields
     */
    public void setReport(Report report){
        // Setting the amount also fills the words field through the amount listener.
        amount_numeric.setText(report.getCad());
        date.setText(report.getDate_of_transaction());
        number.setText(report.getReference());
        try{
            // Takes the name of the first subject on a page of this report whose form_part is 7;
            // with no match the payee field is left unchanged.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select name from subjs inner join report_pages as rp on rp.id = subjs.page_id where report_id=? and (rp.form_part = 7) limit 1");
            statement.setInt(1, report.getId());
            ResultSet rs = statement.executeQuery();
            if (rs.next()){
                payee.setText(rs.getString("name"));
            }
        }catch(Exception e){Logger.log(true, e);}
    }

    /**
     * Helper class to convert number to words
     */
    private class NumberToWords{
        /**
         * Index equals value, so index 0 is empty and teens come straight from this table.
         */
        private final String[] ONES = {
                "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
                "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
                "Eighteen", "Nineteen"
        };

        /**
         * Indexed by the tens digit; slots 0 and 1 are empty because values under 20 use ONES.
         */
        private final String[] TENS = {
                "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"
        };

        /**
         * Indexed by the position of a three-digit group counted from the right; an int reaches
         * the billions at most.
         */
        private final String[] GROUPS = {
                "", "Thousand", "Million", "Billion", "Trillion"
        };

        /**
         * Converts the number to words in textual form.
         *
         * @param num String representation of the number to be converted
         * @return The number in words
         */
        public String numberToWords(String num) {
            if (num.isEmpty()) return "";
            // Commas are removed from the whole-dollar part; only the first two decimal digits
            // count, padded with a zero, so ".5" gives 50 cents and ".05" gives 5.
            String[] parts = num.split("\\.");
            int integerPart = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0].replaceAll(",", ""));
            Integer decimalPart = parts.length > 1 ? Integer.parseInt((parts[1] + "0").substring(0, 2)) : null;

            if (integerPart == 0 && (decimalPart == null || decimalPart == 0)) {
                return "Zero Dollars";
            }

            List<String> chunks = new ArrayList<>();
            // Splits into three-digit groups from the lowest, e.g. 1234 gives 234 then 1.
            while (integerPart > 0) {
                int chunk = integerPart % 1000;
                chunks.add(convertChunk(chunk));
                integerPart /= 1000;
            }

            List<String> words = new ArrayList<>();
            for (int i = 0; i < chunks.size(); i++) {
                // Empty groups are skipped, so 1,000,005 yields "One Million" and "Five" with no
                // Thousand.
                if (!chunks.get(i).isEmpty()) {
                    words.add(chunks.get(i) + " " + GROUPS[i]);
                }
            }

            String result = "";
            // Groups were collected lowest first, so reversing puts the highest group first before
            // joining with commas.
            Collections.reverse(words);
            if (!words.isEmpty()) {
                result = String.join(", ", words) + " Dollars";
            }

            // With no whole dollars, as in "0.25", the result is just "Twenty Five Cents" without
            // a leading "and".
            if (decimalPart != null && decimalPart > 0) {
                String decimalWords = numberToWordsLessThanHundred(decimalPart);
                result += (result.isEmpty() ? "" : " and ") + decimalWords + " Cents";
            }

            return result;
        }

        private String convertChunk(int chunk) {
            List<String> chunkWords = new ArrayList<>();

            // Handles 0 to 999, e.g. 115 gives "One Hundred" then, since 15 is under 20,
            // "Fifteen".
            if (chunk >= 100) {
                chunkWords.add(ONES[chunk / 100] + " Hundred");
                chunk %= 100;
            }

            if (chunk >= 20) {
                chunkWords.add(TENS[chunk / 10]);
                chunk %= 10;
            }

            if (chunk > 0) {
                chunkWords.add(ONES[chunk]);
            }

            return String.join(" ", chunkWords);
        }

        /**
         * Same tens and ones steps as convertChunk without hundreds; cents never exceed 99.
         */
        private String numberToWordsLessThanHundred(int num) {
            List<String> words = new ArrayList<>();

            if (num >= 20) {
                words.add(TENS[num / 10]);
                num %= 10;
            }

            if (num > 0) {
                words.add(ONES[num]);
            }

            return String.join(" ", words);
        }
    }

}
