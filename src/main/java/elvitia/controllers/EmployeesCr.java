/*
 * Builds a JavaFX panel that lists rows from the `users` table and lets the signed-in user search,
 * edit, add and delete them. A virtual thread loads `userList` from the database, then hands row
 * building to the FX thread through `Platform.runLater`. Each row's handlers and the two pop-up
 * dialogs write straight to the database with prepared statements, and keep `userList` and
 * `container` in step with each change. The search text sits in `column_value`, which the UI
 * handlers set and the background query reads. When the signed-in role is 2, the list shows only
 * users whose `officer_id` is its own id, and new users get role 3; any other role creates role 2
 * users with `officer_id` 0.
 */
package elvitia.controllers;

import elvitia.lang.LangLoader;
import elvitia.model.User;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A VBox whose real UI is the FXML tree loaded in the constructor; every node lookup goes through
 * `parent`.
 */
public class EmployeesCr extends VBox {
    /**
     * Root of the loaded FXML; it stays null if loading failed, because the constructor then
     * returns early.
     */
    Parent parent;
    /**
     * Content of the `#report_scroll` pane; each child is one employee row, built by `makeUI`.
     */
    VBox container;
    /**
     * Current search text; an empty string means no name/username filter is applied.
     */
    String column_value = "";
    /**
     * Replaced with a fresh list on every load; add and delete then update it in place, next to
     * the matching rows.
     */
    List<User> userList;

