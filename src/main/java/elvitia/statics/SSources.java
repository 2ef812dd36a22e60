/*
 * Shared static list of string pairs; the reference is final but the list itself is mutable.
 */
package elvitia.statics;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

public class SSources {
    public static final List<Pair<String, String>> sources = new ArrayList<>();
}
