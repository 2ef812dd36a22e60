/*
 * Reads logger.txt from the root folder, splits it into entries, and starts one virtual SendAppLog
 * thread for each entry before calling Logger.resetBuffer; any exception goes to Logger.log
 * instead.
 */
package elvitia.threads;

import elvitia.statics.FileHelper;
import elvitia.statics.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CheckAppLog implements Runnable {
    List<String> app_logs;
    @Override
    public void run() {
        try {
            File file = new File(FileHelper.rootFolder() + "logger.txt");
            // With no log file the method returns before app_logs is created, and the logger
            // buffer is not reset.
            if (!file.exists())
                return;
            app_logs = new ArrayList<>();
            FileInputStream is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder(1000);
            String line = reader.readLine();
            while (line != null) {
                // readLine drops line breaks, so an entry's lines are joined with no separator,
                // and lines after the last double-tab ending are never sent.
                builder.append(line);
                // an entry ends with a line terminated by two tabs
                if (line.endsWith("\t\t")) {
                    app_logs.add(builder.toString());
                    builder = new StringBuilder(1000);
                }
                line = reader.readLine();
            }
            for (String appLog : app_logs) {
                Thread.startVirtualThread(new SendAppLog(appLog,1));
            }
            Logger.resetBuffer();
        } catch (Exception exc) {
            Logger.log(false,exc);
        }
    }
}
