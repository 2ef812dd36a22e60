/*
 * Shows a paged, filterable list of rows from the user_logs table inside a JavaFX VBox. Filters
 * live in shared string fields (date range, one column condition, an action-type LIKE pattern and
 * the sort order). UI handlers set these fields and then call makePagination, which counts
 * matching rows and installs a page factory. Each new page index triggers getUserLogs, which
 * queries ten rows on a virtual thread and builds one row node per log on the FX thread.
 * Visibility depends on ProfileHelper.myRole: role 1 sees every log, role 2 sees logs whose
 * user_id or officer_id is its own id, and other roles see only their own.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.model.User;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Extends VBox and passes itself to the FXML loader; every control is then found by id on the
 * returned parent.
 */
public class UserLogsCr extends VBox {
    Parent parent;
    VBox container;
    /**
     * Filter state read by both queries. The dates are compared with created_at as strings.
     * order_by and asc are concatenated into the ORDER BY text rather than bound, so they must
     * hold a column name and a direction keyword.
     */
    String start_date = "2000-01-01", end_date = "2080-01-01", order_by = "id", asc = "desc";
    /**
     * col1_name is either empty or an SQL condition with exactly one placeholder, which col1_value
     * fills; col2_value is either empty or a LIKE pattern for the type column. An empty string
     * drops that condition from both queries, which shifts every later parameter index.
     */
    String col1_name = "", col1_value = "", col2_value = "";
    Pagination pagination;
    TextField search_field;
    ChoiceBox columns_choice, action_choice;
    DatePicker dp_start, dp_end;
    /**
     * True only while the reset handler runs, so the action_choice listener skips its own refresh
     * when the handler selects index 0.
     */
    boolean isResetting = false;
    /**
     * Index of the page whose rows are loaded; -1 makes the next page factory call query again,
     * and makePagination resets it every time.
     */
    int curr_page = -1;

    /**
     * Users visible to the current role, filled once by listUsers. Used to turn log user ids into
     * names and a typed username into an id.
     */
    private List<User> userList;

