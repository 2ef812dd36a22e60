/*
 * UI tests for the person list, plus the static helpers that EntityCrTest and SanctionCrTest also
 * use. Node access goes through TestEnv.onFX, and waits poll a condition with TestEnv.waitFor
 * wrapped in check, so a half-built scene reads as "not yet" rather than an error. The database is
 * read and seeded directly through DBHandler.dbc with SQL strings. A typical test calls
 * openClients, opens a list with menu, narrows it with search, then finds a row, acts through
 * rowMenu, confirms in the dialog found by window, reads the program's message with snack and
 * verifies the result with value.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;
import elvitia.utility.SQLFileParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class PersonCrTest {
    // the manager's main window, with the column lists and subject forms Main loads at start
    public static void openClients() throws Exception {
        TestEnv.openMain(1);
        // A null person_submit marks the first call, so the column lists and subject forms are
        // built and db.sql is parsed once for all tests in the JVM.
        if (Columns.person_submit == null) {
            Columns.initializePerson();
            Columns.initializeEntity();
            SQLFileParser parser = new SQLFileParser();
            parser.parseSQLFile("db.sql");
            parser.makeSubj();
        }
    }

    public static Parent personList() throws Exception {
        menu("menu_person");
        return Container.controller.personCr;
    }

    public static void menu(String item) throws Exception {
        // The item is the side-pane node whose userData equals `item`. It is looked up on the FX
        // thread and clicked afterwards; orElseThrow fails the test if no item matches.
        TestEnv.click(TestEnv.onFX(() -> Container.controller.side_pane.lookupAll(".menu-item").stream()
                .filter(node -> item.equals(node.getUserData())).findFirst().orElseThrow()));
    }

    /**
     * Turns any exception into false so a polling wait keeps trying while nodes are still missing
     * or of another type, for example during a list refresh.
     */
    static boolean check(Callable<Boolean> condition) {
        try {
            return TestEnv.onFX(condition);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * `column` is an index into column_choice. The text is entered on the FX thread, and the click
     * on column_search runs the search.
     */
    public static void search(Parent list, int column, String text) throws Exception {
        TestEnv.onFX(() -> {
            ((ChoiceBox<?>) list.lookup("#column_choice")).getSelectionModel().select(column);
            ((TextField) list.lookup("#column_tf")).setText(text);
            return null;
        });
        TestEnv.click(list.lookup("#column_search"));
    }

    // the list's rows; on the FX thread
    public static List<HBox> listed(Parent list) {
        List<HBox> rows = new ArrayList<>();
        // Each child of report_scroll's content is cast to HBox, so any other node there throws a
        // ClassCastException.
        for (Node node : ((VBox) ((ScrollPane) list.lookup("#report_scroll")).getContent()).getChildren())
            rows.add((HBox) node);
        return rows;
    }

    public static List<HBox> rows(Parent list) throws Exception {
        return TestEnv.onFX(() -> listed(list));
    }

    // the row of client `id`, or null; on the FX thread
    public static HBox find(Parent list, int id) {
        // The row's first child is a label holding the id, compared as text.
        for (HBox row : listed(list))
            if (((Label) row.getChildren().get(0)).getText().equals("" + id))
                return row;
        return null;
    }

    // the row of client `id`, once the list shows it
    public static HBox row(Parent list, int id) throws Exception {
        // The wait's result is ignored; the assertion below reports a row that never appeared.
        TestEnv.waitFor(() -> check(() -> find(list, id) != null), 10);
        HBox row = TestEnv.onFX(() -> find(list, id));
        assertNotNull(row, "row of client " + id);
        return row;
    }

    public static String text(HBox row, int index) {
        return ((Labeled) row.getChildren().get(index)).getText();
    }

    // the row's button, as in item_person / item_entity: 0 reports, 1 edit, 2 history, 3 the "more" menu
    public static Node button(HBox row, int index) {
        // Buttons sit two per VBox from child 20: index 3 gives child 20 + 3/2 = 21, slot 3 % 2 =
        // 1.
        return ((VBox) row.getChildren().get(20 + index / 2)).getChildren().get(index % 2);
    }

    // opens the row's "more" menu and picks an item: 0 delete, 1 check, 2 sanction, 3 default sender/receiver
    public static void rowMenu(HBox row, int item) throws Exception {
        Node more = button(row, 3);
        TestEnv.click(more);
        // The menu is the showing popup owned by the "more" button; if none is found, `menu` is
        // null and the click below throws.
        VBox menu = TestEnv.onFX(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof Popup popup && popup.isShowing() && popup.getOwnerNode() == more)
                    return (VBox) popup.getContent().get(0);
            return null;
        });
        TestEnv.click(menu.getChildren().get(item));
        // Hides the popup after the pick so it is not found again by the next rowMenu on the same
        // button.
        TestEnv.onFX(() -> {
            menu.getScene().getWindow().hide();
            return null;
        });
    }

    // the root of the shown dialog that holds the node `id`
    public static Parent window(String id) throws Exception {
        // A one-element array lets the lambda pass out its result.
        Parent[] found = new Parent[1];
        TestEnv.waitFor(() -> check(() -> {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window != Container.stage && window.getScene() != null && window.getScene().getRoot().lookup(id) != null)
                    found[0] = window.getScene().getRoot();
            return found[0] != null;
        }), 10);
        assertNotNull(found[0], "a window with " + id);
        return found[0];
    }

    // waits for the program's message containing `text`, closes it as the user does and returns its whole text
    public static String snack(String text) throws Exception {
        String[] shown = new String[1];
        TestEnv.waitFor(() -> check(() -> {
            // Iterates over a copy because closing a stage removes it from Window.getWindows. A
            // message is a stage whose root VBox starts with a Label; every match is closed, and
            // `shown` keeps the last text.
            for (Window window : new ArrayList<>(Window.getWindows()))
                if (window instanceof Stage stage && stage.isShowing() && stage != Container.stage && stage.getScene().getRoot() instanceof VBox box
                        && !box.getChildren().isEmpty() && box.getChildren().get(0) instanceof Label label && label.getText() != null
                        && label.getText().contains(text)) {
                    shown[0] = label.getText();
                    stage.close();
                }
            return shown[0] != null;
        }), 10);
        assertNotNull(shown[0], "the message \"" + text + "\"");
        return shown[0];
    }

    // the input under the form's question label
    public static Node field(Parent form, String question) {
        // The question label must sit in a VBox whose second child is the input.
        for (Node node : form.lookupAll(".label"))
            if (node instanceof Label label && question.equals(label.getText()) && label.getParent() instanceof VBox box && box.getChildren().size() > 1)
                return box.getChildren().get(1);
        throw new AssertionError("no field " + question);
    }

    public static Parent form(Parent editor) {
        return (Parent) ((ScrollPane) editor.lookup("#edtc_scroll")).getContent();
    }

    /**
     * Returns the first generated key, or 0 when the statement produced none.
     */
    public static int insert(String sql) throws Exception {
        Statement statement = DBHandler.dbc.createStatement();
        statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
        ResultSet rs = statement.getGeneratedKeys();
        return rs.next() ? rs.getInt(1) : 0;
    }

    // the database refuses to delete row `id` of `table`, as a failing statement would, until the result is closed
    public static AutoCloseable refuseDelete(String table, int id) throws Exception {
        // The trigger has a fixed name, so only one refusal can be active at a time. SIGNAL
        // SQLSTATE '45000' makes each DELETE of that row fail with an error.
        DBHandler.dbc.createStatement().executeUpdate("CREATE TRIGGER refuse_delete BEFORE DELETE ON " + table
                + " FOR EACH ROW IF OLD.id=" + id + " THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='refused'; END IF");
        return () -> DBHandler.dbc.createStatement().executeUpdate("DROP TRIGGER refuse_delete");
    }

    /**
     * First column of the first row as a string, or null when the query returns no row.
     */
    public static String value(String sql) throws Exception {
        ResultSet rs = DBHandler.dbc.createStatement().executeQuery(sql);
        return rs.next() ? rs.getString(1) : null;
    }

    public static File upload(String name) throws Exception {
        // A new folder per call under the home directory keeps equal file names from colliding. A
        // .png name gets a real 4×4 image; any other name gets its own name as text.
        Path dir = Files.createDirectories(Path.of(System.getProperty("user.home"), "uploads", "" + System.nanoTime()));
        File file = dir.resolve(name).toFile();
        if (name.endsWith(".png"))
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        else
            Files.writeString(file.toPath(), name);
        return file;
    }

    @Test
    void addsAPersonWithAnIdCardAndADocumentAndFindsIt() throws Exception {
        openClients();
        Parent list = personList();
        TestEnv.click(list.lookup("#add_item"));
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtPersonCr != null, 10));
        EDTPersonCr edt = Container.controller.edtPersonCr;
        String surname = "Added" + System.nanoTime();
        File card = upload("card.png"), doc = upload("contract.pdf");
        TestEnv.onFX(() -> {
            ((TextField) field(form(edt), "Surname:")).setText(surname);
            ((TextField) field(form(edt), "Given name:")).setText("Mina");
            ((TextField) field(form(edt), "Date of birth:")).setText("1985-03-09");
            // what the two file choosers hand back
            edt.id_card_file = card;
            edt.docList = new ArrayList<>(List.of(doc));
            return null;
        });
        TestEnv.click(form(edt).lookup("#submit"));
        // current_stack 8 is what this test treats as the person list.
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtPersonCr == null && Container.controller.current_stack == 8, 20), "back to the list");

        int id = edt.person_id;
        assertEquals("Mina|1985-03-09|" + ProfileHelper.myID, value("SELECT CONCAT(given_name, '|', date_birth, '|', user_id) FROM persons WHERE id=" + id + " AND surname='" + surname + "'"));
        assertEquals("1", value("SELECT next_check BETWEEN NOW() + INTERVAL 6 MONTH - INTERVAL 1 DAY AND NOW() + INTERVAL 6 MONTH FROM persons WHERE id=" + id));
        // getFilePath with a file name gives the path where the stored copy should be.
        assertTrue(new File(FileHelper.getFilePath("IDCard", "Person", id, "card.png", false)).exists(), "the ID card is stored");
        assertTrue(new File(FileHelper.getFilePath("Document", "Person", id, "contract.pdf", false)).exists(), "the document is stored");

        search(list, 1, surname);
        // Column 4 of a person row holds the given name.
        assertEquals("Mina", text(row(list, id), 4));
        assertEquals(1, rows(list).size());
    }

    @Test
    void listSearchesSortsAndPages() throws Exception {
        openClients();
        String surname = "Paged" + System.nanoTime();
        // Inserts G10 down to G00 in reverse order, so only the sort can put G00 first. The zero
        // padding makes text order match number order.
        for (int i = 10; i >= 0; i--)
            insert("INSERT INTO persons(surname, given_name) VALUES ('" + surname + "', 'G" + (i < 10 ? "0" : "") + i + "')");
        Parent list = personList();
        TestEnv.onFX(() -> {
            ((ChoiceBox<?>) list.lookup("#sort_col")).getSelectionModel().select(2);
            ((ChoiceBox<?>) list.lookup("#sort_by")).getSelectionModel().select(1);
            return null;
        });
        search(list, 1, surname);
        // 11 matching rows with 10 per page: the first page holds G00 to G09.
        assertTrue(TestEnv.waitFor(() -> check(() -> listed(list).size() == 10 && text(listed(list).get(0), 4).equals("G00")), 10), "page 1 sorted by given name");
        Pagination pages = (Pagination) list.lookup("#pages");
        assertEquals(2, pages.getPageCount());

        TestEnv.onFX(() -> {
            // Page indexes start at 0, so 1 is the second page, holding the 11th row, G10.
            pages.setCurrentPageIndex(1);
            return null;
        });
        assertTrue(TestEnv.waitFor(() -> check(() -> listed(list).size() == 1 && text(listed(list).get(0), 4).equals("G10")), 10), "page 2 holds the 11th");
    }

    @Test
    void reportsButtonShowsTheClientsReports() throws Exception {
        openClients();
        int id = insert("INSERT INTO persons(surname, given_name) VALUES ('Reported" + System.nanoTime() + "', 'Ray')");
        String reference = "REF" + System.nanoTime();
        // The report's client_id holds the person's id followed by P, wrapped in commas.
        // `refrence` is the column name as the table has it.
        insert("INSERT INTO reports(formtype_id, refrence, client_id) VALUES (1, '" + reference + "', '," + id + "P,')");
        Parent list = personList();
        search(list, 0, "" + id);
        TestEnv.click(button(row(list, id), 0));

        // current_stack 3 is taken as the reports view; `shows` searches it for the reference.
        assertTrue(TestEnv.waitFor(() -> Container.controller.current_stack == 3 && check(() -> shows(Container.controller.reportsCr, reference)), 10), "the client's report is listed");
    }

    /**
     * Depth-first search for a Labeled whose text contains `text`. A ScrollPane's content is
     * followed explicitly. A null node fails every instanceof test and yields false.
     */
    static boolean shows(Node node, String text) {
        if (node instanceof Labeled labeled && labeled.getText() != null && labeled.getText().contains(text))
            return true;
        if (node instanceof ScrollPane pane && pane.getContent() != null)
            return shows(pane.getContent(), text);
        if (node instanceof Parent parent)
            for (Node child : parent.getChildrenUnmodifiable())
                if (shows(child, text))
                    return true;
        return false;
    }

    @Test
    void deletesUnusedClientsButKeepsOnesUsedInAReport() throws Exception {
        openClients();
        String surname = "Deleted" + System.nanoTime();
        // `used` and `unused` share a surname, so the search shows both. `idle` has another
        // surname and is reached only by the bulk delete at the end.
        int used = insert("INSERT INTO persons(surname, given_name) VALUES ('" + surname + "', 'Used')");
        int unused = insert("INSERT INTO persons(surname, given_name) VALUES ('" + surname + "', 'Unused')");
        int idle = insert("INSERT INTO persons(surname, given_name) VALUES ('Idle" + System.nanoTime() + "', 'Idle')");
        // A subjs row pointing at `used` is what makes that person count as used in a report.
        insert("INSERT INTO subjs(page_id, item_id, form_part) VALUES (0, " + used + ", 3)");
        File card = new File(FileHelper.getFilePath("IDCard", "Person", unused, "", false), "old.png");
        card.getParentFile().mkdirs();
        Files.writeString(card.toPath(), "card");
        Parent list = personList();
        search(list, 1, surname);

        rowMenu(row(list, used), 0);
        TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
        // Deleting a used client shows message 652 and leaves its row in the table.
        snack(LangLoader.texts[652]);
        assertEquals("1", value("SELECT COUNT(*) FROM persons WHERE id=" + used));

        try (AutoCloseable refused = refuseDelete("persons", unused)) {
            rowMenu(row(list, unused), 0);
            TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
            assertNotNull(TestEnv.onFX(() -> find(list, unused)), "a delete the database refuses keeps the row");
            assertTrue(card.exists(), "and the ID card");
        }
        // Once the trigger is dropped, the same delete succeeds; only `used` remains in the search
        // results.
        rowMenu(row(list, unused), 0);
        TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
        assertTrue(TestEnv.waitFor(() -> check(() -> listed(list).size() == 1), 10), "the row is gone");
        assertEquals("0", value("SELECT COUNT(*) FROM persons WHERE id=" + unused));
        assertFalse(card.exists());
        // The ID card is moved to the recycler folder rather than erased.
        assertTrue(new File(FileHelper.getRecyclerPath("IDCard", "Person", unused), "old.png").exists(), "the ID card went to the recycler");

        // del_uns removes every person with no report use: `idle` goes and `used` stays.
        TestEnv.click(list.lookup("#del_uns"));
        snack("Unused persons deleted");
        assertEquals("0", value("SELECT COUNT(*) FROM persons WHERE id=" + idle));
        assertEquals("1", value("SELECT COUNT(*) FROM persons WHERE id=" + used));
    }

    /**
     * The checklist's checkboxes start at child 2, so `count` ticks children 2 to count + 1.
     */
    static void tick(Parent checklist, int count) throws Exception {
        TestEnv.onFX(() -> {
            for (int i = 2; i < 2 + count; i++)
                ((CheckBox) checklist.getChildrenUnmodifiable().get(i)).setSelected(true);
            return null;
        });
    }

    // clicks an answer (0 keeps, 1 lowers, 2 raises the trust score) of the question at `index` in the open assessment
    static void answer(Parent risk, int index, int choice) throws Exception {
        // Each question node holds a check_cont HBox whose children are the answer buttons.
        VBox questions = (VBox) ((ScrollPane) risk.lookup("#quest_cont")).getContent();
        TestEnv.click(((HBox) questions.getChildren().get(index).lookup("#check_cont")).getChildren().get(choice));
    }

    @Test
    void checklistAndRiskAssessmentSetTheNextCheckAndTheRisk() throws Exception {
        openClients();
        // A next_check in the past shows whether the review changes it.
        int id = insert("INSERT INTO persons(surname, given_name, next_check) VALUES ('Risky" + System.nanoTime() + "', 'Rita', '2020-01-01 00:00:00')");
        Parent list = personList();
        search(list, 0, "" + id);

        rowMenu(row(list, id), 1);
        Parent checklist = window("#check_ok");
        // Four ticks make an incomplete review: message 626 appears, and next_check and `check`
        // stay unchanged.
        tick(checklist, 4);
        TestEnv.click(checklist.lookup("#check_ok"));
        snack(LangLoader.texts[626]);
        assertEquals("2020-01-01 00:00:00|0", value("SELECT CONCAT(next_check, '|', `check`) FROM persons WHERE id=" + id), "an incomplete review changes nothing");

        rowMenu(row(list, id), 1);
        checklist = window("#check_ok");
        // Child 5 is the fourth checkbox, ticked in the first pass and still ticked on reopening.
        assertTrue(((CheckBox) checklist.getChildrenUnmodifiable().get(5)).isSelected(), "the ticks are kept");
        tick(checklist, 5);
        TestEnv.click(checklist.lookup("#check_ok"));
        assertTrue(TestEnv.waitFor(() -> check(() -> "1|1".equals(value("SELECT CONCAT(next_check BETWEEN NOW() + INTERVAL 6 MONTH - INTERVAL 1 DAY AND NOW() + INTERVAL 6 MONTH, '|', `check`) FROM persons WHERE id=" + id))), 10), "the next check is in 6 months");

        rowMenu(row(list, id), 1);
        // check_ass in the checklist dialog opens the risk assessment.
        TestEnv.click(window("#check_ass").lookup("#check_ass"));
        Parent risk = window("#save_form");
        answer(risk, 0, 2);
        answer(risk, 1, 2);
        TestEnv.click(risk.lookup("#save_form"));
        // After two raises, the person's risk_number is 11. The risks row stores 55, and the first
        // three answers are saved as 2, 2, 0.
        assertEquals("11", value("SELECT risk_number FROM persons WHERE id=" + id));
        int riskId = Integer.parseInt(value("SELECT id FROM risks WHERE user_type=1 AND client_id=" + id));
        assertEquals("1", value("SELECT risk_number = 55 FROM risks WHERE id=" + riskId));
        assertEquals("2,2,0", value("SELECT GROUP_CONCAT(answer ORDER BY form_id) FROM risk_answers WHERE risk_id=" + riskId + " AND form_id <= 3"));
        // The row label is text 685 followed by "11/20".
        assertTrue(TestEnv.waitFor(() -> check(() -> shows(find(list, id), LangLoader.texts[685] + "11/20")), 10), "the row shows the risk");

        rowMenu(row(list, id), 1);
        TestEnv.click(window("#check_ass").lookup("#check_ass"));
        risk = window("#save_form");
        // Lowering only the first answer gives 1, 2, 0 and a risk_number of 10. The same risks row
        // is updated, so the count stays 1.
        answer(risk, 0, 1);
        TestEnv.click(risk.lookup("#save_form"));
        assertTrue(TestEnv.waitFor(() -> check(() -> "10".equals(value("SELECT risk_number FROM persons WHERE id=" + id))), 10), "a second assessment starts from the saved answers");
        assertEquals("1", value("SELECT COUNT(*) FROM risks WHERE user_type=1 AND client_id=" + id));
        assertEquals("1,2,0", value("SELECT GROUP_CONCAT(answer ORDER BY form_id) FROM risk_answers WHERE risk_id=" + riskId + " AND form_id <= 3"));
    }

    @Test
    void defaultSenderIsUniqueAndTheReceiverMustBeInCanada() throws Exception {
        openClients();
        // Clears every default sender so the sum checked below counts only this test's change.
        DBHandler.dbc.createStatement().executeUpdate("UPDATE persons SET def_sen=0");
        DBHandler.dbc.createStatement().executeUpdate("UPDATE entities SET def_sen=0");
        // The entity starts as the default sender, to check that choosing the person clears it.
        int entity = insert("INSERT INTO entities(entity_name, def_sen) VALUES ('Sender" + System.nanoTime() + "', 1)");
        // France is outside Canada, so the later receiver choice must be refused.
        int id = insert("INSERT INTO persons(surname, given_name, country) VALUES ('Default" + System.nanoTime() + "', 'Dan', 'France')");
        Parent list = personList();
        search(list, 0, "" + id);

        rowMenu(row(list, id), 3);
        TestEnv.click(window("#butt_sen").lookup("#butt_sen"));
        assertTrue(TestEnv.waitFor(() -> check(() -> "1".equals(value("SELECT def_sen FROM persons WHERE id=" + id))), 10));
        assertTrue(TestEnv.waitFor(() -> check(() -> "0".equals(value("SELECT def_sen FROM entities WHERE id=" + entity))), 10), "the entity is no longer the default sender");
        // Across both tables, exactly one default sender remains.
        assertEquals("1", value("SELECT (SELECT COUNT(*) FROM persons WHERE def_sen=1) + (SELECT COUNT(*) FROM entities WHERE def_sen=1)"));
        assertTrue(TestEnv.waitFor(() -> check(() -> shows(find(list, id), LangLoader.texts[655])), 10));

        // Resets def_sen in the database, then searches again so the row is rebuilt from fresh
        // data.
        DBHandler.dbc.createStatement().executeUpdate("UPDATE persons SET def_sen=0 WHERE id=" + id);
        search(list, 0, "" + id);
        rowMenu(row(list, id), 3);
        TestEnv.click(window("#butt_rec").lookup("#butt_rec"));
        // Message 641 refuses the receiver, and def_rec stays 0.
        snack(LangLoader.texts[641]);
        assertEquals("0", value("SELECT def_rec FROM persons WHERE id=" + id));
    }
}
