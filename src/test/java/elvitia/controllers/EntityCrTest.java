/*
 * UI tests for the entity list and editor, driven through the main window with the shared helpers
 * statically imported from PersonCrTest and checked against the entities table through direct SQL.
 * One test adds an entity through the editor and finds it by searching. The other makes the
 * database refuse a delete and checks that both the row and the entity's stored document remain.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class EntityCrTest {
    @Test
    void addsAnEntityAndFindsItByName() throws Exception {
        openClients();
        menu("menu_entity");
        Parent list = Container.controller.entityCr;
        TestEnv.click(list.lookup("#add_item"));
        // The editor controller is set only once the add click has built it.
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtEntityCr != null, 10));
        EDTEntityCr edt = Container.controller.edtEntityCr;
        // The nanoTime suffix makes the name unique, so the later search matches this one row
        // only.
        String name = "Entity" + System.nanoTime();
        TestEnv.onFX(() -> {
            ((TextField) field(form(edt), "Name of entity:")).setText(name);
            ((TextField) field(form(edt), "City:")).setText("Laval");
            ((TextArea) field(form(edt), "Nature of principal business:")).setText("Import of spices");
            return null;
        });
        TestEnv.click(form(edt).lookup("#submit"));
        // Waits until the editor is cleared and current_stack is back at 10, which this test
        // treats as the entity list.
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtEntityCr == null && Container.controller.current_stack == 10, 20), "back to the list");

        // `edt` was captured before submit, so its entity_id is still readable after the
        // controller field has been nulled.
        int id = edt.entity_id;
        assertEquals("Laval|Import of spices|" + ProfileHelper.myID, value("SELECT CONCAT(city, '|', nature, '|', user_id) FROM entities WHERE id=" + id + " AND entity_name='" + name + "'"));
        // Accepts any next_check in the last day before six months from now; MySQL returns the
        // boolean as "1".
        assertEquals("1", value("SELECT next_check BETWEEN NOW() + INTERVAL 6 MONTH - INTERVAL 1 DAY AND NOW() + INTERVAL 6 MONTH FROM entities WHERE id=" + id));

        search(list, 1, name);
        // Column 6 of an entity row holds the city.
        assertEquals("Laval", text(row(list, id), 6));
        assertEquals(1, rows(list).size());
    }

    @Test
    void aDeleteTheDatabaseRefusesKeepsTheEntityAndItsDocument() throws Exception {
        openClients();
        menu("menu_entity");
        Parent list = Container.controller.entityCr;
        String name = "Kept" + System.nanoTime();
        int id = insert("INSERT INTO entities(entity_name) VALUES ('" + name + "')");
        // An empty file name makes getFilePath give the entity's document folder, which may not
        // exist yet.
        File doc = new File(FileHelper.getFilePath("Document", "Entity", id, "", false), "deed.txt");
        doc.getParentFile().mkdirs();
        Files.writeString(doc.toPath(), "deed");
        search(list, 1, name);
        // The try block drops the trigger even when an assertion fails, so later deletes on the
        // table still work.
        try (AutoCloseable refused = refuseDelete("entities", id)) {
            rowMenu(row(list, id), 0);
            TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
            assertNotNull(TestEnv.onFX(() -> find(list, id)), "the entity is still listed");
        }
        assertEquals("1", value("SELECT COUNT(*) FROM entities WHERE id=" + id));
        assertTrue(doc.exists(), "its document stays in its folder");
    }
}
