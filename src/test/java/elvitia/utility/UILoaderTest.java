package elvitia.utility;

import elvitia.TestEnv;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UILoaderTest {
    @Test
    void compactModeOnA1366WideScreenFindsEveryView() throws Exception {
        TestEnv.startFX();
        boolean responsive = ProfileHelper.isResponsive();
        double width = Resolution.Width;
        ProfileHelper.setResponsive(true);
        Resolution.Width = 1366;
        try {
            UILoader compact = new UILoader();
            // the start screen, as Main loads it
            assertNotNull(TestEnv.onFX(() -> compact.loadVBOX("elvitia/utility/view/controller_login.fxml").lookup("#login_butt")));
            for (String view : new File(UILoader.class.getResource("view_norm").toURI()).list())
                assertNotNull(UILoader.class.getResource("view_small/" + view), view);
        } finally {
            ProfileHelper.setResponsive(responsive);
            Resolution.Width = width;
        }
    }
}
