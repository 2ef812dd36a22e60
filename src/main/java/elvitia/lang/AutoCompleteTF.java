/*
 * A TextField that shows a popup of suggestions while the user types, using the data source chosen
 * by option_table: Forms helpers, or direct SQL through DBHandler.dbc. Text changes, focus gain
 * and clicks call showPopUp, which runs searchEntries, stores the result in filteredEntries and
 * rebuilds the menu with populatePopup. Choosing an item sets the text and passes its id to the
 * handler. When focus leaves a countries field, a non-converse currencies field, or a states field
 * for certain country_id values, the text must exactly match a name in filteredEntries; otherwise
 * the field is cleared and an error popup appears.
 */
package elvitia.lang;

import elvitia.report_utilities.Forms;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class AutoCompleteTF extends TextField {

    /**
     * Created in both constructors, so it is never null; it holds up to 10 suggestion items.
     */
    private final ContextMenu entriesPopup;
    String option_table;

    /**
     * Receives the AutoComp id when an entry is chosen; it may be null and is checked before each
     * call.
     */
    EventHandler<EventObject> handler;
    boolean isEntity;
    boolean account_number;

    /**
     * Holds the last search result, which is also what focus-out validation compares against, so a
     * name counts only if the latest search returned it.
     */
    List<AutoComp> filteredEntries = new ArrayList<>();

    /**
     * Passed to Forms.FinOptionState and used to decide whether states are validated; it defaults
     * to "0".
     */
    String country_id = "0";

    /**
     * Created on first use and dropped on the next text change.
     */
    ContextMenu error_popup;
    /**
     * Is true until the popup has shown entries since the last hide; it makes showPopUp preselect
     * the first item only once.
     */
    boolean first = true;

    /**
     * For currencies, a converse field skips focus-out validation, hides the popup at three
     * characters, and lets setMyText notify on prefix matches.
     */
    boolean is_converse;

    public AutoCompleteTF(String option_table, boolean account_number, boolean isEntity, EventHandler<EventObject> handler) {
        super();
        this.entriesPopup = new ContextMenu();
        this.option_table = option_table;
        this.isEntity = isEntity;
        this.account_number = account_number;
        this.handler = handler;
        setListener();
    }

    /**
     * The no-argument form leaves option_table null, so setOption_table must be called before any
     * text or focus event, because the listeners call option_table.equals.
     */
    public AutoCompleteTF() {
        super();
        this.entriesPopup = new ContextMenu();
        setListener();
    }

    public void setIs_converse(boolean is_converse) {
        this.is_converse = is_converse;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public void setHandler(EventHandler<EventObject> handler) {
        this.handler = handler;
    }

    public void setOption_table(String option_table) {
        this.option_table = option_table;
    }

    public void setEntity(boolean entity) {
        isEntity = entity;
    }

    public void setAccountNumber(boolean accountNumber) {
        account_number = accountNumber;
    }

    private void setListener() {
        // The listeners are attached inside runLater, so they only exist once the JavaFX thread
        // has run this task.
        Platform.runLater(() -> {

            textProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue == null) {
                    return;
                }
                // Values equal ignoring case, or empty text, only hide the popup; for example,
                // changing "paris" to "Paris" starts no search.
                if (newValue.equalsIgnoreCase(oldValue) || newValue.isEmpty()) {
                    if (entriesPopup != null) entriesPopup.hide();
                    return;
                }
                String text = getText();

                if (error_popup != null) {
                    error_popup.hide();
                    error_popup = null;
                }

                // Text grew by more than one character at once: refresh entries without showing the popup
                if (oldValue != null && newValue.length() > (oldValue.length() + 1)) {
                    // This covers a paste or the text set when an item is chosen, such as "Fr"
                    // becoming "France": the search result is refreshed so focus-out validation
                    // sees the full name, but the popup does not reopen.
                    filteredEntries = searchEntries(text);
                    return;
                }

                showPopUp(text);

                // A converse currency field shows the popup and then hides it once the text is
                // exactly three characters long.
                if (option_table.equals("currencies") && is_converse && newValue.length() == 3 && entriesPopup != null) {
                    entriesPopup.hide();
                }

            });

            // Hide always by focus-out
            focusedProperty().addListener((observableValue, oldValue, newValue) ->
            {
                // Gaining focus repeats the search with the current text.
                if (newValue) {
                    String text = getText();
                    if (text != null)
                        showPopUp(text);
                } else {
                    // Validation uses a case-sensitive exact match against filteredEntries, and
                    // the three branches below differ only in which table they apply to.
                    if (option_table.equals("countries")) {
                        boolean is_in = false;
                        String country = getText();
                        for (AutoComp autoComp : filteredEntries) {
                            if (autoComp.getName().equals(country)) {
                                is_in = true;
                                break;
                            }
                        }
                        if (!is_in) {
                            setText("");
                            showErrorPopUp();
                        }
                    } else if (option_table.equals("currencies") && !is_converse) {
                        boolean is_in = false;
                        String currency = getText();
                        for (AutoComp autoComp : filteredEntries) {
                            if (autoComp.getName().equals(currency)) {
                                is_in = true;
                                break;
                            }
                        }
                        if (!is_in) {
                            setText("");
                            showErrorPopUp();
                        }
                    } else if (option_table.equals("states") && (country_id != null && (country_id.equals("1") || country_id.equals("4") || country_id.equals("5")))) {
                        boolean is_in = false;
                        String state = getText();
                        for (AutoComp autoComp : filteredEntries) {
                            if (autoComp.getName().equals(state)) {
                                is_in = true;
                                break;
                            }
                        }
                        if (!is_in) {
                            setText("");
                            showErrorPopUp();
                        }
                    }
                    // Resetting first makes the next showing of the popup preselect its top item
                    // again.
                    entriesPopup.hide();
                    this.first = true;
                }
            });

            // Show suggestions on click
            this.setOnMouseClicked((MouseEvent mouseEvent) ->
            {
                String text = getText();
                // A null text becomes "", so a click still runs a search.
                if (text == null)
                    text = "";
                showPopUp(text);
            });

        });

    }

    /**
     * Sets the text and notifies the handler on a match. A converse currency field calls the
     * handler for every entry whose name starts with o; for example, "US" with "USD" and "USN"
     * gives two calls. Other fields call it only when the first entry matches o exactly. The popup
     * is hidden in every case.
     */
    public void setMyText(String o) {
        if (getText() != null && getText().equals(o)) {
            if (entriesPopup != null) entriesPopup.hide();
            return;
        }
        // super.setText still fires the text listener, so this can trigger a new search before the
        // checks below.
        super.setText(o);
        if (option_table.equals("currencies") && is_converse && (!o.isEmpty())) {
            if (filteredEntries != null && !filteredEntries.isEmpty()) {
                for (AutoComp autoComp : filteredEntries) {
                    if (autoComp.getName() != null && autoComp.getName().startsWith(o) && handler != null) {
                        handler.itemSelected(autoComp.getId());
                    }
                }
            }
        } else if (filteredEntries == null || filteredEntries.isEmpty()) {
            if (entriesPopup != null) entriesPopup.hide();
            return;
        } else if (filteredEntries.get(0).getName() != null && filteredEntries.get(0).getName().equals(o) && (!o.isEmpty())) {
            if (handler != null) handler.itemSelected(filteredEntries.get(0).getId());
        }
        if (entriesPopup != null) entriesPopup.hide();

    }

    private void showErrorPopUp() {
        if (error_popup == null) {
            error_popup = new ContextMenu();
        }
        error_popup.setAutoFix(true);
        error_popup.setAutoHide(true);

        // The items are cleared first, so a reused popup always holds exactly one item.
        error_popup.getItems().clear();

        MenuItem item = new MenuItem("Wrong Format");
        error_popup.getItems().add(item);

        error_popup.show(this, Side.BOTTOM, 0, 0);
    }

    private void showPopUp(String text) {
        if (text == null) {
            entriesPopup.hide();
            this.first = true;
        } else {
            // filteredEntries is replaced on every showing, even when the result is empty.
            filteredEntries = searchEntries(text);

            if (!filteredEntries.isEmpty()) {
                populatePopup(filteredEntries, text);
                if (!entriesPopup.isShowing()) {
                    entriesPopup.show(this, Side.BOTTOM, 0, 0);
                }
                // Focus moves to the first menu item; the skin exists here because the popup is
                // already showing.
                entriesPopup.getSkin().getNode().lookup(".menu-item").requestFocus();
                if (this.first) {
                    this.first = false;
                    // simulate key press event to select first item
                    fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
                }
            } else {
                this.first = true;
                entriesPopup.hide();
            }
        }
    }

    /**
     * Chooses the query by option_table and returns the rows found so far; any exception is logged
     * and leaves a partial or empty list. In the SQL cases the table name comes from option_table,
     * which matches that case's label.
     */
    private List<AutoComp> searchEntries(String text) {

        List<AutoComp> names = new ArrayList<>();

        try {

            switch (option_table) {
                case "timezones", "virtualcurrencies", "dispositions2", "occupations" -> {
                    // These four tables are searched only when ProfileHelper.myRole is 1;
                    // otherwise the empty list hides the popup.
                    if (ProfileHelper.myRole == 1)
                        names = Forms.FinOption1(option_table, text);
                }
                case "states" -> names = Forms.FinOptionState(text, country_id);
                case "countries" -> names = Forms.FinOptionCountries(text);
                case "persons" -> {
                    // Matches the text anywhere in surname or given_name, skips empty surnames,
                    // and returns at most 10 rows labelled "surname, given name, birth date,
                    // phone", with blanks shown as "_".
                    try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, given_name, surname," + "date_birth, phone_number from " + option_table + " where  (surname like ? or given_name like ?) and surname!='' order by surname limit 10")) {
                        statement.setString(1, "%" + text + "%");
                        statement.setString(2, "%" + text + "%");
                        try (ResultSet rs = statement.executeQuery()) {
                            while (rs.next()) {
                                names.add(new AutoComp(rs.getString("id"), rs.getString("surname") + ", " + rs.getString("given_name") + ", " + checkString(rs.getString("date_birth")) + ", " + checkString(rs.getString("phone_number"))));
                            }
                        }
                    }
                }
                case "entities" -> {
                    try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, entity_name from " + option_table + " where entity_name like ? and entity_name!='' order by entity_name limit 10")) {
                        statement.setString(1, "%" + text + "%");
                        try (ResultSet rs = statement.executeQuery()) {
                            while (rs.next()) {
                                names.add(new AutoComp(rs.getString("id"), rs.getString("entity_name")));
                            }
                        }
                    }
                }
                case "reports" -> {
                    // Matches the id exactly; the AutoComp id is "", and any literal "null" inside
                    // the values is removed from the label.
                    try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, refrence,CAD, date_transaction from " + option_table + " where id=? limit 1")) {
                        statement.setString(1, text);
                        try (ResultSet rs = statement.executeQuery()) {
                            while (rs.next()) {
                                names.add(new AutoComp("", rs.getString("id") + ", " + rs.getString("refrence").replace("null", "") + ", " + rs.getString("CAD").replace("null", "") + ", " + rs.getString("date_transaction").replace("null", "")));
                            }
                        }
                    }
                }
                case "platforms" -> {
                    try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select link, name from " + option_table + " where name like ? and name!='' order by name limit 10")) {
                        // Unlike the other queries this one matches only a prefix, and the
                        // AutoComp id is the link column.
                        statement.setString(1, text + "%");
                        try (ResultSet rs = statement.executeQuery()) {
                            while (rs.next()) {
                                names.add(new AutoComp(rs.getString("link"), rs.getString("name")));
                            }
                        }
                    }
                }
                default -> names = Forms.FinOptionOthers(text, option_table);
            }

        } catch (Exception e) {
            Logger.log(true, e);
        }

        return names;

    }

    private String checkString(String s) {
        // Null, empty, or the literal text "null" all become "_".
        if (s == null || s.isEmpty() || s.equals("null"))
            return "_";
        return s;
    }


    /**
     * Splits text into the part before, the matched part and the part after, and colors the match
     * orange; the search ignores case. For example, "Belgium" with "gi" gives "Bel", "gi" (orange)
     * and "um". When there is no match, index 0 is used, so the first filter.length() characters
     * are colored.
     */
    public TextFlow buildTextFlow(String text, String filter) {
        int filteredTextIndex = text.toLowerCase().indexOf(filter.toLowerCase());
        if (filteredTextIndex == -1) filteredTextIndex = 0;
        Text textBefore = new Text(text.substring(0, filteredTextIndex));
        Text textAfter = new Text(text.substring(filteredTextIndex + filter.length()));
        Text textFilter = new Text(text.substring(filteredTextIndex, filteredTextIndex + filter.length()));
        textFilter.setFill(Color.ORANGE);
        return new TextFlow(textBefore, textFilter, textAfter);
    }

    /**
     * Builds at most one item from each of the first 10 results and skips empty names, so fewer
     * than 10 items may appear. Each item comes from item_suggest.fxml, whose first child must be
     * a Label.
     */
    private void populatePopup(List<AutoComp> searchResult, String enteredText) {
        List<CustomMenuItem> menuItems = new LinkedList<>();
        int maxEntries = 10;
        int count = Math.min(searchResult.size(), maxEntries);
        for (int i = 0; i < count; i++) {
            final AutoComp autoComp = searchResult.get(i);

            if (autoComp.getName() == null || autoComp.getName().isEmpty()) {
                continue;
            }

            try {
                HBox hbox = FXMLLoader.load(getClass().getResource("item_suggest.fxml"));
                Label entryLabel = (Label) hbox.getChildren().get(0);
                entryLabel.setGraphic(buildTextFlow(autoComp.getName(), enteredText));
                entryLabel.getStylesheets().add(ProfileHelper.getStyle());
                entryLabel.setMinHeight(10);
                entryLabel.setMinWidth(300);

                CustomMenuItem item = new CustomMenuItem(hbox, true);
                menuItems.add(item);
                item.setOnAction(actionEvent -> {
                    // setText fires the text listener, which refreshes filteredEntries without
                    // reopening the popup, before the handler gets the id.
                    setText(autoComp.getName());
                    positionCaret(autoComp.getName().length());
                    entriesPopup.hide();
                    if (handler != null)
                        handler.itemSelected(autoComp.getId());
                });

            } catch (IOException e) {
                // An FXML load failure returns before the items are cleared, so the popup keeps
                // its previous items.
                return;
            }
        }
        entriesPopup.getItems().clear();
        entriesPopup.getItems().addAll(menuItems);
    }

    public String getOption_table() {
        return option_table;
    }

    public boolean isEntity() {
        return isEntity;
    }

    public String getCountry_id() {
        return country_id;
    }

    public boolean isIs_converse() {
        return is_converse;
    }

}
