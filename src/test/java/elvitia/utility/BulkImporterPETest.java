package elvitia.utility;

import elvitia.TestEnv;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class BulkImporterPETest {
    static final String PERSON_COLUMNS = "surname,given_name,other_initial,alias,room_number,building_number,street_address,city,district,country,"
            + "province_state,sub_province,postal_code,phone_number,extension,date_birth,country_res,occupation,employer_name,identifier,IDnumber,"
            + "expiry_date,jur_country,jur_province,bank_name,account_number";
    static final String ENTITY_COLUMNS = "entity_name,room_number,building_number,street_address,city,district,country,province_state,sub_province,"
            + "postal_code,phone_number,extension,nature,is_register_inc,reg_inc_type,reg_number,reg_country,reg_state,identifier,IDnumber,"
            + "jur_country,jur_province,surname,given_name,other_initial,bank_name,account_number";

    // the import dialog as the list's "Bulk import" opens it, then the CSV the file chooser hands back
    static void importCsv(boolean isPerson, String csv) throws Exception {
        BulkImporterPE importer = new BulkImporterPE();
        TestEnv.onFX(() -> {
            importer.showClient(isPerson);
            return null;
        });
        Parent dialog = window("#importt");
        TestEnv.onFX(() -> {
            ((ChoiceBox<?>) dialog.lookup("#date_format")).getSelectionModel().select(0);
            return null;
        });
        File file = upload("clients.csv");
        Files.writeString(file.toPath(), csv);
        Method insert = BulkImporterPE.class.getDeclaredMethod(isPerson ? "insertPerson" : "insertEntity", File.class);
        insert.setAccessible(true);
        TestEnv.onFX(() -> insert.invoke(importer, file));
        TestEnv.click(dialog.lookup("#nav_close"));
    }

    @Test
    void importsClientsFromCsvAndSkipsARowWithoutAGivenName() throws Exception {
        openClients();
        personList();
        String tag = "Csv" + System.nanoTime();
        String csv = "Sample titles\n" + PERSON_COLUMNS + "\n"
                + tag + "A,Ann,,,,12,Main St,Toronto,,can,ON,,M5V 1A1,4165550001,,01/30/1980,usa,,,,,,,,,\n"
                + tag + "B,Ben,,,,,,,,,,,,4165550002,,,,,,,,,,,,\n"
                + tag + "C,Cai,,,,,,,,,,,,4165550003,,,,,,,,,,,,\n"
                + tag + "D,,,,,,,,,,,,,4165550004,,,,,,,,,,,,\n";
        importCsv(true, csv);
        snack("Inserted/Updated 3 persons");
        assertEquals("3", value("SELECT COUNT(*) FROM persons WHERE surname LIKE '" + tag + "%'"));
        assertEquals("0", value("SELECT COUNT(*) FROM persons WHERE surname='" + tag + "D'"), "a row without a given name is refused");
        assertEquals("Ann|Canada|Ontario|1980-01-30|United States", value("SELECT CONCAT(given_name, '|', country, '|', province_state, '|', date_birth, '|', country_res)"
                + " FROM persons WHERE surname='" + tag + "A'"));
        assertEquals("1", value("SELECT next_check > NOW() + INTERVAL 5 MONTH FROM persons WHERE surname='" + tag + "B'"));

        importCsv(true, csv.replace("Main St", "King St"));
        snack("Inserted/Updated 3 persons");
        assertEquals("3", value("SELECT COUNT(*) FROM persons WHERE surname LIKE '" + tag + "%'"), "a second import updates the same clients");
        assertEquals("King St", value("SELECT street_address FROM persons WHERE surname='" + tag + "A'"));

        importCsv(false, "Sample titles\n" + ENTITY_COLUMNS + "\n" + tag + "Inc,,,1 Rue Peel,Montreal,,can,quebec,,,5145550000,,,,,,usa,,,,,,,,,,\n");
        snack("Inserted/Updated 1 entities");
        assertEquals("Montreal|Canada|Quebec|United States", value("SELECT CONCAT(city, '|', country, '|', province_state, '|', reg_country) FROM entities WHERE entity_name='" + tag + "Inc'"));
    }
}
