/*
 * Shows a paged, filterable list of rows from the history table inside a JavaFX VBox built from an
 * FXML view. Filter and sort state lives in string fields shared by the query methods. Each filter
 * action calls makePagination, which counts matching rows on the calling thread and installs a
 * page factory. When the Pagination asks for a page not yet loaded, the factory calls getHistory,
 * which reads ten rows on a virtual thread and passes them through Platform.runLater to makeTable,
 * which adds one row per record via makeUI.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.model.History;
import elvitia.model.SimpleForm;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class HistoryCr extends VBox {

    /**
     * Public flag that checkRefresh consumes: when it is true it is cleared and the list is
     * rebuilt once.
     */
    public boolean should_refresh;
    Parent parent;
    VBox container;
    Pagination pagination;
    ChoiceBox user_choice, column_choice;
    TextField search_field;
    List<SimpleForm> formList;
    List<History> historyList;

    /**
     * Query state read by makePagination and getHistory: order_by and asc are pasted into ORDER
     * BY, col_name1 is a WHERE fragment whose single ? is bound to col_value1, and a non-empty
     * col_value2 adds a role_id=? condition; an empty string means that filter is off.
     */
    String order_by = "id", asc = "desc", col_name1 = "", col_value1 = "", col_value2 = "";
    /**
     * Replaced by the user_choice listener each time the user type changes, together with the
     * column_choice labels.
     */
    String[] search_columns;
    // Suppresses the user-type listener while the filters are being reset
    boolean isResetting = false;

    /**
     * Index of the page whose rows were last requested; makePagination sets it to -1 so the first
     * page the factory is asked for always loads, while repeated factory calls for the same page
     * do not query again.
     */
    int curr_page = -1;

    public HistoryCr() {
        try {
            parent = Resolution.uiLoader.loadFXML(
                    "elvitia/utility/view_norm/controller_history.fxml",
                    this
            );
        } catch (IOException ex) {
            // On a load failure the constructor returns here, so container, the filter widgets and
            // formList stay null.
            Logger.log(true, ex);
            return;
        }

        // Every rebuild clears and refills this VBox, the content of the #report_scroll pane.
        container = (VBox) ((ScrollPane) parent.lookup("#report_scroll")).getContent();
        // Must run after parent is set, because it looks nodes up inside parent.
        findNodes();

        formList = new ArrayList<>();
    }


    void checkRefresh() {
        if (should_refresh) {
            should_refresh = false;
            makePagination();
        }
    }

    /**
     * Presets the filters from another screen: a positive item_id gives an exact item_id condition
     * and shows the id in the search field, and role_id picks the user type. Example: setID(42, 1)
     * with index 0 selected sets col_name1 to " item_id = ?" and col_value1 to "42", then
     * select(1) fires the listener, which sets col_value2 to "1" and rebuilds with WHERE item_id =
     * ? and role_id=?.
     */
    public void setID(int item_id, int role_id) {
        if (item_id > 0) {
            col_name1 = " item_id = ?";
            col_value1 = "" + item_id;
            search_field.setText("" + item_id);
        }
        if (role_id > 0) {
            col_value2 = "" + role_id;
            // Selecting an index that is already selected fires no listener, so the equal case
            // calls makePagination itself.
            if (user_choice.getSelectionModel().getSelectedIndex() != role_id) {
                user_choice.getSelectionModel().select(role_id);
            } else {
                makePagination();
            }
        } else {
            if (user_choice.getSelectionModel().getSelectedIndex() != 0) {
                user_choice.getSelectionModel().select(0);
            } else {
                makePagination();
            }

        }
    }

    /**
     * Looks up the filter widgets and wires their handlers; the user_choice indices 0, 1 and 2
     * double as the role_id filter values.
     */
    private void findNodes() {
        user_choice = (ChoiceBox) parent.lookup("#user_choice");
        column_choice = (ChoiceBox) parent.lookup("#column_choice1");

        String[] cols = { "All", "Person", "Entity" };
        user_choice.setItems(FXCollections.observableArrayList(cols));
        // Swaps the column labels and search_columns for the chosen user type, stores the role
        // filter, returns column_choice to its first label and rebuilds the list.
        user_choice.getSelectionModel().selectedIndexProperty().addListener((ov, oldValue, newValue) -> {
            // reset_def selects index 0 itself and then calls makePagination once, so this
            // listener does nothing during that reset.
            if (isResetting) {
                return;
            }
            // Search column labels; search_columns[i] matches label i + 1
            switch (newValue.intValue()) {
                case 1 -> {
                    String[] columns = new String[] { LangLoader.texts[697],"Item Id","surname","Given name","Other initial","Street address","City","Country","Province/state","Postal/zipcode","Telephone number", "Date of birth", "Occupation", "Account number", "Identifier", "ID number", "Expiry date" };
                    column_choice.setItems(FXCollections.observableArrayList(columns));
                    search_columns = new String[] { "item_id", "surname","given_name","other_initial","street_address","city","country","province_state","postal_code","phone_number", "date_birth", "occupation", "account_number", "identifier", "IDnumber", "expiry_date" };
                }
                case 2 -> {
                    String[] columns = new String[] { LangLoader.texts[697],"Item Id","Full name of entity","Street address", "City", "Country", "Province/state", "Postal/zipcode", "Telephone number", "Account number", "Identifier", "ID number" };
                    column_choice.setItems(FXCollections.observableArrayList(columns));
                    search_columns = new String[] { "item_id", "entity_name", "street_address", "city", "country", "province_state", "postal_code", "phone_number", "account_number", "identifier", "IDnumber" };
                }
                default -> {
                    String[] columns = new String[] { LangLoader.texts[697],"Item Id", "Full name of entity", "surname", "Given name", "Other initial", "Street address", "City", "Country", "Province/state", "Postal/zipcode" };
                    column_choice.setItems(FXCollections.observableArrayList(columns));
                    search_columns = new String[] { "item_id", "entity_name", "surname", "given_name", "other_initial", "street_address", "city", "country", "province_state", "postal_code" };
                }
            }
            // Index 0 means no role filter; 1 or 2 is bound as the role_id string.
            if (newValue.intValue() != 0) {
                col_value2 = "" + newValue.intValue();
            } else {
                col_value2 = "";
            }
            // The first label is the entry that search() treats as no column.
            column_choice.getSelectionModel().select(0);
            makePagination();
        });

        search_field = (TextField)parent.lookup("#column_tf");
        // An event filter sees ENTER before the text field handles the key.
        search_field.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });
        parent.lookup("#column_search").setOnMouseClicked(event -> {
            search();
        });

        // Clears only the column condition; the role filter and the sort order stay.
        parent.lookup("#column_clear").setOnMouseClicked(event -> {
            search_field.setText("");
            col_value1 = "";
            col_name1 = "";
            makePagination();
        });

        // The flag is raised before select(0) and lowered after the single rebuild; the sort goes
        // back to highest id first.
        parent.lookup("#reset_def").setOnMouseClicked(event -> {
            isResetting = true;
            order_by = "id";
            asc = "desc";

            col_name1 = "";
            col_value1 = "";
            col_value2 = "";
            search_field.setText("");
            user_choice.getSelectionModel().select(0);
            makePagination();
            isResetting = false;
        });
    }

    /**
     * Index 0, or -1 when nothing is selected, leaves the previous column condition unchanged and
     * only rebuilds. Example: with Person chosen, label index 2 is "surname", search_columns[1] is
     * "surname", and text "Li" gives col_name1 "surname like ?" and col_value1 "%Li%".
     */
    private void search() {
        int idx = column_choice.getSelectionModel().getSelectedIndex();
        if (idx > 0 ){
            col_name1 = search_columns[idx - 1] + " like ?";
            col_value1 = "%"+ search_field.getText() + "%";
        }
        makePagination();
    }

    /**
     * num is the zero-based page index; the container is emptied at once so old rows vanish while
     * the query runs off the FX thread.
     */
    private void getHistory(int num) {
        container.getChildren().clear();
        Thread.startVirtualThread(() -> {
            try {
                String search_what = col_name1;

                // Builds the same WHERE clause as makePagination; both must keep the same
                // placeholder order, since values are bound by position.
                if (search_what.isEmpty() && ! col_value2.isEmpty()) {
                    search_what = " role_id=?";
                } else if (! col_value2.isEmpty()) {
                    search_what += " and role_id=?";
                }

                // No filter: match every row
                if (search_what.isEmpty()) {
                    search_what = "1";

                }

                PreparedStatement stmt = DBHandler.dbc.prepareStatement(
                        "SELECT `id`, changer_id, `role_id`, `item_id`, `entity_name`, `surname`, `given_name`, `country`, `street_address`, `building_number`, `room_number`, `identifier`, `IDnumber` FROM history " +
                                "WHERE " + search_what + " order by " + order_by + " " + asc + "  limit ?,10"
                );

                // Binding order follows the placeholders: column value, then role, then the
                // offset. With both filters on, the offset is parameter 3.
                int n = 1;
                if (! col_name1.isEmpty()) {
                    stmt.setString(n, col_value1);
                    n++;
                }

                if (! col_value2.isEmpty()) {
                    stmt.setString(n, col_value2);
                    n++;
                }

                // Example: page index 2 gives offset 20, so rows 21 to 30 in the current order.
                stmt.setInt(n, num*10);

                List<History> list = new ArrayList<>();
                // Closes both the result set and the statement, also when reading a row throws.
                try (stmt; ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Address as "room, building, street" with "-" for missing parts
                    String address = "";
                    // Example: room null, building "12", street "Main St" gives "-, 12, Main St".
                    String room = rs.getString("room_number");
                    String building = rs.getString("building_number");
                    String street = rs.getString("street_address");
                    if (room != null && !room.isEmpty()) {
                        address = room + ", ";
                    } else {
                        address += "-, ";
                    }
                    if (building != null && !building.isEmpty()) {
                        address += building + ", ";
                    } else {
                        address += "-, ";
                    }
                    if (street != null && !street.isEmpty()) {
                        address += street;
                    } else {
                        address +=  "-";
                    }
                    History h = new History(
                            rs.getInt("id"), rs.getInt("role_id"), rs.getInt("changer_id"),
                            rs.getString("entity_name"), rs.getString("surname"),
                            rs.getString("given_name"), rs.getString("country"), address,
                            rs.getString("identifier"), rs.getString("IDnumber")
                    );
                    // item_id is not a constructor argument, so it is set afterwards.
                    h.setItem_id(rs.getInt("item_id"));
                    list.add(h);
                }
                }
                // Scene changes must happen on the FX application thread; historyList is replaced
                // whole, not merged.
                Platform.runLater(() -> {
                    historyList = list;
                    makeTable();
                });
            } catch (Exception ex) {
                // On a query error the failure is only logged and the container stays empty.
                Logger.log(true, ex);
            }
        });
    }

    /**
     * Recounts matching rows with the current filters and rebuilds the Pagination; rows are loaded
     * only when the Pagination calls the page factory.
     */
    private void makePagination() {
        container.getChildren().clear();
        curr_page = -1;

        try {
            String search_what = col_name1;

            if (search_what.isEmpty() && ! col_value2.isEmpty()) {
                search_what = " role_id=?";
            } else if (! col_value2.isEmpty()) {
                search_what += " and role_id=?";
            }

            if (search_what.isEmpty()) {
                search_what = "1";
            }
            PreparedStatement stmt = DBHandler.dbc.prepareStatement(
                    "SELECT Count(id) as Count FROM history " +
                            "WHERE " + search_what
            );

            int n = 1;
            if (! col_name1.isEmpty()) {
                stmt.setString(n, col_value1);
                n++;
            }

            if (! col_value2.isEmpty()) {
                // Last parameter, so n is not advanced.
                stmt.setString(n, col_value2);
            }

            try (stmt; ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                // Looked up on first use and kept afterwards.
                if (pagination == null) {
                    pagination = (Pagination)parent.lookup("#pages");
                }

                int c = rs.getInt("Count");
                if (c > 0) {
                    // Rounds the page count up: c = 25 gives 2, and 25 % 10 = 5 adds one for 3
                    // pages; c = 30 gives exactly 3.
                    int pc = c / 10;
                    if (c % 10 > 0) {
                        pc++;
                    }
                    // The label shows the row range of the page. Example: c = 25 and page index 2
                    // give "21 to 25", because min(30, 25) is 25.
                    pagination.setPageFactory(pageIndex -> {
                        Label label = new Label(
                                "Showing reluts of: " +
                                        ((pageIndex * 10) + 1) + " to " + Math.min(((pageIndex + 1) * 10), c)
                        );
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getHistory(pageIndex);
                        }
                        return label;
                    });
                    pagination.setPageCount(pc);
                    // Shows at most 20 page buttons, fewer when there are fewer pages.
                    pagination.setMaxPageIndicatorCount(Math.min(20, pc));
                } else {
                    // With no matching rows a single page shows a placeholder and getHistory is
                    // never called.
                    pagination.setPageFactory(pageIndex -> new Label("No Result"));
                    pagination.setPageCount(1);
                    pagination.setMaxPageIndicatorCount(1);
                    container.getChildren().clear();
                }
            }
            }
        } catch (Exception ex) {
            Logger.log(true, ex);
        }
    }

    /**
     * Rebuilds the visible rows from historyList in query order.
     */
    private void makeTable() {
        container.getChildren().clear();
        for (int i = 0; i < historyList.size(); i++) {
            makeUI(i);
        }
    }

    /**
     * Fills one row template for historyList entry i; the labels sit at the even child indices 0
     * to 16 and the VBox of action nodes at index 18, so the template's children must keep that
     * order.
     */
    private void makeUI(int i) {
        if (i == -1) return;
        History history = historyList.get(i);
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_history.fxml");
            // The 1st, 3rd, 5th row and so on get a background that depends on the dark profile
            // setting, appended to the template's style.
            if (i % 2 == 0) {
                hBox.setStyle(hBox.getStyle() + (! ProfileHelper.isDark ?
                        " -fx-background-color:#F6F7FB;" :
                        " -fx-background-color:#212121;")
                );
            }
            Label IDL = (Label) hBox.getChildren().get(0);
            Label ItemIDL = (Label) hBox.getChildren().get(2);
            Label UserIDL = (Label) hBox.getChildren().get(4);
            Label RoleL = (Label) hBox.getChildren().get(6);
            Label FullNameL = (Label) hBox.getChildren().get(8);
            Label CountryL = (Label) hBox.getChildren().get(10);
            Label AddressL = (Label) hBox.getChildren().get(12);
            Label IdentifierL = (Label) hBox.getChildren().get(14);
            Label IDNumberL = (Label) hBox.getChildren().get(16);
            VBox VB1 = (VBox) hBox.getChildren().get(18);

            IDL.setText(history.getId() + "");
            ItemIDL.setText(history.getItem_id() + "");
            // Role 1 and role 2 open different layouts for the item; other roles do nothing on
            // click.
            ItemIDL.setOnMouseClicked(t -> {
                switch (history.getRole_id()) {
                    case 1 -> Container.controller.changeLayout(8, history.getItem_id(), false);
                    case 2 -> Container.controller.changeLayout(10, history.getItem_id(), false);
                }
            });
            UserIDL.setText(history.getUser_id() + "");
            // Role 1 shows surname then given name, role 2 the entity name; other roles leave both
            // labels as loaded.
            switch (history.getRole_id()) {
                case 1 -> {
                    RoleL.setText(LangLoader.texts[379]);
                    FullNameL.setText(history.getSurname() + " " + history.getGiven_name());
                }
                case 2 -> {
                    RoleL.setText(LangLoader.texts[380]);
                    FullNameL.setText(history.getFull_name());
                }
            }
            CountryL.setText(history.getCountry());
            AddressL.setText(history.getAddress());
            IdentifierL.setText(history.getIdentifier());
            IDNumberL.setText(history.getId_number());

            // First action: switches layout for the item, then gives historyDetCr the role, item
            // id and history row id.
            VB1.getChildren().get(0).setOnMouseClicked(t -> {
                Container.controller.changeLayout(20, history.getItem_id(), false);
                Container.controller.historyDetCr.setItem(history.getRole_id(), history.getItem_id(), history.getId());
            });
            // Second action repeats the item-id label's click behaviour.
            VB1.getChildren().get(1).setOnMouseClicked(t -> {
                switch (history.getRole_id()) {
                    case 1 -> Container.controller.changeLayout(8, history.getItem_id(), false);
                    case 2 -> Container.controller.changeLayout(10, history.getItem_id(), false);
                }
            });

            container.getChildren().add(hBox);
        } catch (IOException ex) {
            Logger.log(true, ex);
        }
    }

}
