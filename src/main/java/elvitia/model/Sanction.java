/*
 * Holds the result of screening one name: the name parts, flags for entity, found and pep, a
 * score, and details such as nationality, alternative names, data source, birth date, remarks,
 * last check and result text. One constructor records only a score, and the other records only the
 * flags and names. Every remaining field is filled through setters and stays null until then.
 */
package elvitia.model;

public class Sanction {
    int id;
    String received_name, name, gname, nationality, alt_names, data_source, date_birth, remarks, last_check, result;
    /**
     * Stays 0.0 when the flag-and-name constructor is used, so 0.0 alone does not show that a
     * score was set.
     */
    double score;
    /**
     * All three flags read false after the score-only constructor, which cannot be told apart from
     * an explicit false.
     */
    boolean entity, found, pep;

    /**
     * Leaves name, gname and every other string null, so display code must handle null names.
     */
    public Sanction(double score) {
        this.score = score;
    }

    public Sanction(boolean entity, boolean found, boolean pep, String name, String gname) {
        this.entity = entity;
        this.found = found;
        this.pep = pep;
        this.name = name;
        this.gname = gname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getAlt_names() {
        return alt_names;
    }

    public void setAlt_names(String alt_names) {
        this.alt_names = alt_names;
    }

    public String getData_source() {
        return data_source;
    }

    public void setData_source(String data_source) {
        this.data_source = data_source;
    }

    public String getDate_birth() {
        return date_birth;
    }

    public void setDate_birth(String date_birth) {
        this.date_birth = date_birth;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getLast_check() {
        return last_check;
    }

    public void setLast_check(String last_check) {
        this.last_check = last_check;
    }

    public boolean isEntity() {
        return entity;
    }

    public void setEntity(boolean entity) {
        this.entity = entity;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public boolean isPep() {
        return pep;
    }

    public void setPep(boolean pep) {
        this.pep = pep;
    }

    public String getReceived_name() {
        return received_name;
    }

    public void setReceived_name(String received_name) {
        this.received_name = received_name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
