package elvitia.statics;

import elvitia.lang.LangLoader;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProfileHelperTest {
    @TempDir
    Path home;

    @BeforeEach
    void setHome() {
        System.setProperty("user.home", home.toString());
        ProfileHelper.initial();
    }

    @Test
    void preferencesSurviveRestartAndPickTheLanguage() {
        assertFalse(ProfileHelper.getIntro());
        assertEquals("en", LangLoader.lang);
        String english = LangLoader.texts[303];

        ProfileHelper.setLang("fr");
        ProfileHelper.setDark(true);
        ProfileHelper.setIntro(true);
        ProfileHelper.setUserNameDB("elvitia_db");
        ProfileHelper.initial();

        assertTrue(ProfileHelper.getIntro());
        assertTrue(ProfileHelper.isDark);
        assertEquals("elvitia_db", ProfileHelper.getUserNameDB());
        assertEquals("fr", LangLoader.lang);
        assertNotEquals(english, LangLoader.texts[303]);
        assertEquals("`name_fr`", DBHandler.name_field);
    }

    @Test
    void backupFallsDueAfterTheCycle() {
        assertEquals(0, ProfileHelper.getBackupDays());
        ProfileHelper.setBackupDays();
        assertEquals(ProfileHelper.BACKUP_CYCLE_DAYS, ProfileHelper.getBackupDays());
    }
}
