/*
 * Submits a report's JSON file to the reporting API and records the result on the report's row.
 * getApiKey gets an OAuth2 client-credentials bearer token with the client id and secret stored in
 * userinformations row 1, and caches the token and its expiry in shared Container fields. sendJson
 * reuses that token, posts the file to an endpoint chosen by form type, and calls saveResult to
 * update the reports table on acceptance or validation failure. Every read and write of the cached
 * token happens under token_lock, while the report upload itself runs outside it. Errors meant for
 * the user are shown in the main controller's snackbar on the FX thread.
 */
package elvitia.JS_API;

import elvitia.lang.LangLoader;
import elvitia.model.APIResp;
import elvitia.model.Report;
import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;

public class ApiHandler {
    /**
     * Base address; the token path and the /reports/v1 endpoints are appended to it.
     */
    static String api_url = "https://api.fintrac-canafe.gc.ca";
    /**
     * Guards Container.api_token and token_expire. Java monitors are reentrant, so sendJson can
     * hold it while it calls tokenExpired and getApiKey, which lock it again.
     */
    static final Object token_lock = new Object();

    /**
     * Needed by sendJson and saveResult. An instance made with the no-argument constructor can
     * only check or fetch tokens; sendJson on it would throw NullPointerException.
     */
    Report report;

    public ApiHandler() {
    }

    public ApiHandler(Report report) {
        this.report = report;
    }

    /**
     * A missing token, a missing expiry, or an expiry at or before now all count as expired.
     * Because of !isBefore, the exact expiry instant is already expired.
     */
    public boolean tokenExpired() {
        synchronized (token_lock) {
            return Container.api_token == null || Container.token_expire == null || !Instant.now().isBefore(Container.token_expire);
        }
    }

    // 1 = token ready, 0 = no or refused API information, -1 = FINTRAC not reachable
    public int getApiKey() {
        // The lock is held across the HTTP request. A caller that waits here then sees the fresh
        // token through the early return below instead of requesting its own.
        synchronized (token_lock) {
            if (!tokenExpired()) return 1;

            // The empty defaults make a missing row 1 end in the return 0 below.
            String client_id = "", client_secret = "";
            try {
                ResultSet rs = DBHandler.select("userinformations", List.of("api_client_id", "api_client_secret"),
                        List.of(new WhereSQL("id=", 1)), null, 1, null, 0, true);
                if (rs.next()) {
                    client_id = rs.getString("api_client_id");
                    client_secret = rs.getString("api_client_secret");
                }
                rs.close();
            } catch (SQLException e) {
                Logger.log(true, e);
                return -1;
            }
            // Null or empty credentials mean there is no API information. That returns 0 without
            // contacting the server.
            if (client_id == null || client_id.isEmpty() || client_secret == null || client_secret.isEmpty()) return 0;

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) URI.create(api_url + "/oauth2/token").toURL().openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Id and secret are form-URL-encoded, joined with a colon and then Base64-encoded
                // for Basic authentication, as OAuth2 client authentication expects.
                String basic = URLEncoder.encode(client_id, StandardCharsets.UTF_8) + ":" + URLEncoder.encode(client_secret, StandardCharsets.UTF_8);
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write("grant_type=client_credentials".getBytes(StandardCharsets.UTF_8));
                }

