package elvitia.threads;

import elvitia.TestEnv;
import elvitia.statics.FileHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

// The update check and download against the stand-in for updates.example (stubs/start; the JVM needs the hosts file
// and trust store that surefire's argLine names). The stand-in offers stubs/updates/lastversion.json (version 236).
class CheckUpdateTest {
    @BeforeAll
    static void setUp() throws Exception {
        assertEquals(0, new ProcessBuilder("stubs/start").inheritIO().start().waitFor());
        TestEnv.startFX();
    }

    @Test
    void newerVersionIsOffered() throws Exception {
        new CheckUpdate().run();
        String version = TestEnv.onFX(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage stage && "ElviTia Update".equals(stage.getTitle()))
                .map(w -> ((Label) w.getScene().lookup("#update_vname")).getText())
                .findFirst().orElse(""));
        assertEquals("V2.3.6", version);
    }

    @Test
    void latestVersionIsDownloadedAndUnpacked() throws Exception {
        DownloadUpdate download = new DownloadUpdate();
        download.setStage(TestEnv.onFX(Stage::new));
        download.setProgressBar(TestEnv.onFX(ProgressBar::new));
        download.run();
        assertTrue(Files.exists(Path.of(FileHelper.rootFolder(), "downloads", "latest", "README.txt")));
        assertFalse(Files.exists(Path.of(FileHelper.rootFolder(), "downloads", "latest.zip")));
    }
}
