/*
 * Runs a currency converter window loaded from FXML. The user picks two currency codes, the rate
 * between them is taken from a USD-based table, and the amount typed on the left is multiplied by
 * that rate into the right field with thousands separators. Control flows through field listeners:
 * picking a currency sets from or to and calls changeRatio, which writes rate_field; rate_field's
 * listener parses it into ratio and recomputes the result; typing an amount reformats it and
 * recomputes. Pairs can be saved as rows mirrored in Currencies.custom_currencies. SyncPair posts
 * a pair's rate as JSON over HTTPS on a virtual thread. Call show() before any later showStage().
 */
package elvitia.controllers;

import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.CurrencyPair;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.net.ssl.HttpsURLConnection;

public class ConverseCr extends VBox {

    public ImageView from_flag, to_flag;
    public AutoCompleteTF from_curr, to_curr;
    public TextField from_number, to_number, rate_field;
    /**
     * Multiplier applied to the left amount. It is 0 when no pair is chosen or the rate text does
     * not parse, which turns every result into 0.00.
     */
    public double ratio = 0;
    public Stage stage;
    Parent parent;
    VBox save_cont;
    StackPane auto_sync;
    /**
     * Currency codes set only by the selection handlers and by changeConverse, not by typing.
     * While either is empty, changeRatio zeroes ratio and changeConverse does nothing.
     */
    String from = "", to = "";
    /**
     * isReversing is true only inside changeConverse, so the rate listener and changeRatio skip
     * recomputing from a half-swapped state. bpanel_active gates the sync button and the per-row
     * upload.
     */
    boolean isReversing = false, bpanel_active;

