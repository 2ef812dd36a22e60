/*
 * A message with id, body, date and a `mine` flag. All fields are final and set once, with no
 * accessors.
 */
package elvitia.model;

public class Message {
    final int id;
    final String body;
    final String date;
    final boolean mine;

    public Message(int id, String body, String date, boolean mine) {
        this.id = id;
        this.body = body;
        this.date = date;
        this.mine = mine;
    }
}
