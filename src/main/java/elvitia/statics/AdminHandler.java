/*
 * Static holders for socket connections, an officer address, a token key and numeric limits shared
 * program-wide.
 */
package elvitia.statics;

import elvitia.io.SocketIO;

import java.util.List;

public class AdminHandler {
    public static SocketIO managerIO,officerIO; // SOCKET I/O
    public static String officerIP, token_key;
    public static int max_system=0, expire_day=0;
    public static List<SocketIO> ioList;
}
