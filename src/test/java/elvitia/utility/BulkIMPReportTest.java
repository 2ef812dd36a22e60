package elvitia.utility;

import elvitia.TestEnv;
import elvitia.statics.DBHandler;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.AddReportCrTest.*;
import static elvitia.controllers.PersonCrTest.value;
import static org.junit.jupiter.api.Assertions.*;

class BulkIMPReportTest {
    @Test
    void csvRowsOfKnownClientsBecomeFinalizedEfts() throws Exception {
        openForms();
        String name = "" + System.nanoTime();
        DBHandler.dbc.createStatement().executeUpdate("INSERT INTO persons (surname, given_name) VALUES ('Imp" + name + "', 'Ann'), ('Ben" + name + "', 'Bob')");
        int ann = count("SELECT id FROM persons WHERE surname='Imp" + name + "'");
        int bob = count("SELECT id FROM persons WHERE surname='Ben" + name + "'");
        String known = "1" + name, unknown = "2" + name, no_cad = "3" + name;
        Path csv = Files.createTempFile("reports", ".csv");
        Files.write(csv, List.of(
                "Transaction,Type,Amount,Currency,Rate,Amount,Currency,Rate,CAD,Fee,Threshold,Disposition,Obtained,Date,Requester,Beneficiary,,,,,,,,",
                known + ",EFTI,\"1,000.00\",USD,1.35,2000,CAD,,,10,0,Deposit to account,Savings,2025-01-30 10:15,Ann Imp" + name + ",Bob Ben" + name + ",,,,,,,,",
                unknown + ",EFTO,500,CAD,,400,USD,,,,0,Cash,Savings,2025-01-30 11:00,Nobody " + name + ",Bob Ben" + name + ",,,,,,,,",
                no_cad + ",EFTI,100,USD,1.35,,CAD,,,,0,Deposit to account,Savings,2025-01-30 12:00,Ann Imp" + name + ",Bob Ben" + name + ",,,,,,,,"));

        // the file the user picks in importReports' file chooser (which a test cannot drive) is read line by line as it reads it
        BulkIMPReport importer = new BulkIMPReport();
        TestEnv.onFX(() -> {
            importer.showImportReport();
            importer.date_format.getSelectionModel().select("2025-01-30");
            return null;
        });
        Method parse = BulkIMPReport.class.getDeclaredMethod("parseCSV", String.class);
        Method add = BulkIMPReport.class.getDeclaredMethod("processReportLine", String[].class);
        parse.setAccessible(true);
        add.setAccessible(true);
        Charset charset = BulkIMPReport.detectEncoding(new FileInputStream(csv.toFile()));
        for (String line : Files.readAllLines(csv, charset))
            add.invoke(importer, (Object) parse.invoke(importer, line));

        ResultSet rs = DBHandler.dbc.createStatement().executeQuery("SELECT * FROM reports WHERE internal='" + known + "'");
        assertTrue(rs.next());
        int id = rs.getInt("id");
        assertEquals(1, rs.getInt("formtype_id"));
        assertEquals("Finalized", rs.getString("status"));
        assertEquals("EFTI" + id, rs.getString("refrence"));
        assertEquals("," + ann + "P", rs.getString("client_id"));
        assertEquals("," + bob + "P", rs.getString("benef_id"));
        assertEquals("1000.00", rs.getString("amount"));
        assertEquals("2000", rs.getString("CAD"));
        assertEquals("2025-01-30 10:15:00", rs.getString("date_time_transaction").substring(0, 19));
        String answers = "SELECT a.answer FROM answers a JOIN report_pages p ON p.id=a.page_id WHERE p.report_id=" + id + " AND a.form_id=";
        assertEquals("USD - US Dollar", value(answers + 769));
        assertEquals("Deposit to account", value(answers + 822));
        assertEquals("" + ann, value("SELECT s.item_id FROM subjs s JOIN report_pages p ON p.id=s.page_id WHERE p.report_id=" + id + " AND s.rpform_id=867"));
        assertEquals("10.00", value("SELECT cad FROM proloss WHERE type=2 AND report_id=" + id));
        assertEquals(0, count("SELECT COUNT(*) FROM reports WHERE internal='" + unknown + "'"), "a row of an unknown client is refused");
        assertEquals(1, count("SELECT COUNT(*) FROM reports WHERE internal='" + no_cad + "'"), "a row without its CAD amount is still imported");
    }
}
