/*
 * Drives an accounting screen over the proloss table. Summary cards compare this month with the
 * last one, and a bar chart totals revenue and expense, or each expense type, per month or year
 * over a chosen range. A paged history list shows the rows themselves. Queries run on virtual
 * threads, and every UI change goes to the FX thread through Platform.runLater. The selectors set
 * showing and last, buildSql turns them into startDate and endDate, and pagination, the CSV export
 * and the HTML report read those fields afterwards, so a chart fetch has to run first. The report
 * is served once to the browser over a loopback socket.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.Currency;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

/**
 * A ScrollPane subclass passed to the FXML loader as this. Its node fields are filled by id
 * lookups in findNodes, not by injection. The worker classes below are inner classes, so they
 * share these fields with the screen.
 */
public class AccountingCr extends ScrollPane {
    /**
     * Content node of the loaded ScrollPane. Every lookup by id goes through it, so it must be set
     * before findNodes runs.
     */
    Node parent;
    ChoiceBox<String> chart_type;
    ChoiceBox<String> chart_show;
    ChoiceBox<String> chart_last;
    ChoiceBox<String> chart_expense;
    DatePicker chart_to;
    DatePicker chart_from;
    BarChart<String, Number> REChart;
    StackedBarChart<String, Number> EChart;
    MyLabel chart_title;
    /**
     * Grouping chosen in chart_show: 0 groups by month and 1 by year. buildSql throws for any
     * other value.
     */
    int showing = 0;
    /**
     * Index chosen in chart_last: 0 to 4 are fixed ranges counted back from today, and 5 is the
     * custom range read from the two date pickers.
     */
    int last = 0;
    /**
     * Page index last loaded into his_container. -1 means none, so the next page factory call for
     * any index, 0 included, loads that page again.
     */
    int curr_page = -1;
    VBox his_container;
    VBox currency_container;
    Pagination pagination;
    /**
     * Start of the range as yyyy-MM-dd text. buildSql writes it, and every range query in this
     * class binds it as the lower limit. It stays null until a chart fetch has run.
     */
    String startDate;
    /**
     * End day of the range, also written by buildSql. Queries append 23:59:59 so that rows created
     * at any time on that day are included.
     */
    String endDate;
    /**
     * Expense labels in type order: index i is proloss type i + 3, so the eight entries cover
     * types 3 to 10. This matches the switch in makeRows and the offset used when an expense is
     * inserted.
     */
    final String[] expense_type = new String[]{
            LangLoader.texts[673], LangLoader.texts[672],
            LangLoader.texts[670], LangLoader.texts[674],
            LangLoader.texts[662], LangLoader.texts[667],
            LangLoader.texts[664], LangLoader.texts[665]
    };

    /**
     * Loads the layout first. If loading fails it logs and returns before findNodes, leaving every
     * node field null and no data fetched.
     */
    public AccountingCr() {
        {
            try {
                Parent base_parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_accounting.fxml", this);
                base_parent.getStylesheets().add(ProfileHelper.getStyle());
                // The FXML root is expected to be a ScrollPane, and its content, not the root
                // itself, is searched for the ids used below.
                parent = ((ScrollPane) base_parent).getContent();
            } catch (IOException e) {
                Logger.log(true, e);
                return;
            }
        }
        findNodes();
        refresh();
    }

    /**
     * Reloads all four data areas at once on separate virtual threads, with no ordering between
     * them. The three summary cards work from the current date alone, while FetchRevenueExpense
     * also sets startDate and endDate for the list.
     */
    public void refresh() {
        // Forces the page factory to fetch page 0 again even though it was the last page shown.
        curr_page = -1;
        Thread.startVirtualThread(new GetCurrReports());
        Thread.startVirtualThread(new GetCurrRevenue());
        Thread.startVirtualThread(new GetCurrExpenses());
        Thread.startVirtualThread(new FetchRevenueExpense());
    }

