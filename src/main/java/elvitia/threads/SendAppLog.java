/*
 * Runnable that posts one log entry, its type and the admin token as a JSON body over HTTPS, then
 * reads and discards the reply. Any failure is only printed, not written to logger.txt; this
 * includes an error status of 400 or above, which makes getInputStream throw. The connection is
 * released in finally whenever it was opened.
 */
package elvitia.threads;

import org.json.JSONObject;
import elvitia.statics.AdminHandler;
import elvitia.statics.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class SendAppLog implements Runnable {
    final String entry;
    final int type;

    public SendAppLog(String entry, int type) {
        this.entry = entry;
        this.type = type;
    }

    @Override
    public void run() {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://updates.example/rest/log");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Only the connect step is limited to 10 seconds. No read timeout is set, so a server
            // that never answers blocks this thread at getInputStream.
            connection.setConnectTimeout(10000);
            connection.connect();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", AdminHandler.token_key);
            jsonObject.put("log", entry);
            jsonObject.put("type", type);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();

            InputStream input = connection.getInputStream();
            // Reading the reply to its end completes the exchange and surfaces any error status as
            // an exception.
            input.readAllBytes();
            input.close();
        } catch (Exception exc) {
            Logger.log(false, exc);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
