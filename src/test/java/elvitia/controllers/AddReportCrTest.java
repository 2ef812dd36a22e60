/*
 * Fills, saves, lists and reopens reports of the four form types through the running program's
 * screens, then checks the rows in reports, subjs, pc and their answer tables. openForms loads the
 * forms once and newReport opens an empty report of one type. set answers questions by form id,
 * and fillSubject, newSubject and addSubject walk the chain of subject windows. save waits until
 * the program drops its addReportCr before reading the new id. search, findRow, listed and
 * openReport go the other way, from a saved internal reference back to the reports list and the
 * edit screen.
 */
package elvitia.controllers;

import elvitia.JS_API.JSSTR;
import elvitia.TestEnv;
import elvitia.io.SocketIO;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.PageForm;
import elvitia.model.QuestionField;
import elvitia.model.Report;
import elvitia.statics.AdminHandler;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;
import elvitia.utility.SQLFileParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import org.json.JSONArray;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static elvitia.controllers.PersonCrTest.value;
import static org.junit.jupiter.api.Assertions.*;

// Reports are filled and saved through AddReportCr and its SubjectCr/PContactCr windows; the forms come from db.sql
// as Main loads them. Other report tests reuse saveReport, openReport and the window helpers.
public class AddReportCrTest {
    /**
     * Set only after the forms are parsed; openForms is synchronized so that two callers cannot
     * both see it false and parse twice.
     */
    static boolean parsed;

    public static synchronized void openForms() throws Exception {
        // The main window is opened on every call, even once the forms are parsed.
        TestEnv.openMain(1);
        if (parsed)
            return;
        // The order is person columns, entity columns, the parse, then makeSubj; parsed is set
        // only after all of them succeed, so a failure is retried on the next call.
        Columns.initializePerson();
        Columns.initializeEntity();
        SQLFileParser parser = new SQLFileParser();
        parser.parseSQLFile("db.sql");
        parser.makeSubj();
        parsed = true;
    }

