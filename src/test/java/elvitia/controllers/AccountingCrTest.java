/*
 * Drives the accounting screen through its own controls to check that expenses are added, refused,
 * drawn in the chart, exported to CSV and deleted. Each test opens the screen with openAccounting
 * and fills the add dialog with fillExpense. It then reads the outcome three ways: from the
 * proloss table through value, from the chart's Expenses series through expenseBar, and from the
 * history rows through historyRow. Titles end in System.nanoTime so that each test's rows can be
 * told apart from rows that other runs left behind.
 */
package elvitia.controllers;

import elvitia.TestEnv;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import static elvitia.controllers.PersonCrTest.*;
import static org.junit.jupiter.api.Assertions.*;

class AccountingCrTest {
    /**
     * Opens the main window with 1 and switches its layout on the FX thread. onFX hands back its
     * lambda's result, so it finishes before accountingCR is read from the main controller.
     */
    static AccountingCr openAccounting() throws Exception {
        TestEnv.openMain(1);
        TestEnv.onFX(() -> {
            Container.controller.changeLayout(23, 0, true);
            return null;
        });
        return Container.controller.accountingCR;
    }

    // a node of the screen's content, found before the ScrollPane has its skin
    static Node node(AccountingCr accounting, String id) {
        // lookup returns the first node with the id, or null when there is none, so a missing id
        // surfaces as a failed cast or click in the caller.
        return ((Parent) accounting.getContent()).lookup(id);
    }

    // opens the add dialog and fills it; the date field keeps today
    static Parent fillExpense(AccountingCr accounting, String title, int type, String cad) throws Exception {
        TestEnv.click(node(accounting, "#add_expenses"));
        // The dialog is found by #cad, the same field that then gets the amount.
        Parent dialog = window("#cad");
        // The type is picked by its index in the ChoiceBox, not by its label; index 1 is stored as
        // type 4, as the first test asserts.
        TestEnv.onFX(() -> {
            ((TextField) dialog.lookup("#title")).setText(title);
            ((ChoiceBox<?>) dialog.lookup("#type")).getSelectionModel().select(type);
            ((TextField) dialog.lookup("#cad")).setText(cad);
            return null;
        });
        return dialog;
    }

    // the month's bar of the Expenses series, or 0
    static double expenseBar(AccountingCr accounting) {
        // The chart's category for this month is the four-digit year, a space and the English
        // short month name; Locale.ENGLISH keeps the match whatever the machine's locale is.
        String month = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyy MMM", Locale.ENGLISH));
        for (XYChart.Series<String, Number> series : accounting.REChart.getData())
            if (series.getName().equals("Expenses"))
                for (XYChart.Data<String, Number> data : series.getData())
                    if (data.getXValue().equals(month))
                        return data.getYValue().doubleValue();
        // Also 0 when the series has no bar for this month yet, which lets callers poll until the
        // bar appears.
        return 0;
    }

    @Test
    void anExpenseIsAddedAndShowsInTheChartAndTheCSV() throws Exception {
        AccountingCr accounting = openAccounting();
        String title = "Rent" + System.nanoTime();
        Parent dialog = fillExpense(accounting, title, 1, "1234.50");
        TestEnv.click(dialog.lookup("#add"));
        // The expected message is the text at index 618 of the loaded language table.
        snack(LangLoader.texts[618]);
        // Worked example: choice index 1 with amount 1234.50, added today, must be stored as type
        // 4, cad 1234.50 and today's date, joined by '|'.
        assertEquals("4|1234.50|" + LocalDate.now(), value("SELECT CONCAT(type, '|', cad, '|', DATE(created)) FROM proloss WHERE title='" + title + "'"));
        // The check uses >= because other expenses of the same month add to the same bar.
        assertTrue(TestEnv.waitFor(() -> check(() -> expenseBar(accounting) >= 1234.5), 10), "the month's expenses bar holds it");

        File csv = new File(FileHelper.rootFolder() + "CSV");
        // The expected CSV row is the quoted title, the type's label (text 672), the amount, "0",
        // the date at midnight, and a trailing comma.
        String line = "\"" + title + "\",\"" + LangLoader.texts[672] + "\",\"1234.50\",\"0\",\"" + LocalDate.now() + " 00:00:00\",";
        TestEnv.click(node(accounting, "#excel"));
        // Every file in the folder is searched, since the export's file name is not known here; a
        // file that fails to read is skipped and tried again on the next poll.
        assertTrue(TestEnv.waitFor(() -> {
            File[] files = csv.listFiles();
            if (files != null)
                for (File file : files)
                    try {
                        if (Files.readString(file.toPath()).contains(line))
                            return true;
                    } catch (Exception ignored) {
                    }
            return false;
        }, 10), "the CSV lists the expense");
    }

