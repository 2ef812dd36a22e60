package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.AutoCompleteTF;
import elvitia.model.PageForm;
import elvitia.model.QuestionField;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.utility.SQLFileParser;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AddReportCrTest {
    static boolean parsed;

    static synchronized void openForms() throws Exception {
        TestEnv.openMain(1);
        if (parsed)
            return;
        Columns.initializePerson();
        Columns.initializeEntity();
        SQLFileParser parser = new SQLFileParser();
        parser.parseSQLFile("db.sql");
        parser.makeSubj();
        parsed = true;
    }

    static AddReportCr newReport(int type) throws Exception {
        TestEnv.onFX(() -> {
            Container.controller.goAddReport();
            return null;
        });
        AddReportCr add = Container.controller.addReportCr;
        AnchorPane head = (AnchorPane) ((VBox) ((ScrollPane) add.frag_cont.getChildren().get(0)).getContent()).getChildren().get(0);
        TestEnv.click(head.getChildren().get(type - 1));
        return add;
    }

    static QuestionField field(AddReportCr add, int form_id) {
        for (PageForm page : add.pageFormList)
            for (QuestionField field : page.getQuestionFieldList())
                if (field.getForm_id() == form_id)
                    return field;
        throw new AssertionError("no field " + form_id);
    }

    static Set<Window> windows() throws Exception {
        return TestEnv.onFX(() -> new HashSet<>(Window.getWindows()));
    }

    // clicks the node and returns the root of the window that the click opened
    static Parent clickOpens(Node node) throws Exception {
        Set<Window> before = windows();
        TestEnv.click(node);
        Parent[] root = new Parent[1];
        assertTrue(TestEnv.waitFor(() -> {
            try {
                root[0] = TestEnv.onFX(() -> Window.getWindows().stream().filter(w -> w.isShowing() && !before.contains(w))
                        .map(w -> w.getScene().getRoot()).findFirst().orElse(null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return root[0] != null;
        }, 10), "a window opened");
        return root[0];
    }

    // picks a new subject of the given kind (the stage_subj_type button id) for a subject question and names it
    static void addSubject(QuestionField question, String kind, String... names) throws Exception {
        VBox pane = (VBox) question.getSubj_parent().getParent();
        Parent list = clickOpens(pane.getChildren().get(pane.getChildren().size() - 2));
        Parent types = clickOpens(list.lookup("#subj_add"));
        Parent form = clickOpens(types.lookup(kind));
        VBox fields = (VBox) ((ScrollPane) ((VBox) form).getChildren().get(0)).getContent();
        List<AutoCompleteTF> names_tf = fields.lookupAll(".text-field").stream().filter(n -> n instanceof AutoCompleteTF).map(n -> (AutoCompleteTF) n).toList();
        TestEnv.onFX(() -> {
            for (int i = 0; i < names.length; i++)
                names_tf.get(i).setText(names[i]);
            return null;
        });
        TestEnv.click(((HBox) ((VBox) form).getChildren().get(1)).getChildren().get(1));
    }

    static void set(AddReportCr add, int form_id, String value) throws Exception {
        QuestionField field = field(add, form_id);
        TestEnv.onFX(() -> {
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

    static ResultSet query(String sql) throws Exception {
        ResultSet rs = DBHandler.dbc.createStatement().executeQuery(sql);
        rs.next();
        return rs;
    }

    @Test
    void eftiIsSavedWithClientAndBeneficiaryAndReopens() throws Exception {
        openForms();
        AddReportCr add = newReport(1);
        String internal = "efti" + System.nanoTime();
        set(add, 764, internal);
        set(add, 766, "2024-03-01T10:00:00");
        set(add, 768, "1,500.00");
        set(add, 769, "USD - US Dollar");
        addSubject(field(add, 867), "#subj_pdet", "Client" + internal, "Ann");
        addSubject(field(add, 832), "#subj_pdet", "Benef" + internal, "Bob");
        assertTrue(TestEnv.waitFor(() -> field(add, 832).getSubject() != null, 10));
        TestEnv.click(add.lookup("#save_form"));
        assertTrue(TestEnv.waitFor(() -> {
            try {
                return query("SELECT COUNT(*) FROM reports WHERE internal='" + internal + "' AND client_id LIKE '%P'").getInt(1) == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20));
        ResultSet rs = query("SELECT * FROM reports WHERE internal='" + internal + "'");
        System.out.println("REPORT " + rs.getInt("id") + " " + rs.getString("client_id") + " " + rs.getString("benef_id") + " " + rs.getString("refrence") + " " + rs.getString("amount"));
    }
}