                int code = connection.getResponseCode();
                // 400 and 401 are treated like missing credentials (0), not like an unreachable
                // server (-1).
                if (code == 400 || code == 401) return 0;
                if (code != 200) {
                    notifyUser(LangLoader.texts[516] + " " + code);
                    return -1;
                }
                JSONObject json = new JSONObject(readBody(connection, code));
                Container.api_token = json.getString("access_token");
                // The expiry is shortened by 60 seconds so renewal happens early. For example,
                // expires_in 3600 gives 3540 seconds of validity. Without expires_in, 3600 is
                // assumed. A value under 60 gives a past expiry, so every later call fetches a new
                // token.
                Container.token_expire = Instant.now().plusSeconds(json.optLong("expires_in", 3600) - 60);
                return 1;
            } catch (IOException | JSONException e) {
                // Network failures, a body that is not JSON, and a missing access_token all end
                // here as -1.
                Logger.log(false, e);
                notifyUser(LangLoader.texts[515]);
                return -1;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    // status 1 = accepted, 0 = rejected with validation messages, -1 = nothing changed (message is plain text)
    public APIResp sendJson(String path) {
        // Only Finalized reports and reports that came back with Error can be sent, so a rejected
        // report can be sent again.
        if (!report.getStatus().equals("Finalized") && !report.getStatus().equals("Error")) {
            return new APIResp(-1, LangLoader.texts[517]);
        }
        // Form types 1 and 2 share one endpoint. Every other value, including unknown ones, goes
        // to the str endpoint.
        String endpoint = switch (report.getForm_type()) {
            case 1, 2 -> "/reports/v1/eftr";
            case 3 -> "/reports/v1/lctr";
            default -> "/reports/v1/str";
        };

        String body;
        try {
            body = Files.readString(Path.of(path));
        } catch (IOException e) {
            Logger.log(true, e);
            return new APIResp(-1, LangLoader.texts[518]);
        }

        String token;
        synchronized (token_lock) {
            // A fresh token is requested only when the cached one has expired. Result 0 and result
            // -1 map to different messages.
            int key = tokenExpired() ? getApiKey() : 1;
            if (key != 1) {
                return new APIResp(-1, LangLoader.texts[key == 0 ? 635 : 515]);
            }
            // The copy is taken under the lock, so the request and the 401 check below use exactly
            // this token even if another thread replaces the cached one.
            token = Container.api_token;
        }

        HttpURLConnection connection = null;
        String answer;
        int code;
        try {
            connection = (HttpURLConnection) URI.create(api_url + endpoint).toURL().openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            // readBody also reads error responses, so a rejection's JSON can be inspected below.
            answer = readBody(connection, code);
        } catch (IOException e) {
            Logger.log(false, e);
            return new APIResp(-1, LangLoader.texts[515]);
        } finally {
            if (connection != null) connection.disconnect();
        }

        // The cache is cleared only if it still holds the token that was refused, so a newer token
        // fetched meanwhile by another thread survives. The next call then fetches a new one.
        if (code == 401) {
            synchronized (token_lock) {
                if (token.equals(Container.api_token)) Container.api_token = null;
            }
            return new APIResp(-1, LangLoader.texts[516] + " " + code);
        }
        try {
            JSONObject json = new JSONObject(answer);
            JSONObject payload = json.optJSONObject("payload");
            // When the response JSON has its own code field, that field decides instead of the
            // HTTP status. Success also needs a payload. If externalReportUuid is missing,
            // getString throws and nothing is saved.
            if (json.optInt("code", code) == 200 && payload != null) {
                saveResult("Submitted", payload.getString("externalReportUuid"), null);
                return new APIResp(1, answer);
            }
            // The whole response text goes into Errors, and the status becomes Error so the report
            // can be sent again.
            if (payload != null && payload.has("validationMessages")) {
                saveResult("Error", null, answer);
                return new APIResp(0, answer);
            }
        } catch (JSONException e) {
            Logger.log(false, e);
        }
        // Any other response, or a body that does not parse, leaves the database unchanged.
        return new APIResp(-1, LangLoader.texts[516] + " " + code);
    }

    /**
     * Submitted stores the uuid as SuccessCode and clears old Errors. Any other status overwrites
     * Errors and keeps SuccessCode. SQL failures are only logged, so sendJson still returns its
     * status.
     */
    private void saveResult(String status, String success_code, String errors) {
        try {
            PreparedStatement statement;
            if (status.equals("Submitted")) {
                statement = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `status`=?, `SuccessCode`=?, `Errors`=NULL WHERE id=? limit 1");
                statement.setString(1, status);
                statement.setString(2, success_code);
                statement.setInt(3, report.getId());
            } else {
                statement = DBHandler.dbc.prepareStatement("UPDATE `reports` SET `status`=?, `Errors`=? WHERE id=? limit 1");
                statement.setString(1, status);
                statement.setString(2, errors);
                statement.setInt(3, report.getId());
            }
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Codes of 400 and above must be read through getErrorStream. A null stream (no body) becomes
     * an empty string, which then fails JSON parsing in the callers.
     */
    private String readBody(HttpURLConnection connection, int code) throws IOException {
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return "";
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Callers may run on worker threads, so the snack is posted to the FX thread. Nothing is shown
     * while Container.controller is null.
     */
    private void notifyUser(String message) {
        if (Container.controller != null) {
            Platform.runLater(() -> Container.controller.showSnack(message));
        }
    }
}
