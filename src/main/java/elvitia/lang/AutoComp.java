package elvitia.lang;

/**
 * Immutable pair of an id and a display name.
 */
public class AutoComp {
    final String id, name;

    public AutoComp(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
