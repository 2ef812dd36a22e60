/*
 * Builds a JavaFX panel that screens a typed individual or entity against a local `sanctions`
 * table and lists the matches ten people per page. A search button calls `search`, which logs the
 * query and either runs the local count in `makePagination` or asks for an online lookup, through
 * `SanctionSearcher` or the manager socket, whose "OK" reply runs `makePagination` again. The page
 * factory starts `getSanctions` on a virtual thread; that fills `sanctionList`, and
 * `makeTable`/`makeUI` then draw one row per entry on the FX thread. Header rows expand through
 * `getMoreSanction`. A report button stores the row in `pdf_sanction` and starts a one-shot
 * loopback HTTP server that sends the browser an HTML page built from it.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.Sanction;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;
import elvitia.statics.SSources;
import elvitia.utility.SanctionSearcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import javax.imageio.ImageIO;

/**
 * Holds the form controls and the result state in fields that both the FX thread and the
 * background virtual threads read and write. The main fields are `sanctionList`, `curr_page`,
 * `entity`, the `col_*` filter and `pdf_sanction`.
 */
public class SanctionCr extends VBox {
    /**
     * Looked up from "#pages" on the first `makePagination` call and reused afterwards.
     */
    Pagination pagination;
    /**
     * Set by a row's report button just before `makeHTML`. `SendHTML` reads it only when the
     * browser requests "/", so the page shows whichever row was clicked last.
     */
    Sanction pdf_sanction;
    /**
     * Extra filter. When `col_name` is non-empty, it is appended after " And " exactly as written,
     * and `col_value` is bound to the placeholder after the name parameters. So `col_name` must
     * hold exactly one "?". `col_name` and `col_value` are reset only by the reset button.
     */
    String col_name = "", col_value = "";

    /**
     * Invariant: entry i is drawn as child i of `container`. `makeTable`, `getMoreSanction` and
     * the collapse handler all add or remove list items and rows at matching indexes to keep this
     * true.
     */
    List<Sanction> sanctionList;
    /**
     * -1 means no page has been loaded yet. The page factory compares against it so that calling
     * the factory again for the same index does not query again.
     */
    int curr_page = -1;
    /**
     * True while "Entity" is chosen. Only `showEntity` writes it, and it decides which form fields
     * and SQL filters the searches use.
     */
    boolean entity;
    /**
     * Content of the "#sanc_scroll" pane; each child is one result row.
     */
    private VBox container;
    private Parent parent;
    private ChoiceBox<String> search_type;
    private ChoiceBox<String> entity_type;
    private AutoCompleteTF countryAC;
    private TextField entity_nameTF, gnameTF, snameTF, dobTF;
    private MyLabel max_sanc;

