package elvitia.model;

/**
 * Immutable pair of a question text and its message text.
 */
public class APIRule {
    final String question, message;

    public APIRule(String question, String message) {
        this.question = question;
        this.message = message;
    }

    public String getQuestion() {
        return question;
    }

    public String getMessage() {
        return message;
    }
}
