/*
 * Tests ApiHandler end to end against a local HTTP handler and a freshly created database. start
 * compiles the handler from the stubs folder, serves it on a free loopback port and points
 * ApiHandler.api_url at it. It also builds the userinformations and reports tables that the
 * handler reads and updates. Each test clears the cached token first, then checks both the HTTP
 * answer and the report row left behind. Without a reachable database the whole class is skipped
 * rather than failed.
 */
package elvitia.JS_API;

import elvitia.lang.LangLoader;
import elvitia.model.APIResp;
import elvitia.model.Report;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

// ApiHandler against the FINTRAC stand-in (stubs/src/Fintrac.java) on loopback; needs MariaDB on localhost:3306 (root/root)
class ApiHandlerTest {
    /**
     * The report the success test submits. The rejection test derives its bad copy by string
     * replacement, so the replaced substrings must stay in this text exactly.
     */
    static final String GOOD = """
            {"reportDetails":{"reportTypeCode":106,"submitTypeCode":1,"reportingEntityNumber":1234567,"submittingReportingEntityNumber":1234567,
             "reportingEntityReportReference":"LCTR1","activitySectorCode":11,"reportingEntityContactId":1,"twentyFourHourRule":{"aggregationTypeCode":4}},
             "definitions":[{"typeCode":3,"refId":"1P","givenName":"Jean","surname":"Tremblay"}],
             "transactions":[{"reportingEntityLocationId":"1",
              "largeCashTransactionDetails":{"thresholdIndicator":false,"dateTimeOfTransaction":"2025-01-15T10:30:00-05:00","methodCode":1},
              "startingActions":[{"details":{"amount":"12000.00","currencyCode":"CAD"},"sourcesOfCash":[],"conductors":[{"typeCode":3,"refId":"1P"}]}],
              "completingActions":[{"details":{"dispositionCode":1,"amount":"12000.00","currencyCode":"CAD"},"involvements":[],"beneficiaries":[]}]}]}
            """;

