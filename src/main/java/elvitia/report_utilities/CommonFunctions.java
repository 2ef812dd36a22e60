/*
 * Loads a report's stored answers from the database through DBHandler and packs them into model
 * objects for report output. The simplest path gathers a flat Answer list for all of a report's
 * pages. The richer paths build one ReportPage per page, each holding its own answers plus a
 * (Subject, answers) pair for every subject row tied to that page. getAnswerAG repeats that page
 * build for every report linked to the given one. Each method catches its own exceptions, logs
 * them, and returns whatever it had collected by then.
 */
package elvitia.report_utilities;

import elvitia.model.Answer;
import elvitia.model.ReportPage;
import elvitia.model.SubReport;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

/**
 * Holds only static helpers with no fields, so calls share no state beyond the DBHandler
 * connection they use.
 */
public class CommonFunctions{

    /**
     * Collects the answers of every page of the report with two queries: the page ids first, then
     * all their answers in a single IN query.
     */
    public static List<Answer> getAllAnswers(int report_id) {
        List<Answer> answerList = new ArrayList<>();
        try{
            // Builds the IN list by hand; for pages 4 and 7 it grows to "(4,7," before the
            // trailing comma is trimmed.
            StringBuilder builder = new StringBuilder("(");
            ResultSet resultSet = DBHandler.select("report_pages",List.of( "id"),
                    List.of(new WhereSQL("report_id=",report_id)),null,0,null,0,true);
            while (resultSet.next()){
                builder.append(resultSet.getString("id")).append(",");
            }
            resultSet.close();
            // Drops the last appended comma, so "(4,7," becomes "(4,7)". When the report has no
            // pages, this removes the opening bracket instead and the query below throws; the
            // catch then returns the empty list.
            builder.deleteCharAt(builder.length()-1);
            builder.append(")");
            answerList = new ArrayList<>();
            // The id list is concatenated into the SQL text rather than bound. Its values come
            // only from the id column read above.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select form_id,answer from answers where page_id in "+builder);
            ResultSet rs = statement.executeQuery();
            while(rs.next()){
                answerList.add(new Answer(rs.getInt("form_id"),rs.getString("answer")));
            }
            statement.close();
        }catch (Exception e){
            Logger.log(true,e);
        }

        return answerList;
    }

    /**
     * Returns one ReportPage per page of the report, each holding the answers of that page. It
     * runs one answers query per page, nested inside the open page result set.
     */
    public static List<ReportPage> getAnswerPages(int report_id){
        List<ReportPage> all_answers = new ArrayList<>();
        try{
            ResultSet resultSet = DBHandler.select("report_pages",List.of("id", "form_part", "orders"),
                    List.of(new WhereSQL("report_id=",report_id)),null,0,null,0,true);
            while(resultSet.next()){
                int page_id = resultSet.getInt("id");
                List<Answer> answerList = new ArrayList<>();
                ResultSet rs = DBHandler.select("answers",List.of("form_id","answer"),
                        List.of(new WhereSQL("page_id=",page_id)),null,0,null,0,true);
                while (rs.next()){
                    answerList.add(new Answer(rs.getInt("form_id"),rs.getString("answer")));
                }
                rs.close();
                // Reads form_part and orders from the outer cursor after the inner answers query
                // has been closed, and that cursor still sits on the current page.
                all_answers.add(new ReportPage(page_id,resultSet.getInt("form_part"),resultSet.getInt("orders"),answerList));
            }
            resultSet.close();

        }catch(Exception e){
            Logger.log(true,e);
        }

        return all_answers;
    }

