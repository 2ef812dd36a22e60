/*
 * Pairs a map from string keys to lists of Aggregate with a boxed total; both are null until set,
 * and getTotal_cad can return null.
 */
package elvitia.model;

import java.util.List;
import java.util.Map;

public class SimilarReport {
    Map<String, List<Aggregate>> map;
    Double total_cad;

    public Map<String, List<Aggregate>> getMap() {
        return map;
    }

    public void setMap(Map<String, List<Aggregate>> map) {
        this.map = map;
    }

    public Double getTotal_cad() {
        return total_cad;
    }

    public void setTotal_cad(Double total_cad) {
        this.total_cad = total_cad;
    }
}
