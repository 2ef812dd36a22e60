/*
 * Checks that opening the conversation window while bpanel_active is set shows the auto_sync link;
 * the flag is written straight to userinformations and set back to 0 in finally.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConverseCrTest {
    @Test
    void firstOpeningOffersToPublishWhenTheWebProfileIsActive() throws Exception {
        TestEnv.openMain(1);
        MainController main = Container.controller;
        // a window left open by an earlier test is closed and the field nulled, so showConverse
        // builds a new one
        if (main.converseCr != null)
            TestEnv.onFX(() -> {
                main.converseCr.stage.close();
                return main.converseCr = null;
            });
        DBHandler.dbc.createStatement().executeUpdate("UPDATE userinformations SET bpanel_active=1");
        try {
            TestEnv.onFX(() -> {
                main.showConverse();
                return null;
            });
            assertTrue(main.converseCr.auto_sync.isVisible(), "the publish link");
        } finally {
            DBHandler.dbc.createStatement().executeUpdate("UPDATE userinformations SET bpanel_active=0");
        }
    }
}
