/*
 * Keeps fixed, ordered column name lists for person and entity records and builds longer lists
 * from them at start-up. Each kind follows the same path: initializePerson or initializeEntity
 * copies the main array into three mutable lists and appends extra columns. joinPerson or
 * joinEntity then turns the history list into one comma-separated string, which is cached in a
 * static field after the first call. The init method must run before the join method. The fpN
 * arrays are separate literal subsets in their own order and are not built from the main arrays.
 */
package elvitia.statics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Columns {

    /**
     * Base person columns, 24 names in the order that every derived person list starts with; each
     * entry is used exactly as written.
     */
    public static final String[] person_main = {"`surname`", "`given_name`",
            "`other_initial`", "`alias`", "`room_number`", "`building_number`",
            "`street_address`", "`city`", "`district`", "`country`",
            "`province_state`", "`sub_province`", "`postal_code`",
            "`phone_number`", "`extension`", "`date_birth`", "`country_res`",
            "`occupation`", "`identifier`", "`IDnumber`", "expiry_date",
            "`jur_country`", "`jur_province`", "`employer_name`"
    };

    public static final String[] person_fp1 = {"`surname`", "`given_name`",
            "`other_initial`", "`date_birth`", "`phone_number`", "`extension`"
    };

    /**
     * Same order as person_main but with an empty string at position 23 before employer_name, so
     * from that point on indexes run one higher than in person_main.
     */
    public static final String[] person_fp5 = {"`surname`", "`given_name`",
            "`other_initial`", "`alias`", "`room_number`", "`building_number`",
            "`street_address`", "`city`", "`district`", "`country`",
            "`province_state`", "`sub_province`", "`postal_code`",
            "`phone_number`", "`extension`", "`date_birth`", "`country_res`",
            "`occupation`", "`identifier`", "`IDnumber`", "expiry_date",
            "`jur_country`", "`jur_province`", "", "`employer_name`"
    };

    public static final String[] person_fp7 = {"`surname`", "`given_name`",
            "`other_initial`", "`room_number`", "`building_number`",
            "`street_address`", "`city`", "`district`", "`country`",
            "`province_state`", "`sub_province`", "`postal_code`", "`date_birth`",
            "`phone_number`", "`extension`"
    };

    public static final String[] person_fp9 = {"`surname`", "`given_name`",
            "`other_initial`", "`room_number`", "`building_number`",
            "`street_address`", "`city`", "`district`", "`country`",
            "`province_state`", "`sub_province`", "`postal_code`", "`date_birth`",
            "`occupation`", " `identifier`", "`IDnumber`",
            "expiry_date","`phone_number`", "`extension`"
    };

    /**
     * Sixteen extra columns appended after person_main to form person_edit, giving 40 names in
     * total.
     */
    private static final String[] person_edit_columns = {"`bank_name`", "`account_number`", "`note`",
            "`created_at`", "`next_check`", "`check`",
            "`amount_input`", "`amount_output`",
            "`count_input`", "`count_output`",
            "`business_relationship`", "`c_risk_country`", "`risk_occupation`",
            "`risk_currency`","`b_risk_country`", "`risk_amount`"
    };

    /**
     * Filled only by initializePerson and null until then.
     */
    public static List<String> person_history, person_submit, person_edit;
    /**
     * Cache for joinPerson; once set it is not rebuilt, even if initializePerson runs again.
     */
    public static String person_history_joined;

    public static void initializePerson(){
        // Stream toList gives an unmodifiable list, so each list is wrapped in its own ArrayList;
        // appending to one never changes person_main or the other lists.
        person_history = new ArrayList<>(Arrays.stream(person_main).toList());
        // History list: the 24 main columns plus bank, account and note, 27 in all.
        person_history.addAll(Arrays.stream(new String[]{"`bank_name`", "`account_number`", "`note`"}).toList());

        person_submit =new ArrayList<>(Arrays.stream(person_main).toList());
        // The submit list leaves out note, so it has 26 names.
        person_submit.addAll(Arrays.stream(new String[]{" `bank_name`", "`account_number`"}).toList());

        person_edit =new ArrayList<>(Arrays.stream(person_main).toList());
        person_edit.addAll(Arrays.stream(person_edit_columns).toList());
    }

    public static String joinPerson(){
        // Returns the cached string on every call after the first, so later changes to
        // person_history do not show up here.
        if(person_history_joined != null){
            return person_history_joined;
        }
        // person_history is still null if initializePerson has not run, and the size call below
        // then throws NullPointerException.
        StringBuilder result = new StringBuilder();
        int length = person_history.size();
        // The comma goes only between names, so [a, b, c] becomes a,b,c with no trailing comma,
        // and an empty list yields an empty string.
        for(int i=0;i<length;i++){
            result.append(person_history.get(i));
            if(i<length-1){
                result.append(",");
            }
        }
        person_history_joined = result.toString();
        return person_history_joined;
    }

    /**
     * Base entity columns, 25 names that start every derived entity list; unlike person_main, it
     * ends with the three name columns.
     */
    public static final String[] entity_main = {"`entity_name`", "`room_number`", "`building_number`",
            "`street_address`", " `city`", "`district`",
            "`country`", "`province_state`", "`sub_province`",
            " `postal_code`", "`phone_number`", "`extension`",
            "`nature`", "`is_register_inc`", "`reg_inc_type`",
            " `reg_number`","`reg_country`", " `reg_state`", "`identifier`",
            "`IDnumber`", "`jur_country`", " `jur_province`",
            "`surname`", "`given_name`", "`other_initial`"
    };

    /**
     * Matches entity_main except for an extra struct entry before surname, so the last three names
     * sit one index higher.
     */
    public static final String[] entity_fp6 = {"`entity_name`", "`room_number`", "`building_number`",
            "`street_address`", " `city`", "`district`",
            "`country`", "`province_state`", "`sub_province`",
            " `postal_code`", "`phone_number`", "`extension`",
            "`nature`", "`is_register_inc`", "`reg_inc_type`",
            " `reg_number`","`reg_country`", " `reg_state`",
            "`identifier`", "`IDnumber`", "`jur_country`",
            " `jur_province`", "struct",
            "`surname`", "`given_name`", "`other_initial`"
    };

    public static final String[] entity_fp8 = {"`entity_name`", "`room_number`",
            "`building_number`", "`street_address`", " `city`",
            "`district`", "`country`", "`province_state`", "`sub_province`",
            " `postal_code`"
    };

    public static final String[] entity_fp10 = {"`entity_name`", "`room_number`", "`building_number`",
            "`street_address`", " `city`", "`district`",
            "`country`", "`province_state`", "`sub_province`",
            " `postal_code`", "`nature`", "`is_register_inc`",
            "`reg_inc_type`", " `reg_number`","`reg_country`",
            " `reg_state`", "`identifier`", "`IDnumber`"
    };

    /**
     * Fifteen extra columns appended to form entity_edit (40 names); it has no risk_occupation
     * entry, unlike the person set.
     */
    public static final String[] entity_edit_columns = {"`bank_name`", "`account_number`", "`note`",
            "`created_at`", "`next_check`", "`check`",
            "`amount_input`", "`amount_output`",
            "`count_input`", "`count_output`", "`business_relationship`",
            "`c_risk_country`", "`risk_currency`",
            "`b_risk_country`", "`risk_amount`"
    };

    /**
     * Filled only by initializeEntity and null until then.
     */
    public static List<String> entity_history, entity_submit, entity_edit;
    public static String entity_history_joined;

    /**
     * Mirrors initializePerson for entities: history gets 28 names, submit 27 and edit 40; it must
     * run before joinEntity.
     */
    public static void initializeEntity(){
        entity_history = new ArrayList<>(Arrays.stream(entity_main).toList());
        entity_history.addAll(Arrays.stream(new String[]{" `bank_name`", "`account_number`", "`note`"}).toList());

        entity_submit =new ArrayList<>(Arrays.stream(entity_main).toList());
        entity_submit.addAll(Arrays.stream(new String[]{" `bank_name`", "`account_number`"}).toList());

        entity_edit =new ArrayList<>(Arrays.stream(entity_main).toList());
        entity_edit.addAll(Arrays.stream(entity_edit_columns).toList());
    }

    /**
     * Same cached comma join as joinPerson, over entity_history, and it also needs the init method
     * to have run first.
     */
    public static String joinEntity(){
        if(entity_history_joined != null){
            return entity_history_joined;
        }
        StringBuilder result = new StringBuilder();
        int length = entity_history.size();
        for(int i=0;i<length;i++){
            result.append(entity_history.get(i));
            if(i<length-1){
                result.append(",");
            }
        }
        entity_history_joined = result.toString();
        return entity_history_joined;
    }

}
