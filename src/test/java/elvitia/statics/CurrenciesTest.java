/*
 * Checks that makeCadCurrencies builds rates that findRateToCAD returns with a dot, even when the
 * default locale writes decimals with a comma. The locale and both static currency maps are copied
 * first and restored in finally, since other tests read the same maps.
 */
package elvitia.statics;

import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CurrenciesTest {
    @Test
    void cadRatesAreMadeUnderALocaleWithADecimalComma() {
        Locale locale = Locale.getDefault();
        HashMap<String, Double> usd = new HashMap<>(Currencies.USDCurrencies), cad = new HashMap<>(Currencies.CADCurrencies);
        Locale.setDefault(Locale.CANADA_FRENCH);
        try {
            Currencies.USDCurrencies.put("CAD", 1.25);
            Currencies.USDCurrencies.put("EUR", 0.5);
            Currencies.makeCadCurrencies();
            // With 1.25 CAD and 0.5 EUR to the dollar, one EUR is 1.25 / 0.5 = 2.5 CAD. The result
            // must be written with a dot under CANADA_FRENCH.
            assertEquals("2.5", Currencies.findRateToCAD("EUR", "CAD"));
        } finally {
            Locale.setDefault(locale);
            Currencies.USDCurrencies.clear();
            Currencies.USDCurrencies.putAll(usd);
            Currencies.CADCurrencies.clear();
            Currencies.CADCurrencies.putAll(cad);
        }
    }
}
