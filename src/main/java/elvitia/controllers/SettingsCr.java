/*
 * Builds the settings view: it loads its layout, reads the current user's name and username from
 * the database on a virtual thread, then fills the form on the JavaFX thread. The form edits
 * profile fields, password, language, dark mode, time zone, period start, the copy-previous flag
 * and the list of currency pairs in the converse table. Order matters: findNodes must run before
 * getUsers, because makeUI and makeCurrencies rely on sett_container and user_pic being set.
 * Currency edits, deletions and additions write straight to the database and then ask
 * Container.controller to reload the home currencies.
 */
package elvitia.controllers;

import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class SettingsCr extends VBox {

    /**
     * Root returned by the FXML loader; every later lookup starts from it or from sett_container.
     */
    Parent parent;

    /**
     * Day/night switch; its first three children are the night layer, the day layer and the
     * sliding knob, in that order.
     */
    Pane mode_pane;
    /**
     * Written by the background query in getUsers and read by makeUI after Platform.runLater, so
     * makeUI sees them only once the query has finished.
     */
    String name, username;
    ImageView user_pic;
    /**
     * Content of the sett_container scroll pane; it holds the fixed settings nodes and, after
     * them, one row per currency pair.
     */
    VBox sett_container;

    public SettingsCr() {

        try {
            // If loading fails the constructor returns early, so findNodes and getUsers never run
            // and parent stays null.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_settings.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        findNodes();
        getUsers();

    }

    private void findNodes() {

        HBox back_butt = (HBox) parent.lookup("#back_butt");

        back_butt.setOnMouseClicked(event -> Container.controller.backController());

        // On hover the icon turns white and a white label class is added without removing the old
        // ones; the exit handler clears all classes before adding the blue one, so repeated hovers
        // do not pile classes up.
        back_butt.setOnMouseEntered(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));

            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));

            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });

        sett_container = (VBox) ((ScrollPane) parent.lookup("#sett_container")).getContent();
        user_pic = (ImageView) sett_container.lookup("#user_pic");
        // Shows the stored profile picture at the same size argument used after a new picture is
        // saved in selectPic.
        user_pic.setImage(ProfileHelper.getPicture(3));
        user_pic.setOnMouseClicked(event -> selectPic());

        sett_container.lookup("#add_curr").setOnMouseClicked(event -> addCurrencies());

    }

    private void selectPic() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.png", "*.jpeg");
        fileChooser.getExtensionFilters().add(extFilter);

        // A null result means the dialog was cancelled, and then nothing changes.
        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            Image image = new Image(file.toURI().toString());

            // Cropping and PNG writing run off the JavaFX thread. The UI refresh is posted back
            // with runLater and happens even if the write failed, because the catch only logs.
            Thread.startVirtualThread(() -> {
                Image img = getRoundImage(image);

                try {
                    // The cropped image is written as profile.png in an elvitia folder under the
                    // user's home directory.
                    ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", new File(System.getProperty("user.home") + File.separator + "elvitia" + File.separator + "profile.png"));
                } catch (IOException e) {
                    Logger.log(false, e);
                }
                Platform.runLater(() -> {
                    user_pic.setImage(ProfileHelper.getPicture(3));
                    Container.controller.updateUserPic();
                });
            });
        }
    }

    /**
     * Crops the largest centred circle out of the image into a square of side 2 * radius, where
     * radius is half the shorter side, and makes pixels outside the circle fully transparent.
     * Example: a 300x200 image gives radius 100, a 200x200 result and centre (150, 100). Source
     * columns 50 to 249 and rows 0 to 199 are scanned.
     */
    private Image getRoundImage(Image image) {

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();

        int radius;
        if (width < height) radius = width / 2;
        else radius = height / 2;

        WritableImage wImage = new WritableImage(radius * 2, radius * 2);
        PixelWriter pixelWriter = wImage.getPixelWriter();

        PixelReader pixelReader = image.getPixelReader();

        int i, j;

        Color c1 = new Color(0f, 0f, 0f, 0f);

        int w = width / 2;
        int h = height / 2;

        int r = radius * radius;
        int k = 0;
        // i and j walk source coordinates, while k (column) and b (row) walk the output from 0. b
        // is reset for each column so both grids stay aligned.
        for (i = w - radius; i < w + radius; i++, k++) {
            int b = 0;
            for (j = h - radius; j < h + radius; j++, b++) {

                // A point is kept when its squared distance from the centre is at most radius
                // squared. With the 300x200 example, (50, 100) gives 10000 + 0 = 10000 and is
                // copied, while the corner (50, 0) gives 20000 and becomes transparent.
                if ((i - w) * (i - w) + (j - h) * (j - h) > r) pixelWriter.setColor(k, b, c1);
                else pixelWriter.setColor(k, b, pixelReader.getColor(i, j));

            }
        }
        return wImage;
    }

    private void getUsers() {
        // The query runs on a virtual thread. makeUI is posted only after it succeeds, so an
        // exception leaves the form unfilled. If no row matches, name and username stay null.
        Thread.startVirtualThread(() -> {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `id`, `name`, `username`, `created_at` FROM `users` WHERE id=? limit 1");
                statement.setInt(1, ProfileHelper.myID);
                ResultSet rs = statement.executeQuery();
                if (rs.next()) {
                    name = rs.getString("name");
                    username = rs.getString("username");
                }

                Platform.runLater(this::makeUI);

            } catch (Exception e) {
                Logger.log(true, e);
            }
        });
    }

    private void makeUI() {
        // The selected index maps straight into languages, so the choice box items must follow the
        // same en, fr order. A stored language other than these two leaves nothing selected.
        ChoiceBox<String> lang = (ChoiceBox<String>) sett_container.lookup("#user_lang");
        String[] languages = new String[]{"en", "fr"};
        String selected_lang = ProfileHelper.getLang();
        switch (selected_lang) {
            case "en" -> lang.getSelectionModel().select(0);
            case "fr" -> lang.getSelectionModel().select(1);
        }
        // The listener is added after the initial selection, so showing the stored language does
        // not save it again or re-run ProfileHelper.initial.
        lang.getSelectionModel().selectedIndexProperty().addListener((ov, value, new_value) -> {
            ProfileHelper.setLang(languages[new_value.intValue()]);
            ProfileHelper.initial();
        });

        mode_pane = (Pane) sett_container.lookup("#mode_pane");
        // Passing false only moves the switch to match the stored mode; clicks pass true to toggle
        // it.
        changeModeMan(false);
        mode_pane.setOnMouseClicked(event -> changeModeMan(true));

        final TextField usernameTF = (TextField) sett_container.lookup("#user_username");
        final TextField nameTF = (TextField) sett_container.lookup("#user_name");
        final TextField passTF = (TextField) sett_container.lookup("#user_pass");
        final TextField pass2TF = (TextField) sett_container.lookup("#user_pass_ok");

        final AutoCompleteTF time_zone = (AutoCompleteTF) sett_container.lookup("#time_zone");
        final TextField period_start = (TextField) sett_container.lookup("#period_start");

        final Button ok = (Button) sett_container.lookup("#user_ok");
        final CheckBox checkBox = (CheckBox) sett_container.lookup("#copy_prev");

        usernameTF.setText(username);
        nameTF.setText(name);

        time_zone.setOption_table("timezones");
        time_zone.setText(ProfileHelper.getTimeZone());
        period_start.setText(ProfileHelper.getPeriodStart());
        checkBox.setSelected(ProfileHelper.isCopyPrev());

        // Checks run in order: the username must be non-empty. A password is optional, but if
        // given it must equal the confirmation, be at least 8 characters and use only letters,
        // digits and @$!%*#?&. For example, "abc 12345" fails on the space. Each failure shows a
        // snack message and stops.
        ok.setOnMouseClicked(event -> {
            if (usernameTF.getText().isEmpty()) {
                Container.controller.showSnack(LangLoader.texts[262]);
                return;
            }
            if (!passTF.getText().isEmpty()) {
                if (!passTF.getText().equals(pass2TF.getText())) {
                    Container.controller.showSnack(LangLoader.texts[268]);
                    return;
                } else if (passTF.getText().length() < 8) {
                    Container.controller.showSnack(LangLoader.texts[264]);
                    return;
                } else if (!passTF.getText().matches("^[A-Za-z0-9@$!%*#?&]+$")) {
                    Container.controller.showSnack(LangLoader.texts[265]);
                    return;
                }
            }

            try {
                // The password column is added only when a new password was typed, so the
                // placeholder count changes. With a password: name=1, username=2, password=3,
                // id=4. Without one: name=1, username=2, id=3.
                String query = "UPDATE `users` SET `name`=?,`username`=?,";

                if (!passTF.getText().isEmpty()) {
                    query += "`password`=?, ";
                }

                query += "`updated_at`=NOW() WHERE `id`=? limit 1";

                PreparedStatement statement = DBHandler.dbc.prepareStatement(query);

                statement.setString(1, nameTF.getText());
                statement.setString(2, usernameTF.getText());
                if (!passTF.getText().isEmpty()) {
                    // Only the SHA-512 result from Container.makeSHA512 is stored, never the typed
                    // text.
                    statement.setString(3, Container.makeSHA512(passTF.getText()));
                    statement.setInt(4, ProfileHelper.myID);
                } else {
                    statement.setInt(3, ProfileHelper.myID);
                }

                statement.executeUpdate();
                // The restart dialog appears only when executeUpdate returned without an
                // exception.
                showSucceed();

            } catch (Exception e) {
                Logger.log(true, e);
            }

            // These preferences are saved even when the database update failed, since they follow
            // the try/catch; only the validation returns skip them.
            ProfileHelper.setTimeZone(time_zone.getText());
            ProfileHelper.setPeriodStart(period_start.getText());
            ProfileHelper.setCopyPrev(checkBox.isSelected());

        });

        makeCurrencies();

    }

    /**
     * Opens a transparent dialog owned by the main stage. Confirming closes it, calls Restart and
     * closes Container.stage; cancelling only closes the dialog and keeps the saved changes.
     */
    private void showSucceed() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_exit.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());

            ((Label) pane.getChildren().get(0)).setText(LangLoader.texts[269]);
            final Button ok = (Button) pane.lookup("#butt_ok");
            ok.setText(LangLoader.texts[724]);
            final Button cancel = (Button) pane.lookup("#butt_cancel");
            ok.setOnMouseClicked(event -> {
                stage.close();
                Restart();
                Container.stage.close();
            });
            cancel.setOnMouseClicked(event -> stage.close());

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.initOwner(Container.stage);
            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }

    }

    private void makeCurrencies() {
        // lookup returns only the first match, so the loop repeats until no node with id
        // currencies is left. This lets the method rebuild the list after an addition without
        // duplicating rows.
        Node node = sett_container.lookup("#currencies");
        while (node != null) {
            sett_container.getChildren().remove(node);
            node = sett_container.lookup("#currencies");
        }
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from converse where 1");
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {

                // Each row's handlers capture its own database id, so edit, delete and submit act
                // on that row only.
                final int curr_id = rs.getInt("id");
                try {
                    HBox pane = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_curr_setts.fxml");

                    final ImageView curr1_flag = (ImageView) pane.lookup("#from_flag");
                    final AutoCompleteTF curr1 = (AutoCompleteTF) pane.lookup("#from_curr");

                    final ImageView curr2_flag = (ImageView) pane.lookup("#to_flag");
                    final AutoCompleteTF curr2 = (AutoCompleteTF) pane.lookup("#to_curr");

                    StackPane edit = (StackPane) pane.lookup("#curr_edt");
                    StackPane delete = (StackPane) pane.lookup("#curr_del");
                    StackPane submit = (StackPane) pane.lookup("#curr_ok");

                    curr1.setOption_table("forex");
                    curr1.setMyText(rs.getString("curr1"));
                    curr1.setIs_converse(true);
                    // Input longer than three characters is cut to its first three and uppercased.
                    // The flag is then read from the first two lowercase letters, so "eurx"
                    // becomes "EUR" and loads eu.png.
                    curr1.setHandler(input -> {
                        String text = curr1.getText();
                        if (text.length()>3){
                            text=text.substring(0, 3);
                            text = text.toUpperCase();
                            curr1.setMyText(text);
                        }
                        curr1_flag.setImage(new Image("elvitia/resource/currencies/" + curr1.getText().toLowerCase().substring(0, 2) + ".png"));
                    });

                    // The initial flag comes from Currencies.flag, while later edits build the
                    // resource path directly.
                    curr1_flag.setImage(Currencies.flag(curr1.getText()));

                    curr2.setOption_table("forex");
                    curr2.setMyText(rs.getString("curr2"));
                    curr2.setIs_converse(true);
                    curr2.setHandler(input -> {
                        String text = curr2.getText();
                        if (text.length()>3){
                            text=text.substring(0, 3);
                            text = text.toUpperCase();
                            curr2.setMyText(text);
                        }

                        curr2_flag.setImage(new Image("elvitia/resource/currencies/" + curr2.getText().toLowerCase().substring(0, 2) + ".png"));
                    });

                    curr2_flag.setImage(Currencies.flag(curr2.getText()));

                    // Editing shows the submit control at height 35 and unlocks both fields; a
                    // successful submit hides it again at height 0.
                    edit.setOnMouseClicked(event -> {
                        submit.setVisible(true);
                        submit.setPrefHeight(35);
                        curr1.setDisable(false);
                        curr2.setDisable(false);
                    });

                    // The row leaves sett_container before the DELETE runs. The home currencies
                    // are reloaded even if the DELETE throws.
                    delete.setOnMouseClicked(event -> {
                        sett_container.getChildren().remove(pane);

                        try {
                            PreparedStatement statement1 = DBHandler.dbc.prepareStatement("DELETE FROM `converse` WHERE id=? limit 1");
                            statement1.setInt(1, curr_id);
                            statement1.executeUpdate();

                            deleteCurrencyUI(pane);

                        } catch (Exception e) {
                            Logger.log(true, e);
                        }

                        Container.controller.reloadHomeCurrencies();
                    });

                    // Empty fields are ignored without a message. Otherwise both fields are locked
                    // and the row with this id is updated.
                    submit.setOnMouseClicked(event -> {
                        if (curr1.getText().isEmpty()) {
                            return;
                        }
                        if (curr2.getText().isEmpty()) {
                            return;
                        }
                        curr1.setDisable(true);
                        curr2.setDisable(true);
                        try {
                            PreparedStatement statement1 = DBHandler.dbc.prepareStatement("Update `converse` set `curr1`=?, `curr2`=? where id=?");
                            statement1.setString(1, curr1.getText());
                            statement1.setString(2, curr2.getText());
                            statement1.setInt(3, curr_id);
                            statement1.executeUpdate();

                        } catch (Exception e) {
                            Logger.log(true, e);
                        }
                        Container.controller.reloadHomeCurrencies();
                        submit.setVisible(false);
                        submit.setPrefHeight(0);
                    });

                    sett_container.getChildren().add(pane);

                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }

        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Scans children from index 7 onward, so the first seven children are never examined. For each
     * HBox among them it removes the given pane where that pane is a direct child.
     */
    private void deleteCurrencyUI(HBox pane) {
        for (int i = 7; i < sett_container.getChildren().size(); i++) {
            if (sett_container.getChildren().get(i) instanceof HBox hBox) {
                for (int j = 0; j < hBox.getChildren().size(); j++) {
                    if (hBox.getChildren().get(j) == pane) {
                        hBox.getChildren().remove(pane);
                    }
                }
            }
        }
    }

    /**
     * Opens a dialog with empty currency fields that use the same three-character trimming and
     * flag logic as the list rows.
     */
    private void addCurrencies() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_add_currency.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            final ImageView curr1_flag = (ImageView) pane.lookup("#from_flag");
            final AutoCompleteTF curr1 = (AutoCompleteTF) pane.lookup("#from_curr");

            final ImageView curr2_flag = (ImageView) pane.lookup("#to_flag");
            final AutoCompleteTF curr2 = (AutoCompleteTF) pane.lookup("#to_curr");

            final Button submit = (Button) pane.lookup("#curr_ok");
            final Button cancel = (Button) pane.lookup("#cancel");

            curr1.setOption_table("forex");
            curr1.setIs_converse(true);
            curr1.setHandler(input -> {
                String text = curr1.getText();
                if (text.length()>3){
                    text=text.substring(0, 3);
                    text = text.toUpperCase();
                    curr1.setMyText(text);
                }
                curr1_flag.setImage(new Image("elvitia/resource/currencies/" + curr1.getText().toLowerCase().substring(0, 2) + ".png"));
            });

            curr2.setOption_table("forex");
            curr2.setIs_converse(true);
            curr2.setHandler(input -> {
                String text = curr2.getText();
                if (text.length()>3){
                    text=text.substring(0, 3);
                    text = text.toUpperCase();
                    curr2.setMyText(text);
                }
                curr2_flag.setImage(new Image("elvitia/resource/currencies/" + curr2.getText().toLowerCase().substring(0, 2) + ".png"));
            });


            // Empty codes or two identical codes are ignored. After the INSERT the home view is
            // reloaded, the dialog closes and makeCurrencies rebuilds the whole list, so the new
            // pair shows with its generated id.
            submit.setOnMouseClicked(event -> {
                if (curr1.getText().isEmpty()) {
                    return;
                }
                if (curr2.getText().isEmpty()) {
                    return;
                }
                if (curr1.getText().equals(curr2.getText())) {
                    return;
                }
                curr1.setDisable(true);
                curr2.setDisable(true);
                try {
                    PreparedStatement statement1 = DBHandler.dbc.prepareStatement("INSERT INTO `converse`(`curr1`, `curr2`) VALUES (?,?)");
                    statement1.setString(1, curr1.getText());
                    statement1.setString(2, curr2.getText());
                    statement1.executeUpdate();

                } catch (Exception e) {
                    Logger.log(true, e);
                }
                Container.controller.reloadHomeCurrencies();
                stage.close();
                makeCurrencies();
            });

            cancel.setOnMouseClicked(mouseEvent -> stage.close());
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
     * The local flag always ends as the inverse of the stored setting. For example, with a stored
     * true value and a click, the local value becomes true and the stored one false. When the
     * local flag is true the day layer fades in and the knob moves to 15 * scaleX; otherwise night
     * shows and the knob moves to 50 * scaleX.
     */
    private void changeModeMan(boolean change_orig) {

        boolean isDark = !ProfileHelper.isDark;
        if (change_orig) {
            isDark = !isDark;
            // The stored setting is flipped only on a click, never during the first layout.
            ProfileHelper.setDark(!ProfileHelper.isDark);
        }

        Node night = mode_pane.getChildren().get(0);
        Node day = mode_pane.getChildren().get(1);
        Node button = mode_pane.getChildren().get(2);

        // Three separate 250 ms timelines are started together, so the fades and the knob slide
        // run at the same time.
        Timeline timeline_night = new Timeline();
        Timeline timeline_day = new Timeline();
        Timeline timeline_button = new Timeline();

        if (isDark) {
            timeline_night.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(night.opacityProperty(), 0)));
            timeline_day.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(day.opacityProperty(), 1)));
            timeline_button.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(button.layoutXProperty(), 15 * Resolution.scaleX)));

        } else {
            timeline_night.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(night.opacityProperty(), 1)));
            timeline_day.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(day.opacityProperty(), 0)));
            timeline_button.getKeyFrames().add(new KeyFrame(Duration.millis(250), new KeyValue(button.layoutXProperty(), 50 * Resolution.scaleX)));
        }
        timeline_night.play();
        timeline_day.play();
        timeline_button.play();
    }

    /**
     * Launches Elvitia.exe from Container.run_path only when ProfileHelper.OS is 1. Through cmd it
     * waits five seconds first, and the path is quoted so spaces are allowed. Otherwise nothing
     * starts, though showSucceed still closes the main stage.
     */
    void Restart() {
        try {
            if (ProfileHelper.OS == 1) {
                String path = Container.run_path + File.separator + "Elvitia.exe";
                ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", "timeout /t 5 & \"" + path + "\"");
                processBuilder.start();
            }

        } catch (IOException e) {
            // A failed launch is only printed; the caller still closes the main stage.
            e.printStackTrace();
        }
    }

}
