/*
 * Smoke-tests the main window. Every side-menu entry and four layouts are opened while any
 * uncaught exception is collected, and the close button may only open a confirmation. The second
 * test switches to Scroll mode at 1366x768 and checks that the reports screen's New report button
 * can be scrolled to.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;
import elvitia.statics.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainControllerTest {
    @Test
    void everyMenuEntryOpensItsScreenAndClosingAsksFirst() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // exceptions from threads without a handler of their own, the FX thread included, land in
        // errors instead of going unseen
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        TestEnv.openMain(1);
        MainController main = Container.controller;
        for (Node item : main.side_pane.getChildren()) {
            // only side-pane children with user data are menu entries
            if (item.getUserData() == null)
                continue;
            TestEnv.click(item);
            // the pause lets the screen load and a late exception arrive before the check
            Thread.sleep(300);
            assertEquals(List.of(), errors, "menu " + item.getUserData());
        }
        for (int layout : new int[]{2, 5, 6, 18}) {
            TestEnv.onFX(() -> {
                main.changeLayout(layout, 0, true);
                return null;
            });
            assertEquals(List.of(), errors, "layout " + layout);
        }

        int windows = Window.getWindows().size();
        TestEnv.click(main.nav_close);
        assertTrue(Container.stage.isShowing());
        // the stage keeps showing and exactly one more window is open
        assertEquals(windows + 1, Window.getWindows().size(), "the exit confirmation is shown");
    }

    @Test
    void scrollModeOn1366x768ReachesTheReportsScreensRightMostButton() throws Exception {
        ProfileHelper.setResponsive(false);
        Container.controller = null;    // a new main window, opened in Scroll mode
        TestEnv.openMain(1);
        MainController main = Container.controller;
        try {
            TestEnv.onFX(() -> {
                Container.stage.setWidth(1366);
                Container.stage.setHeight(768);
                return null;
            });
            TestEnv.click(main.side_pane.getChildren().stream().filter(item -> "menu_reports".equals(item.getUserData())).findFirst().orElseThrow());
            Thread.sleep(500);
            TestEnv.onFX(() -> {
                main.main_scroll.layout();
                Region content = (Region) main.main_scroll.getContent();
                Node button = main.fragment_container.lookup("#add_trans");
                // the content must be wider than the viewport, and the button's right edge, mapped
                // into content coordinates, must lie within the content width so scrolling reaches
                // it
                assertTrue(content.getWidth() > main.main_scroll.getViewportBounds().getWidth(), "a horizontal scroll bar");
                assertTrue(content.sceneToLocal(button.localToScene(button.getLayoutBounds())).getMaxX() <= content.getWidth(), "New report lies inside the content");
                return null;
            });
        } finally {
            // the stage is set back to 1920x1080 for the tests that follow
            TestEnv.onFX(() -> {
                Container.stage.setWidth(1920);
                Container.stage.setHeight(1080);
                return null;
            });
        }
    }
}
