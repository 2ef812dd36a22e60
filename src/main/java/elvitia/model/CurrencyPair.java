package elvitia.model;

/**
 * Two currency codes and a value. The two-argument constructor leaves the value at 0.0 until
 * setValue is called.
 */
public class CurrencyPair {
    String curr1, curr2;
    double value;

    public CurrencyPair(String curr1, String curr2) {
        this.curr1 = curr1;
        this.curr2 = curr2;
    }

    public CurrencyPair(String curr1, String curr2, double value) {
        this.curr1 = curr1;
        this.curr2 = curr2;
        this.value = value;
    }

    public String getCurr1() {
        return curr1;
    }

    public String getCurr2() {
        return curr2;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
