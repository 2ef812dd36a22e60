/*
 * Logs in through the real login view, first with a wrong and then with the right password, and
 * checks that the Home counters match counts taken straight from the database. count reads the
 * first column of a query's first row. counter reads a Home counter's label and gives an empty
 * string until the pane exists, so the waits can keep polling.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;
import elvitia.utility.UILoader;

import java.sql.Connection;
import java.sql.ResultSet;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoginCrTest {
    static int count(Connection db, String sql) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    static String counter(String id) {
        Node pane = Container.stage.getScene().lookup(id);
        return pane == null ? "" : ((Label) ((HBox) pane).getChildren().get(0)).getText();
    }

    @Test
    void rightPasswordOpensHomeWithTheDatabaseCounters() throws Exception {
        TestEnv.startFX();
        TestEnv.connectDB();
        Connection db = java.sql.DriverManager.getConnection("jdbc:mariadb://localhost:3306/exdb", "root", "root");
        ProfileHelper.setUserNameDB("root");
        ProfileHelper.setPasswordDB("root");
        // the user is deleted first so a rerun inserts it only once
        db.createStatement().executeUpdate("DELETE FROM users WHERE username='login_test'");
        db.createStatement().executeUpdate("INSERT INTO users(name, username, password, role_id) VALUES ('Login Test', 'login_test', '"
                + Container.makeSHA512("rightpass1") + "', 1)");
        // an overdue person and a report with no SuccessCode give both counters something to show
        db.createStatement().executeUpdate("INSERT INTO persons(surname, given_name, next_check) VALUES ('Expired', 'Id', '2020-01-01 00:00:00')");
        db.createStatement().executeUpdate("INSERT INTO reports(formtype_id, refrence) VALUES (3, 'unsubmitted')");
        // risky adds persons and entities that are due for a check; both counts are taken after
        // the inserts, so they include them
        int risky = count(db, "SELECT (SELECT COUNT(id) FROM persons WHERE next_check <= NOW()) + (SELECT COUNT(id) FROM entities WHERE next_check <= NOW())");
        int unsubmitted = count(db, "SELECT COUNT(id) FROM reports WHERE SuccessCode IS NULL");

        // with the field cleared, a null after the wrong attempt shows that no main window was
        // opened
        Container.controller = null;
        FXMLLoader loader = new FXMLLoader(UILoader.class.getResource("view_norm/controller_login.fxml"));
        TestEnv.onFX(loader::load);
        LoginCr login = loader.getController();
        login.login_user.setText("login_test");
        login.login_pass.setText("wrongpass1");
        TestEnv.click(login.login_butt);
        // the attempt has been answered once the wait indicator is hidden again
        assertTrue(TestEnv.waitFor(() -> !login.login_wait.isVisible(), 20));
        assertNull(Container.controller, "a wrong password is refused");

        login.login_pass.setText("rightpass1");
        TestEnv.click(login.login_butt);
        assertTrue(TestEnv.waitFor(() -> Container.controller != null, 30), "the main window opened");
        assertEquals(1, ProfileHelper.myRole);
        // count is reused here to read the user's id
        assertEquals(count(db, "SELECT id FROM users WHERE username='login_test'"), ProfileHelper.myID);
        TestEnv.onFX(() -> {
            // counter looks through Container.stage's scene, so the stage is shown before polling
            Container.stage.show();
            return null;
        });
        assertTrue(TestEnv.waitFor(() -> counter("#client_count").equals("" + risky), 20), "risky clients: " + counter("#client_count"));
        assertTrue(TestEnv.waitFor(() -> counter("#submit_count").equals("" + unsubmitted), 20), "unsubmitted: " + counter("#submit_count"));
    }
}
