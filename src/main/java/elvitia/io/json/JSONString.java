/*
 * Contract for types that return their own text through toJSONString.
 */
package elvitia.io.json;

public interface JSONString {
	String toJSONString();
}
