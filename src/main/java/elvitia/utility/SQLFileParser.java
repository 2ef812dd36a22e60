/*
 * Reads SQL dump text and turns each INSERT statement into rows for Forms, and loads three rule
 * tables from ';;'-separated text files into Rules. parseSQLFile reads the whole file and matches
 * each INSERT with one regex. It then splits the value tuples and strips the quotes from each
 * field, building a map from table name to a list of column-to-value maps that it passes to
 * Forms.setTableData. Each loadRules method replaces one Rules map and fills it line by line.
 */
package elvitia.utility;

import elvitia.model.APIRule;
import elvitia.report_utilities.Forms;
import elvitia.statics.Logger;
import elvitia.statics.Rules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLFileParser {

    // Store table data
    Map<String, List<Map<String, String>>> tableData;

    public void parseSQLFile(String filePath) throws IOException {
        // The map is reset before the existence check, so a missing file leaves it empty and Forms
        // keeps its earlier table data, because setTableData is not reached.
        tableData = new HashMap<>();
        StringBuilder sqlContent = new StringBuilder();
        File f = new File(filePath);
        if(!f.exists()) {
            System.out.println("Unable to find resource files. Please restart the application.");
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sqlContent.append(line).append("\n");
            }
        }

        // Group 1 is the table name up to whitespace, group 2 is the column list inside the first
        // parentheses, and group 3 is everything after VALUES up to the next semicolon; DOTALL
        // lets a statement span lines.
        Pattern pattern = Pattern.compile("INSERT INTO (\\S+)\\s*\\(([^)]+)\\)\\s*VALUES\\s*([^;]+);", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sqlContent.toString());

        while (matcher.find()) {
            String tableName = matcher.group(1);
            String[] columnNames = matcher.group(2).replace(" ", "").split(",");
            // A same-line "),(" is first turned into a line break so both layouts split the same
            // way, e.g. "(1, 'x'),(2, NULL)" and the two-line form both give one piece per tuple.
            String[] values = matcher.group(3).replace("),(", ")\n(").split("\n"); // Assumes "),(" occurs between unique sets of values

            tableData.putIfAbsent(tableName, new ArrayList<>());

            // Parse each set of values
            for (String valueSet : values) {
                // Strips the outer parentheses; the ")," case covers a tuple that kept its comma
                // at the end of its line, so "(1, 'x')," becomes "1, 'x'".
                if(valueSet.startsWith("(")) valueSet = valueSet.substring(1);
                if(valueSet.endsWith(")")) valueSet = valueSet.substring(0, valueSet.length() - 1);
                if(valueSet.endsWith("),")) valueSet = valueSet.substring(0, valueSet.length() - 2);
                valueSet = valueSet.trim();
                // Splits only on a comma and space followed by a quote, a digit or NULL, so a
                // comma inside quoted text such as 'a, b' stays in one field; "1, 'x'" gives ["1",
                // "'x'"].
                String[] valueArray = valueSet.split(", (?='|[0-9]|NULL)");
                // A tuple whose field count differs from the column count is printed and skipped
                // rather than stored in part.
                if (columnNames.length != valueArray.length) {
                    System.out.println("Column count does not match value count");
                    System.out.println(valueSet);
                    continue;
                }

                Map<String, String> rowData = new HashMap<>();
                for (int i = 0; i < columnNames.length; i++) {
                    try{
                        if (valueArray[i].equals("NULL")) {
                            rowData.put(columnNames[i], null);
                        } else {
                            // Remove quotes from string values
                            String value = valueArray[i].replace("\\'", "'").trim();
                            // Escaped quotes are unescaped first, then one leading and one
                            // trailing quote are cut, so 'O\'Neil' becomes O'Neil.
                            if(value.startsWith("'")) value = value.substring(1);
                            if(value.endsWith("'")) value = value.substring(0, value.length() - 1);
                            if(value.endsWith("',")) value = value.substring(0, value.length() - 2);
                            rowData.put(columnNames[i], value);
                        }
                    }catch (Exception ex){
                        Logger.log(true, ex);
                    }
                }
                tableData.get(tableName).add(rowData);
            }
        }
        Forms.setTableData(tableData);
    }

    public void makeSubj(){
        for(int i = 1; i <= 10; i++){
            Forms.fetchFormSubj(new ArrayList<>(), i);
        }
    }

    /**
     * Each line is split on ';;': field 1 is the question, field 2 must be an integer code used as
     * the key, and the last field is the message, so "x;;Q;;12;;M" maps 12 to (Q, M). A line with
     * fewer than three fields or a non-numeric code is logged and skipped, and a repeated code
     * replaces the earlier rule.
     */
    public void loadRulesLCTR(String filePath) throws IOException{
        // The map is replaced before the file is opened, so if opening fails the IOException
        // propagates and the map stays empty; the two loaders below behave the same way for their
        // own maps.
        Rules.lctr_rules = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";;");

                try {
                    int code = Integer.parseInt(parts[2]);
                    String question = parts[1];
                    String message = parts[parts.length - 1];
                    Rules.lctr_rules.put(code, new APIRule(question, message));
                }catch (Exception ex){
                    Logger.log(true, ex);
                }
            }
        }
    }

    public void loadRulesEFTR(String filePath) throws IOException{
        Rules.eftr_rules = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";;");

                try {
                    int code = Integer.parseInt(parts[2]);
                    String question = parts[1];
                    String message = parts[parts.length - 1];
                    Rules.eftr_rules.put(code, new APIRule(question, message));
                }catch (Exception ex){
                    Logger.log(true, ex);
                }
            }
        }
    }

    public void loadRulesSTR(String filePath) throws IOException{
        Rules.str_rules = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";;");

                try {
                    int code = Integer.parseInt(parts[2]);
                    String question = parts[1];
                    String message = parts[parts.length - 1];
                    Rules.str_rules.put(code, new APIRule(question, message));
                }catch (Exception ex){
                    Logger.log(true, ex);
                }
            }
        }
    }
}
