/*
 * Holds a currency name with an amount and an amount_cad total. Only amount_cad can change after
 * construction, through `addCad`.
 */
package elvitia.model;

public class Currency {
    String name;
    double amount;
    double amount_cad;

    public Currency(String name, double amount, double amount_cad) {
        this.name = name;
        this.amount = amount;
        this.amount_cad = amount_cad;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public double getAmount_cad() {
        return amount_cad;
    }

    /**
     * Adds to the running total rather than replacing it. For example, 10.0 then `addCad(2.5)`
     * gives 12.5.
     */
    public void addCad(double cad) {
        amount_cad += cad;
    }
}
