// Stand-in for https://api.example/rest/sanction: sanction and PEP search over a small list, with scores and a quota.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Sanctions implements HttpHandler {
    static final String SEMA = "Canada - Special Economic Measures Act (SEMA)";
    static final String UN = "United Nations Security Council Consolidated List";
    static final String OFAC = "OFAC - Specially Designated Nationals (SDN) List";
    static final String EU = "European Union Consolidated Financial Sanctions List";
    static final String PEP = "Politically exposed persons (PEPs) from public sources";

    // sources served by SanctionSources: name, description
    static final String[][] SOURCES = {
            {SEMA, "Consolidated Canadian Autonomous Sanctions List published by Global Affairs Canada"},
            {UN, "Individuals and entities subject to measures imposed by the UN Security Council"},
            {OFAC, "Office of Foreign Assets Control, U.S. Department of the Treasury"},
            {EU, "Persons, groups and entities subject to EU financial sanctions"},
            {PEP, "Heads of state and government and other senior public figures"},
    };

    // kind (S sanction person, E sanction entity, P PEP), name, alt names (;), country, date of birth, source, remarks
    static final String[][] LIST = {
            {"S", "PUTIN, Vladimir Vladimirovich", "Vladimir Putin;Poutine, Vladimir", "RU", "1952-10-07", SEMA, "President of the Russian Federation"},
            {"S", "KIM, Jong Un", "Kim Jong-un;Kim Jong-eun", "KP", "1984-01-08", OFAC, "Supreme Leader of the Democratic People's Republic of Korea"},
            {"S", "LUKASHENKO, Alexander Grigoryevich", "Lukashenka, Aliaksandr;Loukachenko, Alexandre", "BY", "1954-08-30", EU, "President of Belarus"},
            {"S", "AL-ASSAD, Bashar", "Assad, Bashar Hafez al-;Bachar el-Assad", "SY", "1965-09-11", SEMA, "Former President of the Syrian Arab Republic"},
            {"S", "MADURO MOROS, Nicolas", "Maduro, Nicolas", "VE", "1962-11-23", SEMA, "President of Venezuela"},
            {"E", "BANK ROSSIYA", "Rossiya Bank;AB Rossiya", "RU", "", SEMA, "Joint-stock bank, Saint Petersburg"},
            {"E", "ISLAMIC REVOLUTIONARY GUARD CORPS", "IRGC;Sepah-e Pasdaran", "IR", "", SEMA, "Listed entity"},
            {"E", "WAGNER GROUP", "PMC Wagner;ChVK Vagner", "RU", "", EU, "Private military company"},
            {"E", "KOREA MINING DEVELOPMENT TRADING CORPORATION", "KOMID", "KP", "", UN, "Arms dealer and exporter"},
            {"P", "CARNEY, Mark", "Mark Joseph Carney", "CA", "1965-03-16", PEP, "Prime Minister of Canada"},
            {"P", "TRUDEAU, Justin", "Justin Pierre James Trudeau", "CA", "1971-12-25", PEP, "Former Prime Minister of Canada"},
            {"P", "MACRON, Emmanuel", "Emmanuel Jean-Michel Frederic Macron", "FR", "1977-12-21", PEP, "President of the French Republic"},
    };

    static final double THRESHOLD = 0.65;

    final AtomicInteger remaining = new AtomicInteger(100);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/rest/sanction")) {
            Json.send(exchange, 404, Json.status("error", "Not found"));
            return;
        }
        Map<String, Object> request = Json.read(exchange);
        String name = Json.str(request, "name");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (name.isBlank()) {
            answer.put("remaining", remaining.get());
            answer.put("result", null);
            Json.send(exchange, 200, answer);
            return;
        }
        if (remaining.get() <= 0) {
            Json.send(exchange, 403, Json.status("error", "No searches left"));
            return;
        }
        answer.put("remaining", remaining.decrementAndGet());
        answer.put("result", search(name, Json.str(request, "birth"), Json.str(request, "country"),
                "1".equals(Json.str(request, "pepOrSanction")), "1".equals(Json.str(request, "individualOrEntity"))));
        Json.send(exchange, 200, answer);
    }

    static List<Map<String, Object>> search(String name, String birth, String country, boolean pep, boolean entity) {
        List<Map<String, Object>> hits = new ArrayList<>();
        String kind = pep ? "P" : entity ? "E" : "S";
        for (String[] row : LIST) {
            if (!row[0].equals(kind)) continue;
            double score = nameScore(name, row[1]);
            for (String alt : row[2].split(";")) {
                score = Math.max(score, nameScore(name, alt));
            }
            if (!birth.isEmpty() && !row[4].isEmpty()) {
                if (birth.equals(row[4])) score = Math.min(1, score + 0.05);
                else if (!birth.startsWith(row[4].substring(0, 4))) score *= 0.8;
            }
            if (!country.isEmpty() && !countryMatches(country, row[3])) {
                score *= 0.9;
            }
            score = Math.round(score * 100) / 100.0;
            if (score < THRESHOLD) continue;
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("name", row[1]);
            hit.put("alt_names", Arrays.asList(row[2].split(";")));
            hit.put("country", row[3]);
            if (!row[4].isEmpty()) hit.put("date_birth", List.of(row[4]));
            hit.put("data_source", row[5]);
            hit.put("remarks", row[6]);
            hit.put("confidence_score", score);
            hits.add(hit);
        }
        hits.sort((a, b) -> Double.compare((double) b.get("confidence_score"), (double) a.get("confidence_score")));
        return hits.size() > 10 ? hits.subList(0, 10) : hits;
    }

    // average of the best token similarities both ways, so extra or missing names lower the score
    static double nameScore(String query, String candidate) {
        List<String> q = tokens(query), c = tokens(candidate);
        if (q.isEmpty() || c.isEmpty()) return 0;
        double sum = 0;
        for (String t : q) sum += best(t, c);
        for (String t : c) sum += best(t, q);
        return sum / (q.size() + c.size());
    }

    static double best(String token, List<String> others) {
        double best = 0;
        for (String o : others) {
            int max = Math.max(token.length(), o.length());
            double sim = 1.0 - (double) distance(token, o) / max;
            best = Math.max(best, sim < 0.5 ? 0 : sim);
        }
        return best;
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = curr;
            curr = t;
        }
        return prev[b.length()];
    }

    static List<String> tokens(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        List<String> list = new ArrayList<>();
        for (String t : plain.split("[^a-z0-9]+")) {
            if (!t.isEmpty() && !t.equals("al") && !t.equals("el")) list.add(t);
        }
        return list;
    }

    // the program sends the country as typed or picked: "RU", "Russia", "RU / Russia" ...
    static boolean countryMatches(String sent, String code) {
        for (String t : sent.toUpperCase().split("[^A-Z]+")) {
            if (t.equals(code)) return true;
        }
        return sent.toUpperCase().contains(Locale.of("", code).getDisplayCountry(Locale.ENGLISH).toUpperCase());
    }
}
