/*
 * A single form answer keyed by `form_id`, with a `page_id` that the constructor leaves at 0.
 * Callers must call `setPage_id` when the page matters.
 */
package elvitia.model;

public class Answer {
    /**
     * Both ids are public as well as having accessors, so they can be changed directly.
     */
    public int page_id;
    public int form_id;
    String answer;

    public Answer(int form_id, String answer) {
        this.form_id = form_id;
        this.answer = answer;
    }

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
