package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainControllerTest {
    @Test
    void everyMenuEntryOpensItsScreenAndClosingAsksFirst() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        TestEnv.openMain(1);
        MainController main = Container.controller;
        for (Node item : main.side_pane.getChildren()) {
            if (item.getUserData() == null)
                continue;
            TestEnv.click(item);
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
        assertEquals(windows + 1, Window.getWindows().size(), "the exit confirmation is shown");
    }
}
