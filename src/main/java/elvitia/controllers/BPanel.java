/*
 * Edits a business profile in its own window. It loads a layout, fills the fields, logo, banner,
 * map position and social links from local database tables, and sends each edit to the local
 * tables and to a remote REST service. The constructor loads the layout, findNodes wires the
 * handlers, then getData fills the controls; show opens the result in a transparent window owned
 * by the main stage. Each remote request is a Runnable started on a virtual thread: it posts JSON
 * carrying the admin token, checks the reply's status field, and hands UI changes back through
 * Platform.runLater. The update_banner and update_logo flags link picking an image to uploading it
 * on submit, and last_url holds the username used for the browser link.
 */
package elvitia.controllers;

import com.gluonhq.maps.MapPoint;
import com.gluonhq.maps.MapView;

import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.WhereSQL;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

public class BPanel extends VBox {

    /**
     * Null until show() runs; the close button's handler closes whatever stage this holds.
     */
    public Stage stage;
    Parent parent;
    TextField username;
    TextField name;
    TextField slogan;
    TextField city;
    TextField address;
    TextField phone;
    AutoCompleteTF country;
    AutoCompleteTF state;
    ImageView center_map;
    StackPane logo, banner;
    Image banner_img, logo_img;
    MapView map;
    VBox social_cont;
    /**
     * Path segment appended to the public page address when the browser button is pressed. It
     * stays empty until getData reads a non-empty username or a profile submit gets a success
     * reply.
     */
    String last_url = "";
    Button open_browser, deactivate, activate;
    /**
     * Default map centre. A stored lat or lon of exactly 0 counts as unset, so it is replaced by
     * these values.
     */
    double lat = 43.6688554, lon = -79.3949706;
    /**
     * Set when the user picks a new image. Submit starts an upload only while the matching flag is
     * true, and the upload thread clears it only after a success reply, so a failed upload is sent
     * again on the next submit.
     */
    boolean update_banner = false, update_logo = false;

