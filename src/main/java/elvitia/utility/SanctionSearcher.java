/*
 * Runs an online sanction or PEP lookup for one person or entity on a background thread and caches
 * the hits in the local sanctions table. searchOnline stores the query in the shared fields and
 * starts CheckSanction. CheckSanction posts the query as JSON, records the remaining-search count
 * from the reply, then calls deleteOldData and checkReceivedData. checkReceivedData stores either
 * the top hits or one empty placeholder row, and it moves the next-check date of the matching
 * record six months ahead. The handler learns the outcome through messageReceived: "OK" after a
 * stored result, and an empty string on a server error or an exception.
 */
package elvitia.utility;

import elvitia.handlers.SanctionHandler;
import elvitia.io.SocketIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import elvitia.model.SancResult;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.util.Pair;

public class SanctionSearcher {

    /**
     * CheckSanction and the database helpers read these fields directly, so calling searchOnline
     * again before a search finishes changes what that search sends and stores.
     */
    String sname, gname, country, dob;
    boolean entity;
    /**
     * True means a PEP search and false a sanction search; this sets pepOrSanction in the request
     * and the sanction column of stored rows (0 for PEP, 1 for sanction).
     */
    boolean pep = true;
    SanctionHandler sanctionHandler;

    public void setSanctionHandler(SanctionHandler sanctionHandler) {
        this.sanctionHandler = sanctionHandler;
    }

    public void searchOnline(String sname, String gname, String country, String dob, boolean entity, boolean pep){
        this.sname = sname;
        this.gname = gname;
        this.country = country;
        this.dob = dob;
        this.entity = entity;
        this.pep = pep;
        // The code "00" and null both mean no country, and a null birth date becomes empty, so
        // later steps test isEmpty instead of null.
        if(country == null || country.equals("00")) this.country = "";
        if(dob == null) this.dob = "";

        new CheckSanction().start();

    }
    private class CheckSanction extends Thread{

        @Override
        public void run() {
            HttpClient httpClient = null;
            try {
                String url = "https://api.example/rest/sanction";
                JSONObject jsonObject = new JSONObject();
                // The given name is added after a comma only when present, so surname Smith with
                // given name Ann sends "Smith,Ann".
                if (gname == null || gname.isEmpty()) {
                    jsonObject.put("name", sname);
                } else {
                    jsonObject.put("name", sname + "," + gname);
                }
                jsonObject.put("pepOrSanction", pep ? 1 : 0);
                jsonObject.put("individualOrEntity", entity ? 1 : 0);
                jsonObject.put("token", AdminHandler.token_key);
                // Birth date and country are sent only when non-empty, so a missing value leaves
                // the key out of the request.
                if (!dob.isEmpty()) {
                    jsonObject.put("birth", dob);
                }
                if (country != null && !country.isEmpty()) {
                    jsonObject.put("country", country);
                }
                httpClient = HttpClient.newHttpClient();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonObject.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // A 200 reply still needs an integer 'remaining' and a 'result' field; if either
                // is missing, the JSON call throws and the catch reports failure.
                if (response.statusCode()  == 200) {
                    JSONObject js = new JSONObject(response.body());
                    Container.max_sanction = js.getInt("remaining");
                    // A JSON null result is handled like a server error: no cached rows are
                    // deleted and the handler gets an empty string.
                    if(js.get("result").toString().equals("null")){
                        Container.controller.showSnack("Server error: " + response.statusCode() + "\nPlease contact with our support team.");
                        sanctionHandler.messageReceived("");
                    }
                    else{
                        JSONArray jsonArray = js.getJSONArray("result");
                        deleteOldData();
                        checkReceivedData(jsonArray);
                        String status = "OK";
                        // A negative count from the server is shown and sent to peers as zero.
                        if (Container.max_sanction < 0) {
                            Container.max_sanction = 0;
                        }
                        if (Container.controller.sanctionCr != null) {
                            Container.controller.sanctionCr.refreshMaxSanction();
                        }
                        // A role 1 user forwards the new count to each connected peer whose
                        // contact has role 2; a failure on one socket is logged and the loop moves
                        // on to the next.
                        if (ProfileHelper.myRole == 1) {
                            for (SocketIO io : AdminHandler.ioList) {
                                try {
                                    if (io.getContact().getRole_id() == 2) {
                                        io.new SendMessage("SC", Container.max_sanction).start();
                                    }
                                } catch (Exception ex) {
                                    Logger.log(true, ex);
                                }
                            }
                        }
                        sanctionHandler.messageReceived(status);
                        // The list refresh is queued on the JavaFX thread because this code runs
                        // on the worker thread.
                        Platform.runLater(()->Container.controller.refreshItems(8));
                    }
                }
                else{
                    Container.controller.showSnack("Server error: " + response.statusCode() + "\nPlease contact with our support team.");
                    sanctionHandler.messageReceived("");
                }
            }catch (Exception ex){
                Logger.log(false, ex);
                sanctionHandler.messageReceived("");
            }finally{
                if(httpClient != null) httpClient.close();
            }
        }
    }