    public EmployeesCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_employees.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }

        // The button's child 0 must be an ImageView and child 1 its label; hovering swaps the icon
        // and the label's style class.
        HBox back_butt = (HBox) parent.lookup("#back_butt");
        back_butt.setOnMouseClicked(event -> Container.controller.backController());
        back_butt.setOnMouseEntered((event) -> {
            ((ImageView) back_butt.getChildren().get(0))
                    .setImage(new Image("elvitia/resource/back_white.png"));
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited((event) -> {
            ((ImageView) back_butt.getChildren().get(0))
                    .setImage(new Image("elvitia/resource/back_blue.png"));
            // Clearing first removes the white class that was added on enter, so only the blue
            // class is left.
            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });


        // Assumes the scroll pane's content is a VBox.
        container = (VBox) ((ScrollPane) parent.lookup("#report_scroll")).getContent();

        // The load runs in the background, so the rows appear after the constructor returns; the
        // handlers are wired right away.
        getUsers();
        findNodes();
    }

    private void findNodes() {
        TextField textField = (TextField) parent.lookup("#column_tf");
        parent.lookup("#column_search").setOnMouseClicked((event -> {
            column_value = textField.getText();
            getUsers();
        }));
        // An event filter catches Enter before the field handles it, and acts like a click on the
        // search button.
        textField.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                column_value = textField.getText();
                getUsers();
            }
        });
        // Resets both the field and the stored filter, then reloads every user the role may see.
        parent.lookup("#column_clear").setOnMouseClicked((event) -> {
            textField.setText("");
            column_value = "";
            getUsers();
        });
        parent.lookup("#add_user").setOnMouseClicked(event -> {
            addEmployee();
        });
    }

    /**
     * Builds the WHERE clause from the role and the filter. For example, role 2 with the filter
     * "ann" gives `officer_id=? and (name like ? or username like ?)` with the parameters myID,
     * "%ann%", "%ann%"; with neither, it gives `WHERE 1`.
     */
    private void getUsers() {
        Thread.startVirtualThread(() -> {
            userList = new ArrayList<>();
            String query = "";
            if (ProfileHelper.myRole == 2)
                query = " officer_id=? ";

            if (!column_value.isEmpty())
                query += (query.isEmpty() ? "" : " and ") + " (name like ? or username like ?)";
            // "1" means no filter: select every user
            if (query.isEmpty()) query = "1";

            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("SELECT `id`, `role_id`, `name`, `username`, `updated_at` FROM `users` WHERE " + query + " order by created_at desc");
                // Placeholders exist only when the clause isn't "1". `idx` tracks the next
                // position, so the two filter values land at 1–2, or at 2–3 when `officer_id`
                // comes first.
                if (!query.equals("1")) {
                    int idx = 1;
                    if (ProfileHelper.myRole == 2) {
                        statement.setInt(idx, ProfileHelper.myID);
                        idx++;
                    }
                    if (!column_value.isEmpty()) {
                        statement.setString(idx, "%" + column_value + "%");
                        idx++;
                        statement.setString(idx, "%" + column_value + "%");
                    }
                }
                ResultSet rs = statement.executeQuery();

                while (rs.next()) {
                    // The password is not selected, so it is left empty; `updated_at` fills the
                    // date slot shown in the row.
                    User user = new User(
                            rs.getInt("id"),
                            rs.getString("name"),
                            rs.getString("username"),
                            "",
                            rs.getString("updated_at"),
                            rs.getInt("role_id")
                    );
                    userList.add(user);
                }
                // Scene-graph changes must run on the FX application thread, so the table is
                // rebuilt there once all rows are read.
                Platform.runLater(this::makeTable);


            } catch (Exception e) {
                // On any failure the table is not rebuilt, and the rows already shown stay.
                Logger.log(true, e);
            }

        });
    }

    /**
     * Rebuilds every row in list order, which is `created_at` descending as fetched.
     */
    private void makeTable() {
        container.getChildren().clear();
        for (User user : userList) {
            makeUI(user, false);
        }
    }

    /**
     * Children 0–7 of the row template must be, in order: name, username, password, date label,
     * role label, then the delete, edit and submit boxes. When `first` is true, the row goes to
     * the top.
     */
    private void makeUI(User user, boolean first) {
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_employee.fxml");
            TextField name = (TextField) hBox.getChildren().get(0);
            TextField username = (TextField) hBox.getChildren().get(1);
            TextField password = (TextField) hBox.getChildren().get(2);
            Label created_at = (Label) hBox.getChildren().get(3);
            Label role = (Label) hBox.getChildren().get(4);
            HBox delete = (HBox) hBox.getChildren().get(5);
            HBox edit = (HBox) hBox.getChildren().get(6);
            HBox submit = (HBox) hBox.getChildren().get(7);

            name.setText(user.getName());
            username.setText(user.getUsername());
            created_at.setText(user.getUpdated_at());

            // A role id outside 1–3 leaves the role label as the template set it.
            switch (user.getRole_id()) {
                case 1:
                    role.setText("Manager");
                    break;
                case 2:
                    role.setText("Officer");
                    break;
                case 3:
                    role.setText("Counter");
                    break;
            }

            submit.setOnMouseClicked(event -> {
                String passwd = password.getText();
                // An empty password means "keep the current one"; a non-empty one needs at least 8
                // characters. For example, "abc" is rejected, while "" goes on without a password
                // change.
                if (passwd.length() < 8 && !passwd.isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[264]);
                    return;
                }
                ((TextField) hBox.getChildren().get(0)).setEditable(false);
                ((TextField) hBox.getChildren().get(1)).setEditable(false);
                ((TextField) hBox.getChildren().get(2)).setEditable(false);
                hBox.getChildren().get(7).setVisible(false);

                try {
                    // The password column is added only when a new password was typed, which moves
                    // the id placeholder from position 3 to 4.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("UPDATE `users` SET `name`=?, `username`=?, " +
                            (passwd.isEmpty() ? "" : "`password`=?,") +
                            " `updated_at`=NOW() WHERE `id`=?");
                    statement.setString(1, name.getText());
                    statement.setString(2, username.getText());
                    if (passwd.isEmpty())
                        statement.setInt(3, user.getId());
                    else {
                        // The password is stored as the hash returned by `Container.makeSHA512`,
                        // never as the typed text.
                        statement.setString(3, Container.makeSHA512(passwd));
                        statement.setInt(4, user.getId());
                    }


                    statement.executeUpdate();
                    // Clearing the field keeps the next submit from sending the same password
                    // again.
                    password.setText("");

                    Container.controller.showSnack("User " + name.getText() + " updated");
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            });

            // Unlocks the three text fields and shows the submit box at index 7, which the submit
            // handler hides again.
            edit.setOnMouseClicked(
                    event -> {
                        ((TextField) hBox.getChildren().get(0)).setEditable(true);
                        ((TextField) hBox.getChildren().get(1)).setEditable(true);
                        ((TextField) hBox.getChildren().get(2)).setEditable(true);
                        hBox.getChildren().get(7).setVisible(true);
                    }
            );

            // Rows with role 1 cannot be deleted; their delete box is disabled.
            if (user.getRole_id() != 1)
                delete.setOnMouseClicked(event -> deleteEmployee(user, hBox));
            else delete.setDisable(true);


            // Striping is based on the number of rows before this one is added: an even count (0,
            // 2, …) gets the shaded background, in the light or dark theme color.
            if (container.getChildren().size() % 2 == 0)
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));

            if (first)
                container.getChildren().add(0, hBox);
            else
                container.getChildren().add(hBox);

        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Opens an undecorated pop-up owned by the main stage; the new user is both inserted and shown
     * from its submit handler.
     */
    private void addEmployee() {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_add_user.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            TextField name = (TextField) pane.lookup("#user_name");
            TextField username = (TextField) pane.lookup("#user_username");
            ChoiceBox role = (ChoiceBox) pane.lookup("#user_role");
            TextField password = (TextField) pane.lookup("#user_pass");
            Button submit = (Button) pane.lookup("#user_ok");

            pane.lookup("#cancel").setOnMouseClicked(event -> {
                stage.close();
            });

            // The chooser offers only the one role that the insert below actually stores for this
            // signed-in role.
            String[] roles;
            if (ProfileHelper.myRole == 2)
                roles = new String[]{"Counter"};
            else roles = new String[]{"Officer"};

            role.setItems(FXCollections.observableArrayList(roles));
            role.getSelectionModel().select(0);

            // Checks run in order: username present, password length, then allowed characters. The
            // first failure shows its message and keeps the dialog open.
            submit.setOnMouseClicked(event -> {
                if (username.getText().isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[262]);
                    return;
                }
                if (password.getText().length() < 8) {
                    Container.controller.showSnack(LangLoader.texts[264]);
                    return;
                }
                // Only letters, digits and @$!%*#?& are accepted, one or more of them.
                if (!password.getText().matches("^[A-Za-z0-9@$!%*#?&]+$")) {
                    Container.controller.showSnack(LangLoader.texts[265]);
                    return;
                }

                try {
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `users`(`role_id`," +
                            "`officer_id`, `name`, `username`, `password`, `created_at`," +
                            " `updated_at`)VALUES (?,?, ?,?, ?, NOW(), NOW())", Statement.RETURN_GENERATED_KEYS);
                    // Role 2 creates role 3 users tied to its own id; any other role creates role
                    // 2 users with `officer_id` 0.
                    statement.setInt(1, (ProfileHelper.myRole == 2 ? 3 : 2));
                    statement.setInt(2, (ProfileHelper.myRole == 2 ? ProfileHelper.myID : 0));
                    statement.setString(3, name.getText());
                    statement.setString(4, username.getText());
                    statement.setString(5, Container.makeSHA512(password.getText()));

                    statement.executeUpdate();

                    // `inserted_id` stays 0 if the driver returns no key, and that case is logged.
                    ResultSet rs = statement.getGeneratedKeys();
                    int inserted_id = 0;
                    if (rs.next()) {
                        inserted_id = rs.getInt(1);
                    }
                    if (inserted_id == 0)
                        Logger.log(true, new Exception("Wrong Inserted ID"));

                    User user = new User(inserted_id, name.getText(), username.getText(), password.getText(),
                            Container.getFullNOW(), 0);

                    // Sets the local role from the chooser; its single option matches the role_id
                    // just inserted.
                    switch (role.getSelectionModel().getSelectedItem().toString()) {
                        case "Officer":
                            user.setRole_id(2);
                            break;
                        case "Counter":
                            user.setRole_id(3);
                            break;
                    }
                    // Inserting at the front of the list and at the top of the table keeps the
                    // newest-first order without a reload.
                    userList.add(0, user);
                    makeUI(user, true);
                } catch (Exception e) {
                    // A database message containing "Duplicate entry" gets its own message to the
                    // user; every error is logged.
                    if (e.getMessage().contains("Duplicate entry")) {
                        Container.controller.showSnack(LangLoader.texts[266]);
                    }
                    Logger.log(true, e);
                }
                // Closes after the insert succeeds or fails, but not after a validation failure,
                // since those return earlier.
                stage.close();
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
     * Shows a confirmation dialog; `vBox` is the row to remove from `container` once the delete
     * succeeds.
     */
    private void deleteEmployee(User user, HBox vBox) {
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        try {
            AnchorPane pane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/stage_delete.fxml");
            pane.getStylesheets().add(ProfileHelper.getStyle());
            Button ok = (Button) pane.lookup("#butt_ok");
            Button cancel = (Button) pane.lookup("#butt_cancel");


            ok.setOnMouseClicked(event -> {
                try {
                    // `limit 1` caps the delete at a single row for this id.
                    PreparedStatement statement = DBHandler.dbc.prepareStatement("Delete from `users` where id=? limit 1");
                    statement.setInt(1, user.getId());


                    statement.executeUpdate();
                } catch (Exception e) {
                    if (e.getMessage().contains("Duplicate entry"))
                        Container.controller.showSnack(LangLoader.texts[266]);
                    Logger.log(true, e);
                    // On failure the dialog stays open and the row stays in the list.
                    return;
                }
                // The list entry and the row are removed only after the database delete has
                // succeeded.
                userList.remove(user);
                container.getChildren().remove(vBox);
                stage.close();
            });
            cancel.setOnMouseClicked(event -> stage.close());

            Scene scene = new Scene(pane);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // `initOwner` has to be set before `show`, which is why it comes first here.
            stage.initOwner(Container.stage);

            stage.show();
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

}