    /**
     * `findNodes` must run after the FXML is loaded because it looks controls up in `parent`. If
     * the load throws `IOException`, the error is only logged and the layout fields stay null.
     */
    public SanctionCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_sanction.fxml", this);
            container = (VBox) ((ScrollPane) parent.lookup("#sanc_scroll")).getContent();
            sanctionList = new ArrayList<>();
            findNodes();
            // Fetches the list descriptions only when nothing is cached yet. The argument 3 allows
            // three retries after the first attempt.
            if (SSources.sources.isEmpty()) {
                Thread.startVirtualThread(new GetSources(3));
            }
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Wires the choice boxes, the two search buttons and the reset button, and sets the usage
     * label last.
     */
    private void findNodes() {
        entity_type = (ChoiceBox<String>) parent.lookup("#entity_type");
        String[] columns = {"Individual", "Entity"};
        entity_type.setItems(FXCollections.observableArrayList(columns));
        entity_type.getSelectionModel().select(0);
        // Swaps between the individual and entity forms. The null check covers a selection that
        // has been cleared.
        entity_type.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null)
                showEntity(newValue.equals("Entity"));
        });
        // An individual search needs a surname or a given name; a null `getText` counts as empty.
        parent.lookup("#search_indiv").setOnMouseClicked(event -> {
            String sname = snameTF.getText();
            if (snameTF.getText() == null) sname = "";

            String gname = gnameTF.getText();
            if (gnameTF.getText() == null) gname = "";
            if (gname.isEmpty() && sname.isEmpty()) {
                Container.controller.showSnack(LangLoader.texts[637]);
                return;
            }
            // Runs a local search with `should_ask` false. If the local count finds nothing,
            // `makePagination` moves straight on to an online search without asking.
            search(true, false);
        });
        parent.lookup("#search_entity").setOnMouseClicked(event -> {
            // An entity search needs a name before it queries anything.
            if (entity_nameTF.getText().isEmpty()) {
                Container.controller.showSnack(LangLoader.texts[285]);
                return;
            }
            search(true, false);
        });
        search_type = (ChoiceBox<String>) parent.lookup("#search_type");
        String[] columns2 = {"Sanction", "PEP"};
        search_type.setItems(FXCollections.observableArrayList(columns2));
        search_type.getSelectionModel().select(0);
        countryAC = (AutoCompleteTF) parent.lookup("#indiv_country");
        countryAC.setOption_table("countries");
        entity_nameTF = (TextField) parent.lookup("#entity_name");
        gnameTF = (TextField) parent.lookup("#indiv_gname");
        snameTF = (TextField) parent.lookup("#indiv_sname");
        dobTF = (TextField) parent.lookup("#indiv_dob");
        Container.checkPatternSmall(dobTF, "YYYY-MM-DD", 12);
        // Clears every input, the extra filter, the list and the rows, and selects the first
        // choice in both boxes. If the box was on "Entity", that selection makes the listener call
        // `showEntity(false)`.
        parent.lookup("#reset_def").setOnMouseClicked(event -> {

            countryAC.setMyText("");
            entity_nameTF.setText("");
            gnameTF.setText("");
            snameTF.setText("");
            dobTF.setText("");
            sanctionList.clear();
            col_name = "";
            col_value = "";
            container.getChildren().clear();
            search_type.getSelectionModel().select(0);
            entity_type.getSelectionModel().select(0);
            // `all` = true drops the `is_entity` filter and turns off the online fallback, so the
            // full stored list for the selected type is shown.
            makePagination(true, false);
        });
        refreshMaxSanction();
    }

    /**
     * Counts the matching distinct people, sizes the pager at ten per page and installs a factory
     * that loads each page lazily. `all` drops the individual/entity filter. `ask_empty` makes a
     * zero count open a prompt instead of searching online on its own.
     */
    private void makePagination(boolean all, boolean ask_empty) {
        container.getChildren().clear();
        // Resetting to -1 makes the factory load page 0 again even if page 0 was the page last
        // shown.
        curr_page = -1;
        if (pagination == null) {
            pagination = (Pagination) parent.lookup("#pages");
        }

        // "PEP" selects rows with `sanction`=0 and "Sanction" selects `sanction`=1. `getSanctions`
        // repeats the same mapping.
        boolean pep = search_type.getSelectionModel().getSelectedItem().equals("PEP");
        String entity_query = pep ? "sanction=0" : "sanction=1";
        if (!all) {
            entity_query += " and is_entity=" + (entity ? 1 : 0);
        }

        // The name filter is added only when a name is typed. Its shape follows the `entity` flag
        // even when `all` is true.
        String name_query = "";
        if (entity) {
            if (!entity_nameTF.getText().isEmpty()) {
                // Two placeholders: a substring match on `j_name` and an exact match on `name`.
                name_query = " And  (j_name like ? or `name`=?)";
            }
        } else {
            if ((gnameTF.getText() != null && !gnameTF.getText().isEmpty()) || (snameTF.getText() != null && !snameTF.getText().isEmpty())) {
                // Four placeholders: `j_name` containing surname then given name, or given name
                // then surname, or an exact `name`/`gname` pair.
                name_query = " And  (j_name like ? or j_name like ? or (`name`=? and gname=?))";
            }
        }
        String query = "";
        if (!col_name.isEmpty()) {
            query = " And " + col_name;
        }
        try {

            // Counts distinct (`name`, `gname`) pairs rather than rows, which matches how
            // `getSanctions` ranks people, so the page count fits the pages it loads.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(DISTINCT name,gname) as Count from sanctions where " + entity_query + name_query + query);
            // `idx` tracks the next free placeholder, so `col_value` lands after however many name
            // parameters were bound.
            int idx = 1;
            if (!name_query.isEmpty()) {
                if (entity) {
                    String entity_name = entity_nameTF.getText();
                    statement.setString(idx, "%" + entity_name + "%");
                    idx++;
                    statement.setString(idx, entity_name);
                    idx++;
                } else {
                    String sname = snameTF.getText();
                    String gname = gnameTF.getText();
                    if (sname == null) sname = "";
                    if (gname == null) gname = "";
                    // Example: surname "Doe" and given name "Jon" bind "%Doe%Jon%" and
                    // "%Jon%Doe%", so a `j_name` of "Jon A Doe" matches the second pattern.
                    statement.setString(1, "%" + sname + "%" + gname + "%");
                    statement.setString(2, "%" + gname + "%" + sname + "%");
                    statement.setString(3, sname);
                    statement.setString(4, gname);
                    idx = 5;
                }
            }
            if (!col_name.isEmpty()) {
                statement.setString(idx, col_value);
            }
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                int count = rs.getInt("Count");

                // A positive count gets a real pager. Zero, or no row at all, falls into the empty
                // handling below.
                if (count > 0) {
                    // Pagination calls this whenever a page is shown. It returns only a caption
                    // label; the rows themselves are loaded into `container` by `getSanctions`,
                    // and only when the index differs from `curr_page`.
                    pagination.setPageFactory(pageIndex -> {
                        // Example: `pageIndex` 2 with 25 results gives "21 to 25", because
                        // `min(30, 25)` caps the upper end.
                        Label label = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                        if (curr_page != pageIndex) {
                            curr_page = pageIndex;
                            getSanctions(all);
                        }
                        return label;
                    });
                    // Ceiling division by ten: 25 results give 2 + 1 = 3 pages, and 20 results
                    // give exactly 2.
                    int pages = count / 10;
                    if (count % 10 > 0) pages++;

                    pagination.setPageCount(pages);
                    // Shows at most 20 page buttons, however many pages there are.
                    pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                } else {
                    // No matches: a single "No Result" page. After that it either prompts
                    // (`ask_empty`) or, for a filtered search, starts the online search directly.
                    // An unfiltered listing stops here.
                    pagination.setPageFactory(pageIndex -> new Label("No Result"));
                    pagination.setPageCount(1);
                    pagination.setMaxPageIndicatorCount(1);
                    if (ask_empty) {
                        askSearchOnline();
                    } else if (!all) {
                        search(false, false);
                    }
                }
            } else {
                // A count query that returns no row is treated the same as a zero count.
                pagination.setPageFactory(pageIndex -> new Label("No Result"));
                pagination.setPageCount(1);
                pagination.setMaxPageIndicatorCount(1);
                if (ask_empty) {
                    askSearchOnline();
                } else if (!all) {
                    search(false, false);
                }
            }
        } catch (Exception e) {
            // Any failure, including SQL errors, is only logged, and the pager keeps its previous
            // state.
            Logger.log(true, e);
        }
    }

    /**
     * Loads the rows for `curr_page` on a virtual thread, groups them by person and keeps each
     * person's best-scored row. It then asks the FX thread to redraw, and offers an online search
     * when no row matches the typed name exactly. The wait indicator shown here is dismissed by
     * `makeTable`.
     */
    private void getSanctions(boolean all) {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            // A new list is assigned rather than the old one cleared, and the `makeTable` posted
            // later reads this new list.
            sanctionList = new ArrayList<>();
            boolean pep = search_type.getSelectionModel().getSelectedItem().equals("PEP");
            String entity_query;
            if (all) {
                // The unfiltered listing uses `is_entity`!=2 where the filtered search uses an
                // exact `is_entity` value.
                entity_query = " is_entity!=2 " + (pep ? " and sanction=0" : " and sanction=1");
            } else {
                entity_query = " is_entity=" + (entity ? 1 : 0) + (pep ? " and sanction=0" : " and sanction=1");
            }

            String name_query = "";
            if (entity) {
                if (entity_nameTF.getText() != null && !entity_nameTF.getText().isEmpty()) {
                    name_query = " And (j_name like ? or `name`=?) ";
                }
            } else {
                if ((snameTF.getText() != null && !snameTF.getText().isEmpty()) || (gnameTF.getText() != null && !gnameTF.getText().isEmpty())) {
                    name_query = " And (j_name like ? or j_name like ? or (name=? and gname=?)) ";
                }
            }
            String query = "";
            if (!col_name.isEmpty()) {
                query = " And " + col_name;
            }
            try {

                // `DENSE_RANK` over (`name`, `gname`) is taken after the inner WHERE, so ranks
                // count only matching people, numbered from 1 the same way the count query counts
                // them. `(name_rank - 1) DIV 10 = page` keeps ten people per page; for example,
                // page 1 keeps ranks 11 to 20. LIMIT 100 caps the total rows for those people.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("WITH RankedScores AS ( SELECT *, ROW_NUMBER() OVER (PARTITION BY name ORDER BY j_score DESC) AS row_num FROM sanctions) SELECT * FROM (SELECT *, DENSE_RANK() OVER (ORDER BY name, gname) AS name_rank FROM RankedScores  WHERE " + entity_query + name_query + query + ") ranked WHERE (name_rank - 1) DIV 10 = ? order by name, gname, updated_at LIMIT 100");
                int idx = 1;
                if (!name_query.isEmpty()) {
                    if (entity) {
                        String entity_name = entity_nameTF.getText();
                        statement.setString(idx, "%" + entity_name + "%");
                        idx++;
                        statement.setString(idx, entity_name);
                        idx++;

                    } else {
                        String sname = snameTF.getText();
                        if (sname == null) sname = "";
                        String gname = gnameTF.getText();
                        if (gname == null) gname = "";
                        statement.setString(1, "%" + sname + "%" + gname + "%");
                        statement.setString(2, "%" + gname + "%" + sname + "%");
                        statement.setString(3, sname);
                        statement.setString(4, gname);
                        idx = 5;
                    }
                }
                if (!col_name.isEmpty()) {
                    statement.setString(idx, col_value);
                    idx++;
                }
                // The page number is bound last because its "?" follows every filter placeholder
                // in the SQL text.
                statement.setInt(idx, curr_page);

                ResultSet rs = statement.executeQuery();
                String sname, gname;
                JSONObject json;
                Sanction sanction;
                // `grouped` is the "name gname" key of the group being read and `last_sanction` is
                // its best row so far. The 0.0 score of the starting value means no group has been
                // read yet.
                String grouped = "";
                String result;
                int count = 0;
                // Becomes true when any row is an exact hit: its `j_name` equals the stored name
                // (plus the given name for individuals), or its stored names equal what was typed.
                boolean found_real = false;
                Sanction last_sanction = new Sanction(0.0);
                while (rs.next()) {
                    try {
                        result = rs.getString("result");
                        sname = rs.getString("name");
                        gname = rs.getString("gname");
                        String jname = rs.getString("j_name");
                        if (entity) {
                            if (jname.equals(sname)) {
                                found_real = true;
                            } else {
                                String sname2 = entity_nameTF.getText();
                                if (sname2 == null) sname2 = "";
                                if (sname.equals(sname2)) {
                                    found_real = true;
                                }
                            }
                        } else {
                            if (jname.equals(sname + " " + gname)) {
                                found_real = true;
                            } else {
                                String sname2 = snameTF.getText(), gname2 = gnameTF.getText();
                                if (sname2 == null) sname2 = "";
                                if (gname2 == null) gname2 = "";
                                if (sname.equals(sname2) && gname.equals(gname2)) {
                                    found_real = true;
                                }
                            }
                        }
                        // A result of two characters or fewer is not parsed. It becomes a
                        // not-found row with "----" placeholders and score 1.0, added directly
                        // without grouping or counting.
                        if (result.length() <= 2) {
                            sanction = new Sanction(rs.getInt("is_entity") == 1, false, rs.getInt("sanction") == 0, rs.getString("name"), rs.getString("gname"));
                            sanction.setLast_check(rs.getString("updated_at"));
                            sanction.setNationality("----");
                            sanction.setDate_birth("----");
                            sanction.setScore(1.0);
                            sanctionList.add(sanction);
                            continue;
                        }
                        json = new JSONObject(result);
                        // `makeSanction` throws `JSONException` if the result has no "name" key;
                        // the catch below then logs and skips just this row.
                        sanction = makeSanction(json, rs.getInt("is_entity") == 1, rs.getInt("sanction") == 0, sname, gname, rs.getString("updated_at"));
                        sanction.setId(rs.getInt("id"));
                        sanction.setNationality(rs.getString("country"));
                        sanction.setResult(result);

                        // rows of the same person are grouped, keeping the best score
                        if (grouped.equals(sname + " " + gname)) {
                            // Strict ">" keeps the earliest of equally scored rows. With the ORDER
                            // BY on `updated_at`, that is the one updated first.
                            if (sanction.getScore() > last_sanction.getScore()) {
                                last_sanction = sanction;
                            }
                        } else {
                            // Starting a new group flushes the previous group's best row. The zero
                            // test skips the starting value, and it also drops a group whose best
                            // score really is 0.
                            if (last_sanction.getScore() != 0)
                                sanctionList.add(last_sanction);
                            last_sanction = sanction;
                            grouped = sname + " " + gname;
                            // `count` counts the groups started, and the loop stops once it passes
                            // ten.
                            count++;
                            if (count > 10) {
                                break;
                            }
                        }
                    } catch (JSONException | SQLException e) {
                        // A malformed row is logged and skipped, and the remaining rows are still
                        // read.
                        Logger.log(true, e);
                    }
                }
                // Flushes the last group, which the loop never reaches on its own.
                if (last_sanction.getScore() != 0) sanctionList.add(last_sanction);
                // Rows must be built on the FX thread; `makeTable` also dismisses the wait
                // indicator.
                Platform.runLater(this::makeTable);
                // The prompt depends only on the individual name fields being filled, so a search
                // that has only an entity name never prompts from here.
                if (!found_real && ((snameTF.getText() != null && !snameTF.getText().isEmpty()) || (gnameTF.getText() != null && !gnameTF.getText().isEmpty()))) {
                    askSearchOnline();
                }
                statement.close();

            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    /**
     * Rebuilds every row in list order so that child i matches entry i, then hides the wait
     * indicator. Runs on the FX thread.
     */
    private void makeTable() {
        container.getChildren().clear();

        for (int i = 0; i < sanctionList.size(); i++) {
            Sanction sanction = sanctionList.get(i);
            makeUI(sanction, i, true);
        }
        Container.controller.dismissWait();
    }

    /**
     * Builds one row from `item_sanc.fxml` at index `pos`, which is both the list index and the
     * child index. Found rows get a score bar, flag and detail fields. Not-found rows get an
     * explanation text. `isHeader` marks top-level rows that can expand to show the same person's
     * other rows.
     */
    private void makeUI(Sanction sanction, int pos, boolean isHeader) {
        if (sanction.isFound()) {
            try {
                VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_sanc.fxml");
                // Stripes by the number of rows already present before this one is inserted, and
                // the colour follows the dark-theme setting.
                if (container.getChildren().size() % 2 == 0) {
                    vBox.setStyle(vBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color: #F6F7FB;" : " -fx-background-color:#212121;"));
                }
                // The header's children are read by position 0 to 10, so their order in the FXML
                // must not change or these casts fail.
                HBox hBox = (HBox) vBox.getChildren().get(0);

                ImageView arrow = (ImageView) hBox.getChildren().get(0);
                Circle type = (Circle) hBox.getChildren().get(1);
                Label status = (Label) hBox.getChildren().get(2);
                Label title = (Label) hBox.getChildren().get(3);
                VBox pb_cont = (VBox) hBox.getChildren().get(4);

                Label name = (Label) hBox.getChildren().get(5);
                Label nation = (Label) hBox.getChildren().get(6);
                Label dob = (Label) hBox.getChildren().get(7);
                Label source = (Label) hBox.getChildren().get(8);
                Label date = (Label) hBox.getChildren().get(9);
                VBox butt_cont = (VBox) hBox.getChildren().get(10);

                // Found rows drop the second child, the text area that only not-found rows use.
                vBox.getChildren().remove(1);

                ((Node) butt_cont.getChildren().get(0)).setOnMouseClicked(event -> {
                    if (sanction.isEntity()) {
                        // Entities pass empty date and country. `setData` is called with `offline`
                        // false, so the click goes straight to an online search for this person.
                        // Consuming the event stops the row's own click handler.
                        setData(sanction.getName(), "", "", "", sanction.isEntity(), false, sanction.isPep());
                    } else {
                        setData(sanction.getName(), sanction.getGname(), sanction.getDate_birth(), sanction.getNationality(), sanction.isEntity(), false, sanction.isPep());
                    }
                    event.consume();
                });
                ((Node) butt_cont.getChildren().get(1)).setOnMouseClicked(event -> {
                    // Stores the row for the report page before starting the local server.
                    pdf_sanction = sanction;
                    makeHTML();
                    event.consume();
                });
                date.setText(sanction.getLast_check());
                // Truncates to a whole percent: 0.876 becomes 87, which is below 90 and gets the
                // yellow style; 0.9 and above get green.
                int score = (int) (sanction.getScore() * 100);

                ProgressBar pb = (ProgressBar) pb_cont.getChildren().get(0);
                pb.setProgress(sanction.getScore());
                if (score < 90) {
                    pb.getStyleClass().add("progress-bar-yell");
                } else {
                    pb.getStyleClass().add("progress-bar-green");
                }
                ((Label) pb_cont.getChildren().get(1)).setText(score + "%");
                name.setText(sanction.getName() + " " + sanction.getGname());
                date.setText(sanction.getLast_check());
                // Every found row gets the same fill and status text, whether it is PEP or
                // sanction.
                type.setFill(Paint.valueOf("#D0342C"));
                status.setText(LangLoader.texts[382]);
                status.setStyle(status.getStyle() + "-fx-text-fill: #D0342C; -fx-background-color: #FEC0C0; -fx-background-radius:10;");

                title.setText(sanction.getReceived_name());

                // The first two letters of the country, lowercased, pick a flag image; for example
                // "FRA" gives "fr.png". A short string, a missing image or a graphic that is not a
                // `StackPane` all fall back to "----" with no graphic.
                if (!sanction.getNationality().isEmpty()) {
                    nation.setText(sanction.getNationality());
                    try {
                        StackPane stackPane = (StackPane) nation.getGraphic();
                        //noinspection DataFlowIssue
                        ((ImageView) stackPane.getChildren().get(0)).setImage(new Image("elvitia/resource/currencies/" + sanction.getNationality().substring(0, 2).toLowerCase() + ".png"));
                    } catch (Exception e) {
                        nation.setText("----");
                        nation.setGraphic(null);
                    }
                } else {
                    nation.setText("----");
                    nation.setGraphic(null);
                }

                dob.setText(sanction.getDate_birth());
                source.setText(sanction.getData_source());

                if (isHeader) {
                    // The user data tracks the state: "0" is collapsed and "1" is expanded. The
                    // arrow rotation mirrors it.
                    vBox.setUserData("0");
                    vBox.setOnMouseClicked(event -> {
                        // The index is looked up at click time because rows above this one may
                        // have been inserted or removed since it was built.
                        int idx = sanctionList.indexOf(sanction);
                        switch (vBox.getUserData().toString()) {
                            case "0":
                                getMoreSanction(idx, sanction.getId());
                                vBox.setUserData("1");
                                arrow.setRotate(180);
                                break;
                            case "1":
                                // Collapses by removing the following rows while they share this
                                // name and, for individuals, this `gname`. `String.valueOf` lets
                                // null given names compare as "null". The child and the list entry
                                // are removed together to keep them aligned.
                                while (idx + 1 < sanctionList.size() && sanctionList.get(idx + 1).getName().equals(sanction.getName())
                                        && (sanction.isEntity() || String.valueOf(sanctionList.get(idx + 1).getGname()).equals(String.valueOf(sanction.getGname())))) {
                                    container.getChildren().remove(idx + 1);
                                    sanctionList.remove(idx + 1);
                                }
                                vBox.setUserData("0");
                                arrow.setRotate(0);
                                break;
                        }

                    });
                } else {
                    // Rows added by expansion cannot expand themselves, so the arrow is hidden.
                    arrow.setVisible(false);
                }

                // Inserting at `pos` keeps child order the same as list order.
                container.getChildren().add(pos, vBox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        } else {
            try {
                VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_sanc.fxml");
                if (container.getChildren().size() % 2 == 0) {
                    vBox.setStyle(vBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color: #F6F7FB;" : " -fx-background-color:#212121;"));
                }
                HBox hBox = (HBox) vBox.getChildren().get(0);

                ImageView arrow = (ImageView) hBox.getChildren().get(0);
                Circle type = (Circle) hBox.getChildren().get(1);
                Label status = (Label) hBox.getChildren().get(2);

                VBox pb_cont = (VBox) hBox.getChildren().get(4);

                Label name = (Label) hBox.getChildren().get(5);
                Label date = (Label) hBox.getChildren().get(9);
                VBox butt_cont = (VBox) hBox.getChildren().get(10);
                // Not-found rows keep this second child and fill it with the explanation text.
                Label alt_names = (Label) vBox.getChildren().get(1);

                ((Node) butt_cont.getChildren().get(1)).setOnMouseClicked(event -> {
                    pdf_sanction = sanction;
                    makeHTML();
                    event.consume();
                });
                date.setText(sanction.getLast_check());
                ((Node) butt_cont.getChildren().get(0)).setOnMouseClicked(event -> {
                    if (sanction.isEntity()) {
                        setData(sanction.getName(), "", "", "", sanction.isEntity(), false, sanction.isPep());
                    } else {
                        setData(sanction.getName(), sanction.getGname(), sanction.getDate_birth(), sanction.getNationality(), sanction.isEntity(), false, sanction.isPep());
                    }
                    event.consume();
                });
                int score = (int) (sanction.getScore() * 100);

                ProgressBar pb = (ProgressBar) pb_cont.getChildren().get(0);
                pb.setProgress(sanction.getScore());
                if (score < 90) {
                    pb.getStyleClass().add("progress-bar-yell");
                } else {
                    pb.getStyleClass().add("progress-bar-green");
                }
                ((Label) pb_cont.getChildren().get(1)).setText(score + "%");
                name.setText(sanction.getName() + " " + sanction.getGname());
                date.setText(sanction.getLast_check());
                // Only the colours differ between PEP and sanction; both use the same status text.
                if (sanction.isPep()) {
                    type.setFill(Paint.valueOf("#2f8aab"));
                    status.setText(LangLoader.texts[133]);
                    status.setStyle(status.getStyle() + "-fx-text-fill: #2f8aab; -fx-background-color: #DAF7FF; -fx-background-radius:10;");
                } else {
                    type.setFill(Paint.valueOf("#1a9e5e"));
                    status.setText(LangLoader.texts[133]);
                    status.setStyle(status.getStyle() + "-fx-text-fill: #1a9e5e; -fx-background-color: #E0FFE9; -fx-background-radius:10;");
                }
                // A lone result shows its text open (-1 is the computed size). With several
                // results, each click toggles between height 0 and the computed size.
                if (sanctionList.size() == 1) {
                    alt_names.setPrefHeight(-1);
                    arrow.setRotate(180);
                } else {
                    vBox.setOnMouseClicked(event -> {
                        // A current height of 0 means the text is collapsed.
                        if (alt_names.getHeight() == 0) {
                            alt_names.setPrefHeight(-1);
                            arrow.setRotate(180);
                        } else {
                            alt_names.setPrefHeight(0);
                            arrow.setRotate(0);
                        }
                    });
                }
                // PEP rows show two language texts. Otherwise the built-in list is used until the
                // downloaded source descriptions are available.
                if (sanction.isPep()) {
                    alt_names.setText(LangLoader.texts[204] + '\n' + LangLoader.texts[205]);
                } else if (SSources.sources.isEmpty()) {
                    alt_names.setText("""
                            We have checked this information against our database and could not find any records matching it.
                            Please note that the lists available in our database are listed below:
                            	1. FBI Most Wanted: The FBI's Ten Most Wanted Fugitives list is available\s
                            	2. INTERPOL Red Notices: Publicly accessible Red Notices can be viewed on INTERPOL's website
                            	3. United Nations Sanctions List: The UN Consolidated Sanctions List is available
                            	4. Australia: The Australian Sanctions Consolidated List is managed by the Department of Foreign Affairs and Trade and can be accessed
                            	5. Belgium: Belgium's sanctions information is provided by the Federal Public Service Finance\s
                            	6. Canada: Canada's sanctions under the Special Economic Measures Act (SEMA) are listed by Global Affairs Canada\s
                            	7. European Union: The EU Consolidated List of Sanctions is available through the European External Action Service\s
                            	8. France: The French Ministry of Economy, Finance and Recovery publishes asset freezes\s
                            	9. Switzerland: The State Secretariat for Economic Affairs (SECO) manages Swiss sanctions\s
                            	10. United Kingdom: The HM Treasury's UK Sanctions List is accessible\s
                            	11. OFAC - Specially Designated Nationals (SDN) List: Managed by the Office of Foreign Assets Control, available\s
                            	12. OFAC - Non-SDN Consolidated Sanctions List: Also managed by OFAC, accessible\s
                            	13. BIS - Entity List: The Bureau of Industry and Security's Entity List is available
                            	14. BIS - Denied Persons List: Accessible through the Bureau of Industry and Security\s
                            	15. BIS - Military End User List: Available\s
                            	16. BIS - Unverified List: Accessible
                            	17. World Bank Listing of Sanctioned Firms & Individuals
                            	18.politically exposed persons (PEPs) from multiple sources""");
                } else {
                    StringBuilder builder = new StringBuilder();

                    builder.append("""
                            We have checked this information against our database and could not find any records matching it.
                            Please note that the lists available in our database are listed below:
                            """);
                    for (int i = 0; i < SSources.sources.size(); i++) {
                        // Each entry becomes a line such as "\t1. key: description", numbered from
                        // 1.
                        builder.append("\t").append(i + 1).append(". ").append(SSources.sources.get(i).getKey()).append(": ");
                        builder.append(SSources.sources.get(i).getValue()).append("\n");
                    }
                    alt_names.setText(builder.toString());
                }
                container.getChildren().add(pos, vBox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Loads the other stored rows of this row's person (excluding the row itself by id) best score
     * first, on a virtual thread. It inserts them into the list right after the header, then
     * builds them as non-header rows on the FX thread.
     */
    private void getMoreSanction(int idx, int id) {

        Container.controller.showWait();
        Sanction sanction = sanctionList.get(idx);
        Thread.startVirtualThread(() -> {

            // Uses the clicked row's own type rather than the current form selection, and hides
            // the `entity` field.
            boolean entity = sanction.isEntity();
            String entity_query = " and is_entity=" + (entity ? 1 : 0);
            String name_query = "";
            if (entity) {
                name_query = " And `name`=?";
            } else {
                name_query = " And `name`=? And gname=?";
            }
            JSONObject json;
            Sanction more_sanction;

            int count = 0;
            try {
                // Placeholders: 1 is the id to exclude, 2 is the name, and 3 is the given name,
                // which is bound only for individuals.
                PreparedStatement statement = DBHandler.dbc.prepareStatement(" SELECT * FROM sanctions  WHERE id!=? " + entity_query + name_query + " order by j_score desc");
                statement.setInt(1, id);
                statement.setString(2, sanction.getName());
                if (!entity) {
                    statement.setString(3, sanction.getGname());
                }

                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    try {
                        String result = rs.getString("result");
                        // Rows with short results are skipped, so `count` counts only the rows
                        // actually inserted.
                        if (result.length() > 2) {
                            count++;
                            json = new JSONObject(result);
                            more_sanction = makeSanction(json, rs.getInt("is_entity") == 1, rs.getInt("sanction") == 0, rs.getString("name"), rs.getString("gname"), rs.getString("updated_at"));
                            more_sanction.setNationality(rs.getString("country"));
                            // The first row goes in at idx+1, the next at idx+2, and so on, which
                            // keeps the `j_score` order below the header.
                            sanctionList.add(idx + count, more_sanction);
                        }

                    } catch (JSONException | SQLException e) {
                        Logger.log(true, e);
                    }

                }
            } catch (SQLException e) {
                Logger.log(true, e);
            }
            int finalCount = count;
            // Dismisses the wait indicator even after a SQL failure. Each new row is built at the
            // same index it got in the list, so the list and the rows stay aligned.
            Platform.runLater(() -> {
                Container.controller.dismissWait();
                if (finalCount > 0) {
                    for (int k = 0, j = idx + 1; k < finalCount; k++, j++) {
                        makeUI(sanctionList.get(j), j, false);
                    }
                }
            });
        });
    }

    private void makeHTML() {
        // Each click starts a fresh server. The page shows the `pdf_sanction` in place when the
        // browser connects.
        Thread.startVirtualThread(new Server_Thread());
    }

    /**
     * Collapses the hidden form to zero size and gives the shown one its computed size (-1).
     * Entity searches force "Sanction" and disable the type box. The local `entity` HBox hides the
     * field of the same name, which is set first.
     */
    private void showEntity(boolean show) {
        this.entity = show;
        HBox entity = (HBox) parent.lookup("#entity_cont");
        HBox indiv = (HBox) parent.lookup("#indiv_cont");
        if (show) {
            entity.setPrefHeight(-1);
            entity.setPrefWidth(-1);
            entity.setVisible(true);
            indiv.setPrefHeight(0);
            indiv.setPrefWidth(0);
            indiv.setMinHeight(0);
            indiv.setVisible(false);
            search_type.getSelectionModel().select("Sanction");
            search_type.setDisable(true);
        } else {
            entity.setPrefHeight(0);
            entity.setPrefWidth(0);
            entity.setMinWidth(0);
            entity.setVisible(false);
            indiv.setPrefHeight(-1);
            indiv.setPrefWidth(-1);
            indiv.setVisible(true);
            search_type.setDisable(false);
        }
    }

    /**
     * Turns one stored JSON result into a found `Sanction`, accepting several key spellings. A
     * missing "name" throws to the caller. The other fields fall back to "----", an empty string
     * or a default score.
     */
    Sanction makeSanction(JSONObject jj, boolean entity, boolean pep, String sname, String gname, String updated_at) {
        Sanction sanction = new Sanction(entity, true, pep, sname, gname);
        sanction.setReceived_name(jj.getString("name"));
        try {
            // "confidence_score" is used as it is, "score" is divided by 100 (92 becomes 0.92),
            // and with neither key the score is 0.85.
            if (jj.has("confidence_score")) {
                sanction.setScore(jj.getFloat("confidence_score"));
            } else if (jj.has("score")) {
                sanction.setScore(jj.getFloat("score") / 100);
            } else {
                sanction.setScore(0.85f);
            }
        } catch (JSONException e) {
            Logger.log(true, e);
        }
        StringBuilder builder = new StringBuilder();

        try {
            // A missing "alt_names" is ignored and leaves the text empty. Names whose first
            // character, lowercased, is a to z are indented with a leading tab; any other name
            // gets a trailing tab.
            JSONArray all_names = jj.getJSONArray("alt_names");
            if (!all_names.isEmpty()) {
                builder.append("Other names:").append('\n');
            }
            for (int j = 0; j < all_names.length(); j++) {
                String name = all_names.getString(j).toLowerCase();
                if (name.charAt(0) >= 'a' && name.charAt(0) <= 'z') {
                    builder.append("\t ").append(all_names.getString(j));
                } else {
                    builder.append(all_names.getString(j)).append(" \t");
                }
                builder.append("\n");
            }
        } catch (JSONException ignore) {
        }
        sanction.setAlt_names(builder.toString());

        // "data_source" is preferred over "source"; with neither, the source shows "----".
        if (jj.has("data_source")) {
            sanction.setData_source(jj.getString("data_source"));

        } else if (jj.has("source")) {
            sanction.setData_source(jj.getString("source"));
        } else {
            sanction.setData_source("----");
        }

        try {
            // Takes the first entry of "date_birth" or "dates_of_birth", or the single
            // "date_of_birth". A non-string "date_of_birth" is converted with `toString` and
            // logged. Any other JSON failure leaves "----".
            if (jj.has("date_birth")) {
                sanction.setDate_birth(jj.getJSONArray("date_birth").getString(0));
            } else if (jj.has("dates_of_birth")) {
                sanction.setDate_birth(jj.getJSONArray("dates_of_birth").get(0).toString());
            } else if (jj.has("date_of_birth")) {
                try {
                    sanction.setDate_birth(jj.getString("date_of_birth"));
                } catch (JSONException e) {
                    sanction.setDate_birth(jj.get("date_of_birth").toString());
                    Logger.log(true, new Exception(jj.get("date_of_birth").toString()));
                }
            } else {
                sanction.setDate_birth("----");
            }
        } catch (JSONException e) {
            Logger.log(true, e);
            sanction.setDate_birth("----");
        }

        try {
            // A missing or non-string "remarks" becomes empty, which makes the report page leave
            // out the remarks line.
            sanction.setRemarks(jj.getString("remarks"));
        } catch (JSONException e) {
            sanction.setRemarks("");
        }
        sanction.setLast_check(updated_at);

        return sanction;
    }

    /**
     * Public, so it can be called again to refresh the label. On the FX thread, it finds the first
     * child of "#sanc_max" on the first call only and gives it a click that opens a payment page
     * in the browser. Every call rewrites the label from `texts[671]` and
     * `Container.max_sanction`.
     */
    public void refreshMaxSanction() {
        Platform.runLater(() -> {
            if (max_sanc == null) {
                HBox hBox = (HBox) parent.lookup("#sanc_max");
                max_sanc = (MyLabel) hBox.getChildren().get(0);
                max_sanc.setOnMouseClicked(mouseEvent -> {
                    try {
                        // `ProfileHelper.OS` 0 launches x-www-browser, 1 uses `Desktop.browse`,
                        // and any other value runs "open".
                        if (ProfileHelper.OS == 0) {
                            new ProcessBuilder("x-www-browser", "https://sanctions-vendor.example/payments").start();
                        } else if (ProfileHelper.OS == 1) {
                            java.awt.Desktop.getDesktop().browse(new URI("https://sanctions-vendor.example/payments"));
                        } else {
                            new ProcessBuilder("open", "https://www.sanctions-vendor.example/").start();
                        }
                    } catch (Exception e) {
                        Logger.log(false, e);
                    }
                });
            }
            max_sanc.setText(LangLoader.texts[671] + Container.max_sanction);
        });
    }

    /**
     * Reads the visible form, logs the query, and then branches. An offline search counts locally,
     * and `should_ask` decides whether an empty result prompts. An online search goes through
     * `SanctionSearcher` when `myRole` is 1 and through the manager socket otherwise. A reply of
     * "OK" reloads the filtered list, "End" opens the licence dialog, and any other reply only
     * hides the wait indicator.
     */
    private void search(boolean offline, boolean should_ask) {
        Container.controller.showWait();

        String name;
        String gname, country, dob;
        if (entity) {
            name = entity_nameTF.getText();
            gname = "";
            country = "";
            dob = "";
            addLog(name, offline);
        } else {
            name = snameTF.getText();
            gname = gnameTF.getText();
            country = countryAC.getText();
            dob = dobTF.getText();
            // Individuals are logged as "surname given-name" and entities by name alone.
            addLog(name + " " + gname, offline);
        }
        if (ProfileHelper.myRole == 1) {
            if (offline) {
                makePagination(false, should_ask);
            } else {
                SanctionSearcher sanctionSearcher = new SanctionSearcher();
                sanctionSearcher.setSanctionHandler(status -> Platform.runLater(() -> {
                    Container.controller.dismissWait();
                    if (status.equals("OK")) {
                        // Passing `ask_empty` false means an online "OK" that still finds no local
                        // rows goes straight to another online search; the socket branch passes
                        // true and prompts instead.
                        makePagination(false, false);
                    } else if (status.equals("End")) {
                        licenseExpired();
                    }
                }));
                // Selected index 1 is "PEP", so the last argument is the PEP flag.
                sanctionSearcher.searchOnline(name, gname, country, dob, entity, search_type.getSelectionModel().getSelectedIndex() == 1);
            }
        } else {
            if (offline) {
                makePagination(false, should_ask);
            } else {
                // Replaces the socket's message handler; of its three callbacks, only
                // `sanctionAnswered` does anything here.
                AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                    @Override
                    public void loginStatus(boolean logged, String message, String user_db, String pass_db) {
                    }

                    @Override
                    public void sanctionAnswered(String status) {
                        Platform.runLater(() -> {
                            Container.controller.dismissWait();
                            if (status.equals("OK")) {
                                makePagination(false, true);
                            } else if (status.equals("End")) {
                                licenseExpired();
                            }
                        });
                    }

                    @Override
                    public void messageReceived(String type, int id, JSONArray jsonArray) {
                    }
                });
                // Sends the "SANC" request with the form values, the PEP flag and the entity flag;
                // the answer arrives in `sanctionAnswered` above.
                AdminHandler.managerIO.new SendMessage("SANC", name, gname, dob, country, search_type.getSelectionModel().getSelectedIndex() == 1, entity).start();
            }
        }
    }

    /**
     * Records the search under "CSF" when offline and "CSN" when online. It goes to the manager
     * and officer channels when they exist, and always to the home log.
     */
    private void addLog(String name, boolean offline) {
        if (AdminHandler.managerIO != null) {
            AdminHandler.managerIO.new SendMessage("L", "CS" + (offline ? "F" : "N"), name, null).start();
        }
        if (AdminHandler.officerIO != null) {
            AdminHandler.officerIO.new SendMessage("L", "CS" + (offline ? "F" : "N"), name, null).start();
        }
        Container.controller.addHomeLog("CS" + (offline ? "F" : "N"), name, null);
    }

    /**
     * Runs on the FX thread because the callers are background threads. It replaces the wait
     * indicator with an undecorated dialog owned by the main stage; OK closes it and starts an
     * online search, and Cancel only closes it.
     */
    private void askSearchOnline() {
        Platform.runLater(() -> {
            Container.controller.dismissWait();
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.setResizable(false);
            stage.initOwner(Container.stage);
            try {
                AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_search_sanc.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());

                pane.lookup("#butt_ok").setOnMouseClicked(mouseEvent -> {
                    stage.close();
                    search(false, false);
                });
                pane.lookup("#butt_cancel").setOnMouseClicked(mouseEvent -> stage.close());
                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                stage.setScene(scene);
                stage.show();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        });
    }

    /**
     * Public entry that fills the form and searches. A null name instead lists all stored rows
     * unfiltered. "----" placeholders become empty strings. If both names are shorter than three
     * characters (for example "Li" and "Wu"), it shows a warning and does not search. `offline`
     * also sets `should_ask`, so an offline search prompts when it finds nothing.
     */
    public void setData(String name, String gname, String dob, String country, boolean entity, boolean offline, boolean isPEP) {
        if (name == null) {
            makePagination(true, false);
            return;
        }
        search_type.getSelectionModel().select(isPEP ? 1 : 0);
        if (dob.equals("----")) {
            dob = "";
        }
        if (country.equals("----")) {
            country = "";
        }
        if (entity) {
            showEntity(true);
            // Selecting "Entity" fires the listener, which calls `showEntity(true)` again; the
            // later `select(1)` picks the same item.
            entity_type.getSelectionModel().select("Entity");

            entity_nameTF.setText(name);
            entity_type.getSelectionModel().select(1);
        } else {
            showEntity(false);
            entity_type.getSelectionModel().select("Individual");
            snameTF.setText(name);
            gnameTF.setText(gname);
            // Dates with slashes are normalised, for example "1980/01/02" becomes "1980-01-02".
            dobTF.setText(dob.replace("/", "-"));
            countryAC.setMyText(country);
        }
        if (name.length() < 3 && gname.length() < 3) {
            Container.controller.showSnack(LangLoader.texts[341]);
            return;
        }

        search(offline, offline);
    }

    /**
     * Shows the licence dialog on the calling thread, which is the FX thread in both callers. OK
     * opens the payment page using the same OS branching as the usage label and then closes;
     * Cancel only closes.
     */
    private void licenseExpired() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_token_expired.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Label label = (Label) pane.getChildren().get(0);
            //noinspection DataFlowIssue
            Button ok = (Button) pane.lookup("#butt_ok"), cancel = (Button) pane.lookup("#butt_cancel");
            ok.setText(LangLoader.texts[492]);
            label.setText(LangLoader.texts[491]);
            ok.setOnMouseClicked(event -> {
                try {
                    if (ProfileHelper.OS == 0) {
                        new ProcessBuilder("x-www-browser", "https://www.sanctions-vendor.example/payments").start();
                    } else if (ProfileHelper.OS == 1) {
                        java.awt.Desktop.getDesktop().browse(new URI("https://www.sanctions-vendor.example/payments"));
                    } else {
                        new ProcessBuilder("open", "https://www.sanctions-vendor.example/payments").start();
                    }
                } catch (IOException | URISyntaxException e) {
                    Logger.log(true, e);
                }
                stage.close();
            });
            cancel.setOnMouseClicked(event -> stage.close());
            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Serves one report: it binds a random loopback port, points the browser at it, hands the
     * first accepted connection to `SendHTML` and then closes the listening socket. If binding or
     * opening the browser fails, it logs the error and returns without retrying.
     */
    private class Server_Thread implements Runnable {
        ServerSocket serverSocket;

        @Override
        public void run() {
            // `Math.random()` is below 1, so the cast yields ports from 1024 through 65534.
            int port = (int) (Math.random() * 64511 + 1024);
            try {
                serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                serverSocket.setReuseAddress(true);
                // A timeout of 0 makes `accept` wait with no limit until the browser connects.
                serverSocket.setSoTimeout(0);

                if (ProfileHelper.OS == 0) {
                    new ProcessBuilder("x-www-browser", "http://127.0.0.1:" + port).start();
                } else if (ProfileHelper.OS == 1) {
                    java.awt.Desktop.getDesktop().browse(new URI("http://127.0.0.1:" + port));
                } else {
                    new ProcessBuilder("open", "http://127.0.0.1:" + port).start();
                }
            } catch (Exception e) {
                Logger.log(false, e);
                return;
            }
            try {
                // Only one connection is accepted, and the listener is closed right after it is
                // handed off.
                Socket socket = serverSocket.accept();
                socket.setReuseAddress(true);
                Thread.startVirtualThread(new SendHTML(socket));
            } catch (Exception ignore) {
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }

    /**
     * Answers a single HTTP request read into a 10 KB buffer. The response has a status line, one
     * Content-Type header, a blank line and the body. There is no Content-Length, so the body ends
     * when the socket closes.
     */
    private class SendHTML implements Runnable {
        final Socket socket;
        int message_length;
        byte[] message_buffer;

        SendHTML(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                message_buffer = new byte[10 * 1024];
                // The status line is written before the request is read, so every answer carries
                // 200.
                outputStream.write(("HTTP/1.1 200 OK\r\n").getBytes());

                message_length = inputStream.read(message_buffer);

                // A read of -1 (end of stream) or 0 sends nothing more; the socket is still closed
                // below.
                if (message_length <= 0) return;

                // The first line is the request line. For "GET /fr.cheetah HTTP/1.1", `result[1]`
                // is "/fr.cheetah".
                String[] message = new String(message_buffer, 0, message_length, StandardCharsets.UTF_8).split("\r\n");
                String[] result = message[0].split(" ");
                if (result[1].equals("/")) {
                    sendHomeHtml(outputStream);
                } else {
                    String id;
                    // Removing every "/" and then ".cheetah" turns "/fr.cheetah" into "fr", which
                    // `makeBuffer` loads as "currencies/fr.png"; "user" is served the logo
                    // instead.
                    String value = result[1].replace("/", "");
                    id = value.replace(".cheetah", "");
                    try {
                        outputStream.write("Content-Type:image/png\r\n".getBytes());
                        if (id.equals("user")) {
                            message_buffer = makeBuffer("logo");
                        } else {
                            message_buffer = makeBuffer(id);
                        }
                        outputStream.write("\r\n".getBytes());
                        DataOutputStream dout = new DataOutputStream(outputStream);
                        dout.write(message_buffer);
                        dout.flush();
                        // Closing the `DataOutputStream` also closes the socket's output stream.
                        dout.close();
                    } catch (IOException e) {
                        Logger.log(false, e);
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
            } catch (IOException e) {
                Logger.log(false, e);
            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                socket.close();
            } catch (Exception e) {
                Logger.log(false, e);
            }
        }

        /**
         * Writes the HTML header and the blank line, then one page that holds the summary from
         * `nodeToHtml`, a dump of every JSON key, and a footer.
         */
        private void sendHomeHtml(OutputStream outputStream) throws IOException {
            outputStream.write("Content-Type: text/html\r\n".getBytes());
            outputStream.write("\r\n".getBytes());
            String builder = "<!DOCTYPE html><html lang=\"en\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><meta charset=\"UTF-8\"> <title>Northwind Panel</title> <style type=\"text/css\"> body{font-family: sans-serif, Arial !important; font-size: 16px; background-color: #F6F8FF;}.vertical{padding: 1px; display:inline-block;} .horizontal{ display: flex; flex-direction: row; padding: 1px;}.thumb{ width:80px; height:80px; background-position: center; background-size: cover; margin-right:25px; margin-left:10px; border-radius: 5px;}.content{margin: 20px auto; padding:20px; background: #ffffff; border-radius: 10px;box-shadow: 0 4px 8px 0 rgba(0, 0, 0, 0.2), 0 6px 20px 0 rgba(0, 0, 0, 0.19); display:inline-block; width:297mm; }.title{ font-size: 17px; margin-right: 5px;} .textfield{background-color: #fefefe; border-style: solid; border-width: 1px; border-radius: 5px; padding:10px; min-height:20px;  border-color: rgba(0, 0, 0, 0.2); font-size: 16px; margin-left: auto; margin-right: auto;}.logo{ width:70px; height:70px; padding: 10px 0px 0px 10px;}</style></head><body><div style=\"width:100%; display: flex; justify-content: center;\"><div class=\"content\">" + nodeToHtml() + addJsonArray() + "<div class=\"vertical\" style=\"margin-top:50px; width:100%;\"><p class=\"title\" style=\" width:100%;text-align: center; font-size:13px;\" >Powered By Northwind Panel</p><p class=\"title\" style=\" width:100%;text-align: center; font-size:13px;\" >www.sanctions-vendor.example</p></div>";
            outputStream.write(builder.getBytes());
            outputStream.write("</div></div></body></html>".getBytes());
            outputStream.flush();
        }

        /**
         * Every value from the sanction is passed through `escapeHtml`. The language texts and the
         * built-in source list are inserted as they are. A found row shows the match details; a
         * not-found row shows the PEP note or the list of sources checked.
         */
        private StringBuilder nodeToHtml() {
            StringBuilder builder = new StringBuilder();
            builder.append("<div class=\"vertical\" style=\"width:100%; padding: 0px 10px;\">");
            builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getName())).append(" ").append(escapeHtml(pdf_sanction.getGname())).append("</p>");
            builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getLast_check())).append("</p>");

            if (!pdf_sanction.isEntity()) {
                builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                builder.append("<p class=\"title\" >").append("Surname:").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getName())).append("</p>");
                builder.append("</div>");
                builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                builder.append("<p class=\"title\" >").append("Given name:").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getGname())).append("</p>");
                builder.append("</div>");
            } else {
                builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                builder.append("<p class=\"title\" >").append("Name:").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getName())).append("</p>");
                builder.append("</div>");
            }

            builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
            builder.append("<p class=\"title\" >").append("Type:").append("</p>");
            builder.append("<p class=\"title\" >").append(pdf_sanction.isPep() ? "PEP" : "Sanction").append("</p>");
            builder.append("</div>");
            builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
            builder.append("<p class=\"title\" >").append("Country:").append("</p>");
            builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getNationality())).append("</p>");
            builder.append("</div>");
            builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
            builder.append("<p class=\"title\" >").append("Date of Birth:").append("</p>");
            builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getDate_birth())).append("</p>");
            builder.append("</div>");
            // Alternative names and remarks appear only when non-empty; `makeSanction` leaves both
            // as "" when the JSON lacks them.
            if (pdf_sanction.isFound()) {
                builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                builder.append("<p class=\"title\" >").append("Received Name:").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getReceived_name())).append("</p>");
                builder.append("</div>");
                builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                builder.append("<p class=\"title\" >").append("Source:").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getData_source())).append("</p>");
                builder.append("</div>");
                if (!pdf_sanction.getAlt_names().isEmpty()) {
                    builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                    builder.append("<p class=\"title\" >").append("Alt Names:").append("</p>");
                    builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getAlt_names())).append("</p>");
                    builder.append("</div>");
                }
                if (!pdf_sanction.getRemarks().isEmpty()) {
                    builder.append("<div class=\"horizontal\" style=\" width:100%; \">");
                    builder.append("<p class=\"title\" >").append("Remarks:").append("</p>");
                    builder.append("<p class=\"title\" >").append(escapeHtml(pdf_sanction.getRemarks())).append("</p>");
                    builder.append("</div>");
                }
            } else if (pdf_sanction.isPep()) {
                builder.append("<p class=\"title\" >").append(LangLoader.texts[204]).append('\n').append(LangLoader.texts[205]);
            } else {
                builder.append("<p class=\"title\" >").append("""
                        We have checked this information against our database and could not find any records matching it.<br>Please note that the lists available in our database are listed below:<br>""");
                if (SSources.sources.isEmpty()) {
                    builder.append("""
                            &ensp;&ensp;&ensp;1. FBI Most Wanted: The FBI's Ten Most Wanted Fugitives list is available\s
                            &ensp;&ensp;&ensp;2. INTERPOL Red Notices: Publicly accessible Red Notices can be viewed on INTERPOL's website
                            &ensp;&ensp;&ensp;3. United Nations Sanctions List: The UN Consolidated Sanctions List is available
                            &ensp;&ensp;&ensp;4. Australia: The Australian Sanctions Consolidated List is managed by the Department of Foreign Affairs and Trade and can be accessed
                            &ensp;&ensp;&ensp;5. Belgium: Belgium's sanctions information is provided by the Federal Public Service Finance\s
                            &ensp;&ensp;&ensp;6. Canada: Canada's sanctions under the Special Economic Measures Act (SEMA) are listed by Global Affairs Canada\s
                            &ensp;&ensp;&ensp;7. European Union: The EU Consolidated List of Sanctions is available through the European External Action Service\s
                            &ensp;&ensp;&ensp;8. France: The French Ministry of Economy, Finance and Recovery publishes asset freezes\s
                            &ensp;&ensp;&ensp;9. Switzerland: The State Secretariat for Economic Affairs (SECO) manages Swiss sanctions\s
                            &ensp;&ensp;&ensp;10. United Kingdom: The HM Treasury's UK Sanctions List is accessible\s
                            &ensp;&ensp;&ensp;11. OFAC - Specially Designated Nationals (SDN) List: Managed by the Office of Foreign Assets Control, available\s
                            &ensp;&ensp;&ensp;12. OFAC - Non-SDN Consolidated Sanctions List: Also managed by OFAC, accessible\s
                            &ensp;&ensp;&ensp;13. BIS - Entity List: The Bureau of Industry and Security's Entity List is available
                            &ensp;&ensp;&ensp;14. BIS - Denied Persons List: Accessible through the Bureau of Industry and Security\s
                            &ensp;&ensp;&ensp;15. BIS - Military End User List: Available\s
                            &ensp;&ensp;&ensp;16. BIS - Unverified List: Accessible
                            &ensp;&ensp;&ensp;17. World Bank Listing of Sanctioned Firms & Individuals
                            &ensp;&ensp;&ensp;18.politically exposed persons (PEPs) from multiple sources""");
                    builder.append("</p>");
                } else {
                    for (int i = 0; i < SSources.sources.size(); i++) {
                        builder.append("&ensp;&ensp;&ensp;").append(i + 1).append(". ").append(escapeHtml(SSources.sources.get(i).getKey())).append(": ");
                        builder.append(escapeHtml(SSources.sources.get(i).getValue())).append("\n");
                    }
                }
            }

            builder.append("</div>");
            return builder;
        }

        /**
         * Parses the stored raw result again and writes one shaded-or-plain line per top-level
         * key, alternating. Nested objects and arrays are printed as their JSON text.
         */
        private StringBuilder addJsonArray() {
            StringBuilder builder = new StringBuilder();
            JSONObject jsonObject = new JSONObject(pdf_sanction.getResult());
            Set<String> keys = jsonObject.keySet();
            int idx = 0;
            for (String key : keys) {
                builder.append("<div class=\"horizontal\" style=\" width:100%; padding: 0px 10px;");
                if (idx % 2 == 0) {
                    builder.append("background-color: #F6F7FB;");
                }
                builder.append("\">");
                builder.append("<p class=\"title\" >").append(escapeHtml(capitalize(key))).append(": ").append("</p>");
                builder.append("<p class=\"title\" >").append(escapeHtml(jsonObject.get(key).toString())).append("</p>");
                builder.append("</div>");
                idx++;
            }
            return builder;
        }

        private String capitalize(String word) {
            if (word == null || word.isEmpty()) return "";
            // Upper-cases only the first character, so "date_of_birth" becomes "Date_of_birth".
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        }

        private String escapeHtml(String text) {
            // `String.valueOf` turns null into "null", so missing fields print as that word
            // instead of throwing. Example: `A&B "x"` becomes `A&amp;B &quot;x&quot;`.
            String value = String.valueOf(text);
            StringBuilder out = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&' -> out.append("&amp;");
                    case '<' -> out.append("&lt;");
                    case '>' -> out.append("&gt;");
                    case '"' -> out.append("&quot;");
                    case '\'' -> out.append("&#39;");
                    default -> out.append(c);
                }
            }
            return out.toString();
        }

        private byte[] makeBuffer(String name) {
            Image image;
            // "logo" and "favicon.ico" get the bundled small logo; any other name is looked up
            // among the flag images.
            if (name.equals("logo") || name.equals("favicon.ico")) {
                image = new Image("elvitia/resource/logo_small.png");
            } else {
                image = new Image("elvitia/resource/currencies/" + name + ".png");
            }
            // Converts the JavaFX image to AWT so `ImageIO` can encode it as PNG. A write failure
            // is logged and whatever bytes were written are returned.
            BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                ImageIO.write(bImage, "png", stream);
            } catch (IOException e) {
                Logger.log(false, e);
            }
            return stream.toByteArray();
        }

    }

    /**
     * Downloads the list of data sources as a JSON array of objects with "name" and "description",
     * and appends each entry as a pair to the shared `SSources.sources`. Any failure is logged and
     * starts a new attempt with one fewer retry.
     */
    private class GetSources implements Runnable {

        private final int retry;

        public GetSources(int retry) {
            this.retry = retry;
        }

        @Override
        public void run() {
            HttpClient httpClient = null;

            try {
                String url = "https://mail.sanctions-vendor.example/rest/sanctions-list";
                httpClient = HttpClient.newHttpClient();
                // Each attempt waits at most ten seconds for the response.
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofMillis(10000))
                        .header("Content-Type", "application/json")
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                JSONArray jsonArray = new JSONArray(response.body());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);

                    // A missing "name" or "description" throws, which ends this attempt and
                    // triggers a retry.
                    SSources.sources.add(new Pair<>(json.getString("name"), json.getString("description")));
                }

            } catch (Exception e) {
                Logger.log(true, e);
                // Starting from 3, the count goes 3, 2, 1, 0, giving four attempts in total.
                if (retry > 0) {
                    Thread.startVirtualThread(new GetSources(retry - 1));
                }
            } finally {
                if (httpClient != null) {
                    // The client is closed after every attempt, whether it succeeded or failed.
                    httpClient.close();
                }
            }
        }
    }

}
