/*
 * Callbacks for incoming messages (sender, connection id and JSON array), login results, and
 * answered sanctions.
 */
package elvitia.handlers;

import org.json.JSONArray;

public interface MessageHandler {
    void messageReceived(String  sender_id, int connection_id, JSONArray jsonArray);
    void loginStatus(boolean success, String reason, String user_first_name, String user_last_name);

    void sanctionAnswered(String user_id_string);
}
