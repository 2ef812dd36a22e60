/*
 * Holds three public static maps from integer keys to APIRule, each created empty and open to any
 * class.
 */
package elvitia.statics;

import elvitia.model.APIRule;

import java.util.HashMap;
import java.util.Map;

public class Rules {
    public static Map<Integer, APIRule> lctr_rules = new HashMap<>();
    public static Map<Integer, APIRule> eftr_rules = new HashMap<>();
    public static Map<Integer, APIRule> str_rules = new HashMap<>();
}
