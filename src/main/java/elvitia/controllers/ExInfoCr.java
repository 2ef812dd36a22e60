/*
 * Settings pane for the reporting identifiers and API client credentials kept in userinformations
 * row 1. The constructor loads the FXML with this VBox as root, binds the text fields by id, wires
 * the back button's hover styling and the save action, and then fills the fields through getData.
 * save validates three numeric fields, writes all six trimmed values back to the same row, and
 * clears the cached API token in Container. Errors from loading or saving are logged; only the
 * validation failure and a successful save are shown to the user.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.model.WhereSQL;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class ExInfoCr extends VBox {

    Parent parent;
    TextField reporting_entity, submit_entity, location_id, contact_id, api_client_id, api_client_secret;

    public ExInfoCr() {
        try {
            // If loading fails, the constructor returns early. Every field stays null and no
            // handlers are attached.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_ex_info.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        reporting_entity = (TextField) parent.lookup("#ex_reporting_entity");
        submit_entity = (TextField) parent.lookup("#ex_submit_entity");
        location_id = (TextField) parent.lookup("#ex_location_id");
        contact_id = (TextField) parent.lookup("#ex_contact_id");
        api_client_id = (TextField) parent.lookup("#ex_client_id");
        api_client_secret = (TextField) parent.lookup("#ex_client_secret");

        HBox back_butt = (HBox) parent.lookup("#back_butt");
        back_butt.setOnMouseClicked(event -> Container.controller.backController());
        // Hovering swaps in the white icon and adds the white label class. Leaving clears all
        // classes before adding the blue one, so repeated hovers don't pile up classes.
        back_butt.setOnMouseEntered(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited(event -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));
            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });

        parent.lookup("#ex_save").setOnMouseClicked(event -> save());
        getData();
    }

    /**
     * Reads the same row that save updates. If row 1 is missing, the fields keep their FXML
     * contents.
     */
    private void getData() {
        try {
            ResultSet rs = DBHandler.select("userinformations", List.of("reporting_entity", "submit_entity", "location_id", "contact_id",
                    "api_client_id", "api_client_secret"), List.of(new WhereSQL("id=", 1)), null, 1, null, 0, true);
            if (rs.next()) {
                reporting_entity.setText(rs.getString("reporting_entity"));
                submit_entity.setText(rs.getString("submit_entity"));
                location_id.setText(rs.getString("location_id"));
                contact_id.setText(rs.getString("contact_id"));
                api_client_id.setText(rs.getString("api_client_id"));
                api_client_secret.setText(rs.getString("api_client_secret"));
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    private void save() {
        // the report builders read these three with Integer.parseInt
        for (TextField field : List.of(reporting_entity, submit_entity, contact_id)) {
            // An empty value matches [0-9]* and passes, so blank fields are saved. A value such as
            // 12a stops the save, shows a message and focuses that field. location_id is not
            // checked.
            if (!field.getText().trim().matches("[0-9]*")) {
                Container.controller.showSnack(LangLoader.texts[519]);
                field.requestFocus();
                return;
            }
        }
        // All six values are trimmed before storing, including the client secret.
        List<Pair<String, Object>> columns = new ArrayList<>();
        columns.add(new Pair<>("reporting_entity", reporting_entity.getText().trim()));
        columns.add(new Pair<>("submit_entity", submit_entity.getText().trim()));
        columns.add(new Pair<>("location_id", location_id.getText().trim()));
        columns.add(new Pair<>("contact_id", contact_id.getText().trim()));
        columns.add(new Pair<>("api_client_id", api_client_id.getText().trim()));
        columns.add(new Pair<>("api_client_secret", api_client_secret.getText().trim()));
        try {
            // The update is limited to row 1, the row getData reads.
            DBHandler.update("userinformations", columns, List.of(new Pair<>("id=", 1)), 1, null);
            Container.api_token = null; // the next submission asks for a token with the new API information
            Container.controller.showSnack(LangLoader.texts[504]);
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }
}
