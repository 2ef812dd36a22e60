/*
 * Immutable holder of an entry name, its File and an integer parent_length. All three are set once
 * in the constructor and only read back.
 */
package elvitia.model;

import java.io.File;

public class ZipModel {

    final String name;
    final File file_path;
    final int parent_length;

    public ZipModel(String name, File file_path,int parent_length){
        this.name = name;
        this.file_path = file_path;
        this.parent_length = parent_length;
    }


    public String getName() {
        return name;
    }

    public File getFile_path() {
        return file_path;
    }

    public int getParent_length() {
        return parent_length;
    }
}