    @Test
    void anExpenseWithoutAnAmountOrWithAFutureDateIsRefused() throws Exception {
        AccountingCr accounting = openAccounting();
        String title = "Refused" + System.nanoTime();
        // Type index 0 with an empty amount, which the first click must refuse with text 616.
        Parent dialog = fillExpense(accounting, title, 0, "");
        TestEnv.click(dialog.lookup("#add"));
        snack(LangLoader.texts[616]);

        // The dialog stays open after a refusal, so it is refilled: the amount is now given, but
        // tomorrow's date is typed into the picker's editor.
        TestEnv.onFX(() -> {
            ((TextField) dialog.lookup("#cad")).setText("50");
            ((DatePicker) dialog.lookup("#date")).getEditor().setText(LocalDate.now().plusDays(1).toString());
            return null;
        });
        TestEnv.click(dialog.lookup("#add"));
        snack(LangLoader.texts[722]);
        // Neither attempt stored a row under this title.
        assertEquals("0", value("SELECT COUNT(*) FROM proloss WHERE title='" + title + "'"));
        // The dialog is still open after both refusals, so it is closed here.
        TestEnv.click(dialog.lookup("#nav_close"));
    }

    // the history's row of the expense `title`, or null; on the FX thread
    static HBox historyRow(AccountingCr accounting, String title) {
        // Each history row is an HBox whose first child is the title Label; a row of another shape
        // would fail the casts.
        for (Node row : accounting.his_container.getChildren())
            if (title.equals(((Label) ((HBox) row).getChildren().get(0)).getText()))
                return (HBox) row;
        return null;
    }

    @Test
    void aDeleteTheDatabaseRefusesKeepsTheExpenseUntilItGoesThrough() throws Exception {
        AccountingCr accounting = openAccounting();
        String title = "Kept" + System.nanoTime();
        // a custom range on a past day of its own, so that the expense is the history's only row,
        // however many entries other tests left for today
        String day = "2001-02-03";
        // The from and to editors both get the same day and chart_last is set to index 5; the
        // finally block puts index 0 back even when the test fails.
        TestEnv.onFX(() -> {
            accounting.chart_from.getEditor().setText(day);
            accounting.chart_to.getEditor().setText(day);
            accounting.chart_last.getSelectionModel().select(5);
            return null;
        });
        try {
            Parent add = fillExpense(accounting, title, 1, "80");
            // The expense is dated on the same day as the range, so it falls inside it.
            TestEnv.onFX(() -> {
                ((DatePicker) add.lookup("#date")).getEditor().setText(day);
                return null;
            });
            TestEnv.click(add.lookup("#add"));
            snack(LangLoader.texts[618]);
            // The id is kept so that the row's removal can later be checked by id.
            int id = Integer.parseInt(value("SELECT id FROM proloss WHERE title='" + title + "'"));
            assertTrue(TestEnv.waitFor(() -> check(() -> historyRow(accounting, title) != null), 10), "the history lists the expense");
            // Child 6 of the expense's row opens the confirmation dialog that is found next
            // through #butt_ok.
            TestEnv.click(TestEnv.onFX(() -> historyRow(accounting, title)).getChildren().get(6));
            Parent dialog = window("#butt_ok");
            // While refuseDelete is open, the confirmed delete must leave the row listed; closing
            // the resource at the end of the try ends the refusal.
            try (AutoCloseable refused = refuseDelete("proloss", id)) {
                TestEnv.click(dialog.lookup("#butt_ok"));
                assertNotNull(TestEnv.onFX(() -> historyRow(accounting, title)), "the expense is still listed");
            }
            // The confirmation dialog stays open after the refused attempt, so the same button is
            // pressed again, now with the delete allowed.
            TestEnv.click(dialog.lookup("#butt_ok"));
            assertNull(TestEnv.onFX(() -> historyRow(accounting, title)));
            assertEquals("0", value("SELECT COUNT(*) FROM proloss WHERE id=" + id));
        } finally {
            TestEnv.onFX(() -> {
                accounting.chart_last.getSelectionModel().select(0);
                return null;
            });
        }
    }
}
