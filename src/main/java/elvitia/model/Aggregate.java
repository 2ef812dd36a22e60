/*
 * A row of aggregated data: numeric id and type, several string ids, a reference, an internal
 * text, a timestamp string, a concatenated id string and a BigDecimal `cad` amount. The
 * constructor sets everything except `aggre_type` and `checked`, which are set separately through
 * their setters. A null `concat_id` is replaced by an empty string.
 */
package elvitia.model;

import java.math.BigDecimal;

public class Aggregate {
    /**
     * The selection flag is not a constructor argument, so it starts false.
     */
    boolean checked;

    int id;
    /**
     * Not set by the constructor, so it stays 0 until `setAggre_type` is called.
     */
    int aggre_type;
    String client_id;
    String benef_id;
    String behalf_id;
    String reference;
    String internal;
    String date_time;
    String concat_id;
    /**
     * Kept as a BigDecimal, so amounts are stored without binary floating-point rounding.
     */
    BigDecimal cad;

    /**
     * Argument order differs from field order: `cad` comes before `date_time` and `concat_id`. The
     * four leading ids/strings are all Strings, so a swapped argument still compiles.
     */
    public Aggregate(int id, String client_id, String benef_id, String behalf_id, String reference, String internal, BigDecimal cad, String date_time, String concat_id) {
        this.id = id;
        this.client_id = client_id;
        this.benef_id = benef_id;
        this.behalf_id = behalf_id;
        this.reference = reference;
        this.internal = internal;
        this.cad = cad;
        this.date_time = date_time;
        // This normalisation holds only at construction. `setConcat_id` stores whatever it is
        // given, null included.
        if(concat_id == null) {
            this.concat_id = "";
        } else {
            this.concat_id = concat_id;
        }
    }

    public int getAggre_type() {
        return aggre_type;
    }

    public void setAggre_type(int aggre_type) {
        this.aggre_type = aggre_type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public BigDecimal getCad() {
        return cad;
    }

    public void setCad(BigDecimal cad) {
        this.cad = cad;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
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
}
