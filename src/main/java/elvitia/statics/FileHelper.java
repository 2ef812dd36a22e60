/*
 * Resolves and changes the local file store kept in a folder under the user's home directory. Item
 * files live in type/folder/id folders, a History tree adds a history id level, and a Recycler
 * tree receives deleted files. Moving never overwrites an existing file, while copying does, and
 * folder removal walks the tree from the deepest entries up. I/O errors are logged rather than
 * thrown, so callers get a fallback result or nothing.
 */
package elvitia.statics;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.scene.image.Image;

public class FileHelper {
    public static File recent_file;

    public static String rootFolder() {
        return System.getProperty("user.home") + File.separator + "elvitia" + File.separator;
    }

    // opens a file or folder with the desktop's handler; an executable file (an installer or a restart script) is run
    public static boolean openFile(String path, boolean folder) {
        File file = new File(path);
        try {
            // On OS 1 everything goes through the AWT Desktop. Otherwise an executable file is
            // launched directly from its own folder, and anything else is passed to xdg-open on OS
            // 0 or to open for any other value.
            if (ProfileHelper.OS == 1) {
                Desktop.getDesktop().open(file);
            } else if (!folder && file.isFile() && file.canExecute()) {
                new ProcessBuilder(file.getAbsolutePath()).directory(file.getParentFile()).inheritIO().start();
            } else {
                new ProcessBuilder(ProfileHelper.OS == 0 ? "xdg-open" : "open", file.getAbsolutePath()).start();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.log(false, e);
            return false;
        }
    }

    // files fetched from the manager are kept in the same layout as the manager's own store
    public static String getFilePath(String type, String folder, int id, String name, boolean cached) {
        // An empty type means a file directly in the root folder: getFilePath("", "", 0,
        // "logo.png", false) gives the root folder plus logo.png.
        if (type.isEmpty())
            return rootFolder() + name;
        String path = rootFolder() + type + File.separator + folder + File.separator + id;
        // An empty name gives the item folder itself, which callers use to list or delete it.
        return name.isEmpty() ? path : path + File.separator + name;
    }

    public static String getHistoryFilePath(String type, String folder, int itemId, int historyId, String name) {
        // Example: Document, Report, item 7 and history 2 give History/Document/Report/7/2 under
        // the root, plus the name when one is given.
        String path = rootFolder() + "History" + File.separator + type + File.separator + folder + File.separator + itemId + File.separator + historyId;
        return name.isEmpty() ? path : path + File.separator + name;
    }

    public static String getRecyclerPath(String type, String folder, int id) {
        return rootFolder() + "Recycler" + File.separator + type + File.separator + folder + File.separator + id;
    }

    public static Image loadThumbnail(String path) {
        File file = new File(path);
        if (!file.exists())
            return null;
        Image image = new Image(file.toURI().toString(), 192 * Resolution.scaleX, 0, true, true);
        return image.isError() ? null : image;
    }

    public static void copier(String src, String destDir, String name) {
        try {
            Files.createDirectories(Path.of(destDir));
            Files.copy(Path.of(src), Path.of(destDir, name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    // returns the name the file has in destDir
    public static String mover(String src, String destDir, String name) {
        try {
            Files.createDirectories(Path.of(destDir));
            Path dest = Path.of(destDir, name);
            // A clashing name gets a counter prefix: if a.pdf exists, 1_a.pdf is tried, then
            // 2_a.pdf, and so on until a free name is found.
            for (int i = 1; Files.exists(dest); i++)
                dest = Path.of(destDir, i + "_" + name);
            Files.move(Path.of(src), dest);
            return dest.getFileName().toString();
        } catch (IOException e) {
            Logger.log(true, e);
            // On failure the requested name is returned, though nothing was moved.
            return name;
        }
    }

    public static void moveFolderRecycler(String type, String folder, int id) {
        File source = new File(getFilePath(type, folder, id, "", false));
        if (!source.exists())
            return;
        File[] files = source.listFiles();
        // The source folder is deleted only when every file has left it; a file whose move failed
        // keeps both itself and the folder in place.
        boolean allMoved = true;
        if (files != null)
            for (File file : files) {
                mover(file.getPath(), getRecyclerPath(type, folder, id), file.getName());
                if (file.exists())
                    allMoved = false;
            }
        if (allMoved)
            deleteFolder(source);
    }

    public static void copyHistory(int id, String folder, int historyId) {
        // Copies both the IDCard and the Document item folders into the matching history entry,
        // replacing files already there; subfolders are skipped.
        for (String type : new String[]{"IDCard", "Document"}) {
            File[] files = new File(getFilePath(type, folder, id, "", false)).listFiles();
            if (files != null)
                for (File file : files)
                    if (file.isFile())
                        copier(file.getPath(), getHistoryFilePath(type, folder, id, historyId, ""), file.getName());
        }
    }

    // staff machines keep only cached copies of the manager's files
    public static void clearCache(int id, String folder, int historyId) {
        for (String type : new String[]{"IDCard", "Document"})
            deleteFolder(new File(historyId == 0 ? getFilePath(type, folder, id, "", true) : getHistoryFilePath(type, folder, id, historyId, "")));
    }

    public static void clearReportsCache() {
        deleteFolder(new File(rootFolder() + "Document" + File.separator + "Report"));
    }

    public static void deleteFolder(File folder) {
        if (!folder.exists())
            return;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when File.delete reaches it; a failed delete is ignored.
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }
}
