/*
 * Checks paging of the sanction search results, using the PersonCrTest helpers for SQL and waits.
 * It seeds 25 names under one surname, where every odd name has two rows with scores 90 and 91. It
 * then loads the results and moves forward and back between pages. The assertions expect one entry
 * per name and ten entries per page, so page 3 holds the last five names and page 2 holds G10 to
 * G19.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.statics.Container;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class SanctionCrTest {
    // the names the result list shows, once it shows `first` at its top
    static List<String> shown(SanctionCr sanctions, String first) throws Exception {
        VBox container = (VBox) ((ScrollPane) sanctions.lookup("#sanc_scroll")).getContent();
        // A result's title is child 3 of the first HBox in each row's VBox.
        Callable<List<String>> titles = () -> container.getChildren().stream()
                .map(row -> ((Label) ((HBox) ((VBox) row).getChildren().get(0)).getChildren().get(3)).getText()).toList();
        // The wait's result is ignored; a page that never shows `first` fails the caller's
        // equality check instead.
        TestEnv.waitFor(() -> check(() -> titles.call().indexOf(first) == 0), 10);
        return TestEnv.onFX(titles);
    }

    static void page(SanctionCr sanctions, int index) throws Exception {
        TestEnv.onFX(() -> {
            ((Pagination) sanctions.lookup("#pages")).setCurrentPageIndex(index);
            return null;
        });
    }

    @Test
    void eachPageShowsItsOwnTenNamesInEitherDirection() throws Exception {
        TestEnv.openMain(1);
        String surname = "Pager" + System.nanoTime();
        for (int i = 0; i < 25; i++) {
            String given = String.format("G%02d", i);
            // `i % 2` gives one row for even names and two for odd ones; `90 + row` makes the
            // score 90 or 91.
            for (int row = 0; row < 1 + i % 2; row++)
                insert("INSERT INTO sanctions(name, gname, j_name, j_score, result) VALUES ('" + surname + "', '" + given + "', '"
                        + surname + " " + given + "', 0.9, '{\"name\":\"" + surname + " " + given + "\",\"score\":" + (90 + row) + "}')");
        }
        TestEnv.onFX(() -> {
            // Switches the main window to layout 16, then loads results for the seeded surname.
            Container.controller.changeLayout(16, 0, false);
            Container.controller.sanctionCr.setData(surname, "", "", "", false, true, false);
            return null;
        });
        SanctionCr sanctions = Container.controller.sanctionCr;
        assertEquals(10, shown(sanctions, surname + " G00").size());

        // Jumping to the last page and then back tests paging in both directions.
        page(sanctions, 2);
        assertEquals(List.of(surname + " G20", surname + " G21", surname + " G22", surname + " G23", surname + " G24"), shown(sanctions, surname + " G20"));
        page(sanctions, 1);
        List<String> second = shown(sanctions, surname + " G10");
        assertEquals(10, second.size());
        assertEquals(surname + " G19", second.get(9));
    }
}
