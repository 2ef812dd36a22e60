/*
 * Edits a client whose ID card is on disk and follows the change into the history: the database
 * row, the moved card file, the history list and the read-only snapshot. The card is swapped by
 * setting the form's fields directly instead of going through the file chooser. Each screen change
 * is awaited through current_stack before the next lookup.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class HistoryCrTest {
    @Test
    void editKeepsTheOldValuesAndTheOldIdCardInTheHistory() throws Exception {
        openClients();
        String before = "Before" + System.nanoTime(), after = "After" + System.nanoTime();
        int id = insert("INSERT INTO persons(surname, given_name) VALUES ('" + before + "', 'Hana')");
        // the old card is placed at the person's ID-card path, copied from the file upload gives
        File oldCard = new File(FileHelper.getFilePath("IDCard", "Person", id, "old-card.png", false));
        Files.createDirectories(oldCard.getParentFile().toPath());
        Files.copy(upload("old-card.png").toPath(), oldCard.toPath());
        File newCard = upload("new-card.png");
        Parent list = personList();
        search(list, 0, "" + id);

        TestEnv.click(button(row(list, id), 1));
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtPersonCr != null, 10));
        EDTPersonCr edt = Container.controller.edtPersonCr;
        TestEnv.onFX(() -> {
            TextField surname = (TextField) field(form(edt), "Surname:");
            assertEquals(before, surname.getText(), "the form shows the saved values");
            surname.setText(after);
            // what the ID-card chooser does with a new file
            edt.id_card_hfile.setDeleted(true);
            edt.id_card_file = newCard;
            return null;
        });
        TestEnv.click(form(edt).lookup("#submit"));
        assertTrue(TestEnv.waitFor(() -> Container.controller.edtPersonCr == null && Container.controller.current_stack == 8, 20), "back to the list");

        assertEquals(after, value("SELECT surname FROM persons WHERE id=" + id));
        // the history row for this person (role_id 1, item_id id) must exist; its id is then used
        // for the file path and the list row
        int history = Integer.parseInt(value("SELECT id FROM history WHERE role_id=1 AND item_id=" + id));
        // the history keeps the values from before the edit and the user who made it
        assertEquals(before + "|Hana|" + ProfileHelper.myID, value("SELECT CONCAT(surname, '|', given_name, '|', changer_id) FROM history WHERE id=" + history));
        // the old card is looked for under the history id, then must be gone from its first path
        // while the new card sits at the person's path
        assertTrue(new File(FileHelper.getHistoryFilePath("IDCard", "Person", id, history, "old-card.png")).exists(), "the old card is kept with the history");
        assertTrue(new File(FileHelper.getFilePath("IDCard", "Person", id, "new-card.png", false)).exists());
        assertFalse(oldCard.exists());
        // the list can refresh later than the database, so the new surname is polled for
        assertTrue(TestEnv.waitFor(() -> check(() -> after.equals(text(find(list, id), 2))), 10), "the list shows the new surname");

        TestEnv.click(button(row(list, id), 2));
        assertTrue(TestEnv.waitFor(() -> Container.controller.current_stack == 17, 10));
        Parent histories = Container.controller.historyCr;
        HBox entry = row(histories, history);
        assertEquals("" + id, text(entry, 2));
        // column 8 of the history entry joins surname and given name with a space
        assertEquals(before + " Hana", text(entry, 8));

        // the first child of the VBox at index 18 opens the snapshot
        TestEnv.click(((VBox) entry.getChildren().get(18)).getChildren().get(0));
        assertTrue(TestEnv.waitFor(() -> Container.controller.current_stack == 20, 10));
        HistoryDetCr snapshot = Container.controller.historyDetCr;
        TestEnv.onFX(() -> {
            TextField surname = (TextField) field(form(snapshot), "Surname:");
            assertEquals(before, surname.getText());
            assertTrue(surname.isDisabled(), "the snapshot is read-only");
            assertTrue(shows(form(snapshot).lookup("#file_id"), "old-card.png"), "the snapshot shows the old ID card");
            return null;
        });
    }
}
