/*
 * Mutable bean for one result row that is built empty and filled through setters: name parts,
 * birth date, j_name and j_altname, country, a result string and a double score. Strings that are
 * never set stay null and score stays 0.0, so a missing score reads the same as a zero one.
 */
package elvitia.model;

public class SancResult {
    String name, gname, date_birth, j_name, j_altname, country, result;
    double score;

    public SancResult() {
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

    public String getDate_birth() {
        return date_birth;
    }

    public void setDate_birth(String date_birth) {
        this.date_birth = date_birth;
    }

    public String getJ_name() {
        return j_name;
    }

    public void setJ_name(String j_name) {
        this.j_name = j_name;
    }

    public String getJ_altname() {
        return j_altname;
    }

    public void setJ_altname(String j_altname) {
        this.j_altname = j_altname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
