package elvitia.utility;

import elvitia.lang.LangLoader;
import elvitia.model.Selecter;
import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

/**
 * Imports persons or entities from a CSV file into the local database, updating a matching row
 * when one exists and inserting one otherwise.
 */
public class BulkImporterPE {

    ChoiceBox<String> date_format;

    /**
     * Only the first letter changes; the rest keeps its case. Null or empty input gives "".
     */
    private String capitalize(String word) {
        if (word == null || word.isEmpty()) {
            return "";
        }
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Copies the sample workbooks from the run path to the root folder, then opens that folder.
     */
    private void downloadSampleClient() {
        FileHelper.copier(Container.run_path + File.separator + "persons.xlsx", FileHelper.rootFolder(), "persons.xlsx");
        FileHelper.copier(Container.run_path + File.separator + "entities.xlsx", FileHelper.rootFolder(), "entities.xlsx");
        FileHelper.openFile(FileHelper.rootFolder(), true);
    }

    /**
     * A two-letter value is looked up in the states table by its stand column, and the stored name
     * replaces it if a row is found. A database error is rethrown unchecked, and the row loop's
     * catch handles it.
     */
    private String findState(String state) {
        if (state.length() == 2) {
            try {
                ResultSet rs = DBHandler.select("states", List.of(DBHandler.name_field), new Selecter().whereAnd(List.of(new WhereSQL("stand=", state))).limit(1));
                if (rs.next()) {
                    state = rs.getString(1);
                }
                rs.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return capitalize(state);
    }

    /**
     * Trims, capitalises and maps a few aliases, ignoring case, so "usa" becomes "United States".
     * Empty input is returned as is. Null input is logged and gives "".
     */
    private String formatCountry(String country) {
        try {
            if (!country.isEmpty()) {
                country = country.trim();
                country = capitalize(country);
                if (country.equalsIgnoreCase("Usa")) {
                    country = "United States";
                } else if (country.equalsIgnoreCase("Iran")) {
                    country = "Iran (Islamic Republic of)";
                } else if (country.equalsIgnoreCase("CAN")) {
                    country = "Canada";
                }
            }
            return country;
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * Rebuilds a date as yyyy-MM-dd using the part order chosen in date_format. With index 0,
     * "1/5/25" becomes "2025-01-05"; with index 2, "30/01/2025" becomes "2025-01-30". Indexes 1
     * and 3 are year-first. Input that does not split into three parts is returned unchanged.
     */
    private String formatDate(String date) {
        try {
            if (date.isEmpty()) {
                return date;
            }
            String[] dates;
            // The "/" separator takes priority; otherwise "-" is used.
            if (date.contains("/")) {
                dates = date.split("/");
            } else {
                dates = date.split("-");
            }
            if (dates.length != 3) {
                return date;
            }

            String year = "";
            String month = "";
            String day = "";
            switch (date_format.getSelectionModel().getSelectedIndex()) {
                case 0 -> {
                    month = dates[0];
                    day = dates[1];
                    year = dates[2];
                }
                case 2 -> {
                    day = dates[0];
                    month = dates[1];
                    year = dates[2];
                }
                default -> {
                    year = dates[0];
                    month = dates[1];
                    day = dates[2];
                }
            }

            if (month.length() == 1) {
                month = "0" + month;
            }
            if (day.length() == 1) {
                day = "0" + day;
            }
            // A two-digit year is always placed in the 2000s.
            if (year.length() == 2) {
                year = "20" + year;
            }

            return year + "-" + month + "-" + day;
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return "";
    }

    /**
     * The date six months ahead. If that month is shorter, plusMonths clamps the day to its last
     * day.
     */
    private String getNextCheck() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime result = LocalDateTime.now().plusMonths(6);
        return result.format(formatter);
    }

    private void importFile(boolean isPerson) {
        FileChooser fileChooser = new FileChooser();
        // The file dialog blocks until it is closed; only the import itself runs in the
        // background.
        fileChooser.setInitialDirectory(FileHelper.recent_file);
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Text Files", "*.csv");
        fileChooser.getExtensionFilters().add(filter);
        File chosenFile = fileChooser.showOpenDialog(null);
        if (chosenFile != null) {
            if (isPerson) {
                insertPerson(chosenFile);
            } else {
                insertEntity(chosenFile);
            }
        }
    }

    private void insertEntity(File file) {
        Container.controller.showWait();
        // File reading and database work run on a virtual thread; every UI change afterwards goes
        // through Platform.runLater.
        Thread.startVirtualThread(() -> {

            // Starts at -1 so the first line of the file is always discarded. After that it counts
            // rows that were updated or inserted.
            int idx = -1;
            StringBuilder builder = new StringBuilder();
            String line;
            try ( BufferedReader br = new BufferedReader(new FileReader(file))) {
                String[] titles = new String[1];
                boolean has_column = false;
                while ((line = br.readLine()) != null) {
                    if (idx == -1) {
                        idx++;
                        continue;
                    }
                    String[] values = parseCSV(line);
                    // Lines with a single field, such as blank lines, are ignored. The first line
                    // with more than one field becomes the header, and its cells are used as
                    // database column names exactly as written.
                    if (values.length > 1) {
                        if (!has_column) {
                            titles = values;
                            has_column = true;
                            continue;
                        }
                        if (values[0].trim().isEmpty()) {
                            continue;
                        }

                        // If a row has too few cells, the out-of-range index is caught here.
                        // Fields before that index are already reformatted, and the rest stay raw.
                        try {
                            values[6] = formatCountry(values[6]);
                            values[7] = capitalize(values[7]);
                            values[16] = formatCountry(values[16]);
                            values[20] = formatCountry(values[20]);
                            values[18] = capitalize(values[18]);
                            values[21] = capitalize(values[21]);
                        } catch (Exception e) {
                            Logger.log(false, e);
                        }

                        List<Pair<String, Object>> columns = new ArrayList<>();
                        for (int i = 0; i < titles.length; i++) {
                            // Empty or missing cells are left out, so an update never blanks a
                            // value that is already stored.
                            if (i < values.length && values[i] != null && titles[i] != null && !values[i].trim().isEmpty() && !titles[i].trim().isEmpty()) {
                                columns.add(new Pair<>(titles[i], values[i]));
                            }
                        }

                        try {
                            List<Pair<String, Object>> wheres1 = new ArrayList<>();
                            // The first column is the match key. Any row affected counts as done,
                            // so the insert is skipped.
                            wheres1.add(new Pair<>(titles[0] + "=", values[0]));
                            if (DBHandler.update("entities", columns, wheres1, 1, null) != 0) {
                                idx++;
                                continue;
                            }
                            // Default columns for insertion
                            columns.add(new Pair<>("user_id", ProfileHelper.myID));
                            columns.add(new Pair<>("next_check", getNextCheck()));

                            DBHandler.insert("entities", columns);
                            idx++;
                        } catch (SQLException e) {
                            Logger.log(true, e);
                            // A failed row is collected and shown to the user as its original CSV
                            // line; later rows are still processed.
                            builder.append(line).append("\n");
                        }
                    }
                }

            } catch (IOException e) {
                // A read error ends the loop early, but the wait dialog is still dismissed below.
                Logger.log(true, e);
            }

            int finalIdx = idx;
            Platform.runLater(() -> {
                Container.controller.dismissWait();
                Container.controller.refreshEntity();
                if (!builder.isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[600] + "\n" + builder);
                }
                if (finalIdx > 0) {
                    Container.controller.showSnack("Inserted/Updated " + finalIdx + " entities");
                }

            });
        });
    }

    private void insertPerson(File file) {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {

            int idx = -1;
            StringBuilder builder = new StringBuilder();
            String line;
            try ( BufferedReader br = new BufferedReader(new FileReader(file))) {
                String[] titles = new String[1];
                boolean has_column = false;
                while ((line = br.readLine()) != null) {
                    if (idx == -1) {
                        idx++;
                        continue;
                    }
                    String[] values = parseCSV(line);
                    if (values.length > 1) {
                        if (!has_column) {
                            titles = values;
                            has_column = true;
                            continue;
                        }
                        // A person needs both of the first two columns; they form the base of
                        // every match.
                        if (values[0].trim().isEmpty() || values[1].trim().isEmpty()) {
                            continue;
                        }

                        try {
                            values[9] = formatCountry(values[9]);
                            values[10] = findState(values[10]);
                            values[16] = formatCountry(values[16]);
                            values[22] = formatCountry(values[22]);

                            // Column 15 is normalised before the match below, so a stored
                            // yyyy-MM-dd value can match input written in another format.
                            values[15] = formatDate(values[15]);
                            values[21] = formatDate(values[21]);
                            values[22] = formatDate(values[22]);
                            values[23] = findState(values[23]);
                        } catch (Exception e) {
                            Logger.log(false, e);
                        }
                        List<Pair<String, Object>> columns = new ArrayList<>();
                        for (int i = 0; i < titles.length; i++) {
                            if (i < values.length && !values[i].trim().isEmpty()) {
                                columns.add(new Pair<>(titles[i], values[i]));
                            }
                        }

                        try {
                            // Matches are tried from most to least specific: first two columns
                            // plus column 13, then plus column 15, then the first two alone. The
                            // first update that affects a row ends the attempt.
                            if (13 < values.length && !values[13].trim().isEmpty()) {
                                List<Pair<String, Object>> wheres1 = new ArrayList<>();
                                wheres1.add(new Pair<>(titles[0] + "=", values[0]));
                                wheres1.add(new Pair<>(titles[1] + "=", values[1]));
                                wheres1.add(new Pair<>(titles[13] + "=", values[13]));

                                if (DBHandler.update("persons", columns, wheres1, 1, null) != 0) {
                                    idx++;
                                    continue;
                                }
                            }
                            if (15 < values.length && !values[15].trim().isEmpty()) {
                                List<Pair<String, Object>> wheres2 = new ArrayList<>();
                                wheres2.add(new Pair<>(titles[0] + "=", values[0]));
                                wheres2.add(new Pair<>(titles[1] + "=", values[1]));
                                wheres2.add(new Pair<>(titles[15] + "=", values[15]));

                                if (DBHandler.update("persons", columns, wheres2, 1, null) != 0) {
                                    idx++;
                                    continue;
                                }
                            }
                            List<Pair<String, Object>> wheres2 = new ArrayList<>();
                            wheres2.add(new Pair<>(titles[0] + "=", values[0]));
                            wheres2.add(new Pair<>(titles[1] + "=", values[1]));

                            if (DBHandler.update("persons", columns, wheres2, 1, null) != 0) {
                                idx++;
                                continue;
                            }

                            // Default columns for insertion
                            columns.add(new Pair<>("user_id", ProfileHelper.myID));
                            columns.add(new Pair<>("next_check", getNextCheck()));

                            DBHandler.insert("persons", columns);
                            idx++;
                        } catch (SQLException e) {
                            Logger.log(true, e);
                            builder.append(line).append("\n");
                        }
                    }
                }

            } catch (IOException e) {
                Logger.log(true, e);
            }

            int finalIdx = idx;
            Platform.runLater(() -> {
                Container.controller.dismissWait();
                Container.controller.refreshPerson();
                if (!builder.isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[600] + "\n" + builder);
                }
                if (finalIdx > 0) {
                    Container.controller.showSnack("Inserted/Updated " + finalIdx + " persons");
                }

            });
        });
    }

    /**
     * Splits on commas outside double quotes. A doubled quote toggles the state twice, so it stays
     * inside the field. For example, 1,"Smith, J",x gives three fields. A trailing comma yields a
     * final empty field.
     */
    private String[] parseCSV(String line) {
        List<String> result = new ArrayList<>();
        int start = 0;
        boolean insideQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char currentChar = line.charAt(i);

            if (currentChar == '\"') {
                insideQuotes = !insideQuotes;
            } else if (currentChar == ',' && !insideQuotes) {
                result.add(unquote(line.substring(start, i).trim()));
                start = i + 1;
            }
        }

        // Add the last token
        result.add(unquote(line.substring(start).trim()));

        return result.toArray(new String[0]);
    }

    /**
     * Outer quotes are removed only when both are present. Inner doubled quotes collapse, so
     * "a""b" becomes a"b.
     */
    static String unquote(String token) {
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            return token.substring(1, token.length() - 1).replace("\"\"", "\"");
        }
        return token;
    }

    public void showClient(boolean isPerson) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);
        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_client_import.fxml");
            vBox.getStylesheets().add(ProfileHelper.getStyle());

            vBox.lookup("#importt").setOnMouseClicked(event -> {
                importFile(isPerson);
                stage.close();
            });
            vBox.lookup("#download").setOnMouseClicked(event -> {
                downloadSampleClient();
                stage.close();
            });

            // formatDate reads this box, so it must be set before any import starts.
            date_format = (ChoiceBox<String>) vBox.lookup("#date_format");
            // The item order must match the indexes in formatDate's switch. Index 0 is selected by
            // default, so month-first is assumed unless changed.
            String[] columns_b = {"01/30/2025", "2025-01-30", "30/01/2025", "2025/01/30"};
            date_format.setItems(FXCollections.observableArrayList(columns_b));
            date_format.getSelectionModel().select(0);

            StackPane nav_close = (StackPane) vBox.lookup("#nav_close");
            nav_close.setOnMouseEntered((MouseEvent event) -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> {
                stage.close();
            });

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();

        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

}