    /**
     * Finds the controls by id, fills the three choice boxes and attaches listeners. Every
     * selection change ends in getData, which clears the list and starts a fresh fetch.
     */
    private void findNodes() {
        Button search = (Button) parent.lookup("#search");
        // Meant for the custom range. It runs the revenue and expense fetch, which reads the date
        // pickers' editor text through buildSql.
        search.setOnMouseClicked(event -> Thread.startVirtualThread(new FetchRevenueExpense()));
        Button download_excel = (Button) parent.lookup("#excel");
        download_excel.setOnMouseClicked(event -> makeExcel());

        Button download_pdf = (Button) parent.lookup("#download_pdf");
        download_pdf.setOnMouseClicked(event -> makePDF());

        chart_title = (MyLabel) parent.lookup("#chart_title");

        REChart = (BarChart<String, Number>) parent.lookup("#chart_rev_exp");
        EChart = (StackedBarChart<String, Number>) parent.lookup("#chart_exp");

        parent.lookup("#add_expenses").setOnMouseClicked(event -> addExpenses());

        pagination = (Pagination) parent.lookup("#pagination");

        // History rows are added to the VBox inside the his_cont scroll pane, not to the scroll
        // pane itself.
        his_container = (VBox) ((ScrollPane) parent.lookup("#his_cont")).getContent();

        {
            chart_type = (ChoiceBox<String>) parent.lookup("#chart_type");


            chart_show = (ChoiceBox<String>) parent.lookup("#chart_show");
            chart_last = (ChoiceBox<String>) parent.lookup("#chart_last");
            chart_expense = (ChoiceBox<String>) parent.lookup("#chart_expens");

            chart_from = (DatePicker) parent.lookup("#chart_from");
            chart_to = (DatePicker) parent.lookup("#chart_to");

            {
                // Index 0 shows the revenue and expense chart and index 1 the per-type expense
                // chart. getData uses the same index to pick the fetch runnable.
                String[] columns_type = {"Revenues & Expenses", "Expenses"};
                chart_type.setItems(FXCollections.observableArrayList(columns_type));
                // Selection 0 is set before the listener below is attached, so the initial choice
                // starts no fetch. The refresh call in the constructor makes the first one.
                chart_type.getSelectionModel().select(0);
                // Only one of the two charts is visible at a time, and the title swaps with it
                // before the data is fetched.
                chart_type.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue.intValue() == 0) {
                        REChart.setVisible(true);
                        EChart.setVisible(false);
                        chart_title.setText(LangLoader.texts[559]);
                    } else {
                        EChart.setVisible(true);
                        REChart.setVisible(false);
                        chart_title.setText(LangLoader.texts[723]);
                    }
                    getData();
                });
            }
            {
                String[] columns_show = {LangLoader.texts[687], LangLoader.texts[688]};
                chart_show.setItems(FXCollections.observableArrayList(columns_show));
                chart_show.getSelectionModel().select(0);
                // Index 0 is months and 1 is years, stored straight into showing, which buildSql
                // and makeXYSeries read.
                chart_show.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
                    showing = newValue.intValue();
                    getData();
                });
            }
            {
                String[] columns_last = {LangLoader.texts[689], LangLoader.texts[690], LangLoader.texts[691], LangLoader.texts[692],
                        LangLoader.texts[693], LangLoader.texts[694]};
                chart_last.setItems(FXCollections.observableArrayList(columns_last));
                chart_last.getSelectionModel().select(0);
                // Index 5 is the custom range, and only then are the date pickers and the search
                // button enabled. For the preset ranges they stay disabled and buildSql ignores
                // them.
                chart_last.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
                    last = newValue.intValue();
                    if (last > 4) {
                        search.setDisable(false);
                        chart_from.setDisable(false);
                        chart_to.setDisable(false);
                    } else {
                        search.setDisable(true);
                        chart_from.setDisable(true);
                        chart_to.setDisable(true);
                    }

                    getData();
                });
            }

        }

        // The pickers display and parse yyyy-MM-dd. buildSql reads their editor text directly and
        // binds it as the range limit, so the text has to stay in this form. An empty editor
        // parses to a null date.
        chart_from.setConverter(new StringConverter<>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });

        chart_to.setConverter(new StringConverter<>() {
            final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            @Override
            public String toString(LocalDate date) {
                if (date != null) {
                    return dateFormatter.format(date);
                } else {
                    return "";
                }
            }

            @Override
            public LocalDate fromString(String string) {
                if (string != null && !string.isEmpty()) {
                    return LocalDate.parse(string, dateFormatter);
                } else {
                    return null;
                }
            }
        });


    }

    /**
     * Starts Server_Thread, which opens the browser on a loopback port and answers the first
     * request with the HTML report of the current range.
     */
    private void makePDF() {
        new Server_Thread().start();
    }

    /**
     * Opens an undecorated dialog owned by the main stage for a new expense. On a valid submit it
     * inserts one proloss row, closes, and reloads the revenue and expense chart and list.
     */
    private void addExpenses() {
        // The transparent style plus the transparent scene fill leave only the styled pane
        // visible, so the close button in nav_close stands in for the window frame.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_add_expens.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            TextField title = (TextField) pane.lookup("#title");
            TextField cad = (TextField) pane.lookup("#cad");
            ChoiceBox<String> type = (ChoiceBox<String>) pane.lookup("#type");
            DatePicker date = (DatePicker) pane.lookup("#date");
            Button add_button = (Button) pane.lookup("#add");

            StackPane nav_close = (StackPane) pane.lookup("#nav_close");

            nav_close.setOnMouseEntered(event -> {
                nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
            });
            nav_close.setOnMouseExited(event -> {
                nav_close.setStyle(null);
                ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
            });
            nav_close.setOnMouseClicked(event -> stage.close());

            // Applies Container.checkPatternSmall with the pattern X,XXX.XX and 20 to the amount
            // field. Any grouping commas in the text are removed again before the insert.
            Container.checkPatternSmall(cad, "X,XXX.XX", 20);

            // The choice index follows expense_type, so index 0 becomes type 3 on insert.
            type.setItems(FXCollections.observableArrayList(expense_type));
            type.getSelectionModel().select(0);

            date.setConverter(new StringConverter<>() {
                final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                @Override
                public String toString(LocalDate date) {
                    if (date != null) {
                        return dateFormatter.format(date);
                    } else {
                        return "";
                    }
                }

                @Override
                public LocalDate fromString(String string) {
                    if (string != null && !string.isEmpty()) {
                        return LocalDate.parse(string, dateFormatter);
                    } else {
                        return null;
                    }
                }
            });

            // The editor text is prefilled, not the picker value, and the submit handler reads the
            // editor text. A date typed but not yet committed is therefore still used.
            date.getEditor().setText(Container.getNowDate());

            add_button.setOnMouseClicked(event -> {
                if (title.getText().isEmpty()) {
                    Container.showSnack(LangLoader.texts[615]);
                    return;
                }
                if (cad.getText().isEmpty()) {
                    Container.showSnack(LangLoader.texts[616]);
                    return;
                }
                String picked_date = date.getEditor().getText();
                if (picked_date.isEmpty()) {
                    Container.showSnack(LangLoader.texts[617]);
                    return;
                }
                // LocalDate.parse with no formatter expects ISO yyyy-MM-dd, the same form the
                // converter writes. Other text throws inside the handler, and nothing is inserted.
                LocalDate picked_local = LocalDate.parse(picked_date);
                LocalDate now_local = LocalDate.parse(Container.getNowDate());

                // Only future dates are refused; today is not after today, so it passes.
                if (picked_local.isAfter(now_local)) {
                    Container.showSnack(LangLoader.texts[722]);
                    return;
                }

                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair<>("title", title.getText()));
                // Example: the first choice, index 0, is stored as type 3, and the last, index 7,
                // as type 10.
                columns.add(new Pair<>("type", type.getSelectionModel().getSelectedIndex() + 3));
                // Example: 1,250.50 is stored as 1250.50.
                columns.add(new Pair<>("cad", cad.getText().replace(",", "")));
                columns.add(new Pair<>("created", date.getEditor().getText()));

                // On a database error the message is shown and the dialog stays open with its
                // input for another try.
                try {
                    DBHandler.insertReturnID("proloss", columns, null);
                } catch (SQLException e) {
                    Container.controller.showSnack(e.getMessage());
                    Logger.log(true, e);
                    return;
                }
                Container.showSnack(LangLoader.texts[618]);
                stage.close();
                // Reset so the reloaded list starts again from page 0.
                curr_page = -1;
                Thread.startVirtualThread(new FetchRevenueExpense());
            });

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(false, e);
        }
    }

    /**
     * Clears the visible rows first, so rows from the previous chart type or range are gone while
     * the new fetch runs.
     */
    private void getData() {
        his_container.getChildren().clear();
        curr_page = -1;
        if (chart_type.getSelectionModel().getSelectedIndex() == 0) {
            Thread.startVirtualThread(new FetchRevenueExpense());
        } else {
            Thread.startVirtualThread(new FetchExpenses());
        }

    }

    /**
     * Counts reports rows dated in the current month and in the previous month and compares their
     * daily averages. It writes the count and the signed percentage into the reports card.
     */
    class GetCurrReports implements Runnable {
        @Override
        public void run() {
            // Parse the current date
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // Today comes from Container.getNowDate in yyyy-MM-dd form. The previous month is
            // derived with YearMonth, so January steps back to December of the prior year.
            LocalDate currentDate = LocalDate.parse(Container.getNowDate(), formatter);
            YearMonth currentYearMonth = YearMonth.from(currentDate);
            YearMonth previousYearMonth = currentYearMonth.minusMonths(1);

            int currentMonthCount = 0;
            int previousMonthCount = 0;

            try {
                // Query for the current month
                PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement(
                        "SELECT date_transaction FROM reports WHERE YEAR(date_transaction) = ? AND MONTH(date_transaction) = ?");

                // Query for the previous month
                PreparedStatement prevMonthStatement = DBHandler.dbc.prepareStatement(
                        "SELECT date_transaction FROM reports WHERE YEAR(date_transaction) = ? AND MONTH(date_transaction) = ?");

                // Fetch data for the current month
                preparedStatement.setInt(1, currentYearMonth.getYear());
                // Both statements use the same SQL and differ only in the year and month bound
                // here.
                preparedStatement.setInt(2, currentYearMonth.getMonthValue());

                // Only the number of rows matters; each row increments the counter.
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        currentMonthCount++;
                    }
                }

                // Fetch data for the previous month
                prevMonthStatement.setInt(1, previousYearMonth.getYear());
                prevMonthStatement.setInt(2, previousYearMonth.getMonthValue());

                try (ResultSet resultSet = prevMonthStatement.executeQuery()) {
                    while (resultSet.next()) {
                        previousMonthCount++;
                    }
                }

                // Calculate the average number of transactions per day for the current and previous months
                long daysInCurrentMonth = ChronoUnit.DAYS.between(currentYearMonth.atDay(1), currentDate.plusDays(1)); // Include up to today
                // The current month counts elapsed days up to today, and the previous month counts
                // all of its days. Example: on day 10 of the month, daysInCurrentMonth is 10, and
                // a 30-day previous month gives 30.
                int daysInPreviousMonth = previousYearMonth.lengthOfMonth();

                // Example: 20 reports over 10 days is 2.0 per day, and 45 over 30 days is 1.5.
                double currentMonthAverage = daysInCurrentMonth > 0 ? (double) currentMonthCount / daysInCurrentMonth : 0;
                double previousMonthAverage = daysInPreviousMonth > 0 ? (double) previousMonthCount / daysInPreviousMonth : 0;

                // Calculate the percentage change
                int percentageChange = 0;
                // With no reports last month there is no base to compare with, so the change stays
                // 0 instead of dividing by zero.
                if (previousMonthCount != 0) {
                    // Example: (2.0 - 1.5) / 1.5 * 100 is 33.3, which the int cast truncates to
                    // 33. A result of -12.7 becomes -12.
                    percentageChange = (int) ((currentMonthAverage - previousMonthAverage) / previousMonthAverage * 100);
                }

                // Copies into effectively final locals, because the lambda passed to runLater
                // cannot capture variables that the loops modified.
                int finalCurrentMonthCount = currentMonthCount;
                int finalPercentageChange = percentageChange;
                Platform.runLater(() -> {
                    ((Label) parent.lookup("#reports_num")).setText(finalCurrentMonthCount + "");

                    HBox status = (HBox) parent.lookup("#reports_status");
                    ImageView chart = (ImageView) status.getChildren().get(0);
                    Label label = ((Label) status.getChildren().get(1));
                    // A plus sign is added only above zero. Zero shows 0% and, by the checks
                    // below, the upward icon and the green style.
                    label.setText((finalPercentageChange > 0 ? "+" : "") + finalPercentageChange + "%");
                    if (finalPercentageChange >= 0) {
                        chart.setImage(new Image("elvitia/resource/go_up.png"));
                    } else {
                        chart.setImage(new Image("elvitia/resource/go_down.png"));
                    }
                    if (finalPercentageChange >= 0) {
                        status.setStyle("-fx-background-color: rgba(0,215,115,0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(25, 135, 84));
                    } else {
                        status.setStyle("-fx-background-color: rgba(233,30,99, 0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(220, 53, 69));
                    }
                });
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Same comparison as GetCurrReports, but it sums the cad column of rows with type 1 or 2
     * instead of counting rows, and fills the revenue card.
     */
    class GetCurrRevenue implements Runnable {
        @Override
        public void run() {
            // Parse the current date
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate currentDate = LocalDate.parse(Container.getNowDate(), formatter);
            YearMonth currentYearMonth = YearMonth.from(currentDate);
            YearMonth previousYearMonth = currentYearMonth.minusMonths(1);

            double currentMonthCAD = 0.0;
            double previousMonthCAD = 0.0;

            try {
                // Query for the current month
                String query = "SELECT cad FROM proloss WHERE YEAR(created) = ? AND MONTH(created) = ? and (type=1 OR type=2)";
                // One SQL string is prepared twice, once per month, so the two result sets do not
                // share a statement.
                PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement(query);

                // Query for the previous month
                PreparedStatement prevMonthStatement = DBHandler.dbc.prepareStatement(query);

                // Fetch data for the current month
                preparedStatement.setInt(1, currentYearMonth.getYear());
                preparedStatement.setInt(2, currentYearMonth.getMonthValue());

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        currentMonthCAD += resultSet.getDouble(1);
                    }
                }

                // Fetch data for the previous month
                prevMonthStatement.setInt(1, previousYearMonth.getYear());
                prevMonthStatement.setInt(2, previousYearMonth.getMonthValue());

                try (ResultSet resultSet = prevMonthStatement.executeQuery()) {
                    while (resultSet.next()) {
                        previousMonthCAD += resultSet.getDouble(1);
                    }
                }

                // Calculate the average CAD per day for the current and previous months
                long daysInCurrentMonth = ChronoUnit.DAYS.between(currentYearMonth.atDay(1), currentDate.plusDays(1)); // Include up to today
                int daysInPreviousMonth = previousYearMonth.lengthOfMonth();

                double currentMonthAverage = daysInCurrentMonth > 0 ? currentMonthCAD / daysInCurrentMonth : 0;
                double previousMonthAverage = daysInPreviousMonth > 0 ? previousMonthCAD / daysInPreviousMonth : 0;

                // Calculate the percentage change
                int percentageChange = 0;
                // Only a previous total of exactly zero skips the division and leaves the change
                // at 0%.
                if (previousMonthCAD != 0.0) {
                    percentageChange = (int) ((currentMonthAverage - previousMonthAverage) / previousMonthAverage * 100);
                }

                double finalCurrentMonthCount = currentMonthCAD;
                int finalPercentageChange = percentageChange;
                // The double goes through string concatenation and back through formatMoney, which
                // parses it again. A form such as 1.0E7 is therefore still shown grouped.
                Platform.runLater(() -> {
                    ((Label) parent.lookup("#revenue_num")).setText(formatMoney("" + finalCurrentMonthCount));

                    HBox status = (HBox) parent.lookup("#revenue_status");
                    ImageView chart = (ImageView) status.getChildren().get(0);
                    Label label = ((Label) status.getChildren().get(1));
                    label.setText((finalPercentageChange > 0 ? "+" : "") + finalPercentageChange + "%");
                    if (finalPercentageChange >= 0) {
                        chart.setImage(new Image("elvitia/resource/go_up.png"));
                    } else {
                        chart.setImage(new Image("elvitia/resource/go_down.png"));
                    }
                    if (finalPercentageChange >= 0) {
                        status.setStyle("-fx-background-color: rgba(0,215,115,0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(25, 135, 84));
                    } else {
                        status.setStyle("-fx-background-color: rgba(233,30,99, 0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(220, 53, 69));
                    }
                });


            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Mirrors GetCurrRevenue for rows with type above 2 and fills the expenses card.
     */
    class GetCurrExpenses implements Runnable {
        @Override
        public void run() {
            // Parse the current date
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate currentDate = LocalDate.parse(Container.getNowDate(), formatter);
            YearMonth currentYearMonth = YearMonth.from(currentDate);
            YearMonth previousYearMonth = currentYearMonth.minusMonths(1);

            double currentMonthCAD = 0.0;
            double previousMonthCAD = 0.0;

            try {
                // Query for the current month where type > 2
                String query = "SELECT cad FROM proloss WHERE YEAR(created) = ? AND MONTH(created) = ? and (type>2)";
                PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement(query);

                // Query for the previous month where type > 2
                PreparedStatement prevMonthStatement = DBHandler.dbc.prepareStatement(query);

                // Fetch data for the current month
                preparedStatement.setInt(1, currentYearMonth.getYear());
                preparedStatement.setInt(2, currentYearMonth.getMonthValue());

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                        currentMonthCAD += resultSet.getDouble(1);
                    }
                }

                // Fetch data for the previous month
                prevMonthStatement.setInt(1, previousYearMonth.getYear());
                prevMonthStatement.setInt(2, previousYearMonth.getMonthValue());

                try (ResultSet resultSet = prevMonthStatement.executeQuery()) {
                    while (resultSet.next()) {
                        previousMonthCAD += resultSet.getDouble(1);
                    }
                }

                // Calculate the average CAD per day for the current and previous months
                long daysInCurrentMonth = ChronoUnit.DAYS.between(currentYearMonth.atDay(1), currentDate.plusDays(1)); // Include up to today
                int daysInPreviousMonth = previousYearMonth.lengthOfMonth();

                double currentMonthAverage = daysInCurrentMonth > 0 ? currentMonthCAD / daysInCurrentMonth : 0;
                double previousMonthAverage = daysInPreviousMonth > 0 ? previousMonthCAD / daysInPreviousMonth : 0;

                // Calculate the percentage change
                int percentageChange = 0;
                if (previousMonthCAD != 0.0) {
                    percentageChange = (int) ((currentMonthAverage - previousMonthAverage) / previousMonthAverage * 100);
                }

                double finalCurrentMonthCount = currentMonthCAD;
                int finalPercentageChange = percentageChange;
                Platform.runLater(() -> {
                    ((Label) parent.lookup("#expenses_num")).setText(formatMoney("" + finalCurrentMonthCount));

                    HBox status = (HBox) parent.lookup("#expenses_status");
                    ImageView chart = (ImageView) status.getChildren().get(0);
                    Label label = ((Label) status.getChildren().get(1));
                    label.setText((finalPercentageChange > 0 ? "+" : "") + finalPercentageChange + "%");
                    // A change of zero or more uses the go_down2 image, and a negative change uses
                    // go_up2.
                    if (finalPercentageChange >= 0) {
                        chart.setImage(new Image("elvitia/resource/go_down2.png"));
                    } else {
                        chart.setImage(new Image("elvitia/resource/go_up2.png"));
                    }
                    // Colours are the other way round from the other two cards: a negative change
                    // is green, and zero or a rise is red.
                    if (finalPercentageChange < 0) {
                        status.setStyle("-fx-background-color: rgba(0,215,115,0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(25, 135, 84));
                    } else {
                        status.setStyle("-fx-background-color: rgba(233,30,99, 0.2); -fx-background-radius:3;");
                        label.setTextFill(Color.rgb(220, 53, 69));
                    }
                });
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Builds the revenue and expense chart for the selected range and grouping, then the pager and
     * list for every proloss row in that range.
     */
    class FetchRevenueExpense implements Runnable {
        @Override
        public void run() {
            // makeChart must come first: its buildSql call sets startDate and endDate, which
            // makePagination and getList bind.
            makeChart();
            makePagination();
        }

        /**
         * Counts the rows in the range and installs a page factory of ten rows per page. The
         * factory loads rows lazily as pages are shown.
         */
        private void makePagination() {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from proloss  where created >= ? AND created <= ?");
                statement.setString(1, startDate);
                // created is compared with text. Appending 23:59:59 to the end day puts a datetime
                // from any time on that day inside the range.
                statement.setString(2, endDate + " 23:59:59");
                ResultSet rs = statement.executeQuery();

                if (rs.next()) {
                    int count = rs.getInt("Count");
                    // Falls back to the node with id pages when the field was not set in
                    // findNodes.
                    if (pagination == null) {
                        pagination = (Pagination) parent.lookup("#pages");
                    }
                    Platform.runLater(() -> {
                        if (count > 0) {
                            // Each call returns only the label for the page; the rows themselves
                            // go into his_container, outside the pagination control. Example with
                            // count 23: page index 2 shows 21 to 23.
                            pagination.setPageFactory(pageIndex -> {
                                Label label1 = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                                // The factory can be called again for the page already shown.
                                // curr_page skips that reload, and the -1 reset elsewhere forces
                                // it.
                                if (curr_page != pageIndex) {
                                    curr_page = pageIndex;
                                    getList(pageIndex);
                                }
                                return label1;
                            });
                            // Ceiling of count / 10. Example: 23 rows give 2 full pages plus one
                            // partial page, so 3 pages; 20 rows give exactly 2.
                            int pages = count / 10;
                            if (count % 10 > 0) pages++;
                            pagination.setPageCount(pages);
                            // The page indicator shows at most 20 buttons, however many pages
                            // there are.
                            pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                        } else {
                            // With no rows, a single placeholder page is shown and any rows left
                            // from an earlier fetch are removed.
                            pagination.setPageFactory(pageIndex -> new Label("No Result"));
                            pagination.setPageCount(1);
                            pagination.setMaxPageIndicatorCount(1);
                            his_container.getChildren().clear();
                        }
                    });
                }

            } catch (Exception e) {
                Logger.log(true, e);
            }
        }

        /**
         * Fetches one page of ten rows, newest first, on its own virtual thread and rebuilds
         * his_container from them on the FX thread.
         */
        public void getList(Integer start) {
            Thread.startVirtualThread(() -> {
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT *  FROM `proloss` WHERE created >= ? AND created <= ? order by created desc limit ?,10");
                    statement.setString(1, startDate);
                    statement.setString(2, endDate + " 23:59:59");
                    // The LIMIT offset is the page index times ten. Example: page 2 skips 20 rows.
                    statement.setInt(3, start * 10);
                    ResultSet rs = statement.executeQuery();

                    // The result set is read on the FX thread after the query thread has moved on,
                    // so rows are turned into nodes there.
                    Platform.runLater(() -> {
                        try {
                            his_container.getChildren().clear();
                            while (rs.next()) {
                                // Columns are read by position. proloss must therefore keep id,
                                // title, type, amount, report id and creation date as its first
                                // six columns, in that order, as makeRows expects.
                                makeRows(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getInt(5), rs.getString(6));
                            }
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    });
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });

        }

        /**
         * Runs one grouped query, splits each period's totals into revenue and expense maps, and
         * replaces the data in REChart with one series of each.
         */
        public void makeChart() {
            try {
                PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement(buildSql());
                // buildSql() sets the date range fields bound here
                preparedStatement.setString(1, startDate);
                preparedStatement.setString(2, endDate + " 23:59:59");
                ResultSet resultSet = preparedStatement.executeQuery();

                // Maps to store the data for Revenues and Expenses
                Map<String, Double> revenueMap = new HashMap<>();
                Map<String, Double> expenseMap = new HashMap<>();

                // Populate the maps based on retrieved data
                while (resultSet.next()) {
                    String label = resultSet.getString("label");
                    double cad = resultSet.getDouble("total_cad");
                    int type = resultSet.getInt("type");

                    // Types 1 and 2 count as revenue and every other type as expense. merge adds
                    // up the several type rows that share one period label. Example: type 1
                    // totalling 100 and type 2 totalling 20 in one month give revenue 120 for that
                    // month.
                    if (type == 1 || type == 2) {
                        revenueMap.merge(label, cad, Double::sum); // Add to revenue
                    } else {
                        expenseMap.merge(label, cad, Double::sum); // Add to expense
                    }
                }

                // Create series for Revenues and Expenses
                XYChart.Series<String, Number> revenueSeries = makeXYSeries("Revenues", revenueMap);
                XYChart.Series<String, Number> expenseSeries = makeXYSeries("Expenses", expenseMap);

                // Axes
                CategoryAxis xAxis = new CategoryAxis();
                NumberAxis yAxis = new NumberAxis();

                // Update the chart on the FX Application Thread
                Platform.runLater(() -> {
                    String xLabel = (showing == 0) ? "Months" : "Years";
                    xAxis.setLabel(xLabel);
                    yAxis.setLabel("Prices");

                    // Clear previous data
                    REChart.getData().clear();

                    // Add series to the chart
                    if (!revenueSeries.getData().isEmpty() || !expenseSeries.getData().isEmpty()) {
                        // Both series are added together even when one is empty, and neither is
                        // added when both are empty, so the chart ends up with 0 or 2 series.
                        REChart.getData().addAll(revenueSeries, expenseSeries);
                    }

                    // Configure bar gaps and category gaps
                    int dataSeriesCount = REChart.getData().size();
                    // Counts the distinct period labels across both series, which is the number of
                    // categories on the x axis.
                    int categoriesCount = (int) List.of(revenueSeries, expenseSeries).stream().flatMap(s -> s.getData().stream()).map(XYChart.Data::getXValue).distinct().count();

                    // Set bar gap (space between bars within a category)
                    if (dataSeriesCount <= 1) {
                        // A bar gap of 5 applies only when more than one series is present.
                        REChart.setBarGap(0);
                    } else {
                        REChart.setBarGap(5);
                    }

                    // Adjust category gap based on the number of categories and bars per category
                    double barWidthSum = 40 * (categoriesCount * dataSeriesCount); // Assume each bar has a width of 40
                    double barGapSum = 5;
                    // Spreads the preferred width left over, after the assumed 40-wide bars and
                    // one gap of 5, across the categories. Example: with a preferred width of 800,
                    // 3 categories and 2 series, 800 - 240 - 5 = 555, and 555 / 3.15 is about
                    // 176.2.
                    double categorySpacing = (REChart.getPrefWidth() - barWidthSum - barGapSum) / (categoriesCount * 1.05);

                    // Update category gap
                    REChart.setCategoryGap(categorySpacing);
                });

            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }


        /**
         * Turns a label-to-total map into a named chart series, rewriting month labels for
         * display. Points are added in the map's iteration order.
         */
        private XYChart.Series<String, Number> makeXYSeries(String name, Map<String, Double> dataMap) {
            // Create the series with the given name
            XYChart.Series<String, Number> dataSeries = new XYChart.Series<>();
            dataSeries.setName(name);

            // Populate the series based on the 'showing' value
            if (showing == 0) {
                // Example: a label with month 03 becomes the year followed by Mar. The English
                // locale keeps month names the same whatever the system language is.
                DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy MMM", Locale.ENGLISH);

                dataMap.forEach((label, cad) -> {
                    // Parse the label as YYYY-MM and format it to "YYYY Month"
                    YearMonth yearMonth = YearMonth.parse(label, inputFormatter);
                    String formattedLabel = yearMonth.format(outputFormatter);

                    // Add the data to the series
                    dataSeries.getData().add(new XYChart.Data<>(formattedLabel, cad));
                });
            } else if (showing == 1) {
                // Year labels come from YEAR(created) and are used as returned.
                dataMap.forEach((label, cad) -> dataSeries.getData().add(new XYChart.Data<>(label, cad)));
            }

            return dataSeries;
        }


        /**
         * Builds the grouped SQL and, as a side effect, sets startDate and endDate. Every branch
         * ends with the same two placeholders, so callers always bind exactly two values.
         */
        private String buildSql() {
            StringBuilder sql = new StringBuilder("SELECT ");
            // The default end is today from the system clock, not Container.getNowDate. Only the
            // last-month and custom cases replace it.
            endDate = LocalDate.now().toString();

            // Add the label column based on `showing`
            switch (showing) {
                case 0: // Months
                    sql.append("DATE_FORMAT(created, '%Y-%m') AS label, ");
                    break;
                case 1: // Years
                    sql.append("YEAR(created) AS label, ");
                    break;
                default:
                    throw new IllegalArgumentException("Invalid showing type");
            }
            // The GROUP BY expression repeats the label expression, so each result row is one
            // period for one type.
            String groupBy = showing == 0 ? "DATE_FORMAT(created, '%Y-%m')" : "YEAR(created)";

            // Add type and aggregation
            sql.append("type, SUM(cad) AS total_cad FROM proloss WHERE ");

            // Determine the date range (dynamic `endDate` and `startDate`)
            switch (last) {
                case 0: // This month
                    startDate = LocalDate.now().withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 1: // Last month
                    // Last month runs from its first day to its last; the end is set explicitly
                    // because today lies past it.
                    startDate = LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
                    endDate = YearMonth.from(LocalDate.now().minusMonths(1)).atEndOfMonth().toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 2: // Last 3 months
                    // Three months means this month plus the two before it, starting on day 1. The
                    // six and twelve month cases step back 5 and 11 months the same way.
                    startDate = LocalDate.now().minusMonths(2).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 3: // Last 6 months
                    startDate = LocalDate.now().minusMonths(5).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 4: // Last 12 months
                    startDate = LocalDate.now().minusMonths(11).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                default: // Custom range
                    // Raw editor text of the pickers. An empty editor binds an empty string as the
                    // limit.
                    startDate = chart_from.getEditor().getText();
                    endDate = chart_to.getEditor().getText();
                    sql.append("created >= ? AND created <= ?");
                    break;
            }

            // Add grouping and ordering
            sql.append(" GROUP BY ").append(groupBy).append(", type ORDER BY ").append(groupBy);

            return sql.toString();
        }
    }

    /**
     * The expense-only counterpart of FetchRevenueExpense: a stacked chart with one series per
     * expense type, and a list and pager limited to types above 2.
     */
    class FetchExpenses implements Runnable {
        @Override
        public void run() {
            makeChart();
            makePagination();
        }

        private void makePagination() {
            try {
                // Same counting as the other makePagination with type>2 added, so the page count
                // matches the rows that getList below returns.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select Count(id) as Count from proloss  where created >= ? AND created <= ? and type>2");
                statement.setString(1, startDate);
                statement.setString(2, endDate + " 23:59:59");
                ResultSet rs = statement.executeQuery();

                if (rs.next()) {
                    int count = rs.getInt("Count");
                    if (pagination == null) {
                        pagination = (Pagination) parent.lookup("#pages");
                    }
                    Platform.runLater(() -> {
                        if (count > 0) {
                            pagination.setPageFactory(pageIndex -> {
                                Label label1 = new Label("Showing reluts of: " + (pageIndex * 10 + 1) + " to " + Math.min((pageIndex + 1) * 10, count));
                                if (curr_page != pageIndex) {
                                    curr_page = pageIndex;
                                    getList(pageIndex);
                                }
                                return label1;
                            });
                            int pages = count / 10;
                            if (count % 10 > 0) pages++;
                            pagination.setPageCount(pages);
                            pagination.setMaxPageIndicatorCount(Math.min(20, pages));
                        } else {
                            pagination.setPageFactory(pageIndex -> new Label("No Result"));
                            pagination.setPageCount(1);
                            pagination.setMaxPageIndicatorCount(1);
                            his_container.getChildren().clear();
                        }
                    });
                }

            } catch (Exception e) {
                Logger.log(true, e);
            }
        }

        public void getList(Integer start) {
            Thread.startVirtualThread(() -> {
                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT *  FROM `proloss` WHERE created >= ? AND created <= ?  and type>2 order by created desc limit ?,10");
                    statement.setString(1, startDate);
                    statement.setString(2, endDate + " 23:59:59");
                    statement.setInt(3, start * 10);
                    ResultSet rs = statement.executeQuery();

                    Platform.runLater(() -> {
                        try {
                            his_container.getChildren().clear();
                            while (rs.next()) {
                                makeRows(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getInt(5), rs.getString(6));
                            }
                        } catch (SQLException e) {
                            Logger.log(true, e);
                        }
                    });
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });

        }

        /**
         * Runs one query per expense type, eight in all, and builds one series per type before
         * adding them to EChart together.
         */
        public void makeChart() {
            try {
                // Arrays to hold series for each type
                XYChart.Series<String, Number>[] series = new XYChart.Series[expense_type.length];

                for (int i = 0; i < expense_type.length; i++) {
                    Map<String, Double> dataMap = new HashMap<>();
                    // Type is i + 3, matching the order of expense_type, so each series name stays
                    // paired with the type it filters.
                    PreparedStatement preparedStatement = DBHandler.dbc.prepareStatement(buildSql(i + 3));
                    // buildSql() sets the date range fields bound here
                    preparedStatement.setString(1, startDate);
                    preparedStatement.setString(2, endDate + " 23:59:59");
                    ResultSet resultSet = preparedStatement.executeQuery();

                    // Populate dataMap based on retrieved data
                    while (resultSet.next()) {
                        String label = resultSet.getString("label");
                        double cad = resultSet.getDouble("total_cad");

                        dataMap.merge(label, cad, Double::sum); // Aggregate CAD for each label
                    }

                    // Create XY series for this type
                    series[i] = makeXYSeries(expense_type[i], dataMap);
                }

                // Axes
                CategoryAxis xAxis = new CategoryAxis();
                NumberAxis yAxis = new NumberAxis();

                // Update the chart on the FX Application Thread
                Platform.runLater(() -> {
                    String xLabel = (showing == 0) ? "Months" : "Years";
                    xAxis.setLabel(xLabel);
                    yAxis.setLabel("Prices");

                    // Clear previous data
                    EChart.getData().clear();

                    // Check if there is any data to add
                    int max = 0;
                    // Finds the size of the largest series. The series are added only if at least
                    // one point exists, and then all eight go in, empty ones included.
                    for (int i = 0; i < expense_type.length; i++) {
                        int size = series[i].getData().size();
                        if (size > max) max = size;
                    }

                    // Add series to the chart only if there is data
                    if (max > 0) EChart.getData().addAll(series);

                    // Configure bar gaps and category gaps
                    int dataSeriesCount = EChart.getData().size();
                    // Counts the distinct period labels across every series, one per x-axis
                    // category.
                    int categoriesCount = (int) List.of(series).stream().flatMap(s -> s.getData().stream()).map(XYChart.Data::getXValue).distinct().count();
                    // A gap of 1 between series is assumed only when more than one series is
                    // shown.
                    int gap = dataSeriesCount > 1 ? 1 : 0;

                    // Calculate bar width and gap for layout
                    double barWidthSum = 4 * (categoriesCount * dataSeriesCount);
                    double barGapSum = gap * (dataSeriesCount - 1); // Total barGap space
                    // Same spacing rule as the other chart, with an assumed bar width of 4.
                    // Example: with a preferred width of 800, 2 categories and 8 series, 800 - 64
                    // - 7 = 729, and 729 / 2.1 is about 347.1.
                    double categorySpacing = (EChart.getPrefWidth() - barWidthSum - barGapSum) / (categoriesCount * 1.05);

                    // Update category gap
                    EChart.setCategoryGap(categorySpacing);
                });

            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }


        private XYChart.Series<String, Number> makeXYSeries(String name, Map<String, Double> dataMap) {
            // Create the series with the given name
            XYChart.Series<String, Number> dataSeries = new XYChart.Series<>();
            dataSeries.setName(name);

            // Populate the series based on the 'showing' value
            if (showing == 0) { // Months
                DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
                DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy MMM", Locale.ENGLISH);

                dataMap.forEach((label, cad) -> {
                    // Parse the label as YYYY-MM and format it to "YYYY Month"
                    YearMonth yearMonth = YearMonth.parse(label, inputFormatter);
                    String formattedLabel = yearMonth.format(outputFormatter);

                    // Add the data to the series
                    dataSeries.getData().add(new XYChart.Data<>(formattedLabel, cad));
                });
            } else if (showing == 1) { // Years
                dataMap.forEach((label, cad) ->
                        dataSeries.getData().add(new XYChart.Data<>(label, cad))
                );
            }

            return dataSeries;
        }

        /**
         * Same as the other buildSql with a type filter added. type is an int from the caller's
         * loop, so appending it puts a plain number into the SQL.
         */
        private String buildSql(int type) {
            StringBuilder sql = new StringBuilder("SELECT ");
            endDate = LocalDate.now().toString();

            // Add the label column based on `showing`
            switch (showing) {
                case 0: // Months
                    sql.append("DATE_FORMAT(created, '%Y-%m') AS label, ");
                    break;
                case 1: // Years
                    sql.append("YEAR(created) AS label, ");
                    break;
                default:
                    throw new IllegalArgumentException("Invalid showing type");
            }
            String groupBy = showing == 0 ? "DATE_FORMAT(created, '%Y-%m')" : "YEAR(created)";

            // Add type and aggregation
            sql.append("type, SUM(cad) AS total_cad FROM proloss WHERE type=").append(type).append(" AND ");

            // Determine the date range (dynamic `endDate` and `startDate`)
            switch (last) {
                case 0: // This month
                    startDate = LocalDate.now().withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 1: // Last month
                    startDate = LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
                    endDate = YearMonth.from(LocalDate.now().minusMonths(1)).atEndOfMonth().toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 2: // Last 3 months
                    startDate = LocalDate.now().minusMonths(2).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 3: // Last 6 months
                    startDate = LocalDate.now().minusMonths(5).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                case 4: // Last 12 months
                    startDate = LocalDate.now().minusMonths(11).withDayOfMonth(1).toString();
                    sql.append("created >= ? AND created <= ?");
                    break;
                default: // Custom range
                    startDate = chart_from.getEditor().getText();
                    endDate = chart_to.getEditor().getText();
                    sql.append("created >= ? AND created <= ?");
                    break;
            }

            // Add grouping and ordering
            sql.append(" GROUP BY ").append(groupBy).append(", type ORDER BY ").append(groupBy);

            return sql.toString();
        }
    }

    /**
     * Totals each currency's net movement from curr_history and converts it with a rate. It folds
     * the proloss net into CAD and shows the results as rows and a pie chart.
     */
    class FetchCurrencies implements Runnable {
        /**
         * Pie slices built on the worker thread and read by makeChart on the FX thread. run
         * replaces the list on each call.
         */
        List<PieChart.Data> dataList;

        @Override
        public void run() {
            List<Currency> currencies = new ArrayList<>();
            dataList = new ArrayList<>();
            try {
                boolean has_cad = false;
                // dir = 1 adds the amount and any other dir subtracts it. Example: 500 in and 200
                // out leave 300.
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT currency, SUM(CASE WHEN dir = 1 THEN amount ELSE -amount END) AS total_amount  FROM curr_history GROUP BY currency;");
                ResultSet rs = statement.executeQuery();

                while (rs.next()) {
                    String name = rs.getString("currency");
                    double amount = rs.getDouble("total_amount");

                    String rate = Currencies.findRateToCAD(name, "CAD");
                    double amount_cad = 0;
                    // An empty rate string leaves the converted amount at 0, which makeRows then
                    // shows as dashes.
                    if (!rate.isEmpty()) {
                        amount_cad = Double.parseDouble(rate) * amount;
                    }

                    Currency currency = new Currency(name, amount, amount_cad);

                    // The CAD entry also receives the net proloss total through addCad, so the
                    // ledger and the currency history are combined under one entry.
                    if (name.equals("CAD")) {
                        has_cad = true;
                        currency.addCad(getProLossCAD());
                    }

                    currencies.add(currency);
                    dataList.add(new PieChart.Data(name, amount_cad));
                }

                // With no CAD history a CAD entry is still created, using the proloss net for both
                // the amount and the converted amount.
                if (!has_cad) {
                    double cad = getProLossCAD();
                    Currency currency = new Currency("CAD", cad, cad);
                    currencies.add(currency);
                    dataList.add(new PieChart.Data("CAD", cad));
                }

                Platform.runLater(() -> {
                    // The container is looked up on first use. Later runs clear it instead, so
                    // rows do not pile up.
                    if (currency_container == null) {
                        currency_container = (VBox) ((ScrollPane) parent.lookup("#currency_cont")).getContent();
                    } else currency_container.getChildren().clear();
                    for (Currency currency : currencies)
                        makeRows(currency);

                    makeChart();

                });
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }

        /**
         * Net of all proloss rows: types 1 and 2 add and every other type subtracts. Returns 0 on
         * error or for an empty table, since getDouble reads SQL NULL as 0.
         */
        private double getProLossCAD() {
            double cad = 0;
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT SUM(CASE  WHEN type IN (1, 2) THEN cad ELSE -cad END) AS total FROM proloss");
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    cad = rs.getDouble(1);
                }
                rs.close();
            } catch (SQLException e) {
                Logger.log(true, e);
            }
            return cad;
        }

        /**
         * Replaces the pie data in one step with a fresh observable copy of dataList.
         */
        private void makeChart() {
            ObservableList<PieChart.Data> pieChartData = FXCollections.observableArrayList(dataList);
            PieChart pieChart = (PieChart) parent.lookup("#currency_chart");
            pieChart.getData().clear();
            pieChart.setData(pieChartData);
        }

        /**
         * Fills one currency row from the item layout. Children are taken by position: flag, name,
         * amount, converted amount.
         */
        private void makeRows(Currency currency) {
            try {
                HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_currency.fxml");
                ImageView flag = (ImageView) hBox.getChildren().get(0);
                Label name = (Label) hBox.getChildren().get(1);
                Label amount = (Label) hBox.getChildren().get(2);
                Label amount_cad = (Label) hBox.getChildren().get(3);

                name.setText(currency.getName());
                amount.setText(formatMoney("" + currency.getAmount()));
                if (currency.getAmount_cad() == 0) {
                    amount_cad.setText("-----");
                } else amount_cad.setText(formatMoney("" + currency.getAmount_cad()) + " $");
                // The flag file is named by the first two letters of the lowercased currency name.
                // Example: CAD loads ca.png, which is then cut to a circle.
                flag.setImage(getRoundImage(new Image("elvitia/resource/currencies/" + currency.getName().toLowerCase().substring(0, 2) + ".png")));
                currency_container.getChildren().add(hBox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Crops the largest centred square, sized by the shorter side, and makes every pixel outside
     * the inscribed circle transparent.
     */
    private Image getRoundImage(Image image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int radius;
        if (width < height) {
            radius = width / 2;
        } else {
            radius = height / 2;
        }

        // Odd sides lose a pixel: a 41-pixel side gives radius 20 and a 40-pixel output.
        WritableImage wImage = new WritableImage(radius * 2, radius * 2);
        PixelWriter pixelWriter = wImage.getPixelWriter();
        PixelReader pixelReader = image.getPixelReader();

        Color transparent = new Color(0, 0, 0, 0);

        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int radiusSquared = radius * radius;

        // Walks the centred square in source coordinates while the dst indexes count from zero.
        // Example: a 60 by 40 image has radius 20, so srcX runs from 10 to 49 and srcY from 0 to
        // 39.
        for (int srcX = halfWidth - radius, dstX = 0; srcX < halfWidth + radius; srcX++, dstX++) {
            for (int srcY = halfHeight - radius, dstY = 0; srcY < halfHeight + radius; srcY++, dstY++) {
                // Comparing squared distance with the squared radius avoids a square root.
                // Example: corner (10, 0) of a 60 by 40 image lies 20 and 20 from the centre, and
                // 800 > 400, so it becomes transparent.
                if (((srcX - halfWidth) * (srcX - halfWidth) + (srcY - halfHeight) * (srcY - halfHeight)) > radiusSquared) {
                    pixelWriter.setColor(dstX, dstY, transparent);
                } else {
                    pixelWriter.setColor(dstX, dstY, pixelReader.getColor(srcX, srcY));
                }
            }
        }
        return wImage;
    }

    /**
     * Builds one history row and appends it to his_container. The layout's children are taken by
     * position, so the item FXML must keep title, circle, type, amount, report id, date and delete
     * in that order.
     */
    private void makeRows(int id, String title, int type, String amount, int report_id, String date) {
        try {
            HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_his_proloss.fxml");
            Label titleL = (Label) pane.getChildren().get(0);
            Circle circle = (Circle) pane.getChildren().get(1);
            Label typeL = (Label) pane.getChildren().get(2);
            Label amountL = (Label) pane.getChildren().get(3);
            Label report_idL = (Label) pane.getChildren().get(4);
            Label dateL = (Label) pane.getChildren().get(5);
            HBox delete = (HBox) pane.getChildren().get(6);

            titleL.setText(title);
            // amount arrives as column text and is formatted here; null or empty shows 0.
            amountL.setText(formatMoney(amount) + " $");
            // A report id of 0 marks a row entered by hand. Such a row shows dashes and is the
            // only kind that can be deleted below.
            if (report_id != 0) report_idL.setText("" + report_id);
            else report_idL.setText("----");

            // Keeps only the part before the first space, the date of a date-time value.
            dateL.setText(date.split(" ")[0]);

            // Types 1 and 2 get the green dot, and 3 to 10 get labels in the same order as
            // expense_type with a red dot. Any other type leaves the type label and dot as loaded.
            switch (type) {
                case 1 -> {
                    typeL.setText(LangLoader.texts[666]);
                    circle.setFill(Color.web("63D083"));
                }
                case 2 -> {
                    typeL.setText(LangLoader.texts[663]);
                    circle.setFill(Color.web("63D083"));
                }

                case 3 -> {
                    typeL.setText(LangLoader.texts[673]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 4 -> {
                    typeL.setText(LangLoader.texts[672]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 5 -> {
                    typeL.setText(LangLoader.texts[670]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 6 -> {
                    typeL.setText(LangLoader.texts[674]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 7 -> {
                    typeL.setText(LangLoader.texts[662]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 8 -> {
                    typeL.setText(LangLoader.texts[667]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 9 -> {
                    typeL.setText(LangLoader.texts[664]);
                    circle.setFill(Color.web("FD646B"));
                }
                case 10 -> {
                    typeL.setText(LangLoader.texts[665]);
                    circle.setFill(Color.web("FD646B"));
                }
            }


            // Rows tied to a report hide the delete control.
            if (report_id != 0) delete.setVisible(false);
            else {
                delete.setOnMouseClicked(event2 -> {
                    Stage stage = new Stage(StageStyle.TRANSPARENT);
                    stage.setResizable(false);
                    try {
                        AnchorPane delete_pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
                        delete_pane.getStylesheets().add(ProfileHelper.getStyle());

                        Button ok = (Button) delete_pane.lookup("#butt_ok");
                        Button cancel = (Button) delete_pane.lookup("#butt_cancel");

                        // Deletes by id. On failure the error is logged and the dialog stays open.
                        // On success only this row is removed, without reloading the page or its
                        // count.
                        ok.setOnMouseClicked(event -> {
                            try {
                                PreparedStatement statement = DBHandler.dbc.prepareStatement("DELETE FROM `proloss` WHERE  id=?");
                                statement.setInt(1, id);
                                statement.executeUpdate();
                            } catch (Exception e) {
                                Logger.log(true, e);
                                return;
                            }
                            his_container.getChildren().remove(pane);
                            stage.close();
                        });
                        cancel.setOnMouseClicked(event -> stage.close());

                        Scene scene = new Scene(delete_pane);
                        scene.setFill(Color.TRANSPARENT);
                        stage.setScene(scene);
                        stage.initOwner(Container.stage);
                        stage.show();
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                });
            }

            // The check runs before the add, so rows going in at positions 0, 2, 4 and so on get
            // the stripe colour, which the dark-mode flag selects.
            if (his_container.getChildren().size() % 2 == 0)
                pane.setStyle(pane.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));

            //add the row to the container
            his_container.getChildren().add(pane);

        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Exports every proloss row in the current range to a new CSV file on a virtual thread and
     * opens it. It then removes the wait indicator, which also happens when the export fails.
     */
    public void makeExcel() {
        Container.controller.showWait();
        Thread.startVirtualThread(() -> {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
            LocalDateTime now = LocalDateTime.now();

            File root = new File(FileHelper.rootFolder() + "CSV" + File.separator);
            if (!root.exists()) root.mkdirs();

            // A timestamp down to the second gives each export its own name.
            String name = "profit-loss" + "--" + "now" + "-" + dtf.format(now) + ".csv";
            String path = FileHelper.rootFolder() + "CSV" + File.separator + name;

            File file = new File(path);
            // The file is created first and then opened for appending.
            if (!file.exists()) {
                makeCSVFile(name);
            }

            try {
                // FileWriter in append mode adds rows after whatever the file already holds.
                BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT *  FROM `proloss` WHERE created >= ? AND created <= ? order by created desc");
                statement.setString(1, startDate);
                statement.setString(2, endDate + " 23:59:59");
                ResultSet rs = statement.executeQuery();

                while (rs.next()) {
                    StringBuilder builder = new StringBuilder();
                    // Writes columns 2 to 6: title, type, amount, report id and date. Each value
                    // is wrapped in quotes and followed by a comma, so every line ends with a
                    // trailing comma, and no header line is written.
                    for (int i = 2; i < 7; i++) {
                        builder.append("\"");
                        if (i == 3) {
                            int type = rs.getInt(i);
                            if (type == 1) {
                                builder.append("Profit");
                            } else if (type == 2) {
                                builder.append("Fee");
                            } else {
                                // Expense types map back through expense_type. Example: type 5
                                // becomes expense_type[2].
                                builder.append(expense_type[rs.getInt(i) - 3]);
                            }
                        } else {
                            builder.append(rs.getString(i));
                        }
                        builder.append("\",");
                    }
                    // Rows are separated by a bare newline.
                    buf.write(builder + "\n");
                }
                buf.flush();
                buf.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
            // The file is opened even if writing failed, showing whatever it then holds.
            FileHelper.openFile(file.getPath(), false);
            Platform.runLater(() -> Container.controller.dismissWait());
        });
    }

    /**
     * Creates the root folder if missing, then an empty file with this name in its CSV subfolder.
     * makeExcel creates that subfolder before calling this.
     */
    private void makeCSVFile(String name) {
        //make the dir if it doesn't exist
        File dir = new File(FileHelper.rootFolder());
        if (!dir.exists()) dir.mkdirs();
        File file = new File(FileHelper.rootFolder() + "CSV" + File.separator + name);

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException exc) {
                Logger.log(false, exc);
            }
        }
    }

    /**
     * Formats a numeric string with thousands grouping and at most two decimals, dropping trailing
     * zeros. Examples: 1234.5 gives 1,234.5 and 1000.0 gives 1,000. Null or empty gives 0, and
     * text that is not a number throws NumberFormatException.
     */
    public String formatMoney(String mm) {
        if (mm == null || mm.isEmpty()) {
            return "0";
        }
        // A new DecimalFormat is made on each call. It rounds half-even by default, so 1234.567
        // gives 1,234.57, and its separators follow the default locale.
        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
        return formatter.format(Double.parseDouble(mm));
    }

    /**
     * Listens once on a random loopback port and opens the browser on it. It passes the first
     * accepted connection to SendHTML and then closes the listener.
     */
    class Server_Thread extends Thread {
        ServerSocket serverSocket;

        @Override
        public void run() {
            // Picks a port from 1024 to 65534. If it is taken, the constructor below throws and
            // the report is not opened.
            int port = (int) (Math.random() * (65535 - 1024) + 1024);
            try {
                // Binding to the loopback address accepts connections from this machine only. A
                // backlog of 0 lets the library use its default.
                serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                serverSocket.setReuseAddress(true);
                // A timeout of 0 makes accept wait without limit until the browser connects.
                serverSocket.setSoTimeout(0);
                // The launcher depends on ProfileHelper.OS: 0 runs x-www-browser, 1 uses
                // Desktop.browse, and any other value runs open.
                if (ProfileHelper.OS == 0)
                    new ProcessBuilder("x-www-browser", "http://" + "127.0.0.1:" + port).start();
                else if (ProfileHelper.OS == 1) Desktop.getDesktop().browse(new URI("http://127.0.0.1:" + port));
                else
                    new ProcessBuilder("open", "http://" + "127.0.0.1:" + port).start();
            } catch (Exception e) {
                Logger.log(false, e);
                return;
            }


            Socket socket;
            try {
                // Only this one connection is served. Later requests from the browser find the
                // port closed.
                socket = serverSocket.accept();
                socket.setReuseAddress(true);
                Thread.startVirtualThread(new SendHTML(socket));
            } catch (Exception e) {
                Logger.log(true, e);
            }
            try {
                // Closing the listener leaves the accepted socket open; SendHTML closes that
                // itself.
                serverSocket.close();
            } catch (IOException e) {
                Logger.log(false, e);
            }
        }
    }

    /**
     * Answers one HTTP request on the given socket: the root path gets the report page and any
     * other path a PNG image. The socket is closed afterwards.
     */
    private class SendHTML implements Runnable {
        final Socket socket;
        int message_length;
        byte[] message_buffer;

        SendHTML(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();

                // A single read of up to 10240 bytes is taken as the whole request, and only its
                // first line is used.
                message_buffer = new byte[10240];
                // The status line is written before the request is read, so every response,
                // including one that fails later, starts with 200 OK.
                outputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
                // An empty or closed input stream ends the method here.
                message_length = inputStream.read(message_buffer);
                if (message_length <= 0) return;

                String[] message = new String(message_buffer, 0, message_length, StandardCharsets.UTF_8).split("\r\n");

                // The request line is method, path and version separated by spaces, so index 1 is
                // the path.
                String[] result = message[0].split(" ");
                if (result[1].equals("/")) {
                    sendHomeHtml(outputStream);
                } else {
                    // Every slash is removed, then the .cheetah suffix, leaving the image id.
                    // Example: /ca.cheetah gives ca.
                    String value = result[1].replace("/", "");
                    String id = value.replace(".cheetah", "");
                    try {
                        outputStream.write(("Content-Type:image/png\r\n").getBytes());
                        // The id user is served through makeBuffer("logo"), and another fixed id
                        // has its own resource. Any other id goes to makeBuffer as given.
                        if (id.equals("user")) message_buffer = makeBuffer("logo");
                        else if (id.equals("fintrac")) message_buffer = makeBuffer("fintrac");
                        else message_buffer = makeBuffer(id);
                        // The blank line ends the headers. No Content-Length is sent, so closing
                        // the stream marks the end of the image.
                        outputStream.write("\r\n".getBytes());
                        DataOutputStream dout = new DataOutputStream(outputStream);
                        dout.write(message_buffer);
                        dout.flush();
                        // Closing the DataOutputStream closes the socket's output stream, and with
                        // it the socket.
                        dout.close();
                    } catch (IOException e) {
                        Logger.log(false, e);
                    } catch (Exception e) {
                        Logger.log(true, e);
                    }
                }
            } catch (IOException e) {
                Logger.log(false, e);
            } catch (Exception e) {
                Logger.log(true, e);
            }

            try {
                socket.close();
            } catch (Exception e) {
                Logger.log(false, e);
            }
        }

        /**
         * Sends the headers and an HTML page listing every proloss row in the current range, with
         * revenue and expense totals. A database error still sends the page built up to that
         * point.
         */
        private void sendHomeHtml(OutputStream outputStream) throws IOException {
            outputStream.write(("Content-Type: text/html\r\n").getBytes());
            outputStream.write(("\r\n").getBytes());
            StringBuilder base = new StringBuilder("<!DOCTYPE html><html lang=\"en\"><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><meta charset=\"UTF-8\"> <title>Elvitia</title> <style type=\"text/css\"> body{font-family: sans-serif, Arial !important; font-size: 16px;}.vertical{padding: 1px; display:inline-block;} .horizontal{ display: flex; flex-direction: row; padding: 1px;}.thumb{ width:80px; height:80px; background-position: center; background-size: cover; margin-right:25px; margin-left:10px; border-radius: 5px;}.content{margin: 20px auto; padding: 30px 30px 30px 50px; background: #ffffff; border-radius: 10px;box-shadow: 0 4px 8px 0 rgba(0, 0, 0, 0.2), 0 6px 20px 0 rgba(0, 0, 0, 0.19); display:inline-block; width:297mm; }.title{ font-size: 16px; margin-right: 5px;} .textfield{background-color: #fefefe; border-style: solid; border-width: 1px; border-radius: 5px; padding:10px; min-height:20px;  border-color: rgba(0, 0, 0, 0.2); font-size: 16px; margin-left: auto; margin-right: auto;}.logo{ width:70px; height:70px; padding: 10px 0px 0px 10px;}.circle1{ margin:20px 0px 0px 0px; width: 10px; height: 10px; background-color: #63D083; border-radius: 50%;}.circle2{ margin:20px 0px 0px 0px; width: 10px; height: 10px; background-color: #FD646B; border-radius: 50%;}</style></head><body><div style=\"width:100%; background-color: #F6F8FF; display: flex; justify-content: center;\"><div class=\"content\"> ");
            base.append("<div style=\"width:100%; display: flex; justify-content: center;\">");
            base.append("<p style=\"" + "width:20%; color: #B0B0B0; text-align: center;\">Title</p>");
            base.append("<p style=\"" + "width:20%; color: #B0B0B0; text-align: center;\">Type</p>");
            base.append("<p style=\"" + "width:20%; color: #B0B0B0; text-align: center;\">Amount</p>");
            base.append("<p style=\"" + "width:20%; color: #B0B0B0; text-align: center;\">Report ID</p>");
            base.append("<p style=\"" + "width:20%; color: #B0B0B0; text-align: center;\">Date</p>");
            base.append("</div>");

            double revenue = 0.0;
            double expenses = 0.0;
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT *  FROM `proloss` WHERE created >= ? AND created <= ? order by created desc");
                statement.setString(1, startDate);
                statement.setString(2, endDate + " 23:59:59");
                ResultSet rs = statement.executeQuery();

                int idx = 0;
                while (rs.next()) {
                    // Rows are striped by idx, so even rows get the light background.
                    base.append("<div style=\"" + "width:100%; display: flex; justify-content: center;");
                    if (idx % 2 == 0) base.append("background-color: #F6F7FB;");
                    base.append("\">");
                    // The same columns 2 to 6 as the CSV: title, type, amount, report id, date.
                    // The type cell gets a green or red dot before its label.
                    for (int i = 2; i < 7; i++) {
                        if (i == 3) {
                            int type = rs.getInt(i);
                            if (type == 1) {
                                base.append("<span class=\"circle1\"></span>").append("<p style=\"" + "width:20%; text-align: center;\">").append("Profit");
                                // Column 4, the amount, is added to revenue for types 1 and 2 and
                                // to expenses for every other type.
                                revenue += rs.getDouble(4);
                            } else if (type == 2) {
                                base.append("<span class=\"circle1\"></span>").append("<p style=\"" + "width:20%; text-align: center;\">").append("Fee");
                                revenue += rs.getDouble(4);
                            } else {
                                base.append("<span class=\"circle2\"></span>").append("<p style=\"" + "width:20%; text-align: center;\">").append(expense_type[rs.getInt(i) - 3]);
                                expenses += rs.getDouble(4);
                            }
                        } else {
                            base.append("<p style=\"" + "width:20%; text-align: center;\">");
                            // Database text is escaped before it goes into the page. The fixed
                            // type labels are inserted as they are.
                            base.append(escapeHtml(rs.getString(i)));
                        }
                        base.append("</p>");
                    }
                    base.append("</div>");
                    idx++;
                }
                base.append("<div style=\"" + "width:100%; margin:20px 0px; display: flex; justify-content: center;\">");
                // Totals are formatted with formatMoney and printed after all rows.
                base.append("<p style=\"" + "width:50%; text-align: center;\">Total Revenues: ").append(formatMoney("" + revenue)).append("$").append("</p>");
                base.append("<p style=\"" + "width:50%; text-align: center;\">Total Expenses: ").append(formatMoney("" + expenses)).append("$").append("</p>");
                base.append("</div>");

                base.append("<div style=\"" + "width:100%; margin:20px 0px; display: flex; justify-content: center;\">");
                base.append("<p style=\"" + "width:100%; text-align: center; font-size:13px;\">Powered By Elvitia").append("</p>");
                base.append("</div>");

                base.append("<div style=\"" + "width:100%; display: flex; justify-content: center;\">");
                base.append("<p style=\"" + "width:100%; text-align: center; font-size:13px;\">www.app-vendor.example").append("</p>");
                base.append("</div>");
            } catch (SQLException e) {
                Logger.log(true, e);
            }

            outputStream.write(base.toString().getBytes());
            // Closes the two wrapper divs opened at the start of base, then body and html.
            outputStream.write("</div></div></body></html>".getBytes());
            outputStream.flush();
        }

        /**
         * Replaces the five HTML-special characters with entities. Example: a<b & "c" becomes
         * a&lt;b &amp; &quot;c&quot;. A null value becomes the text null through String.valueOf.
         */
        private String escapeHtml(String text) {
            String value = String.valueOf(text);
            StringBuilder out = new StringBuilder(value.length());
            for (char c : value.toCharArray()) {
                switch (c) {
                    case '<' -> out.append("&lt;");
                    case '>' -> out.append("&gt;");
                    case '&' -> out.append("&amp;");
                    case '"' -> out.append("&quot;");
                    case '\'' -> out.append("&#39;");
                    default -> out.append(c);
                }
            }
            return out.toString();
        }

        /**
         * Loads a classpath image by name and returns it PNG-encoded. Two fixed names map to their
         * own files, and any other name maps to currencies/<name>.png.
         */
        private byte[] makeBuffer(String name) {
            Image image;
            switch (name) {
                case "fintrac":
                    image = new Image("elvitia/resource/fintrac.png");
                    break;
                case "favicon.ico":
                    image = new Image("elvitia/resource/logo_small.png");
                    break;
                default:
                    // A missing resource makes the Image constructor throw, and the general
                    // handler in run logs it.
                    image = new Image("elvitia/resource/currencies/" + name + ".png");
                    break;
            }
            Image fxImage = image;
            // The JavaFX image is converted through SwingFXUtils so ImageIO can write it. An
            // IOException is logged, and the bytes written so far are returned.
            BufferedImage bImage = SwingFXUtils.fromFXImage(fxImage, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                ImageIO.write(bImage, "png", stream);
            } catch (IOException e) {
                Logger.log(false, e);
            }
            return stream.toByteArray();
        }
    }
}
