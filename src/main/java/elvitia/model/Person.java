/*
 * Carries one person's record as plain fields: names, country, occupation, birth date, several
 * integer risk ratings, transaction amounts and counts, and check results. The constructor fills
 * nineteen of the twenty-four fields. user_id, def_sen, def_rec, sanc_check and pep_check stay at
 * 0 or null until their setters are called. Every getter returns the field as stored, and every
 * setter overwrites it with no checking, so formats and ranges are whatever the caller supplies.
 * The fields have package access, so other classes in elvitia.model can read or write them without
 * the accessors.
 */
package elvitia.model;

public class Person {
    /**
     * Fields carry no access modifier, so code in the same package can bypass the setters; any
     * rule added to a setter will not cover those direct writes.
     */
    int id;
    int risk_number;
    int risk_currency;
    int business_relationship;
    int ben_risk_country;
    int client_risk_country;
    int risk_occupation;
    int count_input;
    int count_output;
    int risk_amount;
    /**
     * The constructor does not set this, so a freshly built Person reads 0 here until setUser_id
     * is called.
     */
    int user_id;
    /**
     * def_sen and def_rec are likewise left at 0 by the constructor and change only through their
     * setters.
     */
    int def_sen;
    int def_rec;
    String surname;
    String given_name;
    String occupation;
    String country;
    /**
     * Dates are held as strings with no parsing, so comparing them or doing arithmetic on them
     * needs the caller to parse them in the format it wrote.
     */
    String dob;
    String updated_at;
    String next_check;
    /**
     * Amounts are strings while the matching counts are ints; callers must parse these before
     * adding or comparing, and a null or non-numeric value passes through unchanged.
     */
    String amount_input;
    String amount_output;
    /**
     * sanc_check and pep_check are not constructor arguments and stay null until set, so readers
     * must handle null.
     */
    String sanc_check;
    String pep_check;

    /**
     * Parameter order differs from field declaration order, and six int parameters run together
     * from business_relationship to risk_currency. Swapping two of them still compiles and
     * silently stores the values in the wrong fields, so match each argument to its name when
     * calling.
     */
    public Person(int id, String surname, String given_name, String updated_at, String country, String occupation, String dob, int business_relationship, int client_risk_country, int risk_occupation, int ben_risk_country, int risk_amount, int risk_currency,String amount_input, String amount_output, int count_input, int count_output, String next_check, int risk_number) {
        this.id = id;
        this.surname = surname;
        this.given_name = given_name;
        this.updated_at = updated_at;
        this.country = country;
        this.occupation = occupation;
        this.dob = dob;
        this.business_relationship = business_relationship;
        this.client_risk_country = client_risk_country;
        this.risk_occupation = risk_occupation;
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

    public void setId(int id) {
        this.id = id;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getGiven_name() {
        return given_name;
    }

    public void setGiven_name(String given_name) {
        this.given_name = given_name;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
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

    public void setRisk_number(int risk_number) {
        this.risk_number = risk_number;
    }

    public int getRisk_currency() {
        return risk_currency;
    }

    public void setRisk_currency(int risk_currency) {
        this.risk_currency = risk_currency;
    }

    public int getBusiness_relationship() {
        return business_relationship;
    }

    public void setBusiness_relationship(int business_relationship) {
        this.business_relationship = business_relationship;
    }

    public int getBen_risk_country() {
        return ben_risk_country;
    }

    public void setBen_risk_country(int ben_risk_country) {
        this.ben_risk_country = ben_risk_country;
    }

    public int getClient_risk_country() {
        return client_risk_country;
    }

    public void setClient_risk_country(int client_risk_country) {
        this.client_risk_country = client_risk_country;
    }

    public int getRisk_occupation() {
        return risk_occupation;
    }

    public void setRisk_occupation(int risk_occupation) {
        this.risk_occupation = risk_occupation;
    }

    public int getRisk_amount() {
        return risk_amount;
    }

    public void setRisk_amount(int risk_amount) {
        this.risk_amount = risk_amount;
    }

    public String getAmount_input() {
        return amount_input;
    }

    public void setAmount_input(String amount_input) {
        this.amount_input = amount_input;
    }

    public String getAmount_output() {
        return amount_output;
    }

    public void setAmount_output(String amount_output) {
        this.amount_output = amount_output;
    }

    public int getCount_input() {
        return count_input;
    }

    public void setCount_input(int count_input) {
        this.count_input = count_input;
    }

    public int getCount_output() {
        return count_output;
    }

    public void setCount_output(int count_output) {
        this.count_output = count_output;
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

    public String getPep_check() {
        return pep_check;
    }

    public void setPep_check(String pep_check) {
        this.pep_check = pep_check;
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
