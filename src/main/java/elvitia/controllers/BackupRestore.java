/*
 * Builds a JavaFX screen that backs up database tables and data folders into a timestamped zip,
 * restores from such a zip, from one CSV file or from pasted lines, lists earlier backups and
 * browses backups kept in Google Drive. A backup runs on a virtual thread: the database exports
 * each table as a ';'-separated CSV, the CSVs and data folders are zipped, the zip is optionally
 * uploaded, and then it is recorded in the backups table and added to the history list. A restore
 * unzips into a sibling folder, then copies folders back under the elvitia folder in the user's
 * home, or truncates and reloads tables through splitFields and restoreOneLine, or both. The FX
 * thread and worker threads share res_all_path, progressUI, restore_failed and wait_stage, and
 * res_all_path must name the zip before restoreSwitch runs. The zip name ends in _1, _2 or _3 for
 * tables, files or both, and that suffix decides which restore choices are offered.
 */
package elvitia.controllers;

import elvitia.google.GoogleDrive;
import elvitia.google.ZipUtility;
import elvitia.lang.LangLoader;
import elvitia.model.ProgressUI;
import elvitia.model.ZipModel;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

/**
 * The constructor sets up the backup, restore, import and history sections from one FXML layout,
 * and every lookup by id assumes the ids in that layout.
 */
public class BackupRestore extends VBox {

    Parent parent;
    VBox backup_cont, log_cont;
    TextField backup_path, restore_path;
    TextArea restore_lines;
    Stage wait_stage;
    ChoiceBox<String> res_tables;
    /**
     * Holds the path of the zip chosen for restore. restoreSwitch later rewrites it to the
     * extraction folder, and copyRestore relies on that folder prefix to map extracted files back
     * under the home folder.
     */
    String res_all_path;
    /**
     * Holds the 21 table names that are exported and accepted on restore. restoreTable,
     * restoreTables and selectFile ignore any name outside this list, and the restore choice box
     * shows them in this order.
     */
    String[] tables;
    /**
     * Holds the CSV chosen for a single-table restore. While it is non-null, the restore OK button
     * goes through the warning dialog to restoreTable.
     */
    File selected_restore_table;
    GoogleDrive googleDrive;
    /**
     * Holds the labels and cancel flag of the current wait dialog. showWait replaces it, and
     * worker threads poll getCancel on it between steps.
     */
    ProgressUI progressUI;
    /**
     * Set when the user leaves through the back button, so that an authentication failure arriving
     * later does not open a login dialog over another screen.
     */
    boolean finished = false;
    /**
     * Cleared at the start of each restore and set by restoreTable on any failure. The success
     * message is shown only while it stays false.
     */
    boolean restore_failed = false;

