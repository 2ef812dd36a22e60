/*
 * Immutable notification holding a title, a message and an integer type. The constructor stamps it
 * with Container.getFullNOW(), so the date is when it was created, not when it is shown.
 */
package elvitia.model;

import elvitia.statics.Container;

public class Notif {
    final String title, message, date;
    final int type;

    public Notif(String title, String message, int type) {
        this.title = title;
        this.message = message;
        this.type = type;
        date = Container.getFullNOW();
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }
}