    /**
     * Builds the same per-page answers as getAnswerPages, adds each page's subjects with their own
     * answers, and passes "orders" as the order argument to the page query.
     */
    public static List<ReportPage> getAnswerPagesSubjs(int report_id){
        List<ReportPage> pageList = new ArrayList<>();
        // Subject counter for the whole report. It is not reset per page, so each reference id
        // suffix is unique across all pages of the report.
        int idx = 1;
        try{
            ResultSet resultSet = DBHandler.select("report_pages",List.of("id", "form_part", "orders"),
                    List.of(new WhereSQL("report_id=",report_id)),null,0,"orders",0,true);
            // Each page is built before its answers are read, and its answer list and subject list
            // are filled in afterwards.
            while(resultSet.next()) {
                int page_id = resultSet.getInt("id");
                List<Answer> answerList = new ArrayList<>();
                ReportPage reportPage = new ReportPage(page_id, resultSet.getInt("form_part"), resultSet.getInt("orders"), answerList);
                ResultSet rs = DBHandler.select("answers", List.of("form_id", "answer"),
                        List.of(new WhereSQL("page_id=", page_id)), null, 0, null, 0, true);
                while (rs.next()) {
                    answerList.add(new Answer(rs.getInt("form_id"), rs.getString("answer")));
                }
                rs.close();

                // subject
                ResultSet rs2 = DBHandler.select("subjs", List.of("id", "item_id", "form_part","rpform_id"),
                        List.of(new WhereSQL("page_id=", page_id)), null, 2, null, 0, true);
                // Each subject row yields a Subject with an empty first argument, plus its item id
                // and rpform id, and then a reference id.
                while (rs2.next()) {
                    int subj_id = rs2.getInt("id");
                    Subject subject = new Subject("", rs2.getInt("form_part"), subj_id);
                    subject.setItem_id(rs2.getInt("item_id"));
                    subject.setRpFormID(rs2.getInt("rpform_id"));
                    // Maps form_part 1 to 10 to a three-character code in the reference id,
                    // formatted as item id, code, underscore and counter. Example: item_id 12,
                    // form_part 3, third subject so far gives "12P-D_3". Any other form_part
                    // leaves the reference id unset.
                    switch (subject.getForm_part()) {
                    case 1:
                        subject.setRef_id(subject.getItem_id()+ "P-N"+"_"+idx);
                        break;
                    case 2:
                        subject.setRef_id(subject.getItem_id()+ "E-N"+"_"+idx);
                            break;
                    case 3:
                        subject.setRef_id(subject.getItem_id()+ "P-D"+"_"+idx);
                            break;
                    case 4:
                        subject.setRef_id(subject.getItem_id()+ "E-D"+"_"+idx);
                            break;
                    case 5:
                        subject.setRef_id(subject.getItem_id()+ "PEM"+"_"+idx);
                            break;
                    case 6:
                        subject.setRef_id(subject.getItem_id()+ "EBO"+"_"+idx);
                            break;
                    case 7:
                        subject.setRef_id(subject.getItem_id()+ "PNA"+"_"+idx);
                            break;
                    case 8:
                        subject.setRef_id(subject.getItem_id()+ "ENA"+"_"+idx);
                            break;
                    case 9:
                        subject.setRef_id(subject.getItem_id()+ "PBD"+"_"+idx);
                            break;
                    case 10:
                        subject.setRef_id(subject.getItem_id()+ "EBD"+"_"+idx);
                            break;
                    default:
                            break;
                    }
                    // Increments even when the switch set no reference id, so the counter numbers
                    // every subject row, not only the coded ones.
                    idx++;
                    List<Answer> subj_answerList = new ArrayList<>();
                    ResultSet rs3 = DBHandler.select("subj_answers", List.of("form_id", "answer"),
                            List.of(new WhereSQL("subj_id=", subj_id)), null, 0, null, 0, true);
                    while (rs3.next()) {
                        subj_answerList.add(new Answer(rs3.getInt("form_id"), rs3.getString("answer")));
                    }
                    rs3.close();
                    // Pairs each subject with its own answers from subj_answers and appends the
                    // pair to the page's subject list.
                    reportPage.getSubj_list().add(new Pair(subject,subj_answerList));
                }
                rs2.close();
                pageList.add(reportPage);
            }
            resultSet.close();
        }catch(Exception e){
            Logger.log(true,e);
        }
        return pageList;
    }
    
