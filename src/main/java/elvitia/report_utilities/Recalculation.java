/*
 * Recomputes risk flags for one person or entity and writes them back to its row in persons or
 * entities. recalculate reads the subject's own countries and occupation, then scans the reports
 * where it is client or beneficiary to count them and total their CAD amounts. On the client side
 * it also matches report answers against the red and gray country lists and the red currency list
 * in Container, and it ends with a single UPDATE. simpRecalculate checks only the subject's own
 * countries and occupation, and updates only those flags. Both methods use the shared
 * DBHandler.dbc connection, and every error goes to Logger.log without being rethrown.
 */
package elvitia.report_utilities;

import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The class has no state apart from the risk constants, so calls can come in any order, but each
 * call overwrites the columns it writes.
 */
public class Recalculation {

    // Risk levels stored in the database
    private static final int NONE = 0, RED = 1, GRAY = 2;

    /**
     * item_id looks like ",204P," or "105E". is_client matches reports on client_id and writes the
     * input amounts, counts and every risk flag; otherwise it matches on benef_id and writes only
     * the output amounts, counts and business_relationship. A null or empty id does nothing.
     */
    public void recalculate(String item_id, boolean is_client) {
      
      
        if(item_id != null && (!item_id.isEmpty())) { 

          
	// These hold the current report's parties and are used only for the isMultiple test.
	String benef_id=null, client_id=null;
        int client_country_risk=NONE, business_relationship=NONE, occupation_risk=NONE, risk_amount=NONE,
                benef_country_risk=NONE, risk_currency=NONE;  
        
        // Extracts the country list
        String occupation=null;
        // Slot 3 is never filled from the query, so it stays null, and the country loops below
        // skip it.
        String country[]=new String[4];  //0-Nat, 1-JR, 2-Res/Reg
        
        // Determine if item_id is a person in the form of e.g., ',204P,' or an entity in the form of
        // ',105E,' and retrieves the person or entity information in order to determine
        // its risk level.
        boolean isPerson = item_id.endsWith("P") || item_id.endsWith("P,");
        
        // Cleans up the person or entity in preparation for processing
        if (item_id.endsWith(",")) {
            // The P/E test has already run on the raw text, which is why it also accepts a
            // trailing "P,"; stripping both commas turns ",204P," into "204P".
            item_id = item_id.substring(0, item_id.length() - 1);
        }
        if (item_id.startsWith(",")) {
            item_id = item_id.substring(1);
        }
        // Every P (or E) is removed before parsing, so "204P" becomes 204. Any other leftover
        // character throws NumberFormatException outside any try, and it reaches the caller.
        int itemID = Integer.parseInt(item_id.replace(isPerson ? "P" : "E", ""));
        try{
		PreparedStatement statement;
        if(isPerson) { 
            statement=DBHandler.dbc.prepareStatement("select country_res, country, jur_country, occupation "
                            + " from persons where id=?");
        } else {
            statement=DBHandler.dbc.prepareStatement("select reg_country, country,jur_country "
                            + " from entities where id=?");
        }
        statement.setInt(1, itemID);
		ResultSet rs = statement.executeQuery();
		// If the lookup fails or finds no row, occupation and the countries stay null, and the
		// client-side country and occupation flags end as NONE.
		if (rs.next()) { 
                    if(isPerson) {
                        occupation=rs.getString("occupation");
                        country[2]=rs.getString("country_res");
                        country[3]=null;
                    } else {
                        country[2]=rs.getString("reg_country");
                    }
                    country[0]=rs.getString("country");
                    country[1]=rs.getString("jur_country");
		} 
	 } catch(Exception e) {Logger.log(true, e); }
        
        // These are declared outside the try because the UPDATE below writes them.
        int total_report=NONE;
        BigDecimal total_cad = BigDecimal.ZERO;
        try{
           
		String object; 
                
                if(is_client) { object="client_id=?"; }else { object="benef_id=?"; } 
		// Only reports with formtype_id below 4 and concatenated equal to -1 are counted.
		PreparedStatement statement=DBHandler.dbc.prepareStatement("select client_id, benef_id, id, linked, cad "
                        + "from reports where " + object + " and formtype_id < 4 and concatenated=-1");
		// The match is exact, so the column must equal the id with a leading comma and no trailing
		// one, for example ",204P".
		statement.setString(1, ","+item_id);
		ResultSet rs = statement.executeQuery();
                int linked_report=NONE, alone_report=NONE;
                
		while (rs.next()) { 
                   client_id=rs.getString("client_id"); benef_id=rs.getString("benef_id"); 
                   
                   
                    if(is_client) {

                       // A report whose other party lists several subjects is left out of the
                       // counts and the CAD total, but the answer checks below still run for it.
                       if(!isMultiple(benef_id)) { 
                           
                                // A linked report counts as half. Half of its CAD is added here,
                                // and linked_report is halved below, so two linked reports of 1000
                                // each add 1000 and count as one report. Halving any decimal is
                                // exact, so no rounding mode is needed.
                                if(rs.getInt("linked")>0) {
                                    linked_report=linked_report+1;
                                     String cad = rs.getString("CAD");
                                     // An empty CAD adds nothing, but the report is still counted.
                                     if (!cad.isEmpty()) {
                                         total_cad=total_cad.add(new BigDecimal(cad).divide(BigDecimal.valueOf(2)));
                                     }
                                } else { 
                                    alone_report=alone_report+1;
                                     String cad = rs.getString("CAD");
                                     if (!cad.isEmpty()) {
                                         total_cad=total_cad.add(new BigDecimal(cad));
                                     }
                                }
                       }
                    } else {
                        // Beneficiary side: the same rules apply, with client_id as the other
                        // party.
                        if(!isMultiple(client_id)) { 
                           
                                if(rs.getInt("linked")>0) {
                                    linked_report=linked_report+1;
                                     String cad = rs.getString("CAD");
                                     if (!cad.isEmpty()) {
                                         total_cad=total_cad.add(new BigDecimal(cad).divide(BigDecimal.valueOf(2)));
                                     }
                                } else { 
                                    alone_report=alone_report+1;
                                     String cad = rs.getString("CAD");
                                     if (!cad.isEmpty()) {
                                         total_cad=total_cad.add(new BigDecimal(cad));
                                     }
                                }
                       }
                    }
                   
                    // Beneficiary-country and currency checks run only on the client side, once
                    // per report, whatever the isMultiple result.
                    if(is_client) {
                      // Only subjects on pages with form_part 7 are read. Each subject's own
                      // form_part decides which form_ids hold its country answers.
                      PreparedStatement statement2 =DBHandler.dbc.prepareStatement("select subjs.`id`, "
                            + "subjs.`form_part` from subjs inner join  report_pages as rp on page_id=rp.id where report_id=? and rp.form_part=7 ");
                      statement2.setString(1, rs.getString("id"));
                      ResultSet rs2 = statement2.executeQuery();
	              while (rs2.next()) {
                          String columns;
                          switch(rs2.getInt("form_part")) {
                             case 3: columns="(10,18,26)"; break;
                             case 4: columns="(32,42,50)"; break;
                             case 5: columns="(82,90,98,100,107)"; break;
                             case 6: columns="(115,122,130)"; break;
                             case 7: columns="(152)"; break;
                             case 8: columns="(162)"; break;
                             case 9: columns="(174)"; break;
                             case 10: columns="(188,196)"; break;
                             // Any other form_part has no country form_ids, and the empty string
                             // skips the query.
                             default: columns=""; 
                          }
                          if(!columns.isEmpty()) {
                             try(PreparedStatement statement3=DBHandler.dbc.prepareStatement("select answer from "
                              + "subj_answers where subj_id=? and form_id in " + columns + " limit 4")){
                               statement3.setString(1, rs2.getString("id"));
                               ResultSet rs3 = statement3.executeQuery();
                               while (rs3.next()) {
                                   boolean go = false;
                                   String benef_country = rs3.getString("answer");
                                   for(String cc: Container.red_countries) {
                                       // Red matches ignore case. The flag builds up across all
                                       // subjects and reports, and it is never reset to NONE.
                                       if(benef_country.equalsIgnoreCase(cc)) {
                                           benef_country_risk=RED;
                                           go=true; break;
                                       }
                                   }
                                   // Once the flag is RED, the gray check is skipped, so a later
                                   // gray match cannot lower it. The numbers cannot rank the
                                   // levels, since GRAY is 2 and RED is 1.
                                   if(!go && benef_country_risk != RED) {
                                      for(String cc: Container.gray_countries) {
                                        if(benef_country.equalsIgnoreCase(cc)) {
                                            benef_country_risk=GRAY; 
                                            break;
                                        }
                                      }
                                   }
                               }
                           } catch(Exception e){Logger.log(true, e); }
                          }
                      }
                      statement2.close();
                      // Up to 12 answers from the fixed currency form_ids are read. Any match with
                      // red_currencies, ignoring case, sets the flag to RED for good.
                      PreparedStatement statement4 =DBHandler.dbc.prepareStatement("select answer from "
                            + "answers inner join report_pages as rp on page_id=rp.id where report_id=? and form_id in "
                            + "(12, 96, 187, 212, 218, 293, 301, 307, 371, 375, 522,540, 550, 555, 664, "
                            + "676, 712, 725,  769, 824, 844, 856) limit 12");
                      statement4.setString(1, rs.getString("id"));
                      ResultSet rs4 = statement4.executeQuery();
	              while (rs4.next()) {
                          String currency = rs4.getString("answer");
                          for(String cc: Container.red_currencies) {
                           if(currency.equalsIgnoreCase(cc)) {risk_currency=RED;break;}
                          }
                      }
                      statement4.close();
                    }
                }
                statement.close();
                // This is integer division: 1 alone report plus 3 linked gives 1 + 1 = 2, which
                // makes business_relationship RED, while 1 alone plus 1 linked gives 1.
                total_report=alone_report+(linked_report/2);
                if(total_report>=2) business_relationship = RED;
              if(is_client) {
                  // The threshold is inclusive, so a total of exactly 10000 is RED.
                  int compare=total_cad.compareTo(BigDecimal.valueOf(10000));
                  if(compare >= 0) {risk_amount=RED;}
                  // The gray pass runs before the red pass, so a red match overrides a gray one.
                  // Setting i=4 ends the outer loop at the first match. Unlike the answer checks,
                  // this comparison is exact and case-sensitive.
                  for (int i=0; i<4; i++) {
                     if(country[i] != null && (!country[i].isEmpty())){
                        for(String cc: Container.gray_countries) {
                            if(country[i].equals(cc)) {client_country_risk=GRAY;i=4; break;}
                        }
                     }
                  }
                  for (int i=0; i<4; i++) {
                     if(country[i] != null && (!country[i].isEmpty())){
                       for(String cc: Container.red_countries) {
                           if(country[i].equals(cc)) {client_country_risk=RED;i=4;break;} 
                       }
                     }
                  }
                  // The occupation is lowercased, and each red_occupations entry is then looked
                  // for as a substring of it.
                  if(isPerson && occupation != null) { 
                   if(!occupation.isEmpty()) {
                     occupation=occupation.toLowerCase();
                     for(String cc: Container.red_occupations) { 
                        if(occupation.contains(cc)) {occupation_risk=RED;break;}
                     }
                   }
                  }
              }
        } catch(Exception e) { Logger.log(true,e); return;}
        // An exception during the report scan returns before this point, so nothing is written;
        // failures in the subject lookup are only logged.
        if(isPerson) {
           try{
                // The parameter positions follow the SQL built here. The client form binds 9
                // values with the id last, and the beneficiary form binds 4. Both forms write
                // business_relationship, so whichever side ran last decides its value.
                PreparedStatement statement=DBHandler.dbc.prepareStatement("Update persons set "
                        + " business_relationship=?,"
                        + (is_client ? " amount_input=?, count_input=?,  c_risk_country=?, b_risk_country=?, risk_occupation=?, risk_amount=?, risk_currency=? ":
                        " amount_output=?, count_output=?") + " where id=?");
                statement.setInt(1, business_relationship);
                // The amount is stored as text with two decimals, rounded half up, so 75.125
                // becomes "75.13".
                statement.setString(2, total_cad.setScale(2, RoundingMode.HALF_UP).toPlainString());
                statement.setInt(3, total_report);
                if(is_client) {
                   statement.setInt(4, client_country_risk);
                   statement.setInt(5, benef_country_risk);
                   statement.setInt(6, occupation_risk);
                   statement.setInt(7, risk_amount);
                   statement.setInt(8, risk_currency);
                   statement.setInt(9, itemID);
                } else {
                    statement.setInt(4, itemID);
                }
                statement.executeUpdate();
            } catch(Exception e) { Logger.log(true, e); }
        } else {
            try{
                // Entities have no risk_occupation, so the client form binds 8 values with the id
                // at position 8.
                PreparedStatement statement=DBHandler.dbc.prepareStatement("Update entities set "
                  + " business_relationship=?, "
                  + (is_client ?  " amount_input=?, count_input=?, "
                  + "c_risk_country=?,  b_risk_country=?, risk_amount=?, risk_currency=? " : 
                  " amount_output=?, count_output=?") + " where id=?");
                statement.setInt(1, business_relationship);
                statement.setString(2, total_cad.setScale(2, RoundingMode.HALF_UP).toPlainString());
                statement.setInt(3, total_report);
                if(is_client) {
                   statement.setInt(4, client_country_risk);
                   statement.setInt(5, benef_country_risk);
                   statement.setInt(6, risk_amount);
                   statement.setInt(7, risk_currency);
                   statement.setInt(8, itemID);
                } else {
                    statement.setInt(4, itemID);
                }
                statement.executeUpdate();

            } catch(Exception e) { Logger.log(true, e); }
        }
  
        }
    }
    
