/*
 * Keeps exchange-rate tables as shared static state and answers rate lookups between currency
 * codes. makeCadCurrencies rebases USDCurrencies into CADCurrencies, so it must run after
 * USDCurrencies is filled. The lookups try CADCurrencies when one side is CAD, then try
 * custom_currencies in either direction. A reversed pair gives a reciprocal, and an empty string
 * means nothing matched.
 */
package elvitia.statics;

import elvitia.model.CurrencyPair;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.scene.image.Image;

public class Currencies {
    public static final HashMap<String, Double> USDCurrencies = new HashMap<>();
    public static final HashMap<String, Double> CADCurrencies = new HashMap<>();
    /**
     * Pairs are stored in one direction only, but the lookups also match them reversed.
     */
    public static final List<CurrencyPair> custom_currencies = new ArrayList<>();

    /**
     * Rebases every USD rate onto CAD. With CAD=1.35 and EUR=0.9 in USDCurrencies, EUR becomes
     * 0.9/1.35, which roundUP gives as 0.666667. If CAD is missing, the divisor stays 1 and the
     * rates are only rounded.
     */
    public static void makeCadCurrencies() {
        double rate = 1;
        for (String key : USDCurrencies.keySet()) {
            if (key.equals("CAD")) {
                rate = USDCurrencies.get(key);
            }
        }
        for (String key : USDCurrencies.keySet()) {
            if (!key.equals("CAD")) {
                CADCurrencies.put(key, Double.parseDouble(Currencies.roundUP(null, USDCurrencies.get(key) / rate)));
            }
        }
        CADCurrencies.put("CAD", 1.0);
    }

    /**
     * Removes the first pair stored as cur1 to cur2, in that order only, and returns the index it
     * had, or -1 if none matched.
     */
    public static int removeCustom(String cur1, String cur2) {
        for (int i = 0; i < custom_currencies.size(); i++) {
            CurrencyPair pair = custom_currencies.get(i);
            if (pair.getCurr1().equals(cur1) && pair.getCurr2().equals(cur2)) {
                custom_currencies.remove(pair);
                return i;
            }
        }
        return -1;
    }

    /**
     * Labels like "EUR - Euro" are cut to "EUR", and currency2 must be non-null. For ("EUR","CAD")
     * with EUR stored as 0.666667, this gives 1/0.666667, formatted as "1.499999".
     */
    public static String findRateToCAD(String currency1, String currency2) {
        if (currency1 == null || currency1.isEmpty())
            return "";
        currency1 = currency1.split(" - ")[0];
        currency2 = currency2.split(" - ")[0];
        if (currency2.equals("CAD")) {
            for (String key : CADCurrencies.keySet()) {
                if (key.equals(currency1)) {
                    return Currencies.roundUP(null, 1.0 / CADCurrencies.get(key));
                }
            }
        } else if (currency1.equals("CAD")) {
            for (String key : CADCurrencies.keySet()) {
                if (key.equals(currency2)) {
                    return "" + String.valueOf(CADCurrencies.get(key));
                }
            }
        }

        for (CurrencyPair pair : custom_currencies) {
            if (pair.getCurr1().equals(currency1) && pair.getCurr2().equals(currency2)) {
                return "" + pair.getValue();
            }
            if (pair.getCurr2().equals(currency1) && pair.getCurr1().equals(currency2)) {
                return Currencies.roundUP(null, 1.0 / pair.getValue());
            }
        }
        return "";
    }

    /**
     * Mirrors findRateToCAD with the reciprocal taken on the other branch, so ("EUR","CAD")
     * returns the stored 0.666667.
     */
    public static String findRateFromCAD(String currency1, String currency2) {
        if (currency1 == null || currency1.isEmpty())
            return "";
        currency1 = currency1.split(" - ")[0];
        currency2 = currency2.split(" - ")[0];
        if (currency2.equals("CAD")) {
            for (String key : CADCurrencies.keySet()) {
                if (key.equals(currency1)) {
                    return "" + String.valueOf(CADCurrencies.get(key));
                }
            }
        } else if (currency1.equals("CAD")) {
            for (String key : CADCurrencies.keySet()) {
                if (key.equals(currency2)) {
                    return Currencies.roundUP(null, 1.0 / CADCurrencies.get(key));
                }
            }
        }

        for (CurrencyPair pair : custom_currencies) {
            if (pair.getCurr1().equals(currency1) && pair.getCurr2().equals(currency2)) {
                return Currencies.roundUP(null, 1.0 / pair.getValue());
            }
            if (pair.getCurr2().equals(currency1) && pair.getCurr1().equals(currency2)) {
                return "" + pair.getValue();
            }
        }
        return "";
    }

    // the flag of a currency, by its code's first two letters; null where there is none
    public static Image flag(String currency) {
        try {
            return new Image("elvitia/resource/currencies/" + currency.toLowerCase().substring(0, 2) + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Formats with at most six decimals and no trailing zeros, using DecimalFormat's default
     * half-even rounding. A non-null number string is parsed and used instead of numberD.
     * Locale.ROOT keeps '.' as the separator so that parseDouble in makeCadCurrencies can read the
     * result back.
     */
    public static String roundUP(String number, double numberD) {
        DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if (number != null) {
            return df.format(Double.parseDouble(number));
        }
        return df.format(numberD);
    }
}
