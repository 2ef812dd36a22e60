/*
 * Callback that receives the integer id of a selected item.
 */
package elvitia.handlers;

public interface SubjHandler {
    void itemSelected(int id);
}
