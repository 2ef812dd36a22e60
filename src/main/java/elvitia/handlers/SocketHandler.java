/*
 * Callback signalled with no arguments when the socket disconnects.
 */
package elvitia.handlers;

public interface SocketHandler {
    void disconnected();
}
