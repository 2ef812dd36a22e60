/*
 * Shared application state and helpers: static references to the main stage, the controller and
 * assorted settings, plus date and time strings, lenient number parsing, text-field input
 * formatting, a message window, hashing, random codes and clipboard copy. checkPatternSmall picks
 * one input rule from a hint string and attaches listeners that rewrite the field as the user
 * types. These listeners report through showSnack and controller.showSnack, so stage, controller
 * and Resolution.uiLoader must be set before any field is edited. showSnack builds its window on
 * the JavaFX thread, and a click on the message passes it to copyText.
 */
package elvitia.statics;

import elvitia.controllers.MainController;
import elvitia.lang.LangLoader;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Container {
    /**
     * Used as the owner of every window opened by showSnack.
     */
    public static Stage stage;

    public static String run_path;
    public static int max_ai =0, max_sanction = 0;

    /**
     * Receives validation messages from the checkPatternSmall listeners; if it is null, those
     * message paths throw.
     */
    public static MainController controller;

    public static List<String> gray_countries, red_countries, red_currencies, red_occupations;
    public static Rectangle pop_back;

    /**
     * Both start as empty strings, not null.
     */
    public static String RND ="", ORG = "";

    public static Process go_process;

    public static String api_token;
    public static Instant token_expire;

    public static String last_path = "";

    /**
     * Current local date as a four-digit year, month and day joined by dashes, the same pattern
     * the date fields use.
     */
    public static String getNowDate() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }

    /**
     * Hours and minutes only, on a 24-hour clock; the time fields use HH:mm:ss instead.
     */
    public static String getTimeNOW() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }

    public static String getFullNOW() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }
    /**
     * Null or empty gives 0 instead of an exception; anything else goes to Integer.parseInt, so
     * text such as 12a, or a value beyond int range, still throws NumberFormatException, which the
     * date listener catches.
     */
    public static int parseInt(String text){
        if(text == null || text.isEmpty()){
            return 0;
        }
        return Integer.parseInt(text);
    }
    /**
     * Same contract as parseInt but for doubles: null or empty yields 0, and any other unparsable
     * text throws.
     */
    public static double parseDouble(String text){
        if(text == null){
            return 0;
        }
        if(text.isEmpty()){
            return 0;
        }
        return Double.parseDouble(text);
    }

    /**
     * Tests the hint in a fixed order (date, time, grouped integer, decimal, identifier, then
     * length only), and the first match wins: a hint like X,XXX.XX starts with X, and so gets the
     * integer rule even though it ends with .XX. A null hint with max_char above 0 only limits
     * length, and a null hint with max_char of 0 or less attaches nothing. A listener that calls
     * setText fires again with the new text; the chain ends once reformatting produces the same
     * value, because change listeners skip equal values.
     */
    public static void checkPatternSmall(TextField textField, String hint, int max_char){
        if(hint!=null){
            if(hint.endsWith("-DD")){ // Date
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    // Over-long text is reported and cut, and the cut text then goes through the
                    // formatting below, which writes it back.
                    if(text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                    }
                    text = text.replaceAll("-", "");
                    // More than eight digits cannot form a date, so the field is reset to today
                    // instead.
                    if(text.length() <= 8) { // STRICT DATE CHECK
                        String formattedDate = "";
                        if (!text.isEmpty()) {
                            // Re-inserts dashes after the fourth and sixth digits, so 12345
                            // becomes 1234-5 and 12345678 becomes 1234-56-78.
                            formattedDate = text.substring(0, Math.min(text.length(), 4));
                        }
                        if (text.length() > 4) {
                            formattedDate = formattedDate + "-" + text.substring(4, Math.min(text.length(), 6));
                        }
                        if (text.length() > 6) {
                            formattedDate = formattedDate + "-" + text.substring(6);
                        }
                        text = formattedDate;
                        // Only a complete ten-character value is checked, so partial input stays
                        // editable.
                        if (text.length() == 10) {
                            int inputYear = 0;
                            int inputMonth = 0;
                            int inputDay = 0;
                            // Any non-digit in the year, month or day makes parseInt throw, and
                            // the whole field falls back to today's date.
                            try {
                                inputYear = parseInt(text.substring(0, 4));
                                inputMonth = parseInt(text.substring(5, 7));
                                inputDay = parseInt(text.substring(8, 10));
                            } catch (Exception e) {
                                controller.showSnack(LangLoader.texts[311]);
                                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                LocalDateTime now = LocalDateTime.now();
                                textField.setText(dtf.format(now));
                                return;
                            }
                            // CLAMP YEAR TO ALLOWED RANGE
                            int minYear = 1900;
                            int maxYear = 2050;
                            // Tracing 1234-56-78: year 1234 is raised to 1900, month 56 becomes 1,
                            // and day 78 then becomes 1 as well.
                            if(inputYear < minYear){
                                inputYear = minYear;
                            }
                            else if(inputYear > maxYear){
                                inputYear = maxYear;
                            }
                            if (inputMonth < 1 || inputMonth > 12) {
                                inputMonth = 1;
                            }
                            // Date counts years from 1900; day 0 of the following month is the last day of this one
                            int lastDayOfMonth = new Date(inputYear - 1900, inputMonth, 0).getDate();
                            if (inputDay < 1 || inputDay > lastDayOfMonth) {
                                inputDay = 1;
                            }
                            // Pads month and day to two digits so the result is exactly ten
                            // characters.
                            text = inputYear + "-" + (inputMonth<10 ? "0"+inputMonth : inputMonth) + "-" + (inputDay<10 ? "0"+inputDay : inputDay);
                        }
                        textField.setText(text);
                    } else {
                        controller.showSnack(LangLoader.texts[311]);
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        LocalDateTime now = LocalDateTime.now();
                        textField.setText(dtf.format(now));
                    }
                });
                // On losing focus, any non-empty text that is not exactly ten characters, such as
                // an unfinished 1234-5, is replaced by today's date and a message is shown.
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (newValue) { // focus gained
                        return;
                    }
                    if (text == null || text.isEmpty()){
                        return;
                    }
                    if(text.length() != 10){
                        controller.showSnack(LangLoader.texts[311]);
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        LocalDateTime now = LocalDateTime.now();
                        textField.setText(dtf.format(now));
                    }
                });
            }
            else if(hint.startsWith("HH")){ // Time
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    if(text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                    }
                    // A full HH:mm:ss value is left as is; any other text is rebuilt from its
                    // digits after the colons are removed.
                    if(text.matches("^([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$")) { // IF MATCH DO NOTHING
                        return;
                    }
                    text = text.replaceAll(":", "");
                    String formatted = "";
                    // HR
                    try {
                        // The first one or two characters are parsed even when only one is
                        // present, so a single letter throws and resets the field, while a single
                        // digit stays unformatted until a second one arrives.
                        int hour = parseInt(text.substring(0, Math.min(2, text.length())));
                        if (text.length() > 1) {
                            if(hour>23){
                                hour = 23;
                            }
                            if(hour<0){
                                hour = 0;
                            }
                            // With two or more characters, the hour is clamped to 0..23, padded
                            // and followed by a colon: 2575 gives 23:, then minute 75 is clamped
                            // to 59, giving 23:59:.
                            formatted += (hour<10 ? "0"+hour : hour) +":";
                        } else {
                            formatted = text;
                        }

                        // MINUTE
                        if (text.length() > 2) {
                            int minute = parseInt(text.substring(2, Math.min(4, text.length())));
                            if (text.length() > 3) {
                                if(minute>59){
                                    minute = 59;
                                }
                                if(minute<0){
                                    minute = 0;
                                }
                                formatted += (minute<10 ? "0"+minute : minute) +":";
                            } else {
                                formatted += minute ;
                            }
                        }

                        // SECOND
                        if (text.length() > 4) {
                            int second = parseInt(text.substring(4, Math.min(6, text.length())));
                            if (text.length() > 5) {
                                if(second>59){
                                    second = 59;
                                }
                                if(second<0){
                                    second = 0;
                                }
                                formatted += (second<10 ? "0"+second : second) ;
                            } else {
                                formatted += second ;
                            }
                        }
                        // Writing back a trailing colon fires the listener again; 23:59: strips to
                        // 2359 and rebuilds to the same text, so the chain stops.
                        textField.setText(formatted);
                    }
                    catch (NumberFormatException e){
                        controller.showSnack(LangLoader.texts[311]);
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
                        LocalDateTime now = LocalDateTime.now();
                        textField.setText(dtf.format(now));
                    }
                });
                // On losing focus, non-empty text that is not the eight characters of HH:mm:ss,
                // such as 23:59:, is replaced by the current time.
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (newValue) { // focus gained
                        return;
                    }
                    if (!text.isEmpty()){
                        if(text.length() != 8){
                            controller.showSnack(LangLoader.texts[311]);
                            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
                            LocalDateTime now = LocalDateTime.now();
                            textField.setText(dtf.format(now));
                        }
                    }
                });
            }
            else if(hint.startsWith("X,")){ // Integer - Big Int Range
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    if(max_char>0 && text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                    }
                    // Text already grouped in threes, optionally with exactly two decimals, such
                    // as 1,234 or 1,234.56, is left untouched.
                    if(text.matches("^\\d{1,3}(,\\d{3})*(\\.\\d{2})?$")){ // IF MATCH DO NOTHING
                        return;
                    }
                    text = text.replaceAll(",", "");
                    // Each = or + expands to three zeros as a shortcut, so 5+ becomes 5000 and
                    // then 5,000; replace acts on every occurrence.
                    text = text.replace("=", "000");
                    text = text.replace("+", "000");
                    // Splitting at dots separates the whole part from the decimals; text that is
                    // only a dot splits into an empty array and is left as typed.
                    String[] value = text.split("\\.");
                    if(value.length>0) {
                        try {
                            // The whole part is reformatted with the default locale's grouping
                            // separator and no decimals; Double.parseDouble also accepts forms
                            // such as 1e3, which becomes 1,000.
                            double num = Double.parseDouble(value[0]);
                            String formatted = String.format("%,.0f", num) + (text.contains(".") ? "." : "");
                            // A dot in the input is kept, and at most two decimal digits follow
                            // it, so 1234.567 becomes 1,234.56 while 1234.5 stays 1,234.5.
                            if (value.length > 1) { // DECIMAL
                                formatted += value[1].substring(0, Math.min(value[1].length(), 2));
                            }
                            textField.setText(formatted);
                        }
                        catch (NumberFormatException e){
                            textField.setText(oldValue);
                            controller.showSnack(LangLoader.texts[314]);
                        }
                    }
                });
            }
            else if(hint.endsWith(".XX")){ // Decimal - Big Double Range (Decimal Maximum = 2)
                // Same grouping and two-decimal rule as the integer branch, but without the = and
                // + shortcuts, so those characters cause a revert.
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    if(max_char>0 && text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                    }
                    if(text.matches("^\\d{1,3}(,\\d{3})*(\\.\\d{2})?$")){ // IF MATCH DO NOTHING
                        return;
                    }
                    text = text.replaceAll(",", "");
                    String[] value = text.split("\\.");
                    if(value.length>0) {
                        try {
                            double num = Double.parseDouble(value[0]);
                            String formatted = String.format("%,.0f", num) + (text.contains(".") ? "." : "");
                            if (value.length > 1) { // DECIMAL
                                formatted += value[1].substring(0, Math.min(value[1].length(), 2));
                            }
                            textField.setText(formatted);
                        }
                        catch (NumberFormatException e){
                            textField.setText(oldValue);
                            controller.showSnack(LangLoader.texts[314]);
                        }
                    }
                });
            }
            else if(hint.equals("Aa90")){ // Alphanumeric with - and _
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    if(max_char>0 && text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                    }
                    // The early return matches only a single allowed character; longer text always
                    // goes through the replacement, and its setText fires nothing new when no
                    // character needed replacing.
                    if(text.matches("^[A-Za-z0-9_]$")){ // IF MATCH DO NOTHING
                        return;
                    }
                    // Every character outside the allowed set becomes an underscore, so a b@c
                    // turns into a_b_c.
                    textField.setText(text.replaceAll("[^A-Za-z0-9-_]", "_"));
                });
            }
            else{
                // Length-only rule; unlike the integer, decimal and identifier branches, it does
                // not skip a max_char of 0, so in that case any typed text is cleared.
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (text == null || text.isEmpty()) {
                        return;
                    }
                    if(text.length() > max_char){
                        showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                        text = text.substring(0, max_char);
                        textField.setText(text);
                    }
                });
            }
        }
        else if(max_char>0){ // NO PATTERN
            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                String text = textField.getText();
                if(text == null || text.isEmpty()){
                    return;
                }
                if(text.length() > max_char){
                    showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                    text = text.substring(0, max_char);
                    textField.setText(text);
                }
            });
        }
    }
    /**
     * Length limit for multi-line fields; a max_char of 0 clears any text, and writing the cut
     * text back fires the listener once more with the shorter value.
     */
    public static void checkPatternBig(TextArea textArea, int max_char){ // JUST CHECK THE MAX SIZE
        textArea.textProperty().addListener((observable, oldValue, newValue) -> {
            String text = textArea.getText();
            if (text == null || text.isEmpty()) {
                return;
            }
            if(text.length() > max_char){
                showSnack(LangLoader.texts[481]+"\nMax size: "+max_char+"\nText is: "+text);
                text = text.substring(0, max_char);
                textArea.setText(text);
            }
        });
    }

    /**
     * Can be called off the JavaFX thread because all work is queued with Platform.runLater; each
     * call opens a new small window owned by the main stage.
     */
    public static void showSnack(String message){
        Platform.runLater(() -> {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setResizable(false);
            try{
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_message.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());
                // The layout must hold the message label first and, second, an HBox whose first
                // child is the OK button; any other structure breaks these casts.
                Label label = (Label) pane.getChildren().get(0);
                label.setText(message);
                HBox hBox = (HBox) pane.getChildren().get(1);
                Button ok = (Button)hBox.getChildren().get(0);
                // CLOSE STAGE WITH OK BUTTON
                ok.setOnMouseClicked(event ->{
                    stage.close();
                    // Consuming the click keeps it from bubbling to the pane, whose handler would
                    // otherwise copy the message as the window closes.
                    event.consume();
                });
                // A click anywhere else on the window copies the full message to the clipboard.
                pane.setOnMouseClicked(event -> {
                    copyText(message, pane, stage);
                });
                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);
                stage.initOwner(Container.stage);
                stage.show();
                ok.setOnKeyPressed(key ->{
                    if(key.getCode().equals(KeyCode.ENTER)){
                        stage.close();
                    }
                });
                // Focus goes to OK after show, so Enter closes the window right away.
                ok.requestFocus();
            }
            catch(IOException e){
                Logger.log(false, e);
            }
        });
    }

    /**
     * Returns the SHA-512 digest of the string's bytes, taken in the platform default charset, as
     * 128 lowercase hex characters, or an empty string if the algorithm is unavailable.
     */
    public static String makeSHA512(String passwordToHash){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] digest = md.digest(passwordToHash.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits and substring drops the leading 1, which
                // keeps the zero padding: byte 0x0a gives 266, hex 10a, and then 0a.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.log(true, e);
            return "";
        }
    }

    /**
     * Builds twelve random characters from 62 letters and digits, grouped as xxxx-xxxx-xxxx, 14
     * characters in all.
     */
    public static String makeRND(){
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        for(int i=0,idx=i+1; i<12; i++,idx++){
            sb.append(chars.charAt(random.nextInt(chars.length())));
            // idx runs one ahead of i, so dashes follow the fourth and eighth characters (i equal
            // to 3 and 7), and i < 11 stops a dash after the twelfth.
            if(i>0 && i<11 && idx%4==0){
                sb.append("-");
            }
        }
        return sb.toString();
    }

    /**
     * Copies text to the system clipboard and shows a short auto-hiding popup with a fixed message
     * next to node; stage supplies the window position.
     */
    public static void copyText(String text, Node node, Stage stage) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        Popup popup = new Popup();
        popup.setAutoFix(true);
        popup.setAutoHide(true);
        VBox tooltipUI = new VBox();
        try{
            tooltipUI = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/tooltip.fxml");
        }
        catch (IOException exc) {
            Logger.log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
        Label title = (Label) tooltipUI.getChildren().get(0);
        title.setText(LangLoader.texts[420]);
        popup.getContent().add(tooltipUI);
        // This replaces any earlier mouse-exit handler on node, so only the newest popup is hidden
        // on exit.
        node.setOnMouseExited(event -> {
            popup.hide();
        });
        Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
        // Scene coordinates plus the stage's screen position place the popup at the node's right
        // edge, level with its top.
        popup.show(node, boundsInScene.getMaxX() + stage.getX(), boundsInScene.getMinY() + stage.getY());
    }
}