    /**
     * Order matters: container must be found before any page loads, and listUsers runs before
     * makePagination so names resolve when rows are built. findNodes wires the controls
     * afterwards, so the first count uses the field defaults. If the FXML fails to load, the error
     * is logged and nothing else is set up.
     */
    public UserLogsCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_userlog.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }

        // Log rows go into the VBox held as the content of the report_scroll ScrollPane.
        container = (VBox) ((ScrollPane) parent.lookup("#report_scroll")).getContent();
        listUsers();
        makePagination();
        findNodes();
    }
    /**
     * Re-runs makePagination with the unchanged filter fields, so the count and the displayed page
     * are queried again.
     */
    void checkRefresh() {
        makePagination();
    }

    //Looks up the controls and wires the filter, search and reset handlers
    private void findNodes() {
        // Restores every filter field and control to its starting value and refreshes once at the
        // end.
        parent.lookup("#reset_def").setOnMouseClicked(event -> {
            // Raised before select(0) so the action_choice listener returns early instead of
            // triggering a second refresh.
            isResetting = true;
            order_by = "id";
            asc = "desc";
            col1_name = "";
            col1_value = "";
            col2_value = "";
            start_date = "2000-01-01";
            end_date = "2080-01-01";
            dp_start.setValue(null);
            dp_end.setValue(null);
            action_choice.getSelectionModel().select(0);
            search_field.setText("");
            makePagination();
            isResetting = false;
        });
        // These lookups come after the reset handler is attached; the handler only reads dp_start
        // and dp_end when clicked.
        dp_start = (DatePicker) parent.lookup("#bac_dp_start");
        dp_end = (DatePicker) parent.lookup("#bac_dp_end");
        // Both pickers show and parse yyyy-MM-dd. Empty text maps to a null date, which formatDP
        // turns into the open-ended default. Malformed text makes fromString throw, and formatDP
        // catches that.
        dp_start.setConverter(new StringConverter<>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });
        // Same converter as dp_start, so both editors accept the same format.
        dp_end.setConverter(new StringConverter<>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });
        // Keeps only the text before the first space, so a pasted date with a time part leaves
        // just the date for the converter.
        dp_start.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.contains(" "))
                dp_start.getEditor().setText(newValue.split(" ")[0]);
        });
        dp_end.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.contains(" "))
                dp_end.getEditor().setText(newValue.split(" ")[0]);
        });

        // search() switches on these indexes: 0 means no column filter, 1 a username lookup and 2
        // an item id. The array order must stay in step with that switch.
        columns_choice = (ChoiceBox) (parent.lookup("#column_choice"));
        String[] columns = {LangLoader.texts[697], "Username", "Item ID"};
        columns_choice.setItems(FXCollections.observableArrayList(columns));
        columns_choice.getSelectionModel().select(0);

        action_choice = (ChoiceBox) (parent.lookup("#action_choice"));
        // The initials of each label's two words form the type prefix, so the labels double as
        // type codes; index 0 means any type.
        String[] action_columns = {"Any Action", "Add Person", "Add Entity", "Submit Report", "Update Person", "Update Entity", "Edit Report", "Delete Person", "Delete Entity", "Remove Report", "Check Sanction"};
        action_choice.setItems(FXCollections.observableArrayList(action_columns));
        action_choice.getSelectionModel().select(0);
        action_choice.getSelectionModel().selectedIndexProperty().addListener((observableValue, oldValue, newValue) -> {
            if (isResetting)
                return;
            int newIndex = newValue.intValue();
            if (newIndex == 0) {
                col2_value = "";
            } else {
                //Log type code is built from the initials of the two words
                String[] selected = action_columns[newIndex].split(" ");
                // For example, "Check Sanction" gives CS%, which matches the CSF and CSN codes,
                // and "Delete Person" gives DP%.
                col2_value = selected[0].charAt(0) + "" + selected[1].substring(0, 1) + "%";
            }
            makePagination();
        });

        search_field = (TextField) (parent.lookup("#column_tf"));
        // Enter in the field runs the same search as the search button. As an event filter, it
        // runs in the capture phase, before handlers on the field.
        search_field.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                search();
            }
        });
        parent.lookup("#column_search").setOnMouseClicked(event -> search());
        // Clears only the column filter; dates, action type and sort order keep their values.
        parent.lookup("#column_clear").setOnMouseClicked(event -> {
            search_field.setText("");
            col1_value = "";
            col1_name = "";
            makePagination();
        });
    }
    /**
     * Applies the date pickers first, then the column filter, then resets sorting to newest id
     * first and rebuilds pagination. With empty search text, the column fields keep whatever an
     * earlier search left in them.
     */
    private void search() {
        formatDP();
        if (!search_field.getText().isEmpty()) {
            switch (columns_choice.getSelectionModel().getSelectedIndex()) {
                case 0: {
                    col1_name = "";
                    col1_value = "";
                    break;
                }
                // The username is matched case-insensitively against the loaded users and replaced
                // by that user's id. With no match, col1_value is empty while the user_id
                // condition stays, so the query binds an empty string.
                case 1: {
                    col1_name = " user_id=? ";
                    boolean flag = false;
                    for (User user : userList) {
                        if (user.getName().equalsIgnoreCase(search_field.getText())) {
                            col1_value = user.getId() + "";
                            flag = true;
                            break;
                        }
                    }
                    if (!flag)
                        col1_value = "";
                    break;
                }
                case 2: {
                    // The item id text is used as typed and bound as a string parameter.
                    col1_name = " item_id=? ";
                    col1_value = search_field.getText();
                    break;
                }
            }
        }

        order_by = "id";
        asc = "desc";
        makePagination();
    }
    /**
     * Turns the pickers into the start_date and end_date strings that are compared with
     * created_at. An empty picker gives the open-ended default. A picker that fails to parse shows
     * a snackbar and leaves its field as it was.
     */
    private void formatDP() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        try {
            String date = dp_start.getEditor().getText();
            dp_start.setValue(dp_start.getConverter().fromString(date));
            LocalDate start = dp_start.getValue();
            if (start == null) start_date = "2000-01-01";
            else
                start_date = start.format(dtf);
        } catch (Exception e) {
            Container.controller.showSnack(LangLoader.texts[284]);
        }
        try {
            String date = dp_end.getEditor().getText();
            dp_end.setValue(dp_end.getConverter().fromString(date));
            LocalDate end = dp_end.getValue();
            if (end == null) end_date = "2080-01-01";
            else
                end_date = end.format(dtf);
        } catch (Exception e) {
            Container.controller.showSnack(LangLoader.texts[284]);
        }
        // Equal days become a one-day span ending at midnight of the next day; different days end
        // at 23:59:59 of the later day. Example: start and end both on day D give D 00:00:00 to
        // D+1 00:00:00.
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(start_date));
            cal2.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(end_date));
            String end_hour;
            if (cal1.compareTo(cal2) == 0) {
                cal2.add(Calendar.DATE, 1);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                end_date = formatter.format(cal2.getTime());
                end_hour = " 00:00:00";
            } else end_hour = " 23:59:59";
            // A reversed range is swapped. Equal days can never arrive here reversed, because one
            // day was added to the end, so the later day still gets 23:59:59. Example: start on
            // the 10th and end on the 3rd becomes the 3rd 00:00:00 to the 10th 23:59:59.
            if (cal1.after(cal2)) {
                String temp = start_date;
                start_date = end_date;
                end_date = temp;
            }
            start_date += " 00:00:00";
            end_date += end_hour;
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    //Counts the matching user logs and sets up the pagination
    private void makePagination() {
        // Clearing the shown rows and curr_page first makes the page factory installed below query
        // whatever page it is asked for.
        container.getChildren().clear();
        curr_page = -1;
        try {
            PreparedStatement statement;
            int idx;
            // The WHERE clause and the first free parameter index depend on role. Role 1 starts
            // binding at 1, role 2 binds its own id twice and starts at 3, and other roles bind it
            // once and start at 2. The rest must be bound in SQL order: dates, then col1, then the
            // type pattern.
            if (ProfileHelper.myRole == 1) {
                statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from user_logs where  created_at >= ? and created_at <=  ? " + (!col1_name.isEmpty() ? " AND " + col1_name : "") + (!col2_value.isEmpty() ? " and type like ? " : ""));
                idx = 1;
            } else if (ProfileHelper.myRole == 2) {
                statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from user_logs where  (user_id=? or officer_id=?) and created_at >= ? and created_at <=  ? " + (!col1_name.isEmpty() ? " AND " + col1_name : "") + (!col2_value.isEmpty() ? " and type like ? " : ""));
                statement.setInt(1, ProfileHelper.myID);
                statement.setInt(2, ProfileHelper.myID);
                idx = 3;
            } else {
                statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from user_logs where  user_id=? and created_at >= ? and created_at <=  ? " + (!col1_name.isEmpty() ? " AND " + col1_name : "") + (!col2_value.isEmpty() ? " and type like ? " : ""));
                statement.setInt(1, ProfileHelper.myID);
                idx = 2;
            }
            statement.setString(idx, start_date);
            idx++;
            statement.setString(idx, end_date);
            idx++;
            if (!col1_name.isEmpty()) {
                statement.setString(idx, col1_value);
                idx++;
            }
            if (!col2_value.isEmpty())
                statement.setString(idx, col2_value);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("Count");
                // The Pagination control is looked up once and reused on later refreshes.
                if (pagination == null)
                    pagination = (Pagination) parent.lookup("#pages");
                if (count > 0) {
                    // Ten rows per page, rounded up: 25 rows give 2 full pages plus one partial,
                    // so 3 pages, with at most 20 page buttons shown.
                    int pages = count / 10;
                    if ((count % 10) > 0) pages++;
                    pagination.setPageCount(pages);
                    pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                    // The factory can be called again for the page already shown, and curr_page
                    // stops a second query. The returned label only shows the row range (page
                    // index 2 of 25 rows shows 21 to 25); the rows themselves go into container.
                    pagination.setPageFactory(pageIndex -> {
                        Label label1 = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getUserLogs(pageIndex);
                        }
                        return label1;
                    });
                } else {
                    // No match leaves container empty and shows one page with a placeholder label.
                    pagination.setPageFactory(pageIndex -> new Label("No Result"));
                    pagination.setPageCount(1);
                    pagination.setMaxPageIndicatorCount(1);
                }
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }
    /**
     * Loads ten rows at offset start*10 on a virtual thread, then reads and renders them through
     * Platform.runLater. The wait indicator shown here is dismissed only inside that runLater
     * block. If preparing or running the query throws SQLException, the error is logged and the
     * block is never queued.
     */
    private void getUserLogs(int start) {
        container.getChildren().clear();
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            try {
                PreparedStatement statement;
                if (ProfileHelper.myRole == 1) {
                    // Unlike the count query, the role conditions here follow the dates. Role 1
                    // binds the dates at 1 and 2 and continues at 3, and the ORDER BY text comes
                    // from order_by and asc.
                    statement = DBHandler.dbc.prepareStatement("select id, `user_id`, `type`, `item_id`,`created_at`, info from `user_logs` where `created_at` >= ? and created_at <=  ? " + (!col1_name.isEmpty() ? " And " + col1_name : "") + (!col2_value.isEmpty() ? " And type like ? " : "") + " order by " + order_by + " " + asc + " limit ?,10");
                    statement.setString(1, start_date);
                    statement.setString(2, end_date);
                    int idx = 3;
                    if (!col1_name.isEmpty()) {
                        statement.setString(idx, col1_value);
                        idx++;
                    }

                    if (!col2_value.isEmpty()) {
                        statement.setString(idx, col2_value);
                        idx++;
                    }
                    // LIMIT offset: page index 2 skips 20 rows and returns rows 21 to 30.
                    statement.setInt(idx, start * 10);
                } else if (ProfileHelper.myRole == 2) {
                    // Role 2 binds its own id at 3 and 4, after the dates.
                    statement = DBHandler.dbc.prepareStatement("select `user_id`, `type`,`item_id`, `created_at`, info from `user_logs` where `created_at` >= ? and created_at <=  ? and (user_id=? or officer_id=?) " + (!col1_name.isEmpty() ? " And " + col1_name : "") + (!col2_value.isEmpty() ? " And type like ? " : "") + " order by " + order_by + " " + asc + " limit ?,10");
                    statement.setString(1, start_date);
                    statement.setString(2, end_date);
                    statement.setInt(3, ProfileHelper.myID);
                    statement.setInt(4, ProfileHelper.myID);
                    int idx = 5;
                    if (!col1_name.isEmpty()) {
                        statement.setString(idx, col1_value);
                        idx++;
                    }
                    if (!col2_value.isEmpty()) {
                        statement.setString(idx, col2_value);
                        idx++;
                    }
                    statement.setInt(idx, start * 10);
                } else {
                    // Other roles bind their id at 3. This statement has no ORDER BY, so order_by
                    // and asc do not apply to it.
                    statement = DBHandler.dbc.prepareStatement("select `user_id`, `type`,`item_id`, `created_at`, info from `user_logs` where `created_at` >= ? and created_at <=  ? and user_id=? " + (!col1_name.isEmpty() ? " And " + col1_name : "") + (!col2_value.isEmpty() ? " And type like ? " : "") + " limit ?,10");
                    statement.setString(1, start_date);
                    statement.setString(2, end_date);
                    statement.setInt(3, ProfileHelper.myID);
                    int idx = 4;
                    if (!col1_name.isEmpty()) {
                        statement.setString(idx, col1_value);
                        idx++;
                    }
                    if (!col2_value.isEmpty()) {
                        statement.setString(idx, col2_value);
                        idx++;
                    }
                    statement.setInt(idx, start * 10);
                }

                ResultSet rs = statement.executeQuery();

                // Rows are read and nodes are built on the FX thread, where scene graph changes
                // must happen; each row's user id becomes a name through userList.
                Platform.runLater(() -> {
                    try {
                        while (rs.next()) {
                            String name = getName(rs.getInt("user_id"));
                            makeUserLogUI(name, rs.getString("type"), rs.getString("item_id"), rs.getString("created_at"), rs.getString("info"));
                        }
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                    Container.controller.dismissWait();
                });

            } catch (SQLException e) {
                Logger.log(true, e);
            }
        });
    }

    //Loads the users visible to the current role
    private void listUsers() {
        // The WHERE text is chosen by role, and a second switch on the same role binds its
        // placeholders. Role 1 uses the always-true condition 1 with nothing to bind, role 2 binds
        // its own id twice and role 3 binds it once.
        userList = new ArrayList<>();
        String query;
        query = switch (ProfileHelper.myRole) {
            case 1 -> "1";
            case 2 -> "officer_id=? or id=?";
            default -> "id=?";
        };
        try {
            PreparedStatement statement;
            statement = DBHandler.dbc.prepareStatement("select `id`, `name` from `users` where " + query);
            switch (ProfileHelper.myRole) {
                case 2 -> {
                    statement.setInt(1, ProfileHelper.myID);
                    statement.setInt(2, ProfileHelper.myID);
                }
                case 3 -> statement.setInt(1, ProfileHelper.myID);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                userList.add(new User(rs.getInt("id"), rs.getString("name")));
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    //Provides name of a user with the specified id
    private String getName(int id) {
        // Linear scan; an id that is not among the loaded users yields an empty name rather than
        // null.
        for (User user : userList) {
            if (user.getId() == id) {
                return user.getName();
            }
        }
        return "";
    }

    //Builds and fills the UI with the user logs data
    private void makeUserLogUI(String name, String type, String item_id, String created_at, String info) {
        try {
            // Child positions are fixed by the row FXML: 0 is the icon holder with its image, 1
            // the action label, 2 the subject id, 3 a box whose second child is the name, 4 the
            // date and 5 the info. The casts fail if that layout changes.
            HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_user_log.fxml");
            StackPane ico_cont = (StackPane) pane.getChildren().get(0);
            ImageView ico = (ImageView) ico_cont.getChildren().get(0);
            Label action = (Label) pane.getChildren().get(1);
            Label subjID = (Label) pane.getChildren().get(2);
            HBox user = (HBox) pane.getChildren().get(3);
            Label user_name = (Label) user.getChildren().get(1);
            Label date = (Label) pane.getChildren().get(4);
            Label infoL = (Label) pane.getChildren().get(5);
            // Only rows with info get the text and a click handler that opens the linked file.
            if (info != null) {
                infoL.setText(info);
                infoL.setOnMouseClicked(event -> openLogFile(type, item_id, info));
            }

            fillLogUI(type, ico_cont, ico, action);
            subjID.setText(item_id);

            user_name.setText(name);
            // Clicking a name filters by that user. It fills the search field, selects the
            // Username column and runs a full search, which also reapplies the date pickers.
            user_name.setOnMouseClicked(event -> {
                search_field.setText(name);
                columns_choice.getSelectionModel().select(1);
                search();
            });

            date.setText(created_at);
            // Clicking the date copies the raw created_at string to the system clipboard.
            date.setOnMouseClicked(mouseEvent -> {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(created_at);
                clipboard.setContent(content);
                Container.controller.makeToolTip(date, "Date Copied");
            });

            // The size is read before adding, so the 1st, 3rd, 5th and later odd rows get the
            // shaded background, light or dark depending on ProfileHelper.isDark.
            if (container.getChildren().size() % 2 == 0)
                pane.setStyle(pane.getStyle() + ((!ProfileHelper.isDark) ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
            container.getChildren().add(pane);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }
    /**
     * Derives two folder names from the type code and opens the named file. Character 2 picks
     * Entity, Person or Report (any other character leaves that name empty), and character 1 'I'
     * picks IDCard while anything else picks Document. Example: DIE gives IDCard and Entity, and
     * DDR gives Document and Report. The type needs at least three characters, and item_id must
     * parse as an int.
     */
    private void openLogFile(String type, String item_id, String info) {
        String folder_folder = "";
        switch (type.charAt(2)) {
            case ('E') -> folder_folder = "Entity";
            case ('P') -> folder_folder = "Person";
            case ('R') -> folder_folder = "Report";
            default -> {
            }
        }
        String type_folder = (type.charAt(1) == 'I' ? "IDCard" : "Document");
        // Role 1 opens the file at the path built by FileHelper.getRecyclerPath. Other roles show
        // the wait indicator and send an RFR message through AdminHandler.managerIO instead.
        if (ProfileHelper.myRole == 1) {
            String path = FileHelper.getRecyclerPath(type_folder, folder_folder, Integer.parseInt(item_id)) + File.separator + info;
            FileHelper.openFile(path, false);
        } else {
            Platform.runLater(() -> Container.controller.showWait());
            AdminHandler.managerIO.new SendMessage("RFR", type_folder, folder_folder, Integer.parseInt(item_id), info).start();
        }
    }
    /**
     * Sets the icon colour, image and localized action text for one type code. Types starting with
     * D get the pink delete look before the switch, so the D cases below only set text; RR sets
     * that same look itself.
     */
    private void fillLogUI(String type, StackPane ico_cont, ImageView ico, Label action) {
        if (type.startsWith("D")) {
            ico_cont.setStyle("-fx-background-color: rgba(233,30,99, 0.6); -fx-background-radius:3;");
            ico.setImage(new Image("elvitia/resource/delete_white.png"));
        }
        switch (type) {
            case "SR" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(LangLoader.texts[318]);
            }
            case "AP" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(LangLoader.texts[443]);
            }
            case "AE" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,215,115,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/plus.png"));
                action.setText(LangLoader.texts[444]);
            }
            case "ER" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(LangLoader.texts[319]);
            }
            case "UP" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(LangLoader.texts[449]);
            }
            case "UE" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,229,255,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/edit.png"));
                action.setText(LangLoader.texts[450]);
            }
            // Both sanction check codes share one icon and one text.
            case "CSF" -> {
                ico_cont.setStyle("-fx-background-color: rgba(126,87,194,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/forbid.png"));
                action.setText(LangLoader.texts[320]);
            }
            case "CSN" -> {
                ico_cont.setStyle("-fx-background-color: rgba(126,87,194,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/forbid.png"));
                action.setText(LangLoader.texts[320]);
            }
            case "SF" -> {
                ico_cont.setStyle("-fx-background-color: rgba(0,191,165,0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/check_white.png"));
                action.setText(LangLoader.texts[321]);
            }
            case "RR" -> {
                ico_cont.setStyle("-fx-background-color: rgba(233,30,99, 0.6); -fx-background-radius:3;");
                ico.setImage(new Image("elvitia/resource/delete_white.png"));
                action.setText(LangLoader.texts[431]);
            }

            //Deletion types; icon and style are set above
            case "DP" ->
                    action.setText(LangLoader.texts[432]);
            case "DE" ->
                    action.setText(LangLoader.texts[435]);
            case "DIP" ->
                    action.setText(LangLoader.texts[657]);
            case "DDP" ->
                    action.setText(LangLoader.texts[658]);
            case "DIE" ->
                    action.setText(LangLoader.texts[659]);
            case "DDE" ->
                    action.setText(LangLoader.texts[660]);
            case "DDR" ->
                    action.setText(LangLoader.texts[661]);
            // Unknown codes keep the default action text and are printed to standard output.
            default -> System.out.println("Wrong Log Type: " + type);
        }
    }
}