    // Simple recalculation; only flags a client/beneficiary if they are
    // from a grey or red listed country or have a risky occupation, without
    // retrieving form information.
    public void simpRecalculate(int itemID, boolean isPerson){
        // An id of zero is treated as no subject, and nothing is written.
        if(itemID==0) return;
        
        int client_country_risk=NONE, occupation_risk=NONE;
        
        // Extracts the country list
        String occupation=null;
        // The slot order differs from recalculate, but the result does not, since every filled
        // slot is checked. Slot 3 is set to null.
        String country[]=new String[4]; // 0-Res/Reg, 1-Nat, 2-JR
        
        try{
            PreparedStatement statement;
            if(isPerson) {
                statement=DBHandler.dbc.prepareStatement("select country_res, country, jur_country, occupation "
                    + "from persons where id=?");
            } else {
                statement=DBHandler.dbc.prepareStatement("select reg_country, country, jur_country "
                    + "from entities where id=?");
            }
            statement.setInt(1, itemID);
            ResultSet rs = statement.executeQuery();
            // If the lookup fails or finds no row, every slot stays null, and NONE is written over
            // the stored country flag (and, for a person, the occupation flag).
            if (rs.next()) {
                if(isPerson) {
                    occupation = rs.getString("occupation");
                    country[0]=rs.getString("country_res");
                } else {
                    country[0]=rs.getString("reg_country");
                }
                country[1]=rs.getString("country");
                country[2]=rs.getString("jur_country");
                country[3]=null;
            } 
        } catch(Exception e) { Logger.log(true, e); }
        // This uses the same precedence as recalculate: the gray pass runs first, the red pass
        // second, and a red match overrides a gray one.
        for(int i=0; i<4; i++) {
            if(country[i] != null && (!country[i].isEmpty())){
                for(String cc: Container.gray_countries) {
                    if(country[i].equals(cc)) {client_country_risk=GRAY;i=4; break;}
                }
            }
        }
        for(int i=0; i<4; i++) {
            if((country[i] != null) && (!country[i].isEmpty())){
                for(String cc: Container.red_countries) {
                    if(country[i].equals(cc)) {client_country_risk=RED;i=4;break;}
                }
            }
        }
        // There is no empty-string check here. The entries are still matched as substrings of the
        // lowercased occupation.
        if(isPerson && occupation != null) {
            occupation=occupation.toLowerCase();
            for(String cc: Container.red_occupations) {
                if(occupation.contains(cc)) {occupation_risk=RED;break;}
            }
        }
        // Only the country flag and, for persons, the occupation flag change. Amounts, counts and
        // the other flags are kept.
        if(isPerson) {
            try {
                PreparedStatement statement=DBHandler.dbc.prepareStatement("Update persons set "
                        + "c_risk_country=?, risk_occupation=? where id=?");
                statement.setInt(1, client_country_risk);
                statement.setInt(2, occupation_risk);
                statement.setInt(3, itemID);
                statement.executeUpdate();
            } catch(Exception e) {Logger.log(true, e); }
        } else {
            try{
                PreparedStatement statement=DBHandler.dbc.prepareStatement("Update entities set "
                        + "c_risk_country=? where id=?");
                statement.setInt(1, client_country_risk);
                statement.setInt(2, itemID);
                statement.executeUpdate();

            } catch(Exception e) { Logger.log(true, e); }
        }
        
    }
    
    // Determines whether the text lists several subjects (more than two commas)
    private boolean isMultiple(String text) {
        // Two commas mean a single subject, so ",204P," gives false and ",204P,105E," gives true.
        // A null text gives false.
        if(text == null) return false;
        int count = 0;
        for (char ch : text.toCharArray()) {
            if (ch == ',') {
                count++;
                if (count > 2) return true;
            }
        }
        return false;
    }
}
