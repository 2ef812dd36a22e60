/*
 * Builds a small tree shaped like the app's data folder, plus a folder of table exports. It zips
 * them with ZipUtility, then unzips the result and checks that the contents come back byte for
 * byte. Each ZipModel gives a source folder and how many leading path characters to cut from its
 * entries. An IDCard folder that was never created is listed too, and it must leave nothing in the
 * output.
 */
package elvitia.google;

import elvitia.model.ZipModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ZipUtilityTest {
    @TempDir
    Path temp;

    @Test
    void unzipGivesBackTheZippedFiles() throws Exception {
        Path root = temp.resolve("elvitia");
        Path tables = temp.resolve("2024-01-31-10-00-00");
        Files.createDirectories(root.resolve("Document/Person/7"));
        Files.createDirectories(root.resolve("Logo"));
        Files.createDirectories(tables);
        Files.writeString(root.resolve("Document/Person/7/passport.pdf"), "passport");
        Files.write(root.resolve("Logo/logo.png"), new byte[]{0, 1, 2, (byte) 255});
        Files.writeString(tables.resolve("users--V1.csv"), "1;\"admin\";\\N\n");

        // as BackupRestore.createBack: tables at the zip's top level, the file folders under their own names
        int length = root.toString().length() + 1;
        List<ZipModel> directories = List.of(
                new ZipModel("Tables", tables.toFile(), tables.toString().length() + 1),
                new ZipModel("Document", root.resolve("Document").toFile(), length),
                new ZipModel("Logo", root.resolve("Logo").toFile(), length),
                new ZipModel("IDCard", root.resolve("IDCard").toFile(), length));
        String zipPath = tables + "_3.zip";
        ZipUtility zipUtility = new ZipUtility();
        assertTrue(zipUtility.zipDirectory(directories, zipPath, null));

        Path out = temp.resolve("out");
        assertTrue(zipUtility.unzip(zipPath, out.toString()));
        assertEquals("passport", Files.readString(out.resolve("Document/Person/7/passport.pdf")));
        assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, Files.readAllBytes(out.resolve("Logo/logo.png")));
        assertEquals("1;\"admin\";\\N\n", Files.readString(out.resolve("users--V1.csv")));
        try (var files = Files.walk(out)) {
            // Three regular files in all: the passport, the logo and the one table export, with
            // nothing added for the missing folder.
            assertEquals(3, files.filter(Files::isRegularFile).count());
        }
        assertFalse(new File(out.toFile(), "IDCard").exists());
    }
}