    static HttpServer server;
    static Connection root;
    static String original_url;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        try {
            root = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "root");
        } catch (SQLException e) {
            // assumeTrue(false) aborts the class as skipped; root stays null, so stop skips the
            // database drop.
            assumeTrue(false, "MariaDB is not running on localhost:3306: " + e.getMessage());
        }
        try (Statement st = root.createStatement()) {
            // Dropping first clears anything left by an earlier run that stopped before its
            // cleanup.
            st.execute("DROP DATABASE IF EXISTS exdb_apitest");
            st.execute("CREATE DATABASE exdb_apitest");
            st.execute("CREATE TABLE exdb_apitest.userinformations (id INT PRIMARY KEY, api_client_id VARCHAR(255) NOT NULL DEFAULT '', "
                    + "api_client_secret VARCHAR(255) NOT NULL DEFAULT '')");
            st.execute("CREATE TABLE exdb_apitest.reports (id INT PRIMARY KEY, status VARCHAR(20) NOT NULL, SuccessCode VARCHAR(255) NULL, Errors MEDIUMTEXT NULL)");
            st.execute("INSERT INTO exdb_apitest.userinformations (id) VALUES (1)");
            st.execute("INSERT INTO exdb_apitest.reports (id, status) VALUES (1, 'Finalized'), (2, 'Finalized')");
        }
        // The code under test uses the static DBHandler.dbc, so it points at the test database for
        // the whole class.
        DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://localhost:3306/exdb_apitest", "root", "root");
        LangLoader.lang = "en";
        LangLoader.load();

        // the stand-in has no package: compile it and load it by name
        Path classes = Files.createTempDirectory("fintrac-stub");
        // Exit code 0 means both sources compiled. The paths are relative, so the tests must run
        // from the project folder that holds stubs.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), Path.of("stubs", "src", "Fintrac.java").toString(), Path.of("stubs", "src", "Json.java").toString());
        assertEquals(0, rc);
        // The test's own loader is the parent, so the loaded class sees the same HttpHandler type
        // and the cast below works.
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, ApiHandlerTest.class.getClassLoader());
        // The id and secret given here are the pair that setApiInfo stores in the success cases.
        HttpHandler fintrac = (HttpHandler) loader.loadClass("Fintrac").getConstructor(String.class, String.class).newInstance("elvitia", "elvitia-secret");
        // Port 0 asks for any free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", fintrac);
        server.start();
        // The previous URL is kept so that stop can restore the static field afterwards.
        original_url = ApiHandler.api_url;
        ApiHandler.api_url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) server.stop(0);
        if (original_url != null) ApiHandler.api_url = original_url;
        if (root != null) {
            try (Statement st = root.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS exdb_apitest");
            }
            root.close();
        }
    }

    @BeforeEach
    void forgetToken() {
        Container.api_token = null;
        Container.token_expire = null;
    }

    static void setApiInfo(String id, String secret) throws SQLException {
        try (Statement st = DBHandler.dbc.createStatement()) {
            st.execute("UPDATE userinformations SET api_client_id='" + id + "', api_client_secret='" + secret + "' WHERE id=1");
        }
    }

    static Report report(int id, String reference) {
        // A Finalized report with the given id and reference; row(id) later reads back what
        // ApiHandler wrote for that id.
        return new Report(id, reference, "", 1, 3, "", "", "", "", "", "", "", "Finalized", null, -1, "", 0,
                null, null, null, "", "", null);
    }

    static String[] row(int id) throws SQLException {
        // Returns status, SuccessCode and Errors of one report, failing the test if the row is
        // missing.
        try (Statement st = DBHandler.dbc.createStatement(); ResultSet rs = st.executeQuery("SELECT status, SuccessCode, Errors FROM reports WHERE id=" + id)) {
            assertTrue(rs.next());
            return new String[]{rs.getString(1), rs.getString(2), rs.getString(3)};
        }
    }

    @Test
    void withoutApiInformationTheManagerIsSentToTheInfoPage() throws Exception {
        setApiInfo("", "");
        ApiHandler handler = new ApiHandler();
        // With empty credentials no token is obtained: getApiKey returns 0 and the token stays
        // expired. A wrong secret gives the same result.
        assertTrue(handler.tokenExpired());
        assertEquals(0, handler.getApiKey());

        setApiInfo("elvitia", "wrong-secret");
        assertEquals(0, handler.getApiKey());
        assertTrue(handler.tokenExpired());
    }

    @Test
    void aGoodReportIsSubmitted() throws Exception {
        setApiInfo("elvitia", "elvitia-secret");
        ApiHandler handler = new ApiHandler(report(1, "LCTR1"));
        // getApiKey returns 1 once a token is stored, after which tokenExpired is false.
        assertEquals(1, handler.getApiKey());
        assertFalse(handler.tokenExpired());

        Path json = dir.resolve("LCTR1.json");
        Files.writeString(json, GOOD);
        APIResp resp = handler.sendJson(json.toString());

        assertEquals(1, resp.getStatus(), resp.message);
        JSONObject answer = new JSONObject(resp.message);
        assertEquals(200, answer.getInt("code"));
        String uuid = answer.getJSONObject("payload").getString("externalReportUuid");
        assertEquals("LCTR1", answer.getJSONObject("payload").getString("reportingEntityReportReference"));
        // The row should now read Submitted, with the UUID from the answer as SuccessCode and no
        // errors.
        assertArrayEquals(new String[]{"Submitted", uuid, null}, row(1));
    }

    @Test
    void aRejectedReportKeepsTheValidationMessages() throws Exception {
        setApiInfo("elvitia", "elvitia-secret");
        // Two changes: activitySectorCode is removed, and methodCode is sent as a string. The
        // asserts look for rule 120000 and the methodCode path among the messages.
        String bad = GOOD.replace("\"activitySectorCode\":11,", "").replace("\"methodCode\":1", "\"methodCode\":\"1\"");
        Path json = dir.resolve("LCTR2.json");
        Files.writeString(json, bad);

        // no token yet: sendJson gets one itself
        APIResp resp = new ApiHandler(report(2, "LCTR2")).sendJson(json.toString());

        // Status 0 marks the rejection. The row becomes Error with no success code, and the full
        // response text is stored in Errors.
        assertEquals(0, resp.getStatus(), resp.message);
        JSONObject answer = new JSONObject(resp.message);
        assertNotEquals(200, answer.getInt("code"));
        String messages = answer.getJSONObject("payload").getJSONArray("validationMessages").toString();
        assertTrue(messages.contains("\"rule\":120000"), messages);
        assertTrue(messages.contains("/transactions/0/largeCashTransactionDetails/methodCode"), messages);
        String[] row = row(2);
        assertEquals("Error", row[0]);
        assertNull(row[1]);
        assertEquals(resp.message, row[2]);
    }
}
