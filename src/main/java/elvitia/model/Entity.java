/*
 * Data holder for one client entity: name and contact details, risk-scoring inputs, input and
 * output transaction totals and counts, and review dates. The constructor fills most fields. city,
 * user_id, sanc_check, def_sen and def_rec start as null or 0 and are set only through their
 * setters. Amounts stay strings and counts stay ints, exactly as passed in.
 */
package elvitia.model;

public class Entity {
    int id;
    int risk_number;
    int risk_currency;
    int business_relationship;
    int ben_risk_country;
    int client_risk_country;
    int count_input;
    int count_output;
    int risk_amount;
    int user_id;
    int def_sen;
    int def_rec;
    String entity_name;
    String telephone;
    String city;
    String country;
    String updated_at;
    String next_check;
    String amount_input;
    String amount_output;
    String sanc_check;

    /**
     * The parameter order differs from the field order: country comes before telephone, and
     * risk_number comes last. Swapping arguments of the same type still compiles.
     */
    public Entity(int id, String entity_name, String updated_at, String country, String telephone, int business_relationship, int client_risk_country, int ben_risk_country, int risk_amount, int risk_currency, String amount_input, String amount_output, int count_input, int count_output, String next_check, int risk_number) {
        this.id = id;
        this.entity_name = entity_name;
        this.updated_at = updated_at;
        this.country = country;
        this.telephone = telephone;
        this.business_relationship = business_relationship;
        this.client_risk_country = client_risk_country;
        this.ben_risk_country = ben_risk_country;
        this.risk_amount = risk_amount;
        this.risk_currency = risk_currency;
        this.amount_input = amount_input;
        this.amount_output = amount_output;
        this.count_input = count_input;
        this.count_output = count_output;
        this.next_check = next_check;
        this.risk_number = risk_number;
    }

    public int getId() {
        return id;
    }

    public String getEntity_name() {
        return entity_name;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getNext_check() {
        return next_check;
    }

    public void setNext_check(String next_check) {
        this.next_check = next_check;
    }

    public int getRisk_number() {
        return risk_number;
    }

    /**
     * risk_number and next_check are the only constructor-set values with setters; the other
     * constructor fields cannot change after creation.
     */
    public void setRisk_number(int risk_number) {
        this.risk_number = risk_number;
    }

    public int getRisk_currency() {
        return risk_currency;
    }

    public int getBusiness_relationship() {
        return business_relationship;
    }

    public int getBen_risk_country() {
        return ben_risk_country;
    }

    public int getClient_risk_country() {
        return client_risk_country;
    }

    public int getRisk_amount() {
        return risk_amount;
    }

    public String getAmount_input() {
        return amount_input;
    }

    public String getAmount_output() {
        return amount_output;
    }

    public int getCount_input() {
        return count_input;
    }

    public int getCount_output() {
        return count_output;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getSanc_check() {
        return sanc_check;
    }

    public void setSanc_check(String sanc_check) {
        this.sanc_check = sanc_check;
    }

    public int getDef_sen() {
        return def_sen;
    }

    public void setDef_sen(int def_sen) {
        this.def_sen = def_sen;
    }

    public int getDef_rec() {
        return def_rec;
    }

    public void setDef_rec(int def_rec) {
        this.def_rec = def_rec;
    }
}
