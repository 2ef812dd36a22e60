/*
 * A client record for display and risk work, holding names, dates, account and profile strings,
 * and a set of integer risk and transaction figures. The three constructors fill different
 * subsets, and any field a constructor skips keeps its default of null or 0 until its setter runs.
 * `checked` is a String here, not a boolean, and `risk_number` is only ever filled through its
 * setter.
 */
package elvitia.model;

public class Client {
    /**
     * Dates and `checked` are plain strings, so no parsing or validation happens in this class.
     */
    String full_name;
    String surname;
    String given_name;
    String created_at;
    String next_check;
    String date_birth;
    String account_number;
    String country;
    String occupation;
    String currency;
    String checked;

    /**
     * These ints default to 0 whenever a constructor or setter does not set them. A 0 therefore
     * cannot be told apart from "not provided".
     */
    int id;
    int risk_amount;
    int risk_currency;
    int business_relationship;
    int ben_risk_country;
    int client_risk_country;
    int risk_occupation;
    int sum_transaction;
    int number_transactions;
    int link;
    int risk_number;

    /**
     * The name arguments come in the order surname, given_name, full_name. The long constructor
     * below puts full_name first, so callers switching between them must reorder.
     */
    public Client(int id, String surname, String given_name, String full_name, String date_birth) {
        this.id = id;
        this.surname = surname;
        this.given_name = given_name;
        this.full_name = full_name;
        this.date_birth = date_birth;
    }

    /**
     * Leaves every field at its default, for callers that fill the record through setters.
     */
    public Client() {
    }

    /**
     * Argument order is not field order: the eleven int arguments run business_relationship,
     * client_risk_country, risk_occupation, risk_amount, risk_currency, sum_transaction,
     * number_transactions, ben_risk_country, link. Since all are ints, a swapped pair compiles
     * silently. country, account_number, occupation, currency, checked and risk_number are not set
     * here.
     */
    public Client(int id, String full_name, String surname, String given_name, String created_at, String next_check, int business_relationship, int client_risk_country, int risk_occupation, int risk_amount, int risk_currency, int sum_transaction, int number_transactions, int ben_risk_country, int link, String date_birth) {
        this.id = id;
        this.full_name = full_name;
        this.surname = surname;
        this.given_name = given_name;
        this.created_at = created_at;
        this.next_check = next_check;
        this.sum_transaction = sum_transaction;
        this.number_transactions = number_transactions;
        this.client_risk_country = client_risk_country;
        this.risk_occupation = risk_occupation;
        this.ben_risk_country = ben_risk_country;
        this.risk_currency = risk_currency;
        this.business_relationship = business_relationship;
        this.risk_amount = risk_amount;
        this.link = link;
        // date_birth is the final argument, after link, not next to the other dates.
        this.date_birth = date_birth;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getDate_birth() {
        return date_birth;
    }

    public void setDate_birth(String date_birth) {
        this.date_birth = date_birth;
    }

    public String getAccount_number() {
        return account_number;
    }

    public void setAccount_number(String account_number) {
        this.account_number = account_number;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getNext_check() {
        return next_check;
    }

    public void setNext_check(String next_check) {
        this.next_check = next_check;
    }

    public int getLink() {
        return link;
    }

    public void setLink(int link) {
        this.link = link;
    }

    /**
     * Returns a String, unlike Aggregate's boolean flag of the same name. It is null unless
     * `setChecked` has been called.
     */
    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public int getRisk_amount() {
        return risk_amount;
    }

    public void setRisk_amount(int risk_amount) {
        this.risk_amount = risk_amount;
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

    public int getSum_transaction() {
        return sum_transaction;
    }

    public void setSum_transaction(int sum_transaction) {
        this.sum_transaction = sum_transaction;
    }

    public int getNumber_transactions() {
        return number_transactions;
    }

    public void setNumber_transactions(int number_transactions) {
        this.number_transactions = number_transactions;
    }

    /**
     * No constructor fills this, so it reads 0 until `setRisk_number` is called.
     */
    public int getRisk_number() {
        return risk_number;
    }

    public void setRisk_number(int risk_number) {
        this.risk_number = risk_number;
    }
}
