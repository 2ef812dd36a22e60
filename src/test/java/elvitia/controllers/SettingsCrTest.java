/*
 * Drives the settings screen of the running JavaFX app and checks each change against the database
 * and ProfileHelper. openSettings calls TestEnv.openMain(1), switches the layout on the FX thread
 * and waits until the username field is filled. type and pair are the helpers the tests use to
 * edit fields and to find currency rows. The tests cover a refused and an accepted profile save,
 * switching the interface language both ways, and adding, editing and deleting a currency pair.
 * The tests that change profile state restore it in a finally block.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class SettingsCrTest {
    // the settings screen once it has filled its fields from the database
    static Parent openSettings() throws Exception {
        TestEnv.openMain(1);
        TestEnv.onFX(() -> {
            Container.controller.changeLayout(6, 0, true);
            return null;
        });
        Parent settings = Container.controller.settingsCr;
        // A non-empty username is the sign that the fields have been filled, so reading them
        // before this wait would race with that fill.
        assertTrue(TestEnv.waitFor(() -> check(() -> !((TextField) settings.lookup("#user_username")).getText().isEmpty()), 10));
        return settings;
    }

    static void type(Parent parent, String id, String text) throws Exception {
        // JavaFX nodes in a live scene must be changed on the FX application thread, so the edit
        // goes through TestEnv.onFX.
        TestEnv.onFX(() -> {
            ((TextField) parent.lookup(id)).setText(text);
            return null;
        });
    }

    // the currency row showing the pair, or null; on the FX thread
    static HBox pair(Parent settings, String from, String to) {
        // Only the direct children of the scroll pane's VBox are scanned. The instanceof check and
        // the #from_curr null check skip non-pair rows before the TextField casts run.
        for (Node node : ((VBox) ((ScrollPane) settings.lookup("#sett_container")).getContent()).getChildren())
            if (node instanceof HBox row && row.lookup("#from_curr") != null && from.equals(((TextField) row.lookup("#from_curr")).getText())
                    && to.equals(((TextField) row.lookup("#to_curr")).getText()))
                return row;
        return null;
    }

    @Test
    void timeZoneIsSavedButAShortPasswordIsRefused() throws Exception {
        Parent settings = openSettings();
        // The old zone and the stored password are read first, so the asserts can prove that the
        // refused save changed neither and the finally block can put the zone back.
        String old_zone = ProfileHelper.getTimeZone();
        String password = value("SELECT password FROM users WHERE id=" + ProfileHelper.myID);
        try {
            type(settings, "#time_zone", "America/Toronto");
            type(settings, "#user_pass", "short12");
            type(settings, "#user_pass_ok", "short12");
            // The two password fields match but are short, so the whole save is expected to be
            // refused, and the time zone typed above must not be stored either.
            TestEnv.click(settings.lookup("#user_ok"));
            snack(LangLoader.texts[264]);
            assertEquals(old_zone, ProfileHelper.getTimeZone());
            assertEquals(password, value("SELECT password FROM users WHERE id=" + ProfileHelper.myID));

            // With both password fields empty, the save goes through and keeps the old password,
            // so only the time zone changes.
            type(settings, "#user_pass", "");
            type(settings, "#user_pass_ok", "");
            TestEnv.click(settings.lookup("#user_ok"));
            snack(LangLoader.texts[269]);
            assertEquals("America/Toronto", ProfileHelper.getTimeZone());
            assertEquals(password, value("SELECT password FROM users WHERE id=" + ProfileHelper.myID));
        } finally {
            // The zone is restored through ProfileHelper rather than the screen, so this runs even
            // when an assert above has failed.
            ProfileHelper.setTimeZone(old_zone);
        }
    }

    @Test
    void choosingFrenchShowsTheScreensInFrench() throws Exception {
        Parent settings = openSettings();
        ChoiceBox<?> lang = (ChoiceBox<?>) settings.lookup("#user_lang");
        try {
            TestEnv.onFX(() -> {
                // Index 1 is expected to take effect as soon as it is chosen, with no save click:
                // the asserts right after check the stored language and the loaded text table.
                lang.getSelectionModel().select(1);
                return null;
            });
            assertEquals("fr", ProfileHelper.getLang());
            assertEquals("Paramètres", LangLoader.texts[700]);
            TestEnv.onFX(() -> {
                // Switches to another screen to check that its labels also come out in French, not
                // just the text table.
                Container.controller.changeLayout(5, 0, true);
                return null;
            });
            assertTrue(TestEnv.onFX(() -> Container.controller.employeesCr.lookupAll(".label").stream()
                    .anyMatch(node -> "Employés".equals(((Label) node).getText()))), "the employees screen is in French");

            // Reopening settings checks that the choice box reads back the saved language.
            settings = openSettings();
            ChoiceBox<?> again = (ChoiceBox<?>) settings.lookup("#user_lang");
            assertEquals(1, again.getSelectionModel().getSelectedIndex(), "French stays chosen");
            TestEnv.onFX(() -> {
                again.getSelectionModel().select(0);
                return null;
            });
            assertEquals("en", ProfileHelper.getLang());
            assertEquals("Settings", LangLoader.texts[700]);
        } finally {
            // Sets the language back to English and then calls ProfileHelper.initial, so the tests
            // after this one do not inherit French.
            ProfileHelper.setLang("en");
            ProfileHelper.initial();
        }
    }

    @Test
    void currencyPairIsAddedChangedAndDeleted() throws Exception {
        Parent settings = openSettings();
        TestEnv.click(settings.lookup("#add_curr"));
        // window waits for the dialog holding #to_flag. Its fields share ids with the list rows,
        // so type works on either.
        Parent dialog = window("#to_flag");
        type(dialog, "#from_curr", "MXN");
        type(dialog, "#to_curr", "PHP");
        TestEnv.click(dialog.lookup("#curr_ok"));
        assertTrue(TestEnv.waitFor(() -> check(() -> pair(settings, "MXN", "PHP") != null), 10), "the pair is listed");
        // MAX(id) picks the newest row, in case an earlier run left the same MXN/PHP pair behind.
        int id = Integer.parseInt(value("SELECT MAX(id) FROM converse WHERE curr1='MXN' AND curr2='PHP'"));

        HBox row = TestEnv.onFX(() -> pair(settings, "MXN", "PHP"));
        // Edit mode works in the row's own fields, so #to_curr is typed into the row itself and
        // saved with the row's #curr_ok.
        TestEnv.click(row.lookup("#curr_edt"));
        type(row, "#to_curr", "INR");
        TestEnv.click(row.lookup("#curr_ok"));
        assertEquals("MXN|INR", value("SELECT CONCAT(curr1, '|', curr2) FROM converse WHERE id=" + id));

        TestEnv.click(row.lookup("#curr_del"));
        // Deletion is checked both in the table and on the screen, which must no longer list the
        // edited MXN/INR pair.
        assertEquals("0", value("SELECT COUNT(*) FROM converse WHERE id=" + id));
        assertNull(TestEnv.onFX(() -> pair(settings, "MXN", "INR")));
    }
}
