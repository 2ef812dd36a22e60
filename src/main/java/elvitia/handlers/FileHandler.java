/*
 * Callback signalled when a file has been received; it carries no data.
 */
package elvitia.handlers;

public interface FileHandler {
    void fileReceived();
}
