/*
 * Holds one WHERE condition as a key, a value and a direct flag; the two-argument constructor
 * leaves direct false. The report export passes keys that end with their operator, as
 * "report_id=".
 */
package elvitia.model;

public class WhereSQL {

    boolean direct;
    final String key;
    final Object value;

    public WhereSQL(String key, Object value, boolean direct){
        this.direct = direct;
        this.key = key;
        this.value = value;
    }

    public WhereSQL(String key,Object value){
        this.key = key;
        this.value = value;
    }

    public boolean isDirect(){
        return direct;
    }

    public String getKey(){
        return key;
    }

    public Object getValue(){
        return value;
    }

}
