/*
 * Saves one report of each of the four form types through the UI helpers, reads it back from the
 * reports list and checks the JSON its builder produces. json picks the builder from the form type
 * and runs makeList before getResult. refId then turns the client and beneficiary surnames into
 * the refIds that the transaction's actions must point to.
 */
package elvitia.JS_API;

import elvitia.controllers.AddReportCrTest;
import elvitia.model.Report;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

// The FINTRAC JSON built from a report saved through the program, one per type
class ReportJsonTest {
    static JSONObject json(Report report) {
        // Types 1 and 2 share one builder and 3 has its own; every other type, 4 included, falls
        // to the default builder.
        return switch (report.getForm_type()) {
            case 1, 2 -> {
                JSEFT js = new JSEFT(report);
                js.makeList();
                yield js.getResult();
            }
            case 3 -> {
                JSLCTR js = new JSLCTR(report);
                js.makeList();
                yield js.getResult();
            }
            default -> {
                JSSTR js = new JSSTR(report);
                js.makeList();
                yield js.getResult();
            }
        };
    }

    static String refId(JSONArray definitions, String surname) {
        for (int i = 0; i < definitions.length(); i++)
            if (surname.equals(definitions.getJSONObject(i).optString("surname")))
                return definitions.getJSONObject(i).getString("refId");
        // Reached only when no definition carries the surname, so a party left out of the JSON
        // fails with its name instead of returning null.
        throw new AssertionError("no definition of " + surname);
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 2, 3, 4})
    void eachTypeBuildsItsJson(int type) throws Exception {
        // The nanoTime suffix makes the internal reference and the surnames built from it unique
        // per run, so lookups by either find only this report.
        String internal = "js" + type + "-" + System.nanoTime();
        AddReportCrTest.saveReport(type, internal, "Client" + internal, "Benef" + internal);
        Report report = AddReportCrTest.listed(internal);
        JSONObject json = json(report);

        JSONObject details = json.getJSONObject("reportDetails");
        // Indexed by type - 1: types 1 and 2 expect 145, type 3 expects 106 and type 4 expects
        // 102.
        assertEquals(new int[]{145, 145, 106, 102}[type - 1], details.getInt("reportTypeCode"));
        assertEquals(report.getReference(), details.getString("reportingEntityReportReference"));
        if (type <= 2)
            assertEquals(type == 1 ? 2 : 1, details.getInt("eftDirectionCode"));

        JSONArray definitions = json.getJSONArray("definitions");
        String client = refId(definitions, "Client" + internal);
        String benef = refId(definitions, "Benef" + internal);
        assertNotEquals(client, benef);
        JSONObject transaction = json.getJSONArray("transactions").getJSONObject(0);
        JSONObject starting = transaction.getJSONArray("startingActions").getJSONObject(0);
        // The form was filled with 1,500.00, so the amount must arrive as 1500.00, without its
        // thousands separator.
        assertEquals("1500.00", starting.getJSONObject("details").getString("amount"));
        assertEquals("USD", starting.getJSONObject("details").getString("currencyCode"));
        // Types 1 and 2 list the client under requesters, types 3 and 4 under conductors; the
        // typeCode expected below is 5 for type 4 and 3 for the others.
        JSONObject conductor = starting.getJSONArray(type <= 2 ? "requesters" : "conductors").getJSONObject(0);
        assertEquals(client, conductor.getString("refId"));
        assertEquals(type == 4 ? 5 : 3, conductor.getInt("typeCode"));
        JSONObject beneficiary = transaction.getJSONArray("completingActions").getJSONObject(0).getJSONArray("beneficiaries").getJSONObject(0);
        assertEquals(benef, beneficiary.getString("refId"));
    }
}
