/*
 * Drives the backup screen end to end against a live MariaDB and the real file system. One test
 * backs up into a prepared folder, deletes a client and its ID-card file, then restores the
 * database and the files separately; the other gives the restore chooser a zip with no backup
 * inside. The first test sets database and folder, and cleanUp afterwards drops the one, deletes
 * the other and reconnects through TestEnv.connectDB. openBackup has to run before column and
 * restore, since they look into the screen it opens.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.ProfileHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class BackupRestoreTest {
    /**
     * name of the database made by ownDatabase; it stays null when a test keeps the shared one, so
     * cleanUp drops nothing
     */
    String database;
    /**
     * root of the folders made by backupFolder; null means there is nothing to delete
     */
    File folder;

    // the restore empties every backed-up table, so it runs on a database of its own, not the one other tests share
    void ownDatabase() throws Exception {
        database = "exdb_backup" + System.nanoTime();
        // sed without g changes only the first `exdb` on each line of db.sql, and the edited
        // script is piped to the mariadb client as root
        Process process = new ProcessBuilder("bash", "-c", "sed 's/`exdb`/`" + database + "`/' db.sql | mariadb -u root -proot").inheritIO().start();
        // a non-zero exit of the shell pipeline fails the test before any connection is made
        assertEquals(0, process.waitFor());
        // from here on the program's shared connection points at the new database
        DBHandler.dbc = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + database, "root", "root");
    }

    @AfterEach
    void cleanUp() throws Exception {
        // the drop goes through the connection ownDatabase opened, before connectDB is called
        // again
        if (database != null)
            DBHandler.dbc.createStatement().executeUpdate("DROP DATABASE `" + database + "`");
        TestEnv.connectDB();
        if (folder != null)
            FileHelper.deleteFolder(folder);
    }

    // MariaDB writes the tables as user mysql into the dated folder the program makes (755, as this user), so the
    // folders the next minute's backups can take are made beforehand, writable by all
    File backupFolder() {
        folder = new File("/tmp/elvitia-backup-" + System.nanoTime());
        LocalDateTime now = LocalDateTime.now();
        // one folder per second, seconds 0 to 59 after now, so a backup started within the minute
        // finds its dated folder already there
        for (int i = 0; i < 60; i++) {
            File dated = new File(folder, DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss").format(now.plusSeconds(i)));
            dated.mkdirs();
            // setWritable(true, false) grants write to every user, not only the owner
            dated.setWritable(true, false);
        }
        return folder;
    }

    static BackupRestore openBackup(File folder) throws Exception {
        return TestEnv.onFX(() -> {
            // the path field is set in the same onFX call as the layout change, so the screen
            // returned already points at folder
            Container.controller.changeLayout(18, 0, true);
            ((TextField) column(Container.controller.backupRestore, "#back_path")).setText(folder.getPath());
            return Container.controller.backupRestore;
        });
    }

    // a node of the left column (backup, restore a table, import)
    static Node column(BackupRestore screen, String id) {
        return ((ScrollPane) screen.lookup("#back_cont")).getContent().lookup(id);
    }

    // clicks the restore button of the newest backup in the history list, then the dialog's choice
    static void restore(BackupRestore screen, String choice) throws Exception {
        VBox logs = (VBox) ((ScrollPane) screen.lookup("#log_cont")).getContent();
        // index 4 of that row is its restore button
        TestEnv.click(((HBox) logs.getChildren().get(2)).getChildren().get(4));
        TestEnv.click(window(choice).lookup(choice));
    }

    @Test
    void backupThenRestoreBringsBackTheDeletedClientAndItsIdCard() throws Exception {
        TestEnv.openMain(1);
        ownDatabase();
        String surname = "Backed" + System.nanoTime();
        // the address holds a semicolon, double quotes and, through MariaDB's \n escape, a real
        // newline, which the restore must bring back unchanged
        int kept = insert("INSERT INTO persons(surname, given_name, street_address) VALUES ('" + surname + "', 'Kept', '1 Rue; \"A\"\\n2')");
        int deleted = insert("INSERT INTO persons(surname, given_name) VALUES ('" + surname + "', 'Deleted')");
        // a report whose client_id names the kept client in the ,idP, form, so text inside another
        // table is checked too
        insert("INSERT INTO reports(formtype_id, refrence, client_id) VALUES (1, 'REF" + surname + "', '," + kept + "P,')");
        File card = new File(FileHelper.getFilePath("IDCard", "Person", deleted, surname + ".png", false));
        card.getParentFile().mkdirs();
        Files.writeString(card.toPath(), "card");
        // the last backup is long past: the Home counter is at 0
        Files.writeString(Path.of(FileHelper.rootFolder(), "profile.properties"), "\nlast_backup=2000-01-01\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // the profile is reread after a long-past last_backup was appended, giving a counter of 0,
        // so the 7 after the backup shows the backup reset it
        ProfileHelper.initial();
        assertEquals(0, ProfileHelper.getBackupDays());

        BackupRestore screen = openBackup(backupFolder());
        TestEnv.click(column(screen, "#back_ok"));
        snack(LangLoader.texts[472]);
        // the backup zip is told apart by its _3.zip ending, and exactly one is expected
        File[] zips = folder.listFiles((dir, name) -> name.endsWith("_3.zip"));
        assertEquals(1, zips.length, "one zip with the database and the files");
        // CONCAT of have_db and have_file gives "11" when the history row records both parts
        assertEquals("11", value("SELECT CONCAT(have_db, have_file) FROM backups WHERE path='" + zips[0].getPath() + "'"));
        assertEquals(7, ProfileHelper.getBackupDays());
        assertEquals("7", TestEnv.onFX(() -> ((Label) ((HBox) Container.controller.homeCr.lookup("#backup_count")).getChildren().get(0)).getText()));

        // the row and the card are removed after the backup, so only a restore can bring them back
        DBHandler.dbc.createStatement().executeUpdate("DELETE FROM persons WHERE id=" + deleted);
        Files.delete(card.toPath());
        restore(screen, "#butt_db");
        // the database restore asks for one more confirmation before it runs
        TestEnv.click(window("#butt_ok").lookup("#butt_ok"));
        snack(LangLoader.texts[423]);
        // both rows come back with their old ids, ordered by id with the kept client first
        assertEquals(kept + "Kept," + deleted + "Deleted", value("SELECT GROUP_CONCAT(id, given_name ORDER BY id) FROM persons WHERE surname='" + surname + "'"));
        assertEquals("," + kept + "P,", value("SELECT client_id FROM reports WHERE refrence='REF" + surname + "'"));
        assertEquals("1 Rue; \"A\"\n2", value("SELECT street_address FROM persons WHERE id=" + kept));
        assertFalse(card.exists(), "restoring the database leaves the files");

        // the file restore alone puts the card back with its old content
        restore(screen, "#butt_file");
        snack(LangLoader.texts[423]);
        assertEquals("card", Files.readString(card.toPath()));
    }

    @Test
    void aZipThatIsNotABackupIsRefused() throws Exception {
        TestEnv.openMain(1);
        // a valid zip whose only entry is photo.png, which the screen must not take for a backup
        File zip = new File(backupFolder(), "photos.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("photo.png"));
        }
        Node button = openBackup(folder).lookup("#rfolder");
        // the file chooser is the desktop's own dialog: it is answered by typing the path, as a user can
        Thread.startVirtualThread(() -> {
            try {
                TestEnv.click(button);
            } catch (Exception ignored) {
            }
        });
        // in up to 50 rounds 0.2 s apart, the shell looks for a visible Java window whose
        // WM_WINDOW_ROLE is GtkFileChooserDialog, focuses it, types the zip's path, presses Return
        // and exits
        String chooser = "for i in $(seq 50); do for w in $(xdotool search --onlyvisible --class '[Jj]ava'); do "
                + "xprop -id $w WM_WINDOW_ROLE | grep -q GtkFileChooserDialog && { xdotool windowfocus $w; sleep 1; xdotool type --delay 30 '"
                + zip.getPath() + "'; sleep 1; xdotool key Return; exit; }; done; sleep 0.2; done";
        // waitFor holds the test until the script has typed the path or given up
        new ProcessBuilder("bash", "-c", chooser).inheritIO().start().waitFor();
        snack(LangLoader.texts[631]);
    }
}
