/*
 * Checks the user logs screen against actions done elsewhere in the app and against rows inserted
 * straight into the database. openLogs switches the layout on the FX thread and returns
 * userLogsCr. action picks an entry in the action filter. searchItem selects column 2, types an
 * item id and clicks search. logRow and noResult read what the screen currently shows, so they
 * must run on the FX thread. One test deletes a person and finds the deletion logged under the
 * current user's name. The other runs as an officer and checks which users' logs it sees.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class UserLogsCrTest {
    static Parent openLogs() throws Exception {
        TestEnv.onFX(() -> {
            Container.controller.changeLayout(19, 0, true);
            return null;
        });
        return Container.controller.userLogsCr;
    }

    /**
     * The column and the text are both set before the click, so the search runs with the chosen
     * column and the typed id together.
     */
    static void searchItem(Parent logs, String item_id) throws Exception {
        TestEnv.onFX(() -> {
            ((ChoiceBox<?>) logs.lookup("#column_choice")).getSelectionModel().select(2);
            ((TextField) logs.lookup("#column_tf")).setText(item_id);
            return null;
        });
        TestEnv.click(logs.lookup("#column_search"));
    }

    static void action(Parent logs, int index) throws Exception {
        TestEnv.onFX(() -> {
            ((ChoiceBox<?>) logs.lookup("#action_choice")).getSelectionModel().select(index);
            return null;
        });
    }

    // the shown row of `action` on item `item_id`, or null; on the FX thread
    static HBox logRow(Parent logs, String action, String item_id) {
        // A row matches when its column 1 holds the action text and its column 2 holds the item
        // id; the first match is returned.
        for (HBox row : listed(logs))
            if (action.equals(text(row, 1)) && item_id.equals(text(row, 2)))
                return row;
        return null;
    }

    // the pagination shows "No Result" once the count query finds nothing
    static boolean noResult(Parent logs) {
        return logs.lookup("#pages").lookupAll(".label").stream().anyMatch(node -> "No Result".equals(((Label) node).getText()));
    }

    @Test
    void deletingAPersonShowsInTheLogsAndItsActionFilter() throws Exception {
        openClients();
        String me = value("SELECT name FROM users WHERE id=" + ProfileHelper.myID);
        // The nanoTime suffix keeps the surname unique across runs. The returned id drives both
        // the person search and the log search.
        int id = insert("INSERT INTO persons(surname, given_name) VALUES ('Logged" + System.nanoTime() + "', 'Lou')");
        Parent list = personList();
        search(list, 0, "" + id);
        // Opens entry 0 of the row's menu. The confirm dialog's #butt_ok then carries out the
        // delete, which the poll below confirms in the table.
        rowMenu(row(list, id), 0);
        TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
        assertTrue(TestEnv.waitFor(() -> check(() -> "0".equals(value("SELECT COUNT(*) FROM persons WHERE id=" + id))), 10), "the person is deleted");

        Parent logs = openLogs();
        action(logs, 0);
        searchItem(logs, "" + id);
        assertTrue(TestEnv.waitFor(() -> check(() -> logRow(logs, LangLoader.texts[432], "" + id) != null), 10), "the deletion is logged");
        HBox row = TestEnv.onFX(() -> logRow(logs, LangLoader.texts[432], "" + id));
        // Child 3 of a log row is an HBox whose second child is a label with the user's name. It
        // must match the signed-in user who did the delete.
        assertEquals(me, ((Label) ((HBox) row.getChildren().get(3)).getChildren().get(1)).getText());

        // Action index 1 must show no result for this id, because the person was inserted by SQL
        // rather than added through the app. Index 7 then lists the deletion again.
        action(logs, 1);
        assertTrue(TestEnv.onFX(() -> noResult(logs)), "no person " + id + " was added");
        action(logs, 7);
        assertTrue(TestEnv.waitFor(() -> check(() -> logRow(logs, LangLoader.texts[432], "" + id) != null), 10), "a deleted person");
    }

    @Test
    void anOfficerSeesItsOwnAndItsCountersLogsOnly() throws Exception {
        TestEnv.openMain(1);
        String tag = "L" + System.nanoTime();
        // Three users share the tag: an officer, a counter whose officer_id points at that
        // officer, and an unrelated user with the officer's role. Each gets one log whose item id
        // is the tag.
        int officer = insert("INSERT INTO users(name, username, role_id) VALUES ('Officer', 'o" + tag + "', 2)");
        int counter = insert("INSERT INTO users(name, username, role_id, officer_id) VALUES ('Counter', 'c" + tag + "', 3, " + officer + ")");
        int other = insert("INSERT INTO users(name, username, role_id) VALUES ('Other', 'x" + tag + "', 2)");
        insert("INSERT INTO user_logs(user_id, officer_id, type, item_id) VALUES (" + officer + ", 0, 'AP', '" + tag + "'), ("
                + counter + ", " + officer + ", 'AE', '" + tag + "'), (" + other + ", 0, 'SR', '" + tag + "')");
        try {
            // Role and id are set directly on ProfileHelper so the logs screen runs as the
            // officer. The finally block calls TestEnv.openMain(1) again afterwards.
            ProfileHelper.myRole = 2;
            ProfileHelper.myID = officer;
            Parent logs = openLogs();
            action(logs, 0);
            searchItem(logs, tag);
            // Exactly two rows must show: the officer's own log and its counter's, but not the
            // unrelated user's log with the same tag.
            assertTrue(TestEnv.waitFor(() -> check(() -> listed(logs).size() == 2), 10), "two logs shown");
            List<HBox> shown = rows(logs);
            Set<String> actions = shown.stream().map(row -> text(row, 1)).collect(Collectors.toSet());
            // The actions are compared as a set, so the order in which the rows are shown does not
            // matter.
            assertEquals(Set.of(LangLoader.texts[443], LangLoader.texts[444]), actions);
        } finally {
            TestEnv.openMain(1);
        }
    }
}
