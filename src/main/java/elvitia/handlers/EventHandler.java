/*
 * Callback that receives the string id of a selected item.
 */
package elvitia.handlers;

public interface EventHandler {
    void itemSelected(String id);
}