    /**
     * An entity matches on name only. A person matches on name and given name, plus the birth date
     * when one was given, and rows with an empty date also match. The sanction column selects PEP
     * rows (0) or sanction rows (1). A person with a birth date binds three parameters, sname,
     * gname and dob, which is why setString(3) runs only in that case.
     */
    private void deleteOldData(){
        try{
            PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement("DELETE FROM `sanctions` WHERE " +
                    (entity ? "(`name`=? and `is_entity`=1)" : " (name=? and gname=?) " + (dob.isEmpty() ? "" : " and (date_birth=? or date_birth='') ") + " and `is_entity`=0") + " and " +
                            (pep ? " `sanction`=0" : " `sanction`=1"));
            preparedStatement.setString(1, sname);
            if(!entity) {
                preparedStatement.setString(2, gname);
                if (!dob.isEmpty()) {
                    preparedStatement.setString(3, dob);
                }
            }
            preparedStatement.executeUpdate();
        }catch (Exception ex){
            Logger.log(true, ex);
        }
    }
    /**
     * An empty hit list still writes one placeholder row through insertEmpty, so the search is
     * recorded as done with no match.
     */
    private void checkReceivedData(JSONArray jsonArray){
        if (jsonArray.isEmpty()) {
            if (jsonArray.isEmpty()) {
                insertEmpty();
            }
        }
        else {
            if (!jsonArray.isEmpty()) {
                insertNewData(jsonArray);
            }
            else{
                insertEmpty();
            }
        }

        //Updating sanction check date
        List<Pair<String, String>> direct = new ArrayList<>();
        // The next-check column is pep_check for PEP searches and sanc_check for sanction
        // searches, set to six months after now.
        if(pep){
            direct.add(new Pair<>("pep_check", "DATE_ADD(Now(), INTERVAL 6 MONTH)"));
        }
        else{
            direct.add(new Pair<>("sanc_check", "DATE_ADD(Now(), INTERVAL 6 MONTH)"));
        }
        // For an entity, only sanction searches move a date, matched on entity_name; a PEP search
        // on an entity updates no entities row.
        if(entity){
            if(!pep) {
                try {
                    DBHandler.update("entities", List.of(), List.of(new Pair<String, Object>("entity_name=", sname)), 1, direct);
                }catch (SQLException ex){
                    Logger.log(true, ex);
                }
            }
        }
        else{
            List<Pair<String, Object>> wheres = new ArrayList<>();
            wheres.add(new Pair<>("surname=", sname));
            wheres.add(new Pair<>("given_name=", gname));
            wheres.add(new Pair<>("date_birth=", dob));
            try {
                DBHandler.update("persons", List.of(), wheres, 1, direct);
            }catch (SQLException ex){
                Logger.log(true, ex);
            }
        }
    }
    /**
     * Turns each hit into a SancResult, sorts by confidence_score from highest to lowest and
     * inserts at most 10. For example, 15 valid hits store the 10 best; a hit without name or
     * confidence_score is logged and dropped before sorting.
     */
    private void insertNewData(JSONArray jsonArray){
        List<SancResult> resultList = new ArrayList<>();
        for(int i = 0;i < jsonArray.length();i++){
            try {
                JSONObject js = jsonArray.getJSONObject(i);
                SancResult sancResult = new SancResult();
                // The hit's own country is used when present and the searched country is the
                // fallback; a country value that cannot be read as a string gives an empty
                // country.
                String country = this.country;
                try {
                    if(js.has("country")) country = js.getString("country");
                }catch (JSONException ex){
                    country = "";
                }
                String jname = js.getString("name"), main_name;
                String[] all_name;
                // Names come either as bracketed text split on the quote-comma-quote separator or
                // as text split on ';'. The first piece is the main name, e.g. "A;B" gives A, and
                // the full string is kept as j_altname.
                if(jname.startsWith("[")) all_name = jname.split("\",\"");
                else all_name = js.getString("name").split(";");

                main_name = all_name[0];
                sancResult.setCountry(getCountryABB(country));
                sancResult.setScore(js.getDouble("confidence_score"));
                sancResult.setGname(gname);
                sancResult.setName(sname);
                sancResult.setDate_birth(dob);
                sancResult.setJ_name(main_name);
                sancResult.setJ_altname(js.getString("name"));
                sancResult.setResult(js.toString());
                resultList.add(sancResult);
            } catch (JSONException e) {
                Logger.log(true, e);
            }
        }
        resultList.sort((o1, o2) -> {
            if(o1.getScore() > o2.getScore()) return -1;
            if(o1.getScore() < o2.getScore()) return 1;
            return 0;
        });
        int min = Math.min(resultList.size(), 10);
        for(int i = 0;i < min;i++){
            try {
                SancResult result = resultList.get(i);
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("name", result.getName()));
                columns.add(new Pair<>("gname", result.getGname()));
                columns.add(new Pair<>("date_birth", result.getDate_birth()));
                columns.add(new Pair<>("j_name", result.getJ_name()));
                columns.add(new Pair<>("j_altname", result.getJ_altname()));
                columns.add(new Pair<String, Object>("country", result.getCountry()));
                columns.add(new Pair<>("is_entity", entity ? 1 : 0));
                columns.add(new Pair<>("sanction", pep ? 0 : 1));
                columns.add(new Pair<>("j_score", result.getScore()));
                columns.add(new Pair<>("result", result.getResult()));
                DBHandler.insert("sanctions", columns);
            }catch (Exception ex){
                Logger.log(true, ex);
            }
        }
    }
    private void insertEmpty(){
        try {
            List<Pair<String, Object>> columns = new ArrayList<>();
            columns.add(new Pair<>("name", sname));
            columns.add(new Pair<>("gname", gname));
            columns.add(new Pair<>("date_birth", dob));
            columns.add(new Pair<>("j_name", ""));
            columns.add(new Pair<>("j_altname", ""));
            columns.add(new Pair<>("country", country));
            columns.add(new Pair<>("is_entity", entity ? 1 : 0));
            columns.add(new Pair<>("sanction", pep ? 0 : 1));
            columns.add(new Pair<>("result", "{}"));
            DBHandler.insert("sanctions", columns);
        }catch (Exception ex){
            Logger.log(true, ex);
        }
    }

    /**
     * Reduces a country text to a two-letter code where it can, then maps that code to the name
     * held in the DBHandler.name_field column of countries. "X / Y" returns X unchanged, "Name,
     * AB" keeps AB for the lookup, and "Name, Long" returns Long; any other text that is not two
     * letters long is returned as is. An unknown code is returned itself. On any error, such as
     * "Name, " with nothing after the comma, the current text is logged and returned.
     */
    private String getCountryABB(String country){
        try {
            if(country.contains(" / ")) return country.split(" / ")[0];
            else if(country.contains(", ")){
                String parsed = country.split(", ")[1];
                if(parsed.length() != 2) return country.split(", ")[1];
                country = parsed;
            }
            if(country.length() != 2) return country;

            PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement("select "+ DBHandler.name_field +" from countries where stand=? limit 1");
            preparedStatement.setString(1, country);
            ResultSet rs = preparedStatement.executeQuery();
            if(!rs.next()) return country;
            return rs.getString(1);

        }catch (Exception ex){
            Logger.log(true, ex);
            return country;
        }
    }
}
