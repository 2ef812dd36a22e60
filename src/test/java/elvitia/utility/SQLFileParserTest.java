package elvitia.utility;

import elvitia.model.QuestionField;
import elvitia.report_utilities.Forms;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Rules;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SQLFileParserTest {
    @Test
    void shippedSchemaAndRulesFeedTheForms() throws Exception {
        ProfileHelper.initial();
        SQLFileParser parser = new SQLFileParser();
        parser.parseSQLFile("db.sql");
        parser.makeSubj();
        parser.loadRulesLCTR("rules/lctr.txt");
        parser.loadRulesEFTR("rules/eftr.txt");

        for (int type : new int[]{1, 3, 4}) {
            List<QuestionField> fields = new ArrayList<>();
            Forms.fetchFormReports(fields, type, 1, 2);
            assertFalse(fields.isEmpty(), "report type " + type);
            for (int i = 1; i < fields.size(); i++)
                assertTrue(fields.get(i - 1).getOrder() <= fields.get(i).getOrder());
        }
        for (int part = 1; part <= 10; part++)
            assertFalse(Forms.getSubjFields(part).isEmpty(), "subject part " + part);
        assertTrue(Forms.getOptions("countries").contains("Canada"));
        assertNotNull(Rules.lctr_rules.get(120000).getMessage());
        assertFalse(Rules.eftr_rules.isEmpty());
    }
}
