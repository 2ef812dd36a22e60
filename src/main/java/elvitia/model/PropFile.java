/*
 * Describes a file entry by its name plus either a length and thumbnail or a path, optionally with
 * a type, folder and id. Each constructor fills only its own fields, and the rest keep Java
 * defaults (null, 0, false). Only the deleted flag can change later.
 */
package elvitia.model;

public class PropFile {
    String name, path, thumbnail, type, folder;
    long length;
    int id;
    /**
     * deleted starts false in every constructor and changes only through setDeleted.
     */
    boolean deleted;

    public PropFile(String name, long length, String thumbnail) {
        this.name = name;
        this.length = length;
        this.thumbnail = thumbnail;
    }

    public PropFile(String name, long length, String thumbnail, String type, String folder, int id) {
        this.name = name;
        this.length = length;
        this.thumbnail = thumbnail;
        this.type = type;
        this.folder = folder;
        this.id = id;
    }

    /**
     * In the path form, length stays 0 and thumbnail stays null, so getLength cannot tell an empty
     * file from a path-only entry.
     */
    public PropFile(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public PropFile(String name, String path, String type, String folder, int id) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.folder = folder;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getType() {
        return type;
    }

    public String getFolder() {
        return folder;
    }

    public int getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
