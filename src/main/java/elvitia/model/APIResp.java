/*
 * Immutable pair of status and text returned by ApiHandler.sendJson; for status 1 and 0 the text
 * is the raw response.
 */
package elvitia.model;

public class APIResp {
    final int status;
    public final String message;

    public APIResp(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
