package elvitia.utility;

import elvitia.TestEnv;
import elvitia.controllers.MainController;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;

import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// The online search against the stand-in for api.example (stubs/start; the JVM needs the hosts file and trust store
// that surefire's argLine names) and the rows it leaves in MariaDB's sanctions table.
class SanctionSearcherTest {
    @BeforeAll
    static void setUp() throws Exception {
        assertEquals(0, new ProcessBuilder("stubs/start").inheritIO().start().waitFor());
        TestEnv.startFX();
        TestEnv.connectDB();
        if (Container.controller == null)
            Container.controller = new MainController();
    }

    static String search(String sname, String gname, String country, String dob) throws Exception {
        CompletableFuture<String> status = new CompletableFuture<>();
        SanctionSearcher searcher = new SanctionSearcher();
        searcher.setSanctionHandler(status::complete);
        searcher.searchOnline(sname, gname, country, dob, false, false);
        return status.get(30, TimeUnit.SECONDS);
    }

    static ResultSet rows(String sname, String gname) throws Exception {
        var statement = DBHandler.dbc.prepareStatement("SELECT * FROM sanctions WHERE name=? AND gname=? AND sanction=1 ORDER BY j_score DESC");
        statement.setString(1, sname);
        statement.setString(2, gname);
        return statement.executeQuery();
    }

    @Test
    void listedPersonIsSavedWithItsMatchAndScore() throws Exception {
        assertEquals("OK", search("Putin", "Vladimir", "RU", "1952-10-07"));
        ResultSet rs = rows("Putin", "Vladimir");
        assertTrue(rs.next());
        assertEquals("PUTIN, Vladimir Vladimirovich", rs.getString("j_name"));
        assertTrue(rs.getDouble("j_score") >= 0.9);
        assertTrue(rs.getString("result").contains("\"data_source\""));
    }

    @Test
    void unlistedPersonIsSavedAsNoMatchAndUsesOneSearch() throws Exception {
        assertEquals("OK", search("Tremblay", "Marie", "", ""));
        int left = Container.max_sanction;
        assertEquals("OK", search("Tremblay", "Marie", "", ""));
        assertEquals(left - 1, Container.max_sanction);
        ResultSet rs = rows("Tremblay", "Marie");
        assertTrue(rs.next());
        assertEquals("", rs.getString("j_name"));
        assertEquals("{}", rs.getString("result"));
        assertFalse(rs.next());
    }
}