    public BackupRestore() {
        try {
            // If the layout fails to load, the constructor returns with every control field still
            // null.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_backup.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }

        // Most controls live inside this scroll pane's content, so the later lookups for the
        // backup, restore and import ids search backup_cont rather than parent.
        backup_cont = (VBox) ((ScrollPane) parent.lookup("#back_cont")).getContent();

        // makeRestoreUI copies this array into the choice box, so it must be assigned before the
        // make calls below.
        tables = new String[]{
                "answers", "backups", "converse", "entities", "history", "messages",
                "pc", "pc_answers", "persons", "proloss", "reports", "report_pages",
                "risks", "risk_answers",  "sanctions", "socials", "subjs", "subj_answers",
                "userinformations", "users", "user_logs"};

        makeBackupUI();
        makeRestoreUI();
        makeImportUI();
        makeHistoryUI();

        HBox back_butt = (HBox) parent.lookup("#back_butt");
        // finished is set before navigating away, so any pending authentication callback sees it
        // and does nothing.
        back_butt.setOnMouseClicked(event -> {
            finished = true;
            Container.controller.backController();
        });
        back_butt.setOnMouseEntered(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        // Clearing the style classes before adding the blue one removes the white class that the
        // hover handler added.
        back_butt.setOnMouseExited(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));
            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });

    }

    /**
     * Uses 1024-based units with two decimals in the profile locale. Sizes of at least 1 GiB print
     * in GB, and sizes above 100 KiB print in MB, so 153600 bytes gives "0.15 MB" and 50000 bytes
     * gives "48.83 KB".
     */
    public static String getShorterSize(long size) {
        if (size >= 1024 * 1024 * 1024) {
            return String.format(ProfileHelper.locale, "%.2f", size / (1024 * 1024 * 1024.0f)) + " GB";
        } else if (size > 100 * 1024) {
            return String.format(ProfileHelper.locale, "%.2f", size / (1024 * 1024.0f)) + " MB";
        }
        return String.format(ProfileHelper.locale, "%.2f", size / (1024.0f)) + " KB";
    }
    /**
     * Walks the tree recursively and copies each file into the matching subfolder under the
     * elvitia folder in the user's home. The target is found by replacing the res_all_path prefix
     * of the file's parent path, so res_all_path must already be the extraction folder.
     */
    private void copyRestore(File root) {
        if (root.exists() && root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        copyRestore(file);
                    } else {
                        FileHelper.copier(file.getPath(), file.getParent().replace(res_all_path, System.getProperty("user.home") + File.separator + "elvitia" + File.separator), file.getName());
                    }
                }
            }
        }
    }

    /**
     * Checks the input, then starts a backup. Nothing happens when the path is empty or neither
     * the database nor the files box is ticked.
     */
    private void checkCreatingBackup() {
        if (backup_path.getText().isEmpty())
            return;

        CheckBox check_db = (CheckBox) backup_cont.lookup("#back_db"), check_file = (CheckBox) backup_cont.lookup("#back_files"), check_gdrive = (CheckBox) backup_cont.lookup("#back_gd");
        if (!check_db.isSelected() && !check_file.isSelected())
            return;

        // A database backup is refused with a message when the path contains "Users" but not
        // "Users\Public". Other paths and file-only backups go through.
        if (check_db.isSelected() && backup_path.getText().contains("Users") && !backup_path.getText().contains("Users\\Public")) {
            Container.controller.showSnack(LangLoader.texts[471]);
            return;
        }
        // Google sign-in runs on a virtual thread, and control returns to the FX thread with
        // runLater. On failure the login dialog gets action 1, so its retry button runs this whole
        // check again.
        if (check_gdrive.isSelected())
            Thread.startVirtualThread(() -> {
                if (!authenticateGoogle()) {
                    Platform.runLater(() -> showAuthenticateFailed(1));
                    return;
                }
                Platform.runLater(() -> createBack(check_db, check_file, check_gdrive));
            });
        else
            createBack(check_db, check_file, check_gdrive);

    }

    /**
     * Shows the wait dialog, makes a timestamped working folder, then does the export, zip,
     * optional upload and record steps on a virtual thread. Each failed step closes the dialog and
     * stops the later steps.
     */
    private void createBack(CheckBox check_db, CheckBox check_file, CheckBox check_gdrive) {
        progressUI = showWait();

        // convertDateName parses this same pattern back out of zip names listed from Drive.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
        LocalDateTime now_date = LocalDateTime.now();
        String now = dtf.format(now_date);

        File rootFolder = new File(backup_path.getText() + File.separator + now);
        if (!(rootFolder.exists() || rootFolder.mkdirs())) {
            Container.controller.showSnack(LangLoader.texts[327]);
            dismissWait();
            return;
        }

        // Encodes the contents as 1 for tables only, 2 for files only and 3 for both.
        // restoreFolder and processGDFiles read this number back from the zip name.
        int selection = 0;
        if (check_db.isSelected())
            selection += 1;
        if (check_file.isSelected())
            selection += 2;

        int finalSelection = selection;
        Thread.startVirtualThread(() -> {
            ZipUtility zipUtility = new ZipUtility();
            // The zip sits beside the working folder and is named "<timestamp>_<selection>.zip",
            // for example "<timestamp>_3.zip" when both boxes are ticked.
            String zipPath = rootFolder.getPath() + "_" + finalSelection + ".zip";
            List<ZipModel> directories = new ArrayList<>();

            if (check_db.isSelected()) {
                // When the export fails or is cancelled, the method only closes the wait dialog,
                // because createBackupDB has already shown any message.
                if (!createBackupDB(rootFolder.getPath())) {
                    //Error
                    Platform.runLater(this::dismissWait);
                    return;
                }

                // The third argument is the working folder's absolute path length plus one
                // separator character.
                directories.add(new ZipModel("Tables", rootFolder, rootFolder.getAbsolutePath().length() + 1));
            }


            // The five data folders under FileHelper.rootFolder() are zipped only when the files
            // box is ticked.
            if (check_file.isSelected()) {
                int length = FileHelper.rootFolder().length();
                directories.add(new ZipModel("Document", new File(FileHelper.rootFolder() + "Document"), length));
                directories.add(new ZipModel("IDCard", new File(FileHelper.rootFolder() + "IDCard"), length));
                directories.add(new ZipModel("History", new File(FileHelper.rootFolder() + "History"), length));
                directories.add(new ZipModel("Logo", new File(FileHelper.rootFolder() + "Logo"), length));
                directories.add(new ZipModel("Recycler", new File(FileHelper.rootFolder() + "Recycler"), length));
            }

            boolean zipped = zipUtility.zipDirectory(directories, zipPath, progressUI);
            // The working folder with the CSVs is deleted whether or not zipping succeeded, so
            // only the zip remains.
            FileHelper.deleteFolder(rootFolder);
            if (!zipped) {
                Container.controller.showSnack(LangLoader.texts[642]);
                Platform.runLater(this::dismissWait);
                return;
            }

            if (check_gdrive.isSelected()) {
                File zipFile = new File(zipPath);
                boolean succeed = googleDrive.uploadFile(zipFile, progressUI);
                // A failed upload is reported and stops the method only when the user has not
                // cancelled. After a cancel, the method goes on to record the local zip.
                if (!succeed && !progressUI.getCancel()) {
                    Platform.runLater(() -> {
                        Container.controller.showSnack(LangLoader.texts[643]);
                        dismissWait();
                    });
                    return;
                }
            }

            try {
                // created_at stores the same timestamp string used in the zip name, and getLogs
                // reads this row back to fill the history list.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `backups`(`path`, `have_db`, `have_file`, `created_at`) VALUES (?, ?, ?, ?)");
                statement.setString(1, zipPath);
                statement.setInt(2, check_db.isSelected() ? 1 : 0);
                statement.setInt(3, check_file.isSelected() ? 1 : 0);
                statement.setString(4, now);
                statement.executeUpdate();

            } catch (Exception e) {
                Logger.log(true, e);
            }

            ProfileHelper.setBackupPath(backup_path.getText());
            ProfileHelper.setBackupDays();

            Platform.runLater(() -> {
                // Passing true inserts the new row above the older entries, which getLogs
                // appended.
                makeLogsUI(check_db.isSelected(), check_file.isSelected(), zipPath, Container.getFullNOW(), true);
                dismissWait();

                Container.controller.refreshHome(3);
                Container.controller.showSnack(LangLoader.texts[472]);
            });
        });

    }

    /**
     * Exports each table in order into the given folder and updates the "n/total" progress label.
     * Returns false at the first failure or when cancel is seen between tables.
     */
    private boolean createBackupDB(String dir_path) {
        Platform.runLater(() -> progressUI.getSection().setText("Database"));
        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            if (progressUI.getCancel())
                return false;

            // restoreTables and showRestoreWarning parse the number after "--V" back out of this
            // suffix.
            String version = "--V1.csv";
            try {
                // Backslashes are doubled and single quotes escaped so that the path survives
                // inside the SQL string literal, for example C:\b becomes C:\\b. The database
                // server writes the file itself, using the ';', double-quote and backslash-escape
                // format that splitFields reads back.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT * INTO OUTFILE '" + (dir_path + File.separator + table + version).replace("\\", "\\\\").replace("'", "\\'") + "' FIELDS TERMINATED BY ';' OPTIONALLY ENCLOSED BY '\"' LINES TERMINATED BY '\\n' FROM " + table + ";");
                statement.executeQuery();

                // i + 1 is copied into a final local because the lambda cannot capture the loop
                // variable. After the third table the label shows "3/21".
                final int finalI = i + 1;
                Platform.runLater(() -> progressUI.getPercent().setText(finalI + "/" + tables.length));

            } catch (Exception e) {
                // An error message containing "Errcode: 13" gets the same text shown for a refused
                // backup path. Any other error gets a generic export message.
                if (e.getLocalizedMessage().contains("Errcode: 13")) {
                    Container.controller.showSnack(LangLoader.texts[471]);
                } else
                    Container.controller.showSnack(LangLoader.texts[326]);

                Logger.log(true, e);
                return false;
            }
        }
        return true;
    }

    /**
     * The null check makes a second call harmless, for example after the cancel button has already
     * closed the dialog and cleared the field.
     */
    private void dismissWait() {
        if (wait_stage != null) {
            wait_stage.close();
            wait_stage = null;
        }
    }

    /**
     * Loads the 50 newest backup rows by id, newest first, and appends them in that order so the
     * newest stays on top.
     */
    private void getLogs() {
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select `path`, `have_db`, `have_file`, `created_at` from `backups` where 1 ORDER BY id desc limit 50");
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                makeLogsUI(rs.getInt("have_db") == 1, rs.getInt("have_file") == 1, rs.getString("path"), rs.getString("created_at"), false);
            }

        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    private void makeBackupUI() {
        backup_path = (TextField) backup_cont.lookup("#back_path");
        backup_path.setText(ProfileHelper.getBackupPath());
        backup_cont.lookup("#back_change").setOnMouseClicked(event -> {
            // The chooser always opens at the user's home, not at the current backup path.
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setInitialDirectory(new File(System.getProperty("user.home")));
            File selectedDirectory = directoryChooser.showDialog(Container.stage);
            if (selectedDirectory != null) {
                backup_path.setText(selectedDirectory.getPath());
            }
        });
        backup_cont.lookup("#back_ok").setOnMouseClicked(event -> checkCreatingBackup());
    }

    /**
     * Sets the Drive browser and restore-from-zip buttons, then fills the history list from the
     * backups table.
     */
    private void makeHistoryUI() {
        parent.lookup("#gdrive").setOnMouseClicked(event -> showGDrive());
        parent.lookup("#rfolder").setOnMouseClicked(event -> restoreFolder());

        log_cont = (VBox) ((ScrollPane) parent.lookup("#log_cont")).getContent();
        getLogs();
    }

    /**
     * Both date pickers use yyyy-MM-dd. The OK button opens a browser on a report listing for that
     * date range and the ticked report types.
     */
    private void makeImportUI() {
        DatePicker dp_start = (DatePicker) backup_cont.lookup("#imf_start"), dp_end = (DatePicker) backup_cont.lookup("#imf_end");
        dp_start.setConverter(new StringConverter<LocalDate>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });
        dp_end.setConverter(new StringConverter<LocalDate>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });

        // Parses the editor text again so that a typed but uncommitted date becomes the value. An
        // unparsable date shows a message and stops.
        backup_cont.lookup("#imf_ok").setOnMouseClicked(event -> {
            try {
                dp_start.setValue(dp_start.getConverter().fromString(dp_start.getEditor().getText()));
            } catch (Exception e) {
                Container.controller.showSnack(LangLoader.texts[284]);
                return;
            }
            try {
                dp_end.setValue(dp_end.getConverter().fromString(dp_end.getEditor().getText()));
            } catch (Exception e) {
                Container.controller.showSnack(LangLoader.texts[284]);
                return;
            }

            LocalDate start = dp_start.getValue();
            // A missing start or end date ends the handler without any message.
            if (start == null)
                return;

            LocalDate end = dp_end.getValue();
            if (end == null)
                return;

            // This message appears as soon as both dates are set, before the type boxes are
            // checked.
            Container.controller.showSnack(LangLoader.texts[422]);

            CheckBox efti = (CheckBox) backup_cont.lookup("#imf_1"), efto = (CheckBox) backup_cont.lookup("#imf_2"), lctr = (CheckBox) backup_cont.lookup("#imf_3"), str = (CheckBox) backup_cont.lookup("#imf_4");
            if (!efti.isSelected() && !efto.isSelected() && !lctr.isSelected() && !str.isSelected()) {
                return;
            }

            // Joins the ticked types with commas and trims the trailing comma, so ticking the
            // first and fourth boxes gives "types=efti,str". At least one box is ticked here, so
            // the list is never empty.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            StringBuilder builder = new StringBuilder();
            builder.append("https://www6.fintrac-canafe.gc.ca/f2r/secure/reports-management/reports-submitted-to-fintrac/after=");
            builder.append(start.format(dtf)).append("&before=").append(end.format(dtf)).append("&limit=3&mode=production&org=0&sort=externalReportNumber&source=incomplete");
            builder.append("&types=").append(efti.isSelected() ? "efti," : "").append(efto.isSelected() ? "efto," : "").append(lctr.isSelected() ? "lctr," : "").append(str.isSelected() ? "str," : "");
            if (builder.charAt(builder.length() - 1) == ',') {
                builder.deleteCharAt(builder.length() - 1);
            }
            builder.append("/");
            try {
                // ProfileHelper.OS picks the launcher: 0 uses x-www-browser, 1 uses the AWT
                // Desktop browser, and any other value uses the open command.
                if (ProfileHelper.OS == 0) {
                    new ProcessBuilder("x-www-browser", builder.toString()).start();
                } else if (ProfileHelper.OS == 1) {
                    Desktop.getDesktop().browse(new URI(builder.toString()));
                } else {
                    new ProcessBuilder("open", builder.toString()).start();
                }
            } catch (Exception e) {
                Logger.log(false, e);
            }
        });
    }

    /**
     * Builds one history row. Child 0 marks files and child 1 marks the database and is hidden
     * when absent, children 2 and 3 show path and time, child 4 restores and child 5 opens the
     * zip.
     */
    private void makeLogsUI(boolean have_db, boolean have_file, String path, String now, boolean first) {
        try {
            HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_backup.fxml");
            if (!have_db)
                pane.getChildren().get(1).setVisible(false);
            if (!have_file)
                pane.getChildren().get(0).setVisible(false);
            ((Label) pane.getChildren().get(2)).setText(path);
            ((Label) pane.getChildren().get(3)).setText(now);
            // A zip with both parts offers the choice dialog, a tables-only zip goes to the
            // warning for a table restore, and a files-only zip restores at once with type 1.
            pane.getChildren().get(4).setOnMouseClicked(event -> {
                res_all_path = path;
                if (have_db) {
                    if (have_file)
                        showRestoreStage();
                    else
                        showRestoreWarning(true, false);
                } else
                    restoreSwitch(1);
            });
            pane.getChildren().get(5).setOnMouseClicked(event -> {
                if (!FileHelper.openFile(path, false)) {
                    Container.controller.showSnack(LangLoader.texts[628]);
                }
            });
            // Rows at an even index get the stripe colour for the current theme, so rows alternate
            // by position at the time they are added.
            if (log_cont.getChildren().size() % 2 == 0) {
                pane.setStyle(pane.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
            }

            // A new backup row goes in at index 2, which keeps the first two children in place.
            if (first) {
                log_cont.getChildren().add(2, pane);
            } else
                log_cont.getChildren().add(pane);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Offers three restore choices for a zip with both parts: files restore at once, while tables
     * or everything first go through the warning dialog.
     */
    private void showRestoreStage() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_restore.fxml");

            vBox.getStylesheets().add(ProfileHelper.getStyle());
            vBox.lookup("#butt_cancel").setOnMouseClicked(event2 -> stage.close());
            vBox.lookup("#butt_file").setOnMouseClicked(event2 -> {
                stage.close();
                restoreSwitch(1);
            });
            vBox.lookup("#butt_db").setOnMouseClicked(event2 -> {
                stage.close();
                showRestoreWarning(true, false);
            });
            vBox.lookup("#butt_all").setOnMouseClicked(event2 -> {
                stage.close();
                showRestoreWarning(true, true);
            });

            Scene scene = new Scene(vBox);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    private void makeRestoreUI() {
        // The cast is unchecked, and the list only works if the layout's #res_tables node is a
        // ChoiceBox of strings.
        res_tables = (ChoiceBox<String>) backup_cont.lookup("#res_tables");
        ObservableList<String> list = FXCollections.observableArrayList(tables);
        res_tables.setItems(list);

        restore_path = (TextField) backup_cont.lookup("#res_path");
        restore_lines = (TextArea) backup_cont.lookup("#res_area");
        backup_cont.lookup("#res_change").setOnMouseClicked(event -> selectFile());
        // A chosen CSV file opens the warning dialog. Separately, text in the paste area is
        // inserted line by line into the selected table without truncating it.
        backup_cont.lookup("#res_ok").setOnMouseClicked(event -> {
            if (restore_path.getText().isEmpty() && restore_lines.getText().isEmpty())
                return;

            if (selected_restore_table != null) {
                showRestoreWarning(false, false);
            }

            if (!restore_lines.getText().isEmpty()) {
                if (res_tables.getSelectionModel().getSelectedIndex() == -1) {
                    Container.controller.showSnack(LangLoader.texts[328]);
                    return;
                }
                String[] lines = restore_lines.getText().split("\n");
                boolean flag = true;
                for (String line : lines) {
                    // Lines shorter than five characters are skipped, and the loop stops at the
                    // first line that fails. The area is cleared afterwards whether or not a line
                    // failed.
                    if (line.length() >= 5) {
                        flag = restoreOneLine(res_tables.getSelectionModel().getSelectedItem(), line, 1);
                        if (!flag)
                            break;
                    }
                }
                if (flag)
                    Container.controller.showSnack(LangLoader.texts[423]);
                restore_lines.setText("");
            }
        });
    }

    /**
     * Empties the table and reloads it from a CSV file. single_file tells it to close the wait
     * dialog itself; in batch use, restoreSwitch closes it.
     */
    private void restoreTable(String table_name, String path, boolean single_file, int version) {
        // only known table names may reach the SQL below
        if (!Arrays.asList(tables).contains(table_name)) {
            if (single_file)
                dismissWait();
            return;
        }

        try {
            //clear the table
            PreparedStatement statement = DBHandler.dbc.prepareStatement("TRUNCATE TABLE " + table_name);
            statement.executeUpdate();

            //read line and upload to DB
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            while (line != null) {
                // A line ending in an odd number of backslashes ends in an escaped newline, so the
                // next physical line is joined to it with "\n" to rebuild one record.
                while (endsWithEscape(line)) {
                    String next = reader.readLine();
                    if (next == null)
                        break;
                    line = line + "\n" + next;
                }
                if (!restoreOneLine(table_name, line, version)) {//if return false - it had a problem so stop the loop
                    restore_failed = true;
                    break;
                }
                line = reader.readLine();
            }
            reader.close();

            // The single-table inputs are reset only after the file has been read through without
            // an exception.
            selected_restore_table = null;
            res_tables.getSelectionModel().select(-1);
            restore_path.setText("");

        } catch (Exception e) {
            restore_failed = true;
            Container.controller.showSnack(LangLoader.texts[424] + LangLoader.texts[425] + "\nTable: " + table_name);
            Logger.log(true, e);
        }
        if (single_file)
            dismissWait();
    }

    private void restoreFiles(File rootFolder) {
        // Copies only the top-level folders of the extraction. Loose files at the top, such as the
        // table CSVs, are skipped here.
        Platform.runLater(() -> progressUI.getSection().setText(LangLoader.texts[668]));
        //do restore files Operation
        File[] files = rootFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    copyRestore(file);
                }
            }
        }
    }

    /**
     * Reloads every top-level .csv whose name before "--V" matches a known table, for example
     * "users--V1.csv" gives table "users" and version 1.
     */
    private void restoreTables(File rootFolder) {
        Platform.runLater(() -> progressUI.getSection().setText(LangLoader.texts[669]));
        File[] files = rootFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && file.getName().endsWith(".csv")) {
                    String name = file.getName();
                    int idx = name.lastIndexOf("--V");
                    int version = Integer.parseInt(name.substring(idx + 3).replace(".csv", ""));

                    name = name.substring(0, name.lastIndexOf("--V"));
                    for (String table : tables) {
                        if (name.equals(table)) {
                            restoreTable(name, file.getPath(), false, version);
                            break;
                        }
                    }
                }
            }
        }


    }

    /**
     * Opens a zip chooser that starts in the backup folder when that path is a directory, then
     * picks the restore path from the name's suffix.
     */
    private void restoreFolder() {
        FileChooser fileChooser = new FileChooser();
        File file = new File(backup_path.getText());
        if (file.isDirectory())
            fileChooser.setInitialDirectory(file);

        FileChooser.ExtensionFilter filter1 = new FileChooser.ExtensionFilter("Compressed", "*.zip");
        fileChooser.getExtensionFilters().add(filter1);

        File chosenFile = fileChooser.showOpenDialog(Container.stage);

        if (chosenFile != null) {
            try {
                // For a name "<timestamp>_3.zip" the part after the first '_' is "3.zip", cut to
                // "3". A name without '_' or '.' throws, and that shows the unreadable-name
                // message.
                String type = chosenFile.getName().split("_")[1];
                type = type.substring(0, type.indexOf('.'));

                res_all_path = chosenFile.getPath();
                if (type.equals("1"))
                    showRestoreWarning(true, false);
                else if (type.equals("2"))
                    restoreSwitch(1);
                else
                    showRestoreStage();

            } catch (Exception e) {
                Container.controller.showSnack(LangLoader.texts[631]);
            }
        }
    }

    /**
     * type 1 restores files, type 2 restores tables and type 3 restores both. All work runs on a
     * virtual thread after the wait dialog opens.
     */
    private void restoreSwitch(int type) {
        progressUI = showWait();
        Thread.startVirtualThread(() -> {
            restore_failed = false;
            // Extracts into a folder named like the zip without ".zip". A folder left over from an
            // earlier restore is deleted first so old files are not mixed in.
            String root_path = res_all_path.substring(0, res_all_path.lastIndexOf(".zip"));
            File rootFolder = new File(root_path);
            if (rootFolder.exists()) {
                Platform.runLater(() -> progressUI.getSection().setText(LangLoader.texts[653]));
                FileHelper.deleteFolder(rootFolder);
            }

            ZipUtility zipUtility = new ZipUtility();
            boolean unzipped = zipUtility.unzip(res_all_path, root_path, progressUI);
            if (!unzipped) {
                Platform.runLater(this::dismissWait);
                return;
            }
            // From here on res_all_path is the extraction folder, which copyRestore needs for its
            // prefix replacement.
            res_all_path = res_all_path.substring(0, res_all_path.lastIndexOf(".zip"));

            switch (type) {
                case 1 -> //means just Files
                        restoreFiles(rootFolder);
                case 2 -> //means just DB
                        restoreTables(rootFolder);
                // Tables are restored before files when both are chosen.
                case 3 -> {//means all of them
                    restoreTables(rootFolder);
                    restoreFiles(rootFolder);
                }
            }

            Platform.runLater(()->progressUI.getSection().setText(LangLoader.texts[654]));
            // The extraction folder is deleted after the restore. The zip itself is kept.
            FileHelper.deleteFolder(rootFolder);
            Platform.runLater(() -> {
                if (!restore_failed)
                    Container.controller.showSnack(LangLoader.texts[423]);
                dismissWait();
            });
        });
    }

    /**
     * Builds an INSERT with one slot per field: NULL for a null field and a ? placeholder
     * otherwise. Placeholders are numbered only over the non-null fields, so ["1", null, "x"]
     * gives VALUES (?,NULL,?) with parameters "1" and "x".
     */
    private boolean restoreOneLine(String table, String line, int version) {
        List<String> separated = splitFields(line);
        StringBuilder query = new StringBuilder();
        query.append("INSERT INTO `").append(table).append("` VALUES (");
        for (String string : separated) {
            if (string == null) {
                query.append("NULL");
            } else {
                query.append("?");
            }
            query.append(",");
        }
        // splitFields always returns at least one field, so there is always a trailing comma to
        // remove.
        query.deleteCharAt(query.length() - 1);
        query.append(")");

        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement(query.toString());
            int idx = 1;
            for (String string : separated) {
                if (string != null) {
                    statement.setString(idx, string);
                    idx++;
                }
            }
            statement.executeUpdate();
        } catch (Exception e) {
            // A duplicate-key error shows its own message with the line. Other errors show the
            // table and line and are logged, and both cases return false so the caller stops.
            if (e.getMessage().contains("Duplicate entry")) {
                Container.controller.showSnack(LangLoader.texts[329] + "\n" + line);
                return false;
            }
            Container.controller.showSnack(LangLoader.texts[424] + LangLoader.texts[425] + "\nTable: " + table + "\nLine: " + line);
            Logger.log(true, e);
            return false;
        }

        return true;
    }

    /**
     * Counts trailing backslashes: "a\" gives 1 and so true, while "a\\" gives 2 and so false
     * because the last backslash is itself escaped.
     */
    private boolean endsWithEscape(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
            count++;
        return count % 2 == 1;
    }

    /**
     * Splits one exported record on ';' outside double quotes and decodes backslash escapes. An
     * unquoted \N at the start of a field gives null, so 1;"a;b";\N gives "1", "a;b" and null.
     */
    private List<String> splitFields(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false, enclosed = false, isNull = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash takes the next character literally, except 0, b, n, r, t and Z, which
            // map to control characters. A lone backslash at the end is kept as an ordinary
            // character.
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(++i);
                if (n == 'N' && !enclosed && field.length() == 0)
                    isNull = true;
                else
                    field.append(switch (n) {
                        case '0' -> '\0';
                        case 'b' -> '\b';
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'Z' -> (char) 26;
                        default -> n;
                    });
            } else if (c == '"' && (inQuotes || (!enclosed && field.length() == 0))) {
                inQuotes = !inQuotes;
                enclosed = true;
            } else if (c == ';' && !inQuotes) {
                fields.add(isNull ? null : field.toString());
                field.setLength(0);
                enclosed = false;
                isNull = false;
            } else {
                field.append(c);
            }
        }
        // The last field has no trailing ';', so it is added after the loop, and an empty line
        // gives one empty field.
        fields.add(isNull ? null : field.toString());
        return fields;
    }

    /**
     * Picks a CSV and starts later choosers in its folder. The table is taken from the file name
     * before the first "--", and a name matching no table shows a message and leaves the inputs
     * unchanged.
     */
    private void selectFile() {
        if (FileHelper.recent_file == null)
            FileHelper.recent_file = new File(System.getProperty("user.home"));
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(FileHelper.recent_file);

        FileChooser.ExtensionFilter filter1 = new FileChooser.ExtensionFilter("Backup", "*.csv");
        fileChooser.getExtensionFilters().add(filter1);

        selected_restore_table = fileChooser.showOpenDialog(null);

        if (selected_restore_table != null) {
            FileHelper.recent_file = new File(selected_restore_table.getParent());
            String name = selected_restore_table.getName().split("--")[0];
            String path = selected_restore_table.getPath();
            for (String table : tables) {
                if (table.equals(name)) {
                    res_tables.getSelectionModel().select(name);
                    restore_path.setText(path);
                    return;
                }
            }
            Container.controller.showSnack(LangLoader.texts[330]);
        }
    }

    /**
     * Asks for confirmation before any table restore. multiDB restores from the zip through
     * restoreSwitch, with haveFIle adding files, and otherwise restores the single chosen CSV.
     */
    private void showRestoreWarning(boolean multiDB, boolean haveFIle) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_restore_war.fxml");

            pane.getStylesheets().add(ProfileHelper.getStyle());
            pane.lookup("#butt_cancel").setOnMouseClicked(event -> stage.close());
            pane.lookup("#butt_ok").setOnMouseClicked(event -> {
                stage.close();
                if (multiDB) {
                    if (haveFIle)
                        restoreSwitch(3);//db & file
                    else
                        restoreSwitch(2);//db
                } else {
                    // The single-file restore runs on the FX thread within this handler, and
                    // restoreTable closes the wait dialog because single_file is true.
                    showWait();

                    String name = selected_restore_table.getName();
                    int idx = name.lastIndexOf("--V");
                    // "users--V1.csv" gives version 1 and table "users", and restoreTable still
                    // checks that name against the table list.
                    int version = Integer.parseInt(name.substring(idx + 3).replace(".csv", ""));
                    name = name.substring(0, name.lastIndexOf("--V"));

                    restore_failed = false;
                    restoreTable(name, selected_restore_table.getPath(), true, version);
                    if (!restore_failed)
                        Container.controller.showSnack(LangLoader.texts[423]);
                }
            });

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Replaces any open wait dialog and binds a new ProgressUI to its two labels. The cancel
     * button sets the flag that workers poll and closes the dialog.
     */
    private ProgressUI showWait() {
        if (wait_stage != null)
            wait_stage.close();

        wait_stage = new Stage(StageStyle.TRANSPARENT);
        wait_stage.setResizable(false);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_upload.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            // The layout must have the label row at child 1 and the cancel button at child 3.
            HBox hBox = (HBox) pane.getChildren().get(1);
            Label section = (Label) hBox.getChildren().get(0), percent = (Label) hBox.getChildren().get(1);
            progressUI = new ProgressUI(section, percent, false);

            Button cancel = (Button) pane.getChildren().get(3);
            cancel.setOnMouseClicked(event -> {
                progressUI.setCancel(true);
                wait_stage.close();
                wait_stage = null;
            });


            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            wait_stage.setScene(scene);
            wait_stage.initOwner(Container.stage);
            wait_stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }

        return progressUI;
    }

    /**
     * Creates the Drive client on first use and signs in again when its service or credential is
     * missing. A missing or expired access token is refreshed, and a refresh error returns false.
     * Callers run it off the FX thread.
     */
    private boolean authenticateGoogle() {
        if (googleDrive == null) {
            googleDrive = new GoogleDrive();
            if (!googleDrive.authenticate())
                return false;
        }

        if (googleDrive.service == null || googleDrive.credential == null)
            if (!googleDrive.authenticate())
                return false;

        if (googleDrive.service != null && googleDrive.credential != null) {
            if (googleDrive.credential.getAccessToken() == null || (googleDrive.credential.getExpiresInSeconds() != null && googleDrive.credential.getExpiresInSeconds() <= 0)) {
                try {
                    googleDrive.credential.refreshToken();
                } catch (IOException e) {
                    Logger.log(true, e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Offers close, log out and retry. Retry signs in again on a virtual thread and then reruns
     * the backup check for action 1 or reopens the Drive browser for action 2.
     */
    private void showAuthenticateFailed(int action) { // 1 = backup,  2 = restore
        if (finished)
            return;

        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_gdlogin.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            HBox hbox = (HBox) pane.getChildren().get(1);
            hbox.getChildren().get(0).setOnMouseClicked(event -> stage.close());
            hbox.getChildren().get(1).setOnMouseClicked(event -> {
                stage.close();
                logoutGDrive();
            });
            hbox.getChildren().get(2).setOnMouseClicked(event -> {
                stage.close();
                Thread.startVirtualThread(() -> {
                    if (!authenticateGoogle())
                        Platform.runLater(() -> showAuthenticateFailed(action));
                    else
                        Platform.runLater(() -> {
                            if (action == 1)
                                checkCreatingBackup();
                            else if (action == 2)
                                showGDrive();
                        });
                });
            });

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Turns a Drive file name such as "<timestamp>_3.zip" into a "yyyy MMM dd HH:mm" label. A name
     * without '_' or with another timestamp format is returned unchanged.
     */
    private String convertDateName(String name) {
        try {
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy MMM dd HH:mm");

            LocalDateTime dateTime = LocalDateTime.parse(name.substring(0, name.indexOf('_')), inputFormatter);
            return dateTime.format(outputFormatter);
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Treats an existing local file of the same size as already downloaded. A file of any other
     * size is deleted before downloading again.
     */
    private boolean downloadGDrive(String id, String download_path, long size) {
        File file = new File(download_path);
        if (file.exists()) {
            if (file.length() == size)
                return true;
            else
                file.delete();
        }
        return googleDrive.downloadFile(download_path, id, size, progressUI);
    }

    /**
     * Adds one row per Drive file, with restore, open-locally and open-in-browser actions, striped
     * the same way as the history list.
     */
    private void processGDFiles(List<com.google.api.services.drive.model.File> fileList, VBox file_cont) {
        try {
            for (com.google.api.services.drive.model.File item : fileList) {
                HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_gdrive.fxml");
                Label nameL = (Label) hBox.getChildren().get(0), dateL = (Label) hBox.getChildren().get(1), sizeL = (Label) hBox.getChildren().get(2);
                StackPane restore = (StackPane) hBox.getChildren().get(3), folder = (StackPane) hBox.getChildren().get(4), link = (StackPane) hBox.getChildren().get(5);
                nameL.setText(item.getName());
                dateL.setText(convertDateName(item.getName()));
                sizeL.setText(getShorterSize(item.getSize()));
                // The download target is the backup folder plus the file name, with a separator
                // added only when the path lacks one.
                String download_path = backup_path.getText() + (backup_path.getText().endsWith(File.separator) ? "" : File.separator) + item.getName();

                // Downloads if needed, then points res_all_path at the local zip and routes by the
                // _1, _2 or _3 suffix, just as restoreFolder does.
                restore.setOnMouseClicked(event -> {
                    progressUI = showWait();
                    Thread.startVirtualThread(() -> {
                        if (!downloadGDrive(item.getId(), download_path, item.getSize())) {
                            Platform.runLater(this::dismissWait);
                            if (!progressUI.getCancel())
                                Container.controller.showSnack("Download Failed"); //show error
                            return;
                        }

                        Platform.runLater(() -> {
                            dismissWait();
                            res_all_path = download_path;

                            try {
                                String type = item.getName().split("_")[1];
                                type = type.substring(0, type.indexOf('.'));

                                if (type.equals("1"))
                                    showRestoreWarning(true, false);
                                else if (type.equals("2"))
                                    restoreSwitch(1);
                                else
                                    showRestoreStage();

                            } catch (Exception e) {
                                Container.controller.showSnack(LangLoader.texts[631]);
                            }
                        });
                    });
                });

                // Opens the downloaded zip locally. The wait dialog is closed only when the
                // download succeeds.
                folder.setOnMouseClicked(event -> {
                    progressUI = showWait();
                    Thread.startVirtualThread(() -> {
                        if (downloadGDrive(item.getId(), download_path, item.getSize())) {
                            FileHelper.openFile(download_path, false);
                            Platform.runLater(this::dismissWait);
                        }
                    });
                });

                link.setOnMouseClicked(event -> {
                    String fileLink = "https://drive.google.com/file/d/" + item.getId() + "/view";
                    try {
                        if (ProfileHelper.OS == 0) {
                            ProcessBuilder processBuilder = new ProcessBuilder("x-www-browser", fileLink);
                            processBuilder.start();
                        }else if((ProfileHelper.OS == 1)){
                            Desktop.getDesktop().browse(new URI(fileLink));
                        }else {
                            ProcessBuilder processBuilder = new ProcessBuilder("open", fileLink);
                            processBuilder.start();
                        }
                    } catch (IOException | URISyntaxException e) {
                        Logger.log(true, e);
                    }
                });

                if (file_cont.getChildren().size() % 2 == 0) {
                    hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
                }
                file_cont.getChildren().add(hBox);
            }
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Opens the Drive browser at once, then signs in and lists files on a virtual thread. Failures
     * close it and show the login dialog or a message.
     */
    private void showGDrive() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(Container.stage);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/controller_gdrive.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            StackPane nav_close = (StackPane) pane.lookup("#nav_close");
            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());

            // The logout control is the first child of the top anchor pane, and it is made visible
            // only after sign-in succeeds.
            HBox logout = (HBox) ((AnchorPane) pane.getChildren().get(0)).getChildren().get(0);
            logout.setOnMouseClicked(event -> {
                stage.close();
                logoutGDrive();
            });

            VBox file_cont = (VBox) ((ScrollPane) pane.getChildren().get(3)).getContent();
            Thread.startVirtualThread(() -> {
                if (!authenticateGoogle())
                    Platform.runLater(() -> {
                        showAuthenticateFailed(2);
                        stage.close();
                    });
                else {
                    List<com.google.api.services.drive.model.File> fileList = googleDrive.ListFiles();
                    if (fileList == null) {
                        Platform.runLater(() -> {
                            stage.close();
                            Container.controller.showSnack(LangLoader.texts[629]);
                        });
                        return;
                    }

                    Platform.runLater(() -> {
                        logout.setVisible(true);
                        // The third child of the pane is removed once the list has loaded, just
                        // before the file rows are added.
                        pane.getChildren().remove(2);
                        processGDFiles(fileList, file_cont);
                    });
                }
            });

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Deletes the stored credential file and drops the cached client, so the next
     * authenticateGoogle builds a new client and signs in from scratch.
     */
    private void logoutGDrive() {
        File token = new File(FileHelper.rootFolder() + "tokens" + File.separator + "StoredCredential");
        token.delete();
        googleDrive = null;
        Container.controller.showSnack(LangLoader.texts[651]);
    }
}
