/*
 * Walks a list of ReportPage with a cursor: page_order starts at 0 and inc_order advances it by
 * one.
 */
package elvitia.model;

import java.util.List;

public class SubReport {

    int page_order;
    List<ReportPage> answerList;

    public SubReport(List<ReportPage> answerList){
        this.answerList = answerList;
    }

    public int getPage_order() {
        return page_order;
    }

    public void setPage_order(int page_order) {
        this.page_order = page_order;
    }

    public List<ReportPage> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(List<ReportPage> answerList) {
        this.answerList = answerList;
    }

    public void inc_order(){
        page_order++;
    }

    public boolean checkFormPart(int form_part){
        // The bounds test runs first, so once the cursor passes the last page this returns false
        // instead of throwing; a null list still throws.
        return page_order < answerList.size() && answerList.get(page_order).getForm_part() == form_part;
    }

}