    /**
     * Returns one SubReport per report whose concat_id refers to the given report. Each SubReport
     * holds that report's pages after the first form part, with answers and subjects built as in
     * getAnswerPagesSubjs.
     */
    public static List<SubReport> getAnswerAG(int report_id){
        List<SubReport> allAnswers = new ArrayList<>();
        // Shared across all matched reports, so the reference id suffixes keep counting from one
        // sub-report into the next.
        int random_idx = 1;
        try{
            // Matches concat_id values containing a comma followed by the id and "A". For
            // report_id 15 the pattern is "%,15A%", which matches "3,15A" but not "3,115A". The
            // reports are passed date_time_transaction as the order argument.
            ResultSet rs_parent = DBHandler.select("reports",List.of("id"),
                    List.of(new WhereSQL("concat_id like ","%,"+report_id+"A%")),
                    null,0,"date_time_transaction",0,true);
            while(rs_parent.next()) {
                String sub_id = rs_parent.getString("id");
                List<ReportPage> pageList = new ArrayList<>();
                try {
                    // Skips pages whose form_part is 1 or lower by adding the condition "form_part
                    // > 1" next to the report id.
                    ResultSet rs_page = DBHandler.select("report_pages", List.of("id", "form_part", "orders"),
                            List.of(new WhereSQL("report_id=", sub_id), new WhereSQL("form_part >",1)), null, 0, "orders", 0, true);
                    while (rs_page.next()) {
                        int page_id = rs_page.getInt("id");
                        List<Answer> answerList = new ArrayList<>();
                        ReportPage reportPage = new ReportPage(page_id, rs_page.getInt("form_part"), rs_page.getInt("orders"), answerList);
                        ResultSet rs = DBHandler.select("answers", List.of("form_id", "answer"),
                                List.of(new WhereSQL("page_id=", page_id)), null, 0, null, 0, true);
                        while (rs.next()) {
                            answerList.add(new Answer(rs.getInt("form_id"), rs.getString("answer")));
                        }
                        rs.close();

                        // subject
                        ResultSet rs2 = DBHandler.select("subjs", List.of("id", "item_id", "form_part", "rpform_id"),
                                List.of(new WhereSQL("page_id=", page_id)), null, 2, null, 0, true);
                        while (rs2.next()) {
                            int subj_id = rs2.getInt("id");
                            Subject subject = new Subject("", rs2.getInt("form_part"), subj_id);
                            subject.setItem_id(rs2.getInt("item_id"));
                            subject.setRpFormID(rs2.getInt("rpform_id"));

                            // Uses the same form_part-to-code mapping as getAnswerPagesSubjs, but
                            // with the counter shared across sub-reports.
                            switch (subject.getForm_part()) {
                                case 1:
                                    subject.setRef_id(subject.getItem_id()+ "P-N"+"_"+random_idx);
                                    break;
                                case 2:
                                    subject.setRef_id(subject.getItem_id()+ "E-N"+"_"+random_idx);
                                    break;
                                case 3:
                                    subject.setRef_id(subject.getItem_id()+ "P-D"+"_"+random_idx);
                                    break;
                                case 4:
                                    subject.setRef_id(subject.getItem_id()+ "E-D"+"_"+random_idx);
                                    break;
                                case 5:
                                    subject.setRef_id(subject.getItem_id()+ "PEM"+"_"+random_idx);
                                    break;
                                case 6:
                                    subject.setRef_id(subject.getItem_id()+ "EBO"+"_"+random_idx);
                                    break;
                                case 7:
                                    subject.setRef_id(subject.getItem_id()+ "PNA"+"_"+random_idx);
                                    break;
                                case 8:
                                    subject.setRef_id(subject.getItem_id()+ "ENA"+"_"+random_idx);
                                    break;
                                case 9:
                                    subject.setRef_id(subject.getItem_id()+ "PBD"+"_"+random_idx);
                                    break;
                                case 10:
                                    subject.setRef_id(subject.getItem_id()+ "EBD"+"_"+random_idx);
                                    break;
                                default:
                                    break;
                            }
                            // Counts every subject row, including ones whose form_part has no
                            // code.
                            random_idx++;
                            List<Answer> subj_answerList = new ArrayList<>();
                            ResultSet rs3 = DBHandler.select("subj_answers", List.of("form_id", "answer"),
                                    List.of(new WhereSQL("subj_id=", subj_id)), null, 0, null, 0, true);
                            while (rs3.next()) {
                                subj_answerList.add(new Answer(rs3.getInt("form_id"), rs3.getString("answer")));
                            }
                            rs3.close();
                            reportPage.getSubj_list().add(new Pair(subject, subj_answerList));
                        }
                        rs2.close();
                        pageList.add(reportPage);
                    }
                    rs_page.close();
                } catch (Exception e) {
                    Logger.log(true, e);
                }
                // Adds the SubReport even after a failure, so it may hold only the pages built
                // before the error, or none at all.
                allAnswers.add(new SubReport(pageList));
            }


        }catch(SQLException e){
            Logger.log(true,e);
        }
        return allAnswers;
    }
}
