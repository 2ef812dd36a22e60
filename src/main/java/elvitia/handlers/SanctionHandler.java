/*
 * Callback that delivers one received message as plain text.
 */
package elvitia.handlers;

public interface SanctionHandler {
    void messageReceived(String message);
}
