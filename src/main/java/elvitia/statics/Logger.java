/*
 * Prints exception traces to stderr and, when asked, appends them to logger.txt in
 * FileHelper.rootFolder(). Until initialize runs, log only prints. Logging and resetBuffer are
 * synchronized on the class, so entries from several threads do not interleave.
 */
package elvitia.statics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
    private static File log_file;

    public static void initialize() {
        log_file = new File(FileHelper.rootFolder() + "logger.txt");
        log_file.getParentFile().mkdirs();
    }

    // write: keep the entry in logger.txt so CheckAppLog sends it; an entry ends with a line ending in two tabs
    public static synchronized void log(boolean write, Exception e) {
        e.printStackTrace();
        if (!write || log_file == null)
            return;
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try (FileWriter writer = new FileWriter(log_file, true)) {
            // An entry is the time to the second, then the trace with trailing whitespace removed,
            // then the two-tab end marker.
            writer.write(java.time.LocalDateTime.now().withNano(0) + " " + trace.toString().stripTrailing() + "\t\t" + System.lineSeparator());
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    public static synchronized void resetBuffer() {
        try {
            // Opening without append empties the file. This needs initialize first, because a null
            // file throws NullPointerException, which this catch does not handle.
            new FileWriter(log_file, false).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
