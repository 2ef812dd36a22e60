/*
 * Loads FXML views from one of two folders chosen by screen size: view_small when the screen width
 * is 1366 and the profile is responsive, view_norm otherwise.
 */
package elvitia.utility;

import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UILoader {
    /**
     * Read once when the loader is created, so a later change to the profile setting affects only
     * loaders created after it.
     */
    final boolean isResponse = ProfileHelper.isResponsive();

    public HBox loadHBOX(String path) throws IOException{
        // Only the file name with its leading slash is kept: "/fxml/home.fxml" becomes
        // "/home.fxml" and then "view_norm/home.fxml", which resolves relative to this class's
        // package. A path with no slash makes substring(-1) throw.
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        HBox hBox = FXMLLoader.load(getClass().getResource(path));
        return hBox;
    }

    public VBox loadVBOX(String path) throws IOException{
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        return FXMLLoader.load(getClass().getResource(path));
    }

    public Parent loadParent(String path) throws IOException{
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        return FXMLLoader.load(getClass().getResource(path));
    }

    public AnchorPane loadAnchor(String path) throws IOException{
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        return FXMLLoader.load(getClass().getResource(path));
    }

    public ScrollPane loadScroll(String path) throws IOException{
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        return FXMLLoader.load(getClass().getResource(path));
    }

    /**
     * The given object serves as both root and controller, so the FXML has to be written for a
     * custom control with fx:root.
     */
    public Parent loadFXML(String path, Object object) throws IOException{
        path = path.substring(path.lastIndexOf('/'));
        path = Resolution.Width == 1366 && isResponse ? "view_small" + path : "view_norm" + path;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(path));
        fxmlLoader.setRoot(object);
        fxmlLoader.setController(object);
        return fxmlLoader.load();
    }
}
