/*
 * Empty class with no fields or methods.
 */
package elvitia.model;

public class SimpleForm {
}
