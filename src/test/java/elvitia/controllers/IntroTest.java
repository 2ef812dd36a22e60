/*
 * Runs the first-start installer page by page against a local MariaDB, then checks its results
 * from outside: the profile's database user, the manager account in exdb with a SHA-512 password,
 * the imported db.sql data, and a connection over a LAN address. setIntro(false) first lets the
 * end of the install be seen by polling getIntro.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;
import elvitia.utility.UILoader;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IntroTest {
    @Test
    void firstRunInstallsTheDatabaseAndTheManager() throws Exception {
        TestEnv.startFX();
        ProfileHelper.setIntro(false);
        FXMLLoader loader = new FXMLLoader(UILoader.class.getResource("view_norm/controller_intro.fxml"));
        TestEnv.onFX(loader::load);
        Intro intro = loader.getController();

        // two clicks reach the staff choice, and option 0 leads on to page 3
        TestEnv.click(intro.next_butt);
        TestEnv.click(intro.next_butt);
        TestEnv.onFX(() -> {
            intro.intro_staff.getSelectionModel().select(0);
            return null;
        });
        TestEnv.click(intro.next_butt);
        assertEquals(3, intro.current_page);

        intro.db_uname.setText("root");
        intro.db_pass.setText("testpass1");
        // two refused attempts, the root user and then elvitia_test with a five-character
        // password; current_page is checked only after both
        TestEnv.click(intro.next_butt);
        intro.db_uname.setText("elvitia_test");
        intro.db_pass.setText("short");
        TestEnv.click(intro.next_butt);
        assertEquals(3, intro.current_page, "root and a short password are refused");

        intro.db_pass.setText("testpass1");
        TestEnv.click(intro.next_butt);
        String manager = "manager" + System.nanoTime();
        intro.app_uname.setText(manager);
        intro.app_pass.setText("managerpass");
        TestEnv.click(intro.next_butt);
        // the install is polled until getIntro turns true
        assertTrue(TestEnv.waitFor(ProfileHelper::getIntro, 120), "the installer finished");

        assertEquals("elvitia_test", ProfileHelper.getUserNameDB());
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://localhost:3306/exdb", "elvitia_test", "testpass1")) {
            ResultSet rs = db.createStatement().executeQuery("SELECT name, role_id, password FROM users WHERE username='" + manager + "'");
            assertTrue(rs.next());
            assertEquals("Manager", rs.getString("name"));
            assertEquals(1, rs.getInt("role_id"));
            assertEquals(Container.makeSHA512("managerpass"), rs.getString("password"));
            assertTrue(db.createStatement().executeQuery("SELECT id FROM countries").next(), "db.sql was imported");
        }
        // staff machines use the manager's database over the LAN
        String lan = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElseThrow().getHostAddress();
        // the address is the first IPv4 one that is not loopback, and orElseThrow fails the test
        // where there is none; a connection that opens shows the new user is accepted from the
        // network
        DriverManager.getConnection("jdbc:mariadb://" + lan + ":3306/exdb", "elvitia_test", "testpass1").close();
    }
}