    /**
     * Everything here runs on the calling thread, including the database reads in getData.
     */
    public BPanel() {
        try {
            // If the layout fails to load, the constructor returns early and leaves parent and
            // every control reference null.
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/stage_bpanel.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        parent.getStylesheets().add(ProfileHelper.getStyle());
        // findNodes must come before getData, because getData writes into the controls and image
        // views that findNodes resolves.
        findNodes();
        getData();
    }

    /**
     * Resolves controls by id from the loaded layout and attaches every handler. It loads no data,
     * so the form stays empty until getData runs.
     */
    private void findNodes() {
        VBox vBox = (VBox) parent.lookup("#vbox");
        username = (TextField) vBox.lookup("#user_name");
        name = (TextField) vBox.lookup("#name");
        slogan = (TextField) vBox.lookup("#slogan");
        country = (AutoCompleteTF) vBox.lookup("#country");
        state = (AutoCompleteTF) vBox.lookup("#state");
        city = (TextField) vBox.lookup("#city");
        address = (TextField) vBox.lookup("#address");
        phone = (TextField) vBox.lookup("#phone");
        //set tables
        country.setOption_table("countries");
        // Each autocomplete field takes its suggestions from the named table. The state field is
        // limited to country id 1 whatever country is typed.
        state.setOption_table("states");
        state.setCountry_id("1");
        //logo
        logo = (StackPane) vBox.lookup("#logo");
        ((Node) ((HBox) logo.getChildren().get(2)).getChildren().get(0)).setOnMouseClicked(event -> {
            // selectPic returns null on cancel or when the image fails its size rule, which leaves
            // the current logo and the flag unchanged. Otherwise the preview changes at once, but
            // nothing is saved until submit.
            Image img = selectPic(false);
            if (img != null) {
                logo_img = img;
                ((ImageView) logo.getChildren().get(0)).setImage(logo_img);
                update_logo = true;
            }
        });
        ((Node) ((HBox) logo.getChildren().get(2)).getChildren().get(1)).setOnMouseClicked(event -> {
            // Deletion goes straight to the server on its own thread and does not wait for submit;
            // true selects the logo.
            Thread.startVirtualThread(new DeleteImage(true));
        });
        // The logo and banner panes share one layout. Child 0 is the image view, and children 1
        // and 2 appear only on hover. The first child of child 2 picks an image and the second
        // deletes it.
        logo.setOnMouseEntered(event -> {
            ((Node) logo.getChildren().get(1)).setVisible(true);
            ((Node) logo.getChildren().get(2)).setVisible(true);
        });
        logo.setOnMouseExited(event -> {
            ((Node) logo.getChildren().get(1)).setVisible(false);
            ((Node) logo.getChildren().get(2)).setVisible(false);
        });
        //banner
        banner = (StackPane) vBox.lookup("#banner");
        banner.setOnMouseEntered(event -> {
            ((Node) banner.getChildren().get(1)).setVisible(true);
            ((Node) banner.getChildren().get(2)).setVisible(true);
        });
        banner.setOnMouseExited(event -> {
            ((Node) banner.getChildren().get(1)).setVisible(false);
            ((Node) banner.getChildren().get(2)).setVisible(false);
        });
        ((Node) ((HBox) banner.getChildren().get(2)).getChildren().get(0)).setOnMouseClicked(event -> {
            // Same path as the logo; passing true makes selectPic enforce the wide banner size.
            Image img = selectPic(true);
            if (img != null) {
                banner_img = img;
                ((ImageView) banner.getChildren().get(0)).setImage(banner_img);
                update_banner = true;
            }
        });
        ((Node) ((HBox) banner.getChildren().get(2)).getChildren().get(1)).setOnMouseClicked(event -> {
            // false selects the banner.
            Thread.startVirtualThread(new DeleteImage(false));
        });
        //map
        map = (MapView) parent.lookup("#map");
        center_map = (ImageView) parent.lookup("#mapc");
        // Starting zoom only; getData later moves the map to the stored point.
        map.setZoom(7);
        //close
        StackPane nav_close = (StackPane) parent.lookup("#nav_close");
        nav_close.setOnMouseEntered(event -> {
            nav_close.setStyle("-fx-background-color: #FC4950; -fx-background-radius:2;");
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_white.png"));
        });
        nav_close.setOnMouseExited(event -> {
            nav_close.setStyle(null);
            ((ImageView) nav_close.getChildren().get(0)).setImage(new Image("elvitia/resource/close_gray.png"));
        });
        // Relies on show() having set stage.
        nav_close.setOnMouseClicked(event -> stage.close());
        //social links
        social_cont = (VBox) parent.lookup("#social_cont");
        parent.lookup("#add_link").setOnMouseClicked(event -> {
            // Null arguments add a blank, editable row for a new link.
            addSocial(null, null);
        });
        open_browser = (Button) parent.lookup("#open_link");
        open_browser.setOnMouseClicked(mouseEvent -> {
            try {
                // ProfileHelper.OS picks the launcher: 0 runs a command-line browser launcher, 1
                // uses the AWT desktop browse call, and any other value runs the open command.
                // Failures are only logged.
                if (ProfileHelper.OS == 0) {
                    new ProcessBuilder("x-www-browser", "https://www.portal.example/exchanges/" + last_url).start();
                } else {
                    if (ProfileHelper.OS == 1) {
                        Desktop.getDesktop().browse(new URI("https://www.portal.example/exchanges/" + last_url));
                    } else {
                        new ProcessBuilder("open", "https://www.portal.example/exchanges/" + last_url).start();
                    }
                }
            } catch (Exception e) {
                Logger.log(false, e);
            }
        });
        deactivate = (Button) parent.lookup("#deactive_prof");
        deactivate.setOnMouseClicked(mouseEvent -> {
            // The buttons change only after the server confirms; 0 asks for deactivation and 1 for
            // activation.
            Thread.startVirtualThread(new ActivatePanel(0));
        });
        activate = (Button) parent.lookup("#active_prof");
        activate.setOnMouseClicked(mouseEvent -> {
            Thread.startVirtualThread(new ActivatePanel(1));
        });
        //submit button
        parent.lookup("#submit").setOnMouseClicked(mouseEvent -> {
            // The map centre is read once here, so the remote request and the local row store the
            // same truncated coordinate strings.
            Pair<String, String> pair = getMapPoint();
            // The remote post runs on its own thread, while the local update below runs at once on
            // the UI thread. The local row is therefore written whether or not the server accepts
            // the change.
            Thread.startVirtualThread(new SubmitProfile(pair.getKey(), pair.getValue()));
            try {
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair("username", username.getText()));
                columns.add(new Pair("business_name", name.getText()));
                columns.add(new Pair("slogan", slogan.getText()));
                columns.add(new Pair("country", country.getText()));
                columns.add(new Pair("province", state.getText()));
                columns.add(new Pair("city", city.getText()));
                columns.add(new Pair("Streetnumber", address.getText()));
                columns.add(new Pair("phone_number", phone.getText()));
                columns.add(new Pair("lat", pair.getKey()));
                columns.add(new Pair("lon", pair.getValue()));
                // Writes the same columns that getData reads back, under the same id filter.
                DBHandler.update("userinformations", columns, List.of(new Pair("id<", 100)), 1, null);
            } catch (SQLException e) {
                Logger.log(true, e);
            }
            //update banner
            if (update_banner) {
                Thread.startVirtualThread(new UploadBanner());
            }
            //update logo
            if (update_logo) {
                Thread.startVirtualThread(new UploadLogo());
            }
        });
    }