    public ConverseCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/stage_conv.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }

        parent.getStylesheets().add(ProfileHelper.getStyle());
        findNodes();
        // bpanel_active still holds its default false here, so the sync button starts hidden until
        // showStage reads the stored flag.
        auto_sync.setVisible(bpanel_active);
    }

    /**
     * Builds a transparent, non-resizable stage owned by the main window. showStage uses this
     * stage, so this must run first.
     */
    public void show() {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        Scene scene = new Scene(parent);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        stage.initOwner(Container.stage);
        showStage();
    }

    public void showStage() {
        try {
            // Reads bpanel_active from the first userinformations row matching the id filter. If
            // no row comes back, the previous value is kept. The flag is re-read on every showing,
            // and an SQLException is rethrown unchecked.
            ResultSet rs = DBHandler.select("userinformations", List.of("bpanel_active"), List.of(new WhereSQL("id<", 100)), null, 1, null, 0, true);
            if (rs.next()) {
                bpanel_active = rs.getInt("bpanel_active") == 1;
            }
            rs.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        auto_sync.setVisible(bpanel_active);
        stage.show();
    }

    private void findNodes() {

        StackPane nav_close = (StackPane) parent.lookup("#nav_close");
        // On hover the close button gets a red background and a white icon; leaving restores the
        // gray icon and clears the inline style.
        nav_close.setOnMouseEntered(mouseEvent -> {
            nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
        });
        nav_close.setOnMouseExited(mouseEvent -> {
            nav_close.setStyle(null);
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
        });
        nav_close.setOnMouseClicked(mouseEvent -> stage.close());
        from_flag = (ImageView) parent.lookup("#from_flag");
        to_flag = (ImageView) parent.lookup("#to_flag");
        from_curr = (AutoCompleteTF) parent.lookup("#from_curr");
        to_curr = (AutoCompleteTF) parent.lookup("#to_curr");
        from_number = (TextField) parent.lookup("#from_number");
        from_number = (TextField) parent.lookup("#from_number");
        to_number = (TextField) parent.lookup("#to_number");
        rate_field = (TextField) parent.lookup("#rate_field");

        parent.lookup("#inverse").setOnMouseClicked(mouseEvent -> changeConverse());
        parent.lookup("#fromCopy").setOnMouseClicked(mouseEvent -> fromCopy());
        parent.lookup("#fromCopy").setOnMouseClicked(mouseEvent -> fromCopy());
        parent.lookup("#fromPaste").setOnMouseClicked(mouseEvent -> fromPaste());
        parent.lookup("#toCopy").setOnMouseClicked(mouseEvent -> toCopy());
        parent.lookup("#saveList").setOnMouseClicked(mouseEvent -> saveToList(false));
        auto_sync = (StackPane) parent.lookup("#auto_sync");
        auto_sync.setOnMouseClicked(mouseEvent -> {
            // The rate text is parsed on the FX thread before the upload thread starts, and the
            // row is then saved already marked as synced.
            Thread.startVirtualThread(new SyncPair(from_curr.getText(), to_curr.getText(), Double.parseDouble(rate_field.getText())));
            saveToList(true);
        });

        from_curr.setOption_table("currencies");
        from_curr.setIs_converse(true);
        // Cuts the code to its first three characters, upper-cased; for example "eur dollar"
        // becomes "EUR".
        from_curr.textProperty().addListener((observableValue, s, t1) -> {
            String text = from_curr.getText();
            if (text.length() >= 3) {
                text = text.substring(0, 3);
                text = text.toUpperCase();
                from_curr.setMyText(text);
            }
        });
        // On selection, records the code in from, shows its flag, recomputes the rate and moves
        // focus to the amount field.
        from_curr.setHandler(s -> {
            from = from_curr.getText();

            from_flag.setImage(Currencies.flag(from_curr.getText()));
            changeRatio();
            from_number.requestFocus();
        });
        // The same three-letter truncation is applied again when the field loses focus.
        from_curr.focusedProperty().addListener((observableValue, aBoolean, t1) -> {
            if (!t1) {
                String text = from_curr.getText();
                if (text.length() >= 3) {
                    text = text.substring(0, 3);
                    text = text.toUpperCase();
                    from_curr.setMyText(text);
                }
            }
        });
        to_curr.setOption_table("currencies");
        to_curr.setIs_converse(true);
        // Unlike the from handler, this truncates the text before storing it in to.
        to_curr.setHandler(s -> {
            String text = to_curr.getText();
            if (text.length() >= 3) {
                text = text.substring(0, 3);
                text = text.toUpperCase();
                to_curr.setMyText(text);
            }
            to = text;
            to_flag.setImage(Currencies.flag(to_curr.getText()));
            changeRatio();
        });
        to_curr.focusedProperty().addListener((observableValue, aBoolean, t1) -> {
            if (!t1) {
                String text = to_curr.getText();
                if (text.length() >= 3) {
                    text = text.substring(0, 3);
                    text = text.toUpperCase();
                    to_curr.setMyText(text);
                }
            }
        });
        to_curr.textProperty().addListener((observableValue, s, t1) -> {
            String text = to_curr.getText();
            if (text.length() >= 3) {
                text = text.substring(0, 3);
                text = text.toUpperCase();
                to_curr.setMyText(text);
            }
        });

        // Empty text is ignored and the result is left as it was. Commas are stripped before
        // reformatting, and the stripped raw text (for example "12345", shown as "12,345") drives
        // the result.
        from_number.textProperty().addListener((observableValue, oldText, text) -> {
            if (text == null || text.isEmpty()) {
                return;
            }
            text = text.replaceAll(",", "");
            from_number.setText(currencyFormatter(text, oldText));
            updateFinalNUmber(text);
        });

        // A rate that does not parse sets ratio to 0 and shows a message. The result is recomputed
        // from the current amount unless a swap is in progress.
        rate_field.textProperty().addListener((observableValue, s, t1) -> {
            try {
                ratio = Double.parseDouble(t1);
            } catch (NumberFormatException e) {
                ratio = 0;
                Container.controller.showSnack(LangLoader.texts[632]);
            }
            if (!isReversing) {
                updateFinalNUmber(from_number.getText());
            }
        });

    }

    private void saveToList(boolean isSynced) {
        // Nothing is saved unless both currency fields have text.
        if (from_curr.getText().isEmpty() || to_curr.getText().isEmpty()) {
            return;
        }
        String cur1 = from_curr.getText();
        String cur2 = to_curr.getText();

        // The list container is looked up once, on the first save.
        if (save_cont == null) {
            save_cont = (VBox) ((ScrollPane) parent.lookup("#save_cont")).getContent();
        }
        try {
            // Any earlier row for the same pair is removed first, so each pair appears once with
            // the newest at the top. The returned index is used directly as a child index. That
            // holds because rows and custom_currencies are always inserted at 0 together and
            // removed together.
            int idx = Currencies.removeCustom(cur1, cur2);
            if (idx >= 0) {
                save_cont.getChildren().remove(idx);
            }

            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_conv.fxml");
            // Rows are shaded when the count before insertion is even, which produces alternate
            // striping as rows stack at the top.
            if (save_cont.getChildren().size() % 2 == 0) {
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212229;"));
            }

            // These casts rely on the fixed child order in item_conv.fxml.
            ImageView From_flag = (ImageView) hBox.getChildren().get(0);
            Label From_curr = (Label) hBox.getChildren().get(1);
            Label From_number = (Label) hBox.getChildren().get(2);
            Label Rate = (Label) hBox.getChildren().get(3);
            ImageView To_flag = (ImageView) hBox.getChildren().get(4);
            Label To_curr = (Label) hBox.getChildren().get(5);
            Label To_number = (Label) hBox.getChildren().get(6);
            StackPane unsave = (StackPane) hBox.getChildren().get(7);
            StackPane upload = (StackPane) hBox.getChildren().get(8);

            From_flag.setImage(Currencies.flag(from_curr.getText()));
            From_curr.setText(from_curr.getText());
            From_number.setText(from_number.getText());
            // Shows ratio through Double's string form, for example 0.9 becomes "0.9".
            Rate.setText(ratio + "");

            To_flag.setImage(Currencies.flag(to_curr.getText()));
            To_curr.setText(to_curr.getText());
            To_number.setText(to_number.getText());

            // Removes both the row and its stored pair. The event is consumed so the row's own
            // click handler does not also fire.
            unsave.setOnMouseClicked(event -> {
                save_cont.getChildren().remove(hBox);
                Currencies.removeCustom(cur1, cur2);
                event.consume();
            });

            // Synced rows get the uploaded icon and no handler. Unsynced rows upload once when
            // bpanel_active is set, then swap the icon and drop the handler; otherwise they show a
            // message.
            if (isSynced) {
                ((ImageView) upload.getChildren().get(0)).setImage(new Image("elvitia/resource/uploaded1.png"));
            } else {
                ((ImageView) upload.getChildren().get(0)).setImage(new Image("elvitia/resource/uploaded2.png"));
                upload.setOnMouseClicked(event -> {
                    if (bpanel_active) {
                        Thread.startVirtualThread(new SyncPair(From_curr.getText(), To_curr.getText(), Double.parseDouble(Rate.getText())));
                        ((ImageView) upload.getChildren().get(0)).setImage(new Image("elvitia/resource/uploaded1.png"));
                        upload.setOnMouseClicked(null);
                    } else {
                        Container.controller.showSnack(LangLoader.texts[639]);
                    }
                    event.consume();
                });
            }
            // Clicking a row loads its codes and rate back into the fields. The rate listener then
            // recomputes the result.
            hBox.setOnMouseClicked(event -> {
                from_curr.setText(From_curr.getText());
                rate_field.setText(Rate.getText());
                to_curr.setText(To_curr.getText());
            });

            // The row and its CurrencyPair are both inserted at index 0, which keeps the two lists
            // aligned.
            save_cont.getChildren().add(0, hBox);
            Currencies.custom_currencies.add(0, new CurrencyPair(cur1, cur2, ratio));
        } catch (IOException e) {
            Logger.log(true, e);
        }

    }

    /**
     * Multiplies the amount by ratio and formats it to two decimals with the ROOT locale, so the
     * decimal separator is always a dot. "#.00" drops a leading zero, so 0.5 becomes ".50" and
     * then "0.50". For example, "1234" at ratio 0.9 gives 1110.6, which becomes "1110.60" and then
     * "1,110.60". Input that does not parse leaves the result unchanged.
     */
    private void updateFinalNUmber(String text) {
        try {
            double price = Double.parseDouble(text.replace(",", "")) * ratio;
            DecimalFormat formatter = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            String total = formatter.format(price);
            if (total.startsWith(".")) {
                total = "0" + total;
            }
            to_number.setText(currencyFormatter(total, ""));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Groups the integer part with %,.0f, keeps a trailing dot if one was typed, and cuts the
     * decimals to two digits. "1234.567" becomes "1,234.56" and "1234." becomes "1,234.". If the
     * integer part fails to parse, as in ".5" or "abc", oldValue is returned, which reverts the
     * edit.
     */
    private String currencyFormatter(final String text, final String oldValue) {
        String[] value = text.split("\\.");
        try {
            double num = Double.parseDouble(value[0]);
            String formatted = String.format("%,.0f", num) + (text.contains(".") ? "." : "");
            if (value.length > 1) {
                formatted = formatted + value[1].substring(0, Math.min(value[1].length(), 2));
            }
            return formatted;
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }

    public void changeRatio() {
        // ratio is zeroed directly here; rate_field keeps its old text.
        if (from.isEmpty() || to.isEmpty()) {
            ratio = 0;
            return;
        }
        // An empty rate table only shows a message and leaves rate and result as they are.
        if (Currencies.USDCurrencies.isEmpty()) {
            showSnack(LangLoader.texts[260]);
            return;
        }
        try {
            if (!isReversing) {
                // The pair rate is the quotient of the two USD-based values, rounded to five
                // decimals. For example, with EUR at 0.9 and GBP at 0.8, converting EUR to GBP
                // gives 0.8 / 0.9 = "0.88889". Writing rate_field fires its listener, which sets
                // ratio and recomputes.
                rate_field.setText(new DecimalFormat("#.00000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Currencies.USDCurrencies.get(to) / Currencies.USDCurrencies.get(from)));
            }
        } catch (Exception e) {
            // A code missing from the table unboxes a null and lands here, which sets the rate to
            // 0.
            rate_field.setText("0.00");
        }
    }

    public void changeConverse() {
        if (to.isEmpty() || from.isEmpty()) {
            return;
        }

        isReversing = true;

        String temp = to;
        to = from;
        from = temp;

        // Inverts the rate and rounds it to five decimals: 0.88889 gives 1.12499… which becomes
        // 1.12500 and is stored as 1.125. A ratio of 0 stays 0.
        if (ratio != 0) {
            try {
                ratio = 1.0 / ratio;
                DecimalFormat df = new DecimalFormat("#.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
                ratio = Double.parseDouble(df.format(ratio));
            } catch (NumberFormatException e) {
                ratio = 0;
            }
        }
        // The old result becomes the new amount. Its listener strips the commas and recomputes
        // using the already inverted ratio, so ratio must be inverted before this line.
        from_number.setText(to_number.getText());
        // The listener reparses this text into ratio but skips recomputing, because isReversing is
        // set.
        rate_field.setText(ratio + "");
        from_curr.setMyText(from);
        to_curr.setMyText(to);
        from_flag.setImage(Currencies.flag(from_curr.getText()));
        to_flag.setImage(Currencies.flag(to_curr.getText()));

        isReversing = false;
    }

    public void fromCopy() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Copies the amount without grouping commas, so it pastes elsewhere as a plain number.
        content.putString(from_number.getText().replace(",", ""));
        clipboard.setContent(content);
    }

    public void toCopy() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(to_number.getText().replace(",", ""));
        clipboard.setContent(content);
    }

    public void fromPaste() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            // The amount listener formats the pasted text, or reverts to the previous value if it
            // does not parse as a number.
            from_number.setText(clipboard.getString());
        }
    }

    public void showSnack(String message) {
        // Built inside runLater so any thread can call this. The label and OK button are found by
        // fixed child positions in stage_message.fxml. Clicking the pane hands the message to
        // Container.copyText, and Enter on the focused OK button closes the dialog.
        Platform.runLater(() -> {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setResizable(false);
            try {
                VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_message.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());
                Label label = (Label) pane.getChildren().get(0);
                label.setText(message);
                HBox hBox = (HBox) pane.getChildren().get(1);
                Button ok = (Button) hBox.getChildren().get(0);
                ok.setOnMouseClicked(event -> {
                    stage.close();
                    event.consume();
                });
                pane.setOnMouseClicked(event -> Container.copyText(message, pane, stage));
                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);

                stage.initOwner(Container.stage);
                stage.show();

                ok.setOnKeyPressed(key -> {
                    if (key.getCode().equals(KeyCode.ENTER)) {
                        stage.close();
                    }
                });
                ok.requestFocus();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        });
    }

    /**
     * Returns the id of the first row whose name starts with text (LIKE prefix). It returns 0 when
     * nothing matches or on an SQLException, and callers treat 0 as not found.
     */
    private int findID(String text, String table) {
        int id = 0;
        try {
            ResultSet rs = DBHandler.select(table, List.of("id"), List.of(new WhereSQL("name like ", text + "%")), null, 1, null, 0, true);
            if (rs.next()) {
                id = rs.getInt("id");
            }
            rs.close();
            return id;
        } catch (SQLException ignored) {
        }
        return 0;
    }

    /**
     * Captures the codes and rate when created, so edits made after the click do not change what
     * is uploaded.
     */
    private class SyncPair implements Runnable {
        final String from;
        final String to;
        final double rate;

        public SyncPair(String from, String to, double rate) {
            this.from = from;
            this.to = to;
            this.rate = rate;
        }

        @Override
        public void run() {
            HttpsURLConnection connection = null;
            // run executes off the FX thread, so the wait indicator is shown through runLater.
            Platform.runLater(() -> Container.controller.showWait());

            int from_code = findID(from, "currencies");
            int to_code = findID(to, "currencies");

            // If either code has no currency row, the wait indicator is dismissed, a message is
            // shown and no request is sent.
            if (from_code == 0 || to_code == 0) {
                Platform.runLater(() -> Container.controller.dismissWait());
                Container.controller.showSnack(LangLoader.texts[633]);
                return;
            }
            try {
                URL url = new URL("https://rates-service.example/rest/updateRate");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                // Connect timeout is 20000 ms.
                connection.setConnectTimeout(20000);
                connection.connect();

                // The body carries the admin token, both currency ids and the rate, and is written
                // as UTF-8 after connecting.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                jsonObject.put("leftone", from_code);
                jsonObject.put("rightone", to_code);
                jsonObject.put("rate", rate);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();
                StringBuilder result = new StringBuilder();

                int code = connection.getResponseCode();
                InputStream stream;
                // For any status other than 200 the error stream is read, so the server's body can
                // still be parsed.
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // A success message appears only when status equals "success". Other statuses, a
                // missing key, bad JSON or I/O errors are only logged.
                JSONObject jj = new JSONObject(result.toString());
                if (jj.getString("status").equals("success")) {
                    Container.controller.showSnack(LangLoader.texts[638]);
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                // Runs after success or failure alike: it closes the connection and dismisses the
                // wait indicator.
                if (connection != null) {
                    connection.disconnect();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }

}
