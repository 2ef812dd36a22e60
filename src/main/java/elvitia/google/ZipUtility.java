/*
 * Packs directory trees into one zip archive and extracts archives, with optional progress display
 * and cancellation through a ProgressUI. zipDirectory walks each ZipModel's folder recursively and
 * names each entry by cutting the first getParent_length characters off the file's absolute path.
 * unzip refuses any entry that would resolve outside the destination. Both post a section name and
 * whole-number percentages to the FX thread, and a percentage is sent only when it changes.
 * last_percent holds that state per instance and is reset at the start of each section.
 */
package elvitia.google;

import elvitia.model.ProgressUI;
import elvitia.model.ZipModel;
import elvitia.statics.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

public class ZipUtility {
    int last_percent;

    public boolean zipDirectory(List<ZipModel> directories, String zipPath, ProgressUI progressUI) {
        boolean zipped = false;
        // zipped becomes true only after the output file opens. On a failed open it stays false,
        // and the delete below is still attempted.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            zipped = true;
            for (ZipModel directory : directories) {
                List<File> files = new ArrayList<>();
                listFiles(directory.getFile_path(), files);
                showSection(progressUI, directory.getName());
                // Reset for each directory so the first file of every section posts its
                // percentage.
                last_percent = -1;
                for (int i = 0; i < files.size(); i++) {
                    if (progressUI != null && progressUI.getCancel()) {
                        zipped = false;
                        break;
                    }
                    File file = files.get(i);
                    // Example: a value of 8 turns /home/u/docs/a.txt into docs/a.txt. Separators
                    // become '/' for the zip entry. Empty folders produce no entries because only
                    // files are listed.
                    String name = file.getAbsolutePath().substring(directory.getParent_length()).replace(File.separatorChar, '/');
                    zos.putNextEntry(new ZipEntry(name));
                    try (InputStream in = new FileInputStream(file)) {
                        in.transferTo(zos);
                    }
                    zos.closeEntry();
                    showPercent(progressUI, i + 1, files.size());
                }
                // A cancel also ends the loop over directories.
                if (!zipped)
                    break;
            }
        } catch (IOException e) {
            Logger.log(false, e);
            zipped = false;
        }
        // A cancelled or failed archive is deleted, so no partial zip is left behind.
        if (!zipped)
            new File(zipPath).delete();
        return zipped;
    }

    public boolean unzip(String zipPath, String destDir) {
        return unzip(zipPath, destDir, null);
    }

    public boolean unzip(String zipPath, String destDir, ProgressUI progressUI) {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            File dest = new File(destDir);
            // The trailing separator stops a sibling such as /out2 from passing the prefix check
            // for /out.
            String destCanonical = dest.getCanonicalPath() + File.separator;
            showSection(progressUI, new File(zipPath).getName());
            last_percent = -1;
            int total = zipFile.size(), done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                // Cancelling returns false and keeps the entries already extracted.
                if (progressUI != null && progressUI.getCancel())
                    return false;
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                // One escaping entry aborts the whole extraction with false; earlier entries stay
                // on disk.
                if (!target.getCanonicalPath().startsWith(destCanonical))
                    throw new IOException("Zip entry outside the destination: " + entry.getName());
                if (entry.isDirectory()) {
                    // An existing directory is fine; only a failed mkdirs counts as an error.
                    if (!target.isDirectory() && !target.mkdirs())
                        throw new IOException("Cannot create " + target);
                } else {
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create " + parent);
                    try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                }
                done++;
                showPercent(progressUI, done, total);
            }
            return true;
        } catch (IOException e) {
            Logger.log(false, e);
            return false;
        }
    }

    /**
     * listFiles returns null for an unreadable folder or a non-directory, and that branch adds
     * nothing.
     */
    private void listFiles(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                listFiles(child, files);
            else
                files.add(child);
        }
    }

    private void showSection(ProgressUI progressUI, String section) {
        if (progressUI != null)
            Platform.runLater(() -> progressUI.getSection().setText(section));
    }

    private void showPercent(ProgressUI progressUI, int done, int total) {
        // Integer division, so 7 of 9 files gives 77. total is at least 1 here, because both
        // callers invoke this only after processing an element.
        int percent = done * 100 / total;
        if (progressUI != null && percent != last_percent) {
            last_percent = percent;
            Platform.runLater(() -> progressUI.getPercent().setText(percent + "%"));
        }
    }
}
