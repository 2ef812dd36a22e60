/*
 * Groups one report page: the id, form part, order and answer list passed in, plus subj_list.
 * subj_list starts empty and is filled by callers through the list that getSubj_list returns,
 * pairing each Subject with its own answers.
 */
package elvitia.model;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

public class ReportPage {
    int id, form_part, order;
    List<Answer> answerList;
    List<Pair<Subject, List<Answer>>> subj_list;

    public ReportPage(int id, int form_part, int order, List<Answer> answerList) {
        this.id = id;
        this.form_part = form_part;
        this.order = order;
        this.answerList = answerList;
        subj_list = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public int getForm_part() {
        return form_part;
    }

    public void setForm_part(int form_part) {
        this.form_part = form_part;
    }

    public int getOrder() {
        return order;
    }

    public List<Answer> getAnswerList() {
        return answerList;
    }

    public List<Pair<Subject, List<Answer>>> getSubj_list() {
        return subj_list;
    }
}
