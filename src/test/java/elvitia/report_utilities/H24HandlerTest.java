/*
 * Saves two reports for one client with saveReport, marks both Reviewed with CAD 6000 in SQL, and
 * runs the aggregation window on them. On the FX thread, the test fills the start date, activity
 * sector and time zone, then waits for the client's group to appear. After clicking the group's
 * button, it polls the database until one aggregate report exists. It checks the summed amount,
 * the date, that both reports point at the aggregate, and the answers written into the aggregate's
 * form.
 */
package elvitia.report_utilities;

import elvitia.TestEnv;
import elvitia.lang.AutoCompleteTF;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.AddReportCrTest.*;
import static elvitia.controllers.PersonCrTest.value;
import static org.junit.jupiter.api.Assertions.*;

class H24HandlerTest {
    @Test
    void twoReviewedLctrsOfOneClientOnOneDayAreAggregated() throws Exception {
        String internal = "h24-" + System.nanoTime();
        String client = "Agg" + internal;
        int first = saveReport(3, internal + "-a", client, null);
        int second = saveReport(3, internal + "-b", client, null);
        // Both saves used the same client name; this checks that they were linked to one client,
        // which the grouping relies on.
        String client_id = value("SELECT client_id FROM reports WHERE id=" + first);
        assertEquals(client_id, value("SELECT client_id FROM reports WHERE id=" + second), "one client");
        DBHandler.dbc.createStatement().executeUpdate("UPDATE reports SET status='Reviewed', CAD='6000' WHERE id IN (" + first + "," + second + ")");

        search(internal, 2);
        Parent stage = clickOpens(Container.stage.getScene().lookup("#aggregation"));
        TestEnv.onFX(() -> {
            ((DatePicker) stage.lookup("#date_start")).getEditor().setText("2024-03-05");
            ((ChoiceBox<String>) stage.lookup("#activity_sector")).getSelectionModel().select("Foreign money services business");
            ((AutoCompleteTF) stage.lookup("#timezone")).setText("Eastern Standard Time (UTC-05:00)");
            return null;
        });
        VBox groups = (VBox) ((ScrollPane) stage.lookup("#item_cont")).getContent();
        // The title uses client_id without its first character, the same form that the client_id
        // column is queried with below.
        String title = "Conductor-Person(LCTR): " + client_id.substring(1);
        // A one-element array lets the lambda passed to waitFor hand the found group back out,
        // since a lambda cannot assign a local variable.
        Node[] group = new Node[1];
        assertTrue(TestEnv.waitFor(() -> {
            try {
                group[0] = TestEnv.onFX(() -> groups.getChildren().stream().filter(g -> g instanceof VBox box
                        && title.equals(((Label) ((HBox) box.getChildren().get(0)).getChildren().get(0)).getText())).findFirst().orElse(null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return group[0] != null;
        }, 10), "the client's reports are grouped");
        // Three children: the header row plus one node for each of the two reports.
        assertEquals(3, ((VBox) group[0]).getChildren().size(), "the group holds the two reports");
        TestEnv.click(((HBox) ((VBox) group[0]).getChildren().get(0)).getChildren().get(1));

        assertTrue(TestEnv.waitFor(() -> {
            try {
                // concatenated=0 picks out the new aggregate among the client's reports.
                // Exceptions count as not yet, so the poll keeps trying up to its limit of 20.
                return count("SELECT COUNT(*) FROM reports WHERE concatenated=0 AND client_id='" + client_id.substring(1) + "'") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 20), "the aggregate report is made");
        // count returns the single value the query yields, which here is the aggregate's id rather
        // than a count.
        int parent = count("SELECT id FROM reports WHERE concatenated=0 AND client_id='" + client_id.substring(1) + "'");
        // Two reports of 6000 each add up to 12000, stored with two decimals.
        assertEquals("12000.00", value("SELECT CAD FROM reports WHERE id=" + parent));
        assertEquals("2024-03-05", value("SELECT date_transaction FROM reports WHERE id=" + parent));
        assertTrue(TestEnv.waitFor(() -> {
            try {
                // Each child report's concat_id must read a comma, then the aggregate's id, then
                // A.
                return count("SELECT COUNT(*) FROM reports WHERE id IN (" + first + "," + second + ") AND concat_id=',"
                        + parent + "A'") == 2;
            } catch (Exception e) {
                return false;
            }
        }, 10), "both reports point to the aggregate");
        Button generate = (Button) ((HBox) ((VBox) group[0]).getChildren().get(0)).getChildren().get(1);
        // The generate button turning disabled is taken as the sign that the aggregation,
        // including its form answers, is finished.
        assertTrue(TestEnv.waitFor(generate::isDisabled, 20), "the aggregation is done");
        String answers = "SELECT a.answer FROM answers a JOIN report_pages p ON p.id=a.page_id WHERE p.report_id=" + parent + " AND a.form_id=";
        // The stored window runs from 08:00 on the start date to 07:59:59 on the next day, one
        // full 24-hour span.
        assertEquals("2024-03-05T08:00:00", value(answers + 487));
        assertEquals("2024-03-06T07:59:59", value(answers + 488));
        assertEquals("Foreign money services business", value(answers + 497));
        assertEquals("LCTR" + parent, value(answers + 484), "the aggregate's reference is saved in its form");
    }
}
