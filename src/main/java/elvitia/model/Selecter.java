/*
 * Collects query options through chained setters, each storing its value and returning this.
 * whereAnd starts as an empty list, but whereOR and order start null; limit and offset are 0 and
 * Asc is false until set.
 */
package elvitia.model;

import java.util.ArrayList;
import java.util.List;

public class Selecter {

    public List<WhereSQL> whereAnd = new ArrayList<>();
    public int limit, offset;
    public List<WhereSQL> whereOR;
    public String order;
    public boolean Asc;

    /**
     * Replaces the list rather than appending to it.
     */
    public Selecter whereAnd(List<WhereSQL> whereAnd){
        this.whereAnd = whereAnd;
        return this;
    }
    public Selecter whereOR(List<WhereSQL> whereOR){
        this.whereOR = whereOR;
        return this;
    }
    public Selecter limit(int limit){
        this.limit = limit;
        return this;
    }
    public Selecter order(String order){
        this.order = order;
        return this;
    }
    public Selecter offset(int offset){
        this.offset = offset;
        return this;
    }
    public Selecter Asc(boolean Asc){
        this.Asc = Asc;
        return this;
    }
}
