/*
 * Exercises FileHelper's file moves with user.home set to a temporary folder before each test, so
 * every path it builds falls inside that folder. write makes a folder and a file whose content is
 * its own name. The tests check that moving into the recycler picks a new name on a clash, that a
 * blocked recycler leaves files where they were, and that history copies are made and then
 * cleared.
 */
package elvitia.statics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FileHelperTest {
    @TempDir
    Path home;

    @BeforeEach
    void setHome() {
        System.setProperty("user.home", home.toString());
    }

    private File write(String dir, String name) throws Exception {
        Files.createDirectories(Path.of(dir));
        return Files.writeString(Path.of(dir, name), name).toFile();
    }

    @Test
    void deletedFilesGoToTheRecyclerUnderFreeNames() throws Exception {
        String docs = FileHelper.getFilePath("Document", "Person", 7, "", false);
        String recycler = FileHelper.getRecyclerPath("Document", "Person", 7);
        File first = write(docs, "passport.pdf");
        // The first move keeps its name because the recycler does not yet hold a file by that
        // name.
        assertEquals("passport.pdf", FileHelper.mover(first.getPath(), recycler, "passport.pdf"));
        File second = write(docs, "passport.pdf");
        // A second file with the same name must get another name, and mover returns the name it
        // used.
        String moved = FileHelper.mover(second.getPath(), recycler, "passport.pdf");
        assertNotEquals("passport.pdf", moved);
        assertTrue(new File(recycler, moved).exists());

        write(docs, "bill.jpg");
        // Moving the whole folder removes the documents folder and puts its remaining file into
        // the recycler beside the earlier ones.
        FileHelper.moveFolderRecycler("Document", "Person", 7);
        assertFalse(new File(docs).exists());
        assertTrue(new File(recycler, "bill.jpg").exists());
    }

    @Test
    void aFileThatCannotGoToTheRecyclerStaysInItsFolder() throws Exception {
        String docs = FileHelper.getFilePath("Document", "Person", 8, "", false);
        write(docs, "bill.jpg");
        Path recycler = Path.of(FileHelper.getRecyclerPath("Document", "Person", 8));
        Files.createDirectories(recycler.getParent());
        // A plain file sits where the recycler folder would be made, so the move cannot happen and
        // bill.jpg must stay in place.
        Files.writeString(recycler, "a file where the recycler folder goes");
        FileHelper.moveFolderRecycler("Document", "Person", 8);
        assertTrue(new File(docs, "bill.jpg").exists());
    }

    @Test
    void historyKeepsACopyOfTheClientFiles() throws Exception {
        write(FileHelper.getFilePath("IDCard", "Entity", 3, "", false), "card.png");
        // copyHistory copies the client's files into history entry 12 and leaves the originals.
        // clearCache later removes that entry's folder.
        FileHelper.copyHistory(3, "Entity", 12);
        assertTrue(new File(FileHelper.getHistoryFilePath("IDCard", "Entity", 3, 12, "card.png")).exists());
        assertTrue(new File(FileHelper.getFilePath("IDCard", "Entity", 3, "card.png", false)).exists());

        FileHelper.clearCache(3, "Entity", 12);
        assertFalse(new File(FileHelper.getHistoryFilePath("IDCard", "Entity", 3, 12, "")).exists());
    }
}
