/*
 * Drives the running program's report list and checks status changes, links, copies, deletion, CSV
 * export, cheques and invoices against the database and files. It relies on AddReportCrTest's
 * static helpers (openForms, search, findRow, clickOpens, saveReport, count, snackShown) and on
 * PersonCrTest.value. Reports are seeded either directly with insert or through saveReport, and
 * their internal references carry System.nanoTime so a search hits only one test's reports. Row
 * cells are reached by child index in the row HBox: 2 type and link, 8 status, 26 copy, 27 invoice
 * and the "more" menu.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.AddReportCrTest.*;
import static elvitia.controllers.PersonCrTest.value;
import static org.junit.jupiter.api.Assertions.*;

class ReportsCrTest {
    static int insert(String internal, int type, String client, String amount) throws Exception {
        // Calls openForms before writing, so the main window is open before any report is added.
        openForms();
        PreparedStatement st = DBHandler.dbc.prepareStatement("INSERT INTO reports (formtype_id, internal, client_id, amount, CAD,"
                + " date_transaction, time_transaction, date_time_transaction) VALUES (?, ?, ?, ?, ?, '2024-04-02', '09:00:00', '2024-04-02 09:00:00')",
                Statement.RETURN_GENERATED_KEYS);
        st.setInt(1, type);
        st.setString(2, internal);
        st.setString(3, client);
        // The same amount goes into amount and CAD. The transaction date and time are fixed for
        // every report made here. The client string follows the ",1P" or ",1E" form.
        st.setString(4, amount);
        st.setString(5, amount);
        st.executeUpdate();
        ResultSet keys = st.getGeneratedKeys();
        // A generated key is taken as present; without one, getInt throws.
        keys.next();
        return keys.getInt(1);
    }

    static void select(int id, int step) throws Exception {
        ChoiceBox<String> status = status(id);
        // Fails at once if the status box is disabled, as it is for a finalized report.
        assertFalse(status.isDisabled());
        TestEnv.onFX(() -> {
            status.getSelectionModel().select(step);
            return null;
        });
    }

    static ReportsCr list() {
        return Container.controller.reportsCr;
    }

    static HBox row(int id) throws Exception {
        // Only the rows of the current page are searched; a report not shown there makes
        // orElseThrow throw.
        return TestEnv.onFX(() -> list().container.getChildren().stream().map(n -> (HBox) n)
                .filter(r -> ((Label) r.getChildren().get(0)).getText().equals("" + id)).findFirst().orElseThrow());
    }

    static ChoiceBox<String> status(int id) throws Exception {
        return (ChoiceBox<String>) ((VBox) row(id).getChildren().get(8)).getChildren().get(0);
    }

    // an entry of the row's "more" menu (pop_report): 0 delete, 1 excel, 2 FINTRAC, 3 edit, 4 cheque
    static Node menu(HBox row, int item) throws Exception {
        // Clicks the second child of cell 27 to open the popup, then picks an entry from its
        // .pop-pane box.
        Parent popup = clickOpens(((VBox) row.getChildren().get(27)).getChildren().get(1));
        return ((VBox) popup.lookup(".pop-pane")).getChildren().get(item);
    }

    @Test
    void listFiltersSortsAndPages() throws Exception {
        String prefix = "list-" + System.nanoTime();
        // Eleven reports with amounts 100 to 110. Only the last has an entity client (",1E"); the
        // rest have ",1P".
        for (int i = 0; i <= 10; i++)
            insert(prefix + "-" + i, 3, i == 10 ? ",1E" : ",1P", "" + (100 + i));
        search(prefix, 10);
        ReportsCr list = list();
        assertEquals(2, list.pagination.getPageCount());
        TestEnv.onFX(() -> {
            list.pagination.setCurrentPageIndex(1);
            return null;
        });
        // The second page holds the single report left over, the first one inserted.
        assertTrue(TestEnv.waitFor(() -> list.container.getChildren().size() == 1 && list.reportList.get(0).getInternal().equals(prefix + "-0"), 10),
                "the second page holds the oldest report");

        TestEnv.onFX(() -> {
            // Index 3 of the client filter leaves only the entity client's report.
            list.clientBox.getSelectionModel().select(3);
            return null;
        });
        assertTrue(TestEnv.waitFor(() -> list.reportList.size() == 1 && list.reportList.get(0).getInternal().equals(prefix + "-10"), 10),
                "only the entity client's report");

        TestEnv.onFX(() -> {
            list.clientBox.getSelectionModel().select(0);
            ((ChoiceBox<?>) list.lookup("#sort_col")).getSelectionModel().select(5);
            ((ChoiceBox<?>) list.lookup("#sort_by")).getSelectionModel().select(1);
            return null;
        });
        assertTrue(TestEnv.waitFor(() -> list.reportList.size() == 10 && list.reportList.get(0).getInternal().equals(prefix + "-0")
                && list.reportList.get(9).getInternal().equals(prefix + "-9"), 10), "sorted by amount, smallest first");
        TestEnv.onFX(() -> {
            list.searchReportItem(1, false);
            return null;
        });
        search(prefix, 10);
        TestEnv.click(list.lookup("#reset_def"));
    }

    @Test
    void statusMovesFromNotCheckedToFinalized() throws Exception {
        String internal = "status-" + System.nanoTime();
        int id = insert(internal, 3, ",1P", "100");
        findRow(internal);
        String sql = "SELECT status FROM reports WHERE id=" + id;
        // Each selection is stored at once: step 1 reads back as "Reviewed", step 0 as "Not
        // checked".
        for (int step : new int[]{1, 0, 1}) {
            select(id, step);
            assertEquals(List.of("Not checked", "Reviewed").get(step), value(sql));
        }
        select(id, 2);
        // A refusal changes nothing that could be polled, so a fixed pause gives the program time
        // to react before the checks.
        Thread.sleep(500);
        assertEquals("Reviewed", status(id).getValue(), "a mandatory field left empty is refused");
        assertEquals("Reviewed", value(sql));
        assertTrue(TestEnv.onFX(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot().lookupAll(".label")
                .stream().anyMatch(l -> ((Label) l).getText().startsWith("Please provide answer")
                        && ((Label) l).getText().contains("At Report information Section")))), "the program's message names the section");

        // one of the two conductor pages answered (part 11, not 21)
        int page = PersonCrTest.insert("INSERT INTO report_pages (report_id, form_part) VALUES (" + id + ", 1)");
        // Answers every mandatory version-2 form of type 3 with 'x', except those in part 21.
        DBHandler.dbc.createStatement().executeUpdate("INSERT INTO answers (page_id, form_id, answer) SELECT " + page
                + ", id, 'x' FROM forms WHERE formtype_id=3 AND Mandatory=1 AND `Version`=2 AND formpart_id<>21");
        select(id, 2);
        assertEquals("Finalized", value(sql));
        assertEquals("Finalized", status(id).getValue());
        // Once finalized, the status box is disabled, so select would now fail its assertion.
        assertTrue(status(id).isDisabled(), "a finalized report keeps its status");
    }

    @Test
    void eftoIsCopiedToALinkedLctrOnce() throws Exception {
        String internal = "copy-" + System.nanoTime();
        int efto = saveReport(2, internal, "Copy" + internal, "Benef" + internal);
        HBox row = findRow(internal);
        Parent stage = clickOpens(((VBox) row.getChildren().get(26)).getChildren().get(0));
        // Picks the copy target whose user data is "3", the form type the copy must have.
        Node lctr = ((HBox) stage.lookup("#copy_cont")).getChildren().stream().filter(n -> "3".equals(n.getUserData())).findFirst().orElseThrow();
        TestEnv.click(lctr);
        assertTrue(TestEnv.waitFor(() -> list().reportList.get(0).getForm_type() == 3 && list().reportList.get(0).getInternal().equals(internal), 20),
                "the copy is listed first");
        int copy = list().reportList.get(0).getId();
        // The copy and the original point at each other through linked.
        assertEquals(efto, count("SELECT linked FROM reports WHERE id=" + copy));
        assertEquals(copy, count("SELECT linked FROM reports WHERE id=" + efto));
        assertEquals("LCTR" + copy, value("SELECT refrence FROM reports WHERE id=" + copy));
        String answers = "SELECT a.answer FROM answers a JOIN report_pages p ON p.id=a.page_id WHERE p.report_id=" + copy + " AND a.form_id=";
        // Form ids 521 and 522 hold the amount and currency carried into the copy. Subject forms
        // 609 and 608 hold the two names.
        assertEquals("1,500.00", value(answers + 521));
        assertEquals("USD - US Dollar", value(answers + 522));
        assertEquals("Copy" + internal + " Ann", value("SELECT s.name FROM subjs s JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=" + copy + " AND s.rpform_id=609"));
        assertEquals("Benef" + internal + " Bob", value("SELECT s.name FROM subjs s JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=" + copy + " AND s.rpform_id=608"));

        stage = clickOpens(((VBox) row(efto).getChildren().get(26)).getChildren().get(0));
        lctr = ((HBox) stage.lookup("#copy_cont")).getChildren().stream().filter(n -> "3".equals(n.getUserData())).findFirst().orElseThrow();
        TestEnv.click(lctr);
        // The original now has a link, so a second copy is refused with a message and only one
        // copy exists.
        assertTrue(snackShown(LangLoader.texts[210]), "a linked EFTO is not copied again");
        assertEquals(1, count("SELECT COUNT(*) FROM reports WHERE formtype_id=3 AND internal='" + internal + "'"));
    }

    @Test
    void twoReportsAreLinkedAndUnlinked() throws Exception {
        String prefix = "link-" + System.nanoTime();
        int first = insert(prefix + "-a", 1, ",1P", "100");
        int second = insert(prefix + "-b", 3, ",1P", "100");
        search(prefix, 2);
        // The type cell opens the link dialog, with the other report's id typed into #link_tf.
        Parent stage = clickOpens(row(first).getChildren().get(2));
        AutoCompleteTF other = (AutoCompleteTF) stage.lookup("#link_tf");
        TestEnv.onFX(() -> {
            other.setText("" + first);
            return null;
        });
        TestEnv.click(stage.lookup("#butt_ok"));
        assertTrue(snackShown(LangLoader.texts[634]), "a report is not linked to itself");
        assertEquals(0, count("SELECT linked FROM reports WHERE id=" + first));

        TestEnv.onFX(() -> {
            other.setText("" + second);
            return null;
        });
        TestEnv.click(stage.lookup("#butt_ok"));
        assertEquals(second, count("SELECT linked FROM reports WHERE id=" + first));
        assertEquals(first, count("SELECT linked FROM reports WHERE id=" + second));
        VBox type = (VBox) row(first).getChildren().get(2);
        // The type cell's second HBox shows the linked report's id.
        assertEquals("" + second, TestEnv.onFX(() -> ((Label) ((HBox) type.getChildren().get(1)).getChildren().get(1)).getText()));

        stage = clickOpens(type);
        // Confirming the reopened dialog without a new id removes the link from both reports.
        TestEnv.click(stage.lookup("#butt_ok"));
        assertEquals(0, count("SELECT linked FROM reports WHERE id=" + first));
        assertEquals(0, count("SELECT linked FROM reports WHERE id=" + second));
    }

    @Test
    void deletedReportLeavesNothingBehind() throws Exception {
        String internal = "delete-" + System.nanoTime();
        int id = saveReport(1, internal, "Del" + internal, "Benef" + internal);
        int linked = insert("linked-" + System.nanoTime(), 3, ",1P", "100");
        // Links the two reports both ways, so the test can check that deletion clears the
        // survivor's link.
        DBHandler.dbc.createStatement().executeUpdate("UPDATE reports SET linked=" + linked + " WHERE id=" + id);
        DBHandler.dbc.createStatement().executeUpdate("UPDATE reports SET linked=" + id + " WHERE id=" + linked);
        // Page and subject ids are collected as comma lists before deletion, so the IN clauses can
        // still check them afterwards.
        String pages = value("SELECT GROUP_CONCAT(id) FROM report_pages WHERE report_id=" + id);
        String subjs = value("SELECT GROUP_CONCAT(id) FROM subjs WHERE page_id IN (" + pages + ")");
        // Makes sure the report has answers and subject answers, so the zero counts afterwards
        // prove they were removed.
        assertTrue(count("SELECT COUNT(*) FROM answers WHERE page_id IN (" + pages + ")") > 0);
        assertTrue(count("SELECT COUNT(*) FROM subj_answers WHERE subj_id IN (" + subjs + ")") > 0);

        Parent confirm = clickOpens(menu(findRow(internal), 0));
        TestEnv.click(confirm.lookup("#butt_ok"));
        assertTrue(TestEnv.waitFor(() -> {
            try {
                // count may throw while polling, and the catch turns that into another wait.
                return count("SELECT COUNT(*) FROM reports WHERE id=" + id) == 0 && count("SELECT linked FROM reports WHERE id=" + linked) == 0
                        && count("SELECT COUNT(*) FROM report_pages WHERE report_id=" + id) == 0;
            } catch (Exception e) {
                return false;
            }
        }, 10));
        assertEquals(0, count("SELECT COUNT(*) FROM answers WHERE page_id IN (" + pages + ")"));
        assertEquals(0, count("SELECT COUNT(*) FROM subjs WHERE id IN (" + subjs + ")"));
        assertEquals(0, count("SELECT COUNT(*) FROM subj_answers WHERE subj_id IN (" + subjs + ")"));
    }

    @Test
    void listIsExportedToCsv() throws Exception {
        String internal = "csv-" + System.nanoTime();
        saveReport(1, internal, "Csv" + internal, "Benef" + internal);
        findRow(internal);
        Parent stage = clickOpens(list().lookup("#mk_backup"));
        TestEnv.click(stage.lookup("#back_efti"));
        Path dir = Path.of(FileHelper.rootFolder(), "CSV");
        String[] csv = new String[1];
        assertTrue(TestEnv.waitFor(() -> {
            // A missing folder yields an empty stream, and an unreadable file reads as "" and is
            // skipped.
            try (Stream<Path> files = Files.exists(dir) ? Files.list(dir) : Stream.empty()) {
                csv[0] = files.filter(f -> f.getFileName().toString().startsWith("reports-EFTI-V2-")).map(f -> {
                    try {
                        return Files.readString(f);
                    } catch (Exception e) {
                        return "";
                    }
                }).filter(text -> text.contains(internal)).findFirst().orElse(null);
            } catch (Exception e) {
                return false;
            }
            return csv[0] != null;
        }, 20), "the export holds the report");
        // split with limit -1 keeps trailing pieces, so one occurrence gives two pieces and a
        // count of 1.
        assertEquals(1, csv[0].split("\"Internal reference:\"", -1).length - 1, "only the listed report is exported");
        assertTrue(csv[0].contains("\"Csv" + internal + "\",\"Ann\""), "the client's answers are exported");
        assertTrue(csv[0].contains("\"Benef" + internal + "\",\"Bob\""), "the beneficiary's answers are exported");
    }

    @Test
    void chequeIsEmptyOrFilledFromAReport() throws Exception {
        openForms();
        // Unlike PersonCrTest.menu, this searches only the side pane's direct children.
        Node menu = Container.controller.side_pane.getChildren().stream().filter(n -> "menu_cheque".equals(n.getUserData())).findFirst().orElseThrow();
        TestEnv.click(menu);
        ChequeCr cheque = Container.controller.chequeCr;
        assertEquals("", cheque.payee.getText());
        TestEnv.onFX(() -> {
            // "20.5" must read as twenty dollars and fifty cents. replaceAll collapses runs of
            // spaces before comparing.
            cheque.amount_numeric.setText("20.5");
            return null;
        });
        assertEquals("Twenty Dollars and Fifty Cents", cheque.amount_words.getText().replaceAll(" +", " "), "one digit after the point is tens of cents");

        String internal = "cheque-" + System.nanoTime();
        int id = saveReport(1, internal, "Chq" + internal, "Payee" + internal);
        TestEnv.click(menu(findRow(internal), 4));
        // Filling from the report takes the beneficiary's name as payee and "EFTI" plus the report
        // id as cheque number.
        assertEquals("Payee" + internal + " Bob", cheque.payee.getText());
        assertEquals("EFTI" + id, cheque.number.getText());
        assertEquals("2024-03-05", cheque.date.getText());
        assertEquals("One Thousand, Five Hundred Dollars", cheque.amount_words.getText().replaceAll(" +", " "));
    }

    @Test
    void invoiceShowsTheReportAndServesItToTheBrowser() throws Exception {
        String internal = "invoice-" + System.nanoTime();
        int id = saveReport(1, internal, "Inv" + internal, "Benef" + internal);
        TestEnv.click(((VBox) findRow(internal).getChildren().get(27)).getChildren().get(0));
        InvoiceCr invoice = Container.controller.invoiceCr;
        // Waits for the client's name in label #inv7, so the invoice fragment is filled before the
        // other labels are read.
        assertTrue(TestEnv.waitFor(() -> ("Inv" + internal + " Ann").equals(((Label) invoice.frag_cont.lookup("#inv7")).getText()), 10));
        assertEquals("EFTI" + id, ((Label) invoice.frag_cont.lookup("#inv5")).getText());
        assertEquals("Benef" + internal + " Bob", ((Label) invoice.frag_cont.lookup("#inv22")).getText());
        assertEquals("1,500.00", ((Label) invoice.frag_cont.lookup("#inv18")).getText());

        // InvoiceCr serves the page once it has started the browser (x-www-browser: stubs/bin's where none is installed)
        TestEnv.click(invoice.lookup("#inv_print"));
        assertTrue(TestEnv.waitFor(() -> invoice.serverSocket != null, 10));
        // Fetches the page from the invoice server on the loopback address, with a ten-second
        // timeout.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + invoice.serverSocket.getLocalPort() + "/"))
                .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("Inv" + internal + " Ann"));
        assertTrue(page.body().contains("EFTI" + id));
    }
}
