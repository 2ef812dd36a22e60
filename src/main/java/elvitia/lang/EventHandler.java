/*
 * Selection callback that takes a string id; the EventObject type parameter appears in no method.
 */
package elvitia.lang;

import java.util.EventObject;

public interface EventHandler<E extends EventObject> {
    void itemSelected(String id);
}