    /**
     * Builds a new stage on every call, and the stage field then points at the newest one.
     */
    public void show() {
        // The transparent style and the transparent scene fill remove window decorations and let
        // the layout's own background show; the custom close button closes the window.
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        Scene scene = new Scene(parent);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        // Owning the window to the main stage keeps it above that stage.
        stage.initOwner(Container.stage);
        stage.show();
    }

    /**
     * Reads an image file and draws it into an opaque RGB buffer of the same size, with no
     * scaling. Any alpha is dropped, so the result can be written as JPEG. Returns null if reading
     * throws an IOException.
     */
    private BufferedImage loadThumbnail(String path) {
        try {
            BufferedImage bImg = ImageIO.read(new File(path));
            BufferedImage bufferedScaled = new BufferedImage(bImg.getWidth(null), bImg.getHeight(null), BufferedImage.TYPE_INT_RGB);
            bufferedScaled.getGraphics().drawImage(bImg, 0, 0, null);
            return bufferedScaled;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Same as loadThumbnail but keeps the alpha channel; used for the PNG logo.
     */
    private BufferedImage loadThumbnailARGB(String path) {
        try {
            BufferedImage bImg = ImageIO.read(new File(path));
            BufferedImage bufferedScaled = new BufferedImage(bImg.getWidth(null), bImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            bufferedScaled.getGraphics().drawImage(bImg, 0, 0, null);
            return bufferedScaled;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Fills the form from the first profile row, then adds one row per stored social link. The two
     * queries have separate try blocks, so a failure in the first still lets the links load.
     */
    private void getData() {
        //fill profile data
        try {
            List<String> columns = List.of("username", "business_name", "slogan", "country", "province", "city", "Streetnumber", "phone_number", "lat", "lon", "bpanel_active");
            // Only the first row of the result is used.
            ResultSet rs = DBHandler.select("userinformations", columns, List.of(new WhereSQL("id<", 100)), null, 1, null, 0, true);
            if (rs.next()) {
                String url = rs.getString("username");
                // last_url changes only for a non-empty username, so a blank stored name keeps the
                // previous value even though the field is still set.
                if (url != null && !url.isEmpty()) {
                    last_url = url;
                }
                username.setText(url);
                name.setText(rs.getString("business_name"));
                slogan.setText(rs.getString("slogan"));
                country.setText(rs.getString("country"));
                state.setText(rs.getString("province"));
                city.setText(rs.getString("city"));
                address.setText(rs.getString("Streetnumber"));
                phone.setText(rs.getString("phone_number"));
                if (rs.getDouble("lat") != 0) {
                    lat = rs.getDouble("lat");
                }
                if (rs.getDouble("lon") != 0) {
                    lon = rs.getDouble("lon");
                }
                // The banner comes from the profile helper. The logo is read from logo.png under
                // the app root folder, the same file that UploadLogo writes.
                banner_img = ProfileHelper.getBanner();
                logo_img = FileHelper.loadThumbnail(FileHelper.rootFolder() + "logo.png");
                ((ImageView) logo.getChildren().get(0)).setImage(logo_img);
                ((ImageView) banner.getChildren().get(0)).setImage(banner_img);
                // Moves the map to the stored point, or to the default where a coordinate was 0.
                map.flyTo(0, new MapPoint(lat, lon), 1);
                // Any value other than 1 shows the inactive state.
                activatePanel(rs.getInt("bpanel_active") == 1);
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
        //get social media
        try {
            List<String> columns = List.of("platform", "url");
            // Rows are added in result order, and that order also decides the alternating row
            // shading.
            ResultSet rs = DBHandler.select("socials", columns, List.of(new WhereSQL("id >", 0)), null, 0, null, 0, true);
            while (rs.next()) {
                addSocial(rs.getString("platform"), rs.getString("url"));
            }
            rs.close();
        } catch (SQLException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Shows one state through button widths. Active gives open and deactivate 130 and shrinks
     * activate to 0; inactive does the reverse. Called from getData and, through runLater, from
     * ActivatePanel.
     */
    private void activatePanel(boolean active) {
        if (active) {
            open_browser.setPrefWidth(130);
            deactivate.setPrefWidth(130);
            activate.setPrefWidth(0);
        } else {
            open_browser.setPrefWidth(0);
            deactivate.setPrefWidth(0);
            activate.setPrefWidth(130);
        }
    }

    /**
     * Turns a typed name into a table id by prefix match, so "Can" matches the first row whose
     * name starts with Can. Returns 0 when nothing matches or the query throws, and callers treat
     * 0 as unknown.
     */
    private int findID(String text, String table) {
        int id = 0;
        try {
            ResultSet rs = DBHandler.select(table, List.of("id"), List.of(new WhereSQL("name like ", text + "%")), null, 1, null, 0, true);
            if (rs.next()) {
                id = rs.getInt("id");
            }
            rs.close();
        } catch (SQLException ignored) {
            return 0;
        }
        return id;
    }

    /**
     * Builds one social-link row from the item layout and appends it to social_cont. With a null
     * platform the row starts empty and editable, with its submit control visible; otherwise it
     * shows the stored values read-only. Controls are taken by child index 0 to 4 (platform, link,
     * delete, edit, submit), so the item layout must keep that order.
     */
    private void addSocial(String platform, String url) {
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_social.fxml");
            AutoCompleteTF platformTF = (AutoCompleteTF) hBox.getChildren().get(0);
            platformTF.setOption_table("platforms");
            TextField linkTF = (TextField) hBox.getChildren().get(1);
            StackPane delete = (StackPane) hBox.getChildren().get(2);
            StackPane edit = (StackPane) hBox.getChildren().get(3);
            StackPane submit = (StackPane) hBox.getChildren().get(4);
            // A value chosen in the platform field fills the link only while the link is empty, so
            // a link the user typed is not overwritten.
            platformTF.setHandler(id -> {
                if (linkTF.getText().isEmpty()) {
                    linkTF.setText(id);
                }
            });
            if (platform == null) {
                platformTF.setEditable(true);
                linkTF.setEditable(true);
                submit.setVisible(true);
            } else {
                platformTF.setEditable(false);
                linkTF.setEditable(false);
                submit.setVisible(false);
                platformTF.setMyText(platform);
                linkTF.setText(url);
            }
            submit.setOnMouseClicked(event -> {
                // Both fields must be non-empty. These checks stop before any database or network
                // work and leave the row editable.
                if (linkTF.getText().isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[622]);
                    return;
                }
                if (platformTF.getText().isEmpty()) {
                    Container.controller.showSnack(LangLoader.texts[623]);
                    return;
                }
                // The row is locked before the write, so the user cannot edit it while the request
                // is in progress.
                platformTF.setEditable(false);
                linkTF.setEditable(false);
                submit.setVisible(false);
                List<Pair<String, Object>> columns = new ArrayList<>();
                columns.add(new Pair("platform", platformTF.getText()));
                columns.add(new Pair("url", linkTF.getText()));
                try {
                    // Works as an upsert keyed on the platform name: when the update changes zero
                    // rows, a new row is inserted.
                    int number = DBHandler.update("socials", columns, List.of(new Pair("platform=", platformTF.getText())), 1, null);
                    if (number == 0) {
                        DBHandler.insert("socials", columns);
                    }
                    // The server copy is updated after the local write; an SQLException skips this
                    // step.
                    Thread.startVirtualThread(new UpdateSocial(platformTF.getText(), linkTF.getText()));
                } catch (SQLException e1) {
                    Logger.log(true, e1);
                }

            });
            edit.setOnMouseClicked(event -> {
                // Edit unlocks only the link. The platform stays fixed because submit and delete
                // both use it as the key.
                linkTF.setEditable(true);
                submit.setVisible(true);
            });
            delete.setOnMouseClicked(event -> {
                // A row with an empty platform has no key, so delete does nothing for it, not even
                // remove it from view.
                if (platformTF.getText().isEmpty()) {
                    return;
                }
                social_cont.getChildren().remove(hBox);
                DBHandler.delete("socials", List.of(new Pair("platform=", platformTF.getText())), 1);
                // Removal is sent to the server as an update with the link "0".
                Thread.startVirtualThread(new UpdateSocial(platformTF.getText(), "0"));
            });
            // Shades alternate rows: a row gets the theme's stripe colour when the count before
            // adding it is even, so the first, third and fifth rows are shaded.
            if (social_cont.getChildren().size() % 2 == 0) {
                hBox.setStyle(hBox.getStyle() + (!ProfileHelper.isDark ? " -fx-background-color:#F6F7FB;" : " -fx-background-color:#212121;"));
            }
            social_cont.getChildren().add(hBox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Draws banner_img onto a white opaque canvas and writes it as banner.jpg in an elvitia folder
     * under the user's home, creating the folder first. Transparent pixels become white because
     * JPEG has no alpha. Errors are logged, not thrown. UploadBanner reads the file it sends from
     * FileHelper.rootFolder(), which has to be this same folder for the new image to go out.
     */
    private void saveBanner() {
        try {
            // Convert the Image to a BufferedImage
            BufferedImage bufferedImage = SwingFXUtils.fromFXImage(banner_img, null);

            // Convert the BufferedImage to JPG format
            BufferedImage rgbImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = rgbImage.createGraphics();
            g2d.setColor(java.awt.Color.WHITE); // Set background color to white
            g2d.fillRect(0, 0, rgbImage.getWidth(), rgbImage.getHeight());
            g2d.drawImage(bufferedImage, 0, 0, null);
            g2d.dispose();

            // Save the image as "banner.jpg" in the elvitia folder under the user's home folder
            File outputFile = new File(System.getProperty("user.home") + File.separator + "elvitia" + File.separator + "banner.jpg");
            outputFile.getParentFile().mkdirs();
            ImageIO.write(rgbImage, "jpg", outputFile);
            System.out.println("Image saved successfully: " + outputFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.log(true, e);
            System.out.println("Failed to save image.");
        }
    }

    /**
     * Asks the map for the coordinate under its centre and returns latitude and longitude as
     * strings cut, not rounded, to seven decimals. For example, -79.39497069 becomes -79.3949706.
     */
    private Pair<String, String> getMapPoint() {
        double centerX = map.getLayoutX() + map.getWidth() / 2;
        double centerY = map.getLayoutY() + map.getHeight() / 2;
        MapPoint centerPoint = map.getMapPosition(centerX, centerY);
        String lats = Double.toString(centerPoint.getLatitude());
        String lons = Double.toString(centerPoint.getLongitude());
        try {
            // substring throws when fewer than seven digits follow the point, as with "43.5" or
            // "1.0E-5"; the catch then keeps the whole string.
            lats = lats.substring(0, lats.indexOf('.') + 8);
        } catch (Exception ignored) {
        }
        try {
            lons = lons.substring(0, lons.indexOf('.') + 8);
        } catch (Exception ignored) {
        }
        return new Pair<>(lats, lons);
    }

    /**
     * Opens a file dialog limited to jpg, png and jpeg and returns a cropped copy: true gives a
     * 900x300 banner and false a 300x300 logo. Returns null on cancel, or after showing a message
     * when the image fails the size rule.
     */
    private Image selectPic(boolean big) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.png", "*.jpeg");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showOpenDialog(null);
        if (file != null) {
            Image originalImage = new Image(file.toURI().toString());
            if (big) {
                float width = 900, height = 300;
                // A banner must be at least 900 wide and 300 tall, and each failing side has its
                // own message.
                if (originalImage.getWidth() < width) {
                    Container.controller.showSnack(LangLoader.texts[624]);
                    return null;
                }
                if (originalImage.getHeight() < height) {
                    Container.controller.showSnack(LangLoader.texts[625]);
                    return null;
                }
                // Resize the image while maintaining aspect ratio
                double scaleFactor = Math.max(width / originalImage.getWidth(), height / originalImage.getHeight());
                // Rounding up keeps each scaled side at or above the target size that the crop
                // reads.
                double newWidth = Math.ceil(originalImage.getWidth() * scaleFactor);
                double newHeight = Math.ceil(originalImage.getHeight() * scaleFactor);
                // Load the resized image
                Image scaledImage = new Image(file.toURI().toString(), newWidth, newHeight, false, true);
                // Crop the resized image to 900x300
                int cropX = (int) ((newWidth / 2) - (width / 2));
                int cropY = (int) ((newHeight / 2) - (height / 2));
                if (cropY < 0) {
                    cropY = 0;
                }
                return new WritableImage(scaledImage.getPixelReader(), cropX, cropY, (int) width, (int) height);
            } else {
                float width = 300, height = 300;
                // A logo must be square and at least 300 wide. For example, 600x600 passes, while
                // 600x599 and 200x200 fail with the same message.
                if ((originalImage.getWidth() < width)
                        || (originalImage.getHeight() != originalImage.getWidth())) {
                    Container.controller.showSnack(LangLoader.texts[640]);
                    return null;
                }
                // Resize the image while maintaining aspect ratio
                double scaleFactor = width / originalImage.getWidth();
                double newHeight = originalImage.getHeight() * scaleFactor;
                // Load the resized image
                Image scaledImage = new Image(file.toURI().toString(), width, newHeight, false, true);
                // Crop the resized image to 300x300
                int cropX = 0;
                int cropY = (int) ((newHeight / 2) - (height / 2));
                if (cropY < 0) {
                    cropY = 0;
                }
                return new WritableImage(scaledImage.getPixelReader(), cropX, cropY, (int) width, (int) height);
            }
        }
        return null;
    }

    /**
     * Posts the profile fields and the given coordinate strings to the profile endpoint while a
     * wait indicator is shown. Field values are read from the text fields on this worker thread at
     * send time. A success status updates last_url, so the browser button then opens the new
     * username.
     */
    private class SubmitProfile implements Runnable {
        final String lats, lons;

        public SubmitProfile(String lats, String lons) {
            this.lats = lats;
            this.lons = lons;
        }

        @Override
        public void run() {
            // showWait is queued before the request and dismissWait in finally, so the indicator
            // closes on every path through run.
            Platform.runLater(() -> Container.controller.showWait());
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/profile");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                jsonObject.put("subdomain_id", 1);
                jsonObject.put("username", username.getText());
                jsonObject.put("name", name.getText());
                jsonObject.put("slogan", slogan.getText());
                // The country goes out as an id found by name prefix, and 0 when nothing matches.
                // This lookup queries the database from the worker thread.
                jsonObject.put("country_id", findID(country.getText(), "countries"));
                jsonObject.put("province", state.getText());
                jsonObject.put("city", city.getText());
                jsonObject.put("address", address.getText());
                jsonObject.put("phone", phone.getText());
                jsonObject.put("latitude", lats);
                jsonObject.put("longitude", lons);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                // A non-200 reply is read from the error stream, so the server's JSON body is
                // still parsed. A reply that cannot be parsed, or has no status, throws and is
                // only logged.
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    last_url = username.getText();
                    Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[648]));
                }
            } catch (Exception exc) {
                // Network, parse and status failures all end here, and the user sees no message.
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }

    /**
     * Asks the server to remove the logo or the banner. On success it deletes the local copy and
     * shows the bundled default image; otherwise it shows the server's message.
     */
    private class DeleteImage implements Runnable {

        final boolean isLogo;

        public DeleteImage(boolean isLogo) {
            this.isLogo = isLogo;
        }

        @Override
        public void run() {
            Platform.runLater(() -> Container.controller.showWait());
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/removeImage");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                jsonObject.put("type", isLogo ? "logo" : "banner");

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    if (isLogo) {
                        // The local file is deleted only after the server confirms, so a failed
                        // request leaves both copies in place.
                        new File(FileHelper.rootFolder() + "logo.png").delete();
                        Platform.runLater(() -> ((ImageView) logo.getChildren().get(0)).setImage(new Image("elvitia/resource/logo_small.png")));
                    } else {
                        new File(FileHelper.rootFolder() + "banner.jpg").delete();
                        Platform.runLater(() -> ((ImageView) banner.getChildren().get(0)).setImage(new Image("elvitia/resource/banner.jpg")));
                    }
                    Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[648]));
                } else {
                    // The reply's message text is shown as it is.
                    Platform.runLater(() -> Container.controller.showSnack(response.getString("message")));
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }

    /**
     * Sends the requested active flag (1 or 0). After a success reply it switches the buttons and
     * the stored bpanel_active value to match.
     */
    private class ActivatePanel implements Runnable {
        final int active;

        public ActivatePanel(int active) {
            this.active = active;
        }

        @Override
        public void run() {
            Platform.runLater(() -> Container.controller.showWait());
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/activation");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                jsonObject.put("active", active);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    // Button widths change on the FX thread, while the local database update below
                    // runs on this worker thread.
                    Platform.runLater(() -> {
                        if (active == 1) {
                            Container.controller.showSnack(LangLoader.texts[649]);
                            activatePanel(true);
                        } else {
                            Container.controller.showSnack(LangLoader.texts[650]);
                            activatePanel(false);
                        }
                    });
                    try {
                        // Keeps the local flag in step so that getData restores the same state
                        // next time. A failure here is logged and does not undo the UI change.
                        DBHandler.update("userinformations", List.of(new Pair("bpanel_active", active)), List.of(new Pair("id <", 100)), 1, null);
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                Platform.runLater(() -> Container.controller.dismissWait());
            }
        }
    }

    /**
     * Writes the current banner to disk, reads it back as opaque RGB, and posts it as base64 JPEG.
     * update_banner is cleared only after a success reply. Unlike the other requests, it shows no
     * wait indicator and no message.
     */
    private class UploadBanner implements Runnable {

        final String format = "jpg";

        @Override
        public void run() {
            // saveBanner runs before the connection opens, so the file is written before it is
            // read back below.
            saveBanner();
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/uploadBanner");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                BufferedImage bImage = loadThumbnail(FileHelper.rootFolder() + "banner.jpg");
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // If the file cannot be read, the request still goes out, only without an image
                // field.
                if (bImage != null) {
                    try {
                        ImageIO.write(bImage, format, byteStream);
                        byte[] imageBytes = byteStream.toByteArray();
                        String base64 = Base64.getEncoder().encodeToString(imageBytes);
                        byteStream.close();
                        jsonObject.put("image", base64);
                    } catch (IOException e) {
                        Logger.log(false, e);
                    }
                }
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    update_banner = false;
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Saves logo_img as logo.png under the root folder, reads it back with alpha kept, and posts
     * it as base64 PNG; update_logo is cleared on success. If the local write fails, the error is
     * logged and the upload still sends whatever logo.png is on disk.
     */
    private class UploadLogo implements Runnable {

        @Override
        public void run() {
            try {
                File logoFile = new File(FileHelper.rootFolder() + "logo.png");
                logoFile.getParentFile().mkdirs();
                ImageIO.write(SwingFXUtils.fromFXImage(logo_img, null), "png", logoFile);
            } catch (IOException e) {
                Logger.log(false, e);
            }
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/uploadLogo");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                BufferedImage bImage = loadThumbnailARGB(FileHelper.rootFolder() + "logo.png");
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                if (bImage != null) {
                    try {
                        ImageIO.write(bImage, "png", byteStream);
                        byte[] imageBytes = byteStream.toByteArray();
                        String base64 = Base64.getEncoder().encodeToString(imageBytes);
                        byteStream.close();
                        jsonObject.put("image", base64);
                    } catch (IOException e) {
                        Logger.log(false, e);
                    }
                }
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    update_logo = false;
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Posts one platform and link pair; delete sends "0" as the link. Shows a confirmation on
     * success.
     */
    private class UpdateSocial implements Runnable {

        final String platform, link;

        public UpdateSocial(String platform, String link) {
            this.platform = platform;
            this.link = link;
        }

        @Override
        public void run() {
            Platform.runLater(() -> Container.controller.showWait());
            HttpsURLConnection connection = null;
            try {
                URL url = new URL("https://portal.example/rest/SocialMedia");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.connect();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", AdminHandler.token_key);
                jsonObject.put("platform", platform);
                jsonObject.put("url", link);

                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
                outputStream.close();

                StringBuilder result = new StringBuilder();
                InputStream stream;
                int code = connection.getResponseCode();
                if (code != 200) {
                    stream = connection.getErrorStream();
                } else {
                    stream = connection.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                // Parse response //
                JSONObject response = new JSONObject(result.toString());
                if (response.getString("status").equals("success")) {
                    Platform.runLater(() -> Container.controller.showSnack(LangLoader.texts[648]));
                }
            } catch (Exception exc) {
                Logger.log(false, exc);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Queued after cleanup. Every Exception in the request is caught above, so this runs
            // after both success and a caught failure.
            Platform.runLater(() -> Container.controller.dismissWait());
        }
    }
}
