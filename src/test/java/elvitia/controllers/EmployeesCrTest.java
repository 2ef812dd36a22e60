/*
 * Checks the employees screen through its dialogs and rows: adding users, the role a new user gets
 * from whoever adds them, the password rules, and deleting a user the database first refuses to
 * delete. openEmployees switches the layout and returns the screen. addUser opens the add dialog
 * and hands it to send, which also retries in a dialog already open. employee finds a user's row
 * so that tests can wait for it.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;
import elvitia.utility.UILoader;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class EmployeesCrTest {
    /**
     * After the layout switch, the main controller's employeesCr is returned as a Parent for
     * lookups.
     */
    static Parent openEmployees() throws Exception {
        TestEnv.onFX(() -> {
            Container.controller.changeLayout(5, 0, true);
            return null;
        });
        return Container.controller.employeesCr;
    }

    // the row of `username` in the list, or null; on the FX thread
    static HBox employee(Parent list, String username) {
        // A row matches when the text of its second child, a TextField, equals the username.
        for (HBox row : listed(list))
            if (username.equals(((TextField) row.getChildren().get(1)).getText()))
                return row;
        return null;
    }

    // opens the add dialog, fills and sends it; returns the dialog
    static Parent addUser(Parent list, String name, String username, String password) throws Exception {
        TestEnv.click(list.lookup("#add_user"));
        // The add dialog is found through its #user_role box, which the first test reads to see
        // the role the program picked.
        Parent dialog = window("#user_role");
        send(dialog, name, username, password);
        return dialog;
    }

    /**
     * Reused after a refusal, since the dialog stays open for another try.
     */
    static void send(Parent dialog, String name, String username, String password) throws Exception {
        TestEnv.onFX(() -> {
            ((TextField) dialog.lookup("#user_name")).setText(name);
            ((TextField) dialog.lookup("#user_username")).setText(username);
            ((TextField) dialog.lookup("#user_pass")).setText(password);
            return null;
        });
        TestEnv.click(dialog.lookup("#user_ok"));
    }

    @Test
    void managerAddsAnOfficerWhoLogsInAndAddsACounter() throws Exception {
        TestEnv.openMain(1);
        String officer = "officer" + System.nanoTime(), counter = "counter" + System.nanoTime();
        try {
            Parent list = openEmployees();
            Parent dialog = addUser(list, "Olga Officer", officer, "officer123");
            // A user added from main opened with 1 defaults to Officer and is stored as role 2
            // with officer_id 0.
            assertEquals("Officer", ((ChoiceBox<?>) dialog.lookup("#user_role")).getValue());
            assertTrue(TestEnv.waitFor(() -> check(() -> employee(list, officer) != null), 10), "the officer is listed");
            assertEquals("Officer", TestEnv.onFX(() -> ((Label) employee(list, officer).getChildren().get(4)).getText()));
            assertEquals("2|0", value("SELECT CONCAT(role_id, '|', officer_id) FROM users WHERE username='" + officer + "'"));

            // The database login is set to root before the login screen is loaded on the FX thread
            // and its controller is taken from the loader.
            ProfileHelper.setUserNameDB("root");
            ProfileHelper.setPasswordDB("root");
            FXMLLoader loader = new FXMLLoader(UILoader.class.getResource("view_norm/controller_login.fxml"));
            TestEnv.onFX(loader::load);
            LoginCr login = loader.getController();
            MainController manager = Container.controller;
            login.login_user.setText(officer);
            login.login_pass.setText("officer123");
            TestEnv.click(login.login_butt);
            // Logging in replaces Container.controller, which is what the wait watches; the
            // profile then holds role 2 and the officer's id.
            assertTrue(TestEnv.waitFor(() -> Container.controller != manager, 30), "the officer's main window opened");
            int officer_id = Integer.parseInt(value("SELECT id FROM users WHERE username='" + officer + "'"));
            assertEquals(2, ProfileHelper.myRole);
            assertEquals(officer_id, ProfileHelper.myID);

            Parent own = openEmployees();
            dialog = addUser(own, "Carl Counter", counter, "counter123");
            // A user added by the officer defaults to Counter and is stored as role 3 under that
            // officer's id.
            assertEquals("Counter", ((ChoiceBox<?>) dialog.lookup("#user_role")).getValue());
            assertTrue(TestEnv.waitFor(() -> check(() -> employee(own, counter) != null), 10), "the counter is listed");
            assertEquals("3|" + officer_id, value("SELECT CONCAT(role_id, '|', officer_id) FROM users WHERE username='" + counter + "'"));
        } finally {
            // Main is reopened with 1 even on failure, so later tests start from it again.
            TestEnv.openMain(1);
        }
    }

    @Test
    void shortOrOddPasswordsAreRefusedWithTheProgramsMessage() throws Exception {
        TestEnv.openMain(1);
        Parent list = openEmployees();
        String username = "short" + System.nanoTime();
        // A seven-character password is refused with text 264 and one with spaces with text 265;
        // after cancel, no row exists.
        Parent dialog = addUser(list, "Shorty", username, "seven77");
        snack(LangLoader.texts[264]);
        send(dialog, "Shorty", username, "has space 1");
        snack(LangLoader.texts[265]);
        TestEnv.click(dialog.lookup("#cancel"));
        assertEquals("0", value("SELECT COUNT(*) FROM users WHERE username='" + username + "'"));

        // The user is inserted directly with the SHA-512 hash of an 11-character password, so the
        // row's own edit path can be checked against it.
        String kept = Container.makeSHA512("longenough1");
        insert("INSERT INTO users(name, username, password, role_id) VALUES ('Edited', '" + username + "', '" + kept + "', 2)");
        // #column_search reloads the list so that the inserted user appears.
        TestEnv.click(list.lookup("#column_search"));
        assertTrue(TestEnv.waitFor(() -> check(() -> employee(list, username) != null), 10));
        HBox row = TestEnv.onFX(() -> employee(list, username));
        // After child 6 is clicked, the row's TextField at index 2 gets a seven-character password
        // and child 7 submits it; text 264 must show and the stored hash must stay.
        TestEnv.click(row.getChildren().get(6));
        TestEnv.onFX(() -> {
            ((TextField) row.getChildren().get(2)).setText("seven77");
            return null;
        });
        TestEnv.click(row.getChildren().get(7));
        snack(LangLoader.texts[264]);
        assertEquals(kept, value("SELECT password FROM users WHERE username='" + username + "'"));
    }

    @Test
    void aDeleteTheDatabaseRefusesKeepsTheEmployeeUntilItGoesThrough() throws Exception {
        TestEnv.openMain(1);
        String username = "kept" + System.nanoTime();
        int id = insert("INSERT INTO users(name, username, password, role_id) VALUES ('Kept', '" + username + "', '" + Container.makeSHA512("longenough1") + "', 2)");
        Parent list = openEmployees();
        assertTrue(TestEnv.waitFor(() -> check(() -> employee(list, username) != null), 10));
        // Child 5 of the row opens the confirmation dialog.
        TestEnv.click(TestEnv.onFX(() -> employee(list, username)).getChildren().get(5));
        Parent dialog = window("#butt_ok");
        // While the refusal holds, the confirmed delete leaves the row listed and in the table;
        // the dialog stays open, so once the refusal ends the same button deletes the user.
        try (AutoCloseable refused = refuseDelete("users", id)) {
            TestEnv.click(dialog.lookup("#butt_ok"));
            assertNotNull(TestEnv.onFX(() -> employee(list, username)), "the employee is still listed");
        }
        assertEquals("1", value("SELECT COUNT(*) FROM users WHERE id=" + id));
        TestEnv.click(dialog.lookup("#butt_ok"));
        assertNull(TestEnv.onFX(() -> employee(list, username)));
        assertEquals("0", value("SELECT COUNT(*) FROM users WHERE id=" + id));
    }
}
