/*
 * Holds one report record: reference, parties, currencies, amounts as strings, status, transaction
 * timing, and bookkeeping such as version, concatenation and link flags. Four constructors fill
 * different subsets. One takes a full row, one builds a placeholder with blank strings, one
 * duplicates selected fields from another report under a new id, and one sets only id, version and
 * form_type. Fields a constructor skips stay null or 0, so readers must allow for both, depending
 * on how the object was made. No constructor sets progressBar or submitting; they change only
 * through their setters.
 */
package elvitia.model;

import elvitia.statics.Container;

import javafx.scene.control.ProgressBar;

public class Report {
    String reference, internal, client_id, benef_id, behalf_id, sa_currency, ca_currency, amount, cad, status, success_code, time_of_transaction, date_of_transaction, timestamp_of_transaction;
    String created_at, updated_at, errors, concat_id;
    /**
     * linked defaults to 0 through its initializer, so the duplicating and three-argument
     * constructors, which never assign it, also read 0.
     */
    int form_type, linked = 0, concatenated, id, version, user_id;
    /**
     * This is UI state attached at runtime; it starts null and false whichever constructor is
     * used.
     */
    ProgressBar progressBar;
    boolean submitting;

    /**
     * Full form; version is not a parameter and stays 0 here.
     */
    public Report(int id, String reference, String internal, int user_id, int form_type, String client_id, String benef_id, String behalf_id, String sa_currency, String ca_currency, String amount, String cad, String status, String success_code, int concatenated, String concat_id, int linked, String time_of_transaction, String date_of_transaction, String timestamp_of_transaction, String created_at, String updated_at, String errors) {
        this.id = id;
        this.reference = reference;
        this.internal = internal;
        this.user_id = user_id;
        this.form_type = form_type;
        this.client_id = client_id;
        this.benef_id = benef_id;
        this.behalf_id = behalf_id;
        this.sa_currency = sa_currency;
        this.ca_currency = ca_currency;
        this.amount = amount;
        this.cad = cad;
        this.status = status;
        this.success_code = success_code;
        this.concatenated = concatenated;
        this.linked = linked;
        this.time_of_transaction = time_of_transaction;
        this.date_of_transaction = date_of_transaction;
        this.timestamp_of_transaction = timestamp_of_transaction;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.errors = errors;
        // A null concat_id is stored as an empty string, so reports from this constructor never
        // hold null there unless setConcat_id later passes null. The other constructors leave it
        // null.
        if(concat_id==null){
            this.concat_id = "";
        }else{
            this.concat_id = concat_id;
        }
    }

    /**
     * Placeholder form: party, currency, amount and code fields become empty strings, while
     * ca_currency, errors and concat_id stay null.
     */
    public Report(int id, String reference, int user_id, int form_type, String cad, String date_of_transaction, String created_at, String updated_at, int version, int concatenated, String internal){
        this.id = id;
        this.reference = reference;
        this.internal = internal;
        this.user_id = user_id;
        this.form_type = form_type;
        this.client_id = "";
        this.benef_id = "";
        this.behalf_id = "";
        this.sa_currency = "";
        this.amount = "";
        this.cad = cad;
        // status gets a fixed literal rather than a parameter, so every placeholder report starts
        // with that text.
        this.status = "Not Checked";
        this.success_code = "";
        this.concatenated = concatenated;
        this.linked = 0;
        this.time_of_transaction = "";
        this.date_of_transaction = date_of_transaction;
        // The timestamp takes the date value as given, so for a report built this way both fields
        // hold the same string.
        this.timestamp_of_transaction = date_of_transaction;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.version = version;
    }

    //duplicate report
    public Report(Report report, int id, String reference, int form_type, int version){
        // Only client_id and benef_id are taken from the source report. sa_currency and cad are
        // blanked, and behalf_id, amount, ca_currency, internal, user_id and the remaining fields
        // are not carried over and stay null or 0.
        this.id = id;
        this.form_type = form_type;
        this.reference = reference;
        this.status = "Not checked";
        // report must be non-null, since its getters are called directly.
        this.client_id = report.getClient_id();
        this.benef_id = report.getBenef_id();
        this.sa_currency = "";
        this.cad = "";
        // -1 is assigned here, whereas the other constructors take concatenated from their caller
        // or leave it 0.
        this.concatenated = -1;
        this.version = version;
        // Container.getFullNOW is called once and its result reused, so timestamp_of_transaction,
        // created_at and updated_at hold the identical string; date_of_transaction comes from a
        // separate call.
        String now = Container.getFullNOW();
        this.date_of_transaction = Container.getNowDate();
        this.timestamp_of_transaction = now;
        this.created_at = now;
        this.updated_at = now;
    }

    /**
     * Minimal form: every field other than id, version and form_type is null, 0 or false.
     */
    public Report(int id, int version, int form_type){
        this.id = id;
        this.version = version;
        this.form_type = form_type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getInternal() {
        return internal;
    }

    public void setInternal(String internal) {
        this.internal = internal;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getForm_type() {
        return form_type;
    }

    public void setForm_type(int form_type) {
        this.form_type = form_type;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getBenef_id() {
        return benef_id;
    }

    public void setBenef_id(String benef_id) {
        this.benef_id = benef_id;
    }

    public String getSa_currency() {
        return sa_currency;
    }

    public void setSa_currency(String sa_currency) {
        this.sa_currency = sa_currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCad() {
        return cad;
    }

    public void setCad(String cad) {
        this.cad = cad;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSuccess_code() {
        return success_code;
    }

    public void setSuccess_code(String success_code) {
        this.success_code = success_code;
    }

    public String getTime_of_transaction() {
        return time_of_transaction;
    }

    public void setTime_of_transaction(String time_of_transaction) {
        this.time_of_transaction = time_of_transaction;
    }

    public String getDate_of_transaction() {
        return date_of_transaction;
    }

    public void setDate_of_transaction(String date_of_transaction) {
        this.date_of_transaction = date_of_transaction;
    }

    public String getTimestamp_of_transaction() {
        return timestamp_of_transaction;
    }

    public void setTimestamp_of_transaction(String timestamp_of_transaction) {
        this.timestamp_of_transaction = timestamp_of_transaction;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public int getLinked() {
        return linked;
    }

    public void setLinked(int linked) {
        this.linked = linked;
    }

    public int getConcatenated() {
        return concatenated;
    }

    public void setConcatenated(int concatenated) {
        this.concatenated = concatenated;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public boolean isSubmitting() {
        return submitting;
    }

    public void setSubmitting(boolean submitting) {
        this.submitting = submitting;
    }

    public String getConcat_id() {
        return concat_id;
    }

    public void setConcat_id(String concat_id) {
        this.concat_id = concat_id;
    }

    public String getBehalf_id() {
        return behalf_id;
    }

    public void setBehalf_id(String behalf_id) {
        this.behalf_id = behalf_id;
    }

    public String getCa_currency() {
        return ca_currency;
    }

    public void setCa_currency(String ca_currency) {
        this.ca_currency = ca_currency;
    }
}
