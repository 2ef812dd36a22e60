/*
 * Points user.home at a temporary folder, logs one exception with false and two with true, then
 * reads back elvitia/logger.txt. Only the true entries are written, in call order, and the file
 * then has exactly two lines ending in two tabs. resetBuffer then leaves the file empty.
 */
package elvitia.statics;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {
    @TempDir
    Path home;

    @Test
    void keptEntriesEndWithTwoTabsAndResetEmptiesTheLog() throws Exception {
        System.setProperty("user.home", home.toString());
        Logger.initialize();
        Logger.log(false, new Exception("expected"));
        Logger.log(true, new IllegalStateException("first"));
        Logger.log(true, new IllegalStateException("second"));

        Path file = home.resolve("elvitia").resolve("logger.txt");
        var ends = Files.readAllLines(file).stream().filter(l -> l.endsWith("\t\t")).toList();
        assertEquals(2, ends.size());
        String log = Files.readString(file);
        assertFalse(log.contains("expected"));
        assertTrue(log.indexOf("first") < log.indexOf("second"));

        Logger.resetBuffer();
        assertEquals(0, Files.size(file));
    }
}