    public static int count(String sql) throws Exception {
        // Reads column 1 of the first row without checking next(), so the query must return a row;
        // tests also use it to read an id or an amount, not only a COUNT.
        ResultSet rs = DBHandler.dbc.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    // the root of the window a click opened
    public static Parent clickOpens(Node node) throws Exception {
        // The set of windows is taken on the FX thread before the click, so any window open
        // beforehand is never returned.
        Set<Window> before = TestEnv.onFX(() -> new HashSet<>(Window.getWindows()));
        TestEnv.click(node);
        List<Parent> opened = new ArrayList<>();
        // Polls until some showing window is missing from that set; opened keeps what it found,
        // and the wait stops once it holds anything.
        assertTrue(TestEnv.waitFor(() -> {
            try {
                opened.addAll(TestEnv.onFX(() -> Window.getWindows().stream().filter(w -> w.isShowing() && !before.contains(w))
                        .map(w -> w.getScene().getRoot()).toList()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return !opened.isEmpty();
        }, 10), "a window opened");
        // With several new windows, the first one in Window.getWindows order is returned.
        return opened.get(0);
    }

    // the program's message (stage_message) is showing with this text
    public static boolean snackShown(String text) throws Exception {
        return TestEnv.waitFor(() -> {
            try {
                // Matches any showing window whose root is a VBox with a Label as its first child,
                // and only when that Label's text equals the given text exactly.
                return TestEnv.onFX(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                        && w.getScene().getRoot() instanceof VBox box && !box.getChildren().isEmpty()
                        && box.getChildren().get(0) instanceof Label label && text.equals(label.getText())));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10);
    }

    static AddReportCr newReport(int type) throws Exception {
        TestEnv.onFX(() -> {
            Container.controller.goAddReport();
            return null;
        });
        AddReportCr add = Container.controller.addReportCr;
        // The type buttons are the children of the first AnchorPane inside the ScrollPane at the
        // top of frag_cont, so type 1 clicks child 0 and type 4 clicks child 3.
        AnchorPane head = (AnchorPane) ((VBox) ((ScrollPane) add.frag_cont.getChildren().get(0)).getContent()).getChildren().get(0);
        TestEnv.click(head.getChildren().get(type - 1));
        return add;
    }

    static QuestionField field(AddReportCr add, int form_id) {
        // Pages and their questions are searched in order and the first question with the form id
        // is returned; an id found on no page fails the test.
        for (PageForm page : add.pageFormList)
            for (QuestionField field : page.getQuestionFieldList())
                if (field.getForm_id() == form_id)
                    return field;
        throw new AssertionError("no field " + form_id);
    }

    static void set(AddReportCr add, int form_id, String value) throws Exception {
        QuestionField field = field(add, form_id);
        TestEnv.onFX(() -> {
            // The kind of input is taken from the first non-null getter, in this order; a field
            // with none of the three text inputs is treated as a choice box, whose item is
            // selected by its string, e.g. "Yes" or "USD - US Dollar".
            if (field.getTextField() != null)
                field.getTextField().setText(value);
            else if (field.getAutoTextField() != null)
                field.getAutoTextField().setText(value);
            else if (field.getTextArea() != null)
                field.getTextArea().setText(value);
            else
                field.getChoiceBox().getSelectionModel().select(value);
            return null;
        });
    }

    // what the field shows, read on the FX thread after the program's pending updates
    static String shown(QuestionField field) {
        try {
            // onFX's checked exception is wrapped so that shown can be called inside waitFor
            // lambdas.
            return TestEnv.onFX(() -> shownNow(field));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String shownNow(QuestionField field) {
        // Form types from 10 up are subject questions; their value is the #subj_name label under
        // the subject pane, or "" when that label is absent.
        if (field.getType() >= 10) {
            Node name = field.getSubj_parent().lookup("#subj_name");
            return name == null ? "" : ((Label) name).getText();
        }
        if (field.getTextField() != null)
            return field.getTextField().getText();
        if (field.getAutoTextField() != null)
            return field.getAutoTextField().getText();
        // A choice box with nothing selected yields the string "null" through String.valueOf.
        return String.valueOf(field.getChoiceBox().getSelectionModel().getSelectedItem());
    }

    // a subject form (stage_subj_field): its name fields filled, then the button at index 0 cancel, 1 save and select, 2 ok
    static Parent fillSubject(Parent form, String... names) throws Exception {
        // The form's first child is a ScrollPane of fields. Only the AutoCompleteTF nodes among
        // the .text-field matches are filled, in lookup order, so names[0] goes into the first of
        // them. More names than boxes fails on get, and an empty string leaves a box blank.
        VBox fields = (VBox) ((ScrollPane) ((VBox) form).getChildren().get(0)).getContent();
        List<AutoCompleteTF> boxes = fields.lookupAll(".text-field").stream().filter(n -> n instanceof AutoCompleteTF).map(n -> (AutoCompleteTF) n).toList();
        TestEnv.onFX(() -> {
            for (int i = 0; i < names.length; i++)
                boxes.get(i).setText(names[i]);
            return null;
        });
        return form;
    }

    static Node formButton(Parent form, int idx) {
        // The buttons sit in an HBox that is the form's second child.
        return ((HBox) ((VBox) form).getChildren().get(1)).getChildren().get(idx);
    }

    // opens the subject form of a new subject of one kind (a stage_subj_type button) for a subject question
    static Parent newSubject(QuestionField question, String kind) throws Exception {
        // The question's subject pane sits in a VBox whose second-to-last child opens the subject
        // list. From there, #subj_add opens the kind chooser and the kind id opens the form, and
        // clickOpens finds each of these new windows.
        VBox pane = (VBox) question.getSubj_parent().getParent();
        Parent list = clickOpens(pane.getChildren().get(pane.getChildren().size() - 2));
        Parent types = clickOpens(list.lookup("#subj_add"));
        return clickOpens(types.lookup(kind));
    }

    static void addSubject(QuestionField question, String kind, String... names) throws Exception {
        TestEnv.click(formButton(fillSubject(newSubject(question, kind), names), 1));
        // Button 1 saves and selects; the wait ends once the question holds a subject.
        assertTrue(TestEnv.waitFor(() -> question.getSubject() != null, 10), "the subject is selected");
    }

    // form ids: internal reference, date of transaction, amount, currency, client, beneficiary
    static int[] formIds(int type) {
        // Types 1 and 2 share their form ids; every other type than 1, 2 or 3 takes the last set,
        // which the tests use for type 4.
        return switch (type) {
            case 1, 2 -> new int[]{764, 766, 768, 769, 867, 832};
            case 3 -> new int[]{633, 508, 521, 522, 609, 608};
            default -> new int[]{642, 651, 663, 664, 693, 739};
        };
    }

    static AddReportCr fillReport(int type, String internal, String client, String benef) throws Exception {
        openForms();
        AddReportCr add = newReport(type);
        // Type 4 takes a date alone, the others a date with a time; the amount and currency are
        // typed in the form the program shows them.
        int[] ids = formIds(type);
        set(add, ids[0], internal);
        set(add, ids[1], type == 4 ? "2024-03-05" : "2024-03-05T10:00:00");
        set(add, ids[2], "1,500.00");
        set(add, ids[3], "USD - US Dollar");
        // Types 1 to 3 use the #subj_pdet kind for their subjects, while type 4 switches to
        // #subj_pe below.
        String kind = "#subj_pdet";
        // Types 1 and 2 also answer 823 and 824 with a second amount and currency; type 4 answers
        // its time, 652, and sets 683 and 731 to Yes.
        if (type <= 2) {
            set(add, 823, "2,000.00");
            set(add, 824, "CAD - Canadian Dollar");
        } else if (type == 4) {
            set(add, 652, "10:00:00");
            set(add, 683, "Yes");
            set(add, 731, "Yes");
            kind = "#subj_pe";
        }
        // The client gets the given surname with given name Ann; the beneficiary, added only when
        // benef is not null, gets given name Bob.
        addSubject(field(add, ids[4]), kind, client, "Ann");
        if (benef != null)
            addSubject(field(add, ids[5]), kind, benef, "Bob");
        return add;
    }

    static int save(AddReportCr add, String internal) throws Exception {
        // The wait watches for the program to set addReportCr to null after the click.
        TestEnv.click(add.lookup("#save_form"));
        assertTrue(TestEnv.waitFor(() -> Container.controller.addReportCr == null, 30), "the report was saved");
        // count here returns the id column of the first report with this reference.
        return count("SELECT id FROM reports WHERE internal='" + internal + "'");
    }

    // a report of the type saved as the user makes it, with a person client and (unless null) a person beneficiary
    public static int saveReport(int type, String internal, String client, String benef) throws Exception {
        return save(fillReport(type, internal, client, benef), internal);
    }

    // the rows the reports list shows for its own search on the internal reference
    public static List<Node> search(String internal, int rows) throws Exception {
        TestEnv.onFX(() -> {
            // After the layout switch, the list's controller is read from reportsCr; index 3 of
            // choice_column is the column searched on.
            Container.controller.changeLayout(3, 0, true);
            return null;
        });
        ReportsCr list = Container.controller.reportsCr;
        TestEnv.onFX(() -> {
            list.choice_column.getSelectionModel().select(3);
            list.search_field.setText(internal);
            return null;
        });
        TestEnv.click(list.lookup("#column_search"));
        // The shown rows, the held reports and the reference match must all agree; the match uses
        // contains, so a reference that is part of another would count both.
        assertTrue(TestEnv.waitFor(() -> list.container.getChildren().size() == rows && list.reportList.size() == rows
                && list.reportList.stream().allMatch(r -> r.getInternal().contains(internal)), 20), "the reports are listed");
        // A copy of the children is returned, so later changes to the list do not alter it.
        return TestEnv.onFX(() -> new ArrayList<>(list.container.getChildren()));
    }

    public static HBox findRow(String internal) throws Exception {
        // Passing 1 makes the search wait for exactly one row, so the reference must match only
        // one report.
        return (HBox) search(internal, 1).get(0);
    }

    // the report as the reports list holds it
    public static Report listed(String internal) throws Exception {
        findRow(internal);
        // Index 0 is the single report that findRow just made the list hold.
        return Container.controller.reportsCr.reportList.get(0);
    }

    // the report opened for editing from its row
    public static AddReportCr openReport(String internal, int type) throws Exception {
        HBox row = findRow(internal);
        // Child 26 of the row is a VBox of buttons; type 4 uses its first button, the other types
        // its second.
        TestEnv.click(((VBox) row.getChildren().get(26)).getChildren().get(type == 4 ? 0 : 1));
        AddReportCr add = Container.controller.addReportCr;
        int id = formIds(type)[0];
        // Loading counts as done once the internal-reference field shows the reference.
        assertTrue(TestEnv.waitFor(() -> internal.equals(shown(field(add, id))), 20), "the answers are loaded");
        return add;
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3, 4})
    void eachTypeIsSavedWithClientAndBeneficiaryAndReopens(int type) throws Exception {
        String internal = "rp" + type + "-" + System.nanoTime();
        int id = saveReport(type, internal, "Client" + internal, "Benef" + internal);

        ResultSet rs = DBHandler.dbc.createStatement().executeQuery("SELECT * FROM reports WHERE id=" + id);
        assertTrue(rs.next());
        assertEquals(type, rs.getInt("formtype_id"));
        // Worked example: a type 3 report saved with id 57 must get the reference LCTR57.
        assertEquals(new String[]{"EFTI", "EFTO", "LCTR", "STR"}[type - 1] + id, rs.getString("refrence"));
        // Only the date part is stored, even for types whose answer included a time.
        assertEquals("2024-03-05", rs.getString("date_transaction"));
        assertEquals("Not checked", rs.getString("status"));
        int client = count("SELECT id FROM persons WHERE surname='Client" + internal + "' AND given_name='Ann'");
        int benef = count("SELECT id FROM persons WHERE surname='Benef" + internal + "' AND given_name='Bob'");
        // A subject is stored as a comma, the person's id and P, e.g. ",12P" for person 12.
        assertEquals("," + client + "P", rs.getString("client_id"));
        assertEquals("," + benef + "P", rs.getString("benef_id"));
        int[] ids = formIds(type);
        // There must be exactly one subjs row each for the client question and the beneficiary
        // question on this report's pages.
        assertEquals(2, count("SELECT COUNT(*) FROM subjs s JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=" + id
                + " AND s.rpform_id IN (" + ids[4] + "," + ids[5] + ")"));

        AddReportCr add = openReport(internal, type);
        assertEquals("1,500.00", shown(field(add, ids[2])));
        assertEquals("USD - US Dollar", shown(field(add, ids[3])));
        assertEquals("Client" + internal + " Ann", shown(field(add, ids[4])));
        assertEquals("Benef" + internal + " Bob", shown(field(add, ids[5])));
    }

    @Test
    void lctrIsSavedWithItsStartingActionsCadValue() throws Exception {
        String internal = "cad-" + System.nanoTime();
        AddReportCr add = fillReport(3, internal, "Cad" + internal, null);
        set(add, 904, "6,000.00");
        // Form 904 is typed as 6,000.00 and read back from the CAD column as 6000.
        assertEquals(6000, count("SELECT CAD FROM reports WHERE id=" + save(add, internal)));
    }

    @Test
    void contactsAndDocumentsAreSavedAndShownAgain() throws Exception {
        openForms();
        String internal = "docs-" + System.nanoTime();
        AddReportCr add = newReport(4);
        set(add, 642, internal);
        set(add, 731, "Yes");
        // An owner entity of the #subj_eb kind with one name is added under question 739.
        Parent form = fillSubject(newSubject(field(add, 739), "#subj_eb"), "Owner" + internal);
        // The directors list is the parent VBox of the first .button-ok that sits in a VBox; its
        // second child opens a list, whose #add_pc opens the contact form.
        VBox directors = (VBox) ((VBox) form).lookupAll(".button-ok").stream().filter(n -> n.getParent() instanceof VBox)
                .findFirst().orElseThrow().getParent();
        Parent contact = clickOpens(clickOpens(directors.getChildren().get(1)).lookup("#add_pc"));
        // The contact form is closed with its button 1 first, then the owner form with its own
        // button 1.
        TestEnv.click(formButton(fillSubject(contact, "Director" + internal, "Dana"), 1));
        TestEnv.click(formButton(form, 1));
        // the file the user picks in the upload page's file chooser, a native dialog a test cannot drive
        Path doc = Files.writeString(Files.createTempFile("receipt", ".txt"), "receipt " + internal);
        // docList is replaced by a mutable list holding the temp file.
        add.docList = new ArrayList<>(List.of(doc.toFile()));
        int id = save(add, internal);

        // There must be one pc row of form 143 under this report's subjects, and the contact's
        // answer to form 4 must be its given name.
        assertEquals(1, count("SELECT COUNT(*) FROM pc JOIN subjs s ON s.id=pc.subj_id JOIN report_pages p ON p.id=s.page_id"
                + " WHERE p.report_id=" + id + " AND pc.form_id=143 AND pc.name='Director" + internal + "'"));
        assertEquals("Dana", value("SELECT a.answer FROM pc_answers a JOIN pc ON pc.id=a.pc_id WHERE pc.name='Director" + internal + "' AND a.form_id=4"));
        // The saved copy sits at the path FileHelper gives for the report's document and must hold
        // the same text.
        File saved = new File(FileHelper.getFilePath("Document", "Report", id, doc.getFileName().toString(), false));
        assertEquals("receipt " + internal, Files.readString(saved.toPath()));

        AddReportCr again = openReport(internal, 4);
        assertEquals("Owner" + internal, shown(field(again, 739)));
        // The reopened report must list a label with the document's file name.
        assertTrue(TestEnv.waitFor(() -> again.file_container.lookupAll(".label").stream()
                .anyMatch(n -> doc.getFileName().toString().equals(((Label) n).getText())), 10), "the document is listed");
    }

    @Test
    void anEntitysStructureTypeGoesToFintracAsItsCode() throws Exception {
        String internal = "entity-" + System.nanoTime();
        AddReportCr add = fillReport(4, internal, "Client" + internal, null);
        addSubject(field(add, 739), "#subj_eb", "Owner" + internal);
        int id = save(add, internal);
        // the structure type the user picks in the entity's form
        assertEquals(1, DBHandler.dbc.createStatement().executeUpdate("UPDATE subj_answers SET answer='Corporation' WHERE form_id=142 AND subj_id="
                + count("SELECT s.id FROM subjs s JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=" + id + " AND s.rpform_id=739")));
        // The update must touch exactly one row, the answer to form 142 of the subject saved for
        // question 739. JSSTR is then built from the report as the list holds it, and makeList
        // fills the result whose definitions are searched.
        JSSTR js = new JSSTR(listed(internal));
        js.makeList();
        JSONArray definitions = js.getResult().getJSONArray("definitions");
        // Only a definition named after the owner is checked for code 1; the assertion after the
        // loop makes sure such a definition exists at all.
        for (int i = 0; i < definitions.length(); i++)
            if (("Owner" + internal).equals(definitions.getJSONObject(i).optString("nameOfEntity")))
                assertEquals(1, definitions.getJSONObject(i).getInt("structureTypeCode"));
        assertTrue(definitions.toString().contains("Owner" + internal), "the entity is defined");
    }

    @Test
    void newReportStartsFromThePreviousOne() throws Exception {
        String internal = "prev-" + System.nanoTime();
        saveReport(3, internal, "Prev" + internal, null);
        // setCopyPrev is put back to false in finally, even when the test fails.
        ProfileHelper.setCopyPrev(true);
        try {
            AddReportCr add = newReport(3);
            // Question 633, the internal reference, is copied from the previous report, while 484
            // and 609 must stay empty.
            assertTrue(TestEnv.waitFor(() -> internal.equals(shown(field(add, 633))), 10), "the previous answers are copied");
            assertEquals("", shown(field(add, 484)), "the reference is not copied");
            assertEquals("", shown(field(add, 609)), "only the report information and transaction pages are copied");
        } finally {
            ProfileHelper.setCopyPrev(false);
        }
    }

    @Test
    void subjectWithoutItsNameIsRefused() throws Exception {
        openForms();
        AddReportCr add = newReport(3);
        QuestionField conductor = field(add, 609);
        // The first name box is left blank and only the second is filled.
        Parent form = fillSubject(newSubject(conductor, "#subj_pdet"), "", "Ann");
        TestEnv.click(formButton(form, 1));
        // Text 251 must be shown, no subject is set on the question, and the form window stays
        // showing.
        assertTrue(snackShown(LangLoader.texts[251]), "the program asks for the name");
        assertNull(conductor.getSubject());
        assertTrue(form.getScene().getWindow().isShowing(), "the subject form stays open");
    }

    @Test
    void submittedReportIsNotSavedAgain() throws Exception {
        String internal = "sub-" + System.nanoTime();
        int id = saveReport(1, internal, "Sub" + internal, null);
        // The report is marked Submitted with a SuccessCode directly in the database, then opened
        // and edited.
        DBHandler.dbc.createStatement().executeUpdate("UPDATE reports SET status='Submitted', SuccessCode='uuid' WHERE id=" + id);
        AddReportCr add = openReport(internal, 1);
        set(add, 764, internal + "-changed");
        TestEnv.click(add.lookup("#save_form"));
        // Saving shows text 620, and the stored reference keeps its old value.
        assertTrue(snackShown(LangLoader.texts[620]));
        assertEquals(internal, value("SELECT internal FROM reports WHERE id=" + id));
    }

    @Test
    void anOfficerWithoutTheManagersLinkSavesAReportWithADocument() throws Exception {
        openForms();
        // The main window is reopened with 2, and the test waits until the home screen shows
        // file_ok or file_retry before the manager link is taken away.
        TestEnv.openMain(2);
        HomeCr home = Container.controller.homeCr;
        assertTrue(TestEnv.waitFor(() -> home.file_ok.isVisible() || home.file_retry.isVisible(), 40), "the link to the manager was tried");
        SocketIO link = AdminHandler.managerIO;
        AdminHandler.managerIO = null; // the link to the manager was lost and could not be made again
        try {
            String internal = "officer-" + System.nanoTime();
            AddReportCr add = newReport(4);
            set(add, 642, internal);
            add.docList = new ArrayList<>(List.of(Files.writeString(Files.createTempFile("receipt", ".txt"), internal).toFile()));
            // A nonzero id means the report with its document was saved while managerIO was null.
            assertNotEquals(0, save(add, internal));
        } finally {
            // The link is restored and main reopened with 1 even if the save fails.
            AdminHandler.managerIO = link;
            TestEnv.openMain(1);
        }
    }
}
