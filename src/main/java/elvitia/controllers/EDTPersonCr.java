/*
 * Builds and runs a JavaFX form that creates or edits one person record, along with its ID-card
 * attachment and a grid of document attachments. After construction, setPersonID must be called.
 * It builds the input rows, registering each input in filedList in build order. For an existing id
 * it then loads the database row and the attachments, from local folders when myRole is 1 and
 * otherwise through managerIO request/reply messages. Submitting on a virtual thread inserts or
 * updates the persons row and recalculates. processFiles then applies pending file deletions,
 * copies or uploads newly picked files, and finish returns to the previous view. propDocList and
 * id_card_hfile hold already stored files with deleted flags, while docList and id_card_file hold
 * files picked in this session.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.model.EditField;
import elvitia.model.PropFile;
import elvitia.model.QuestionField;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.Forms;
import elvitia.report_utilities.Recalculation;
import elvitia.statics.AdminHandler;
import elvitia.statics.Columns;
import elvitia.statics.Container;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;
import javafx.util.Pair;

/**
 * Form view that loads its own FXML and keeps the whole edit session's state. filedList positions
 * are the link between the built inputs, the columns read in getPerson and Columns.person_submit
 * in submitForm.
 */
public class EDTPersonCr extends VBox {
    Parent parent;
    VBox frag_cont;
    /**
     * Zero means a new person. submitForm replaces it with the generated id after the insert
     * succeeds.
     */
    int person_id;
    final int max_input = 26;
    /**
     * Files already stored for the person, listed either from the local Document folder or from an
     * "RH" reply. Entries are only flagged deleted, never removed, so processFiles can act on the
     * flags at submit time.
     */
    List<PropFile> propDocList;
    /**
     * The stored ID card, if any. Its deleted flag is set by its own remove icon or when a new
     * card is picked in selectFile.
     */
    PropFile id_card_hfile;
    /**
     * Newly picked documents, created lazily by selectFile. Removing a tile removes the File from
     * this list, so only the files still shown get copied or uploaded.
     */
    List<File> docList;
    /**
     * Newly picked ID card, or null when none is picked or the pick was removed.
     */
    File id_card_file;
    /**
     * Every input in build order. Each entry records its kind (1 text field, 2 auto-complete, 3
     * choice box, 4 text area) so that clear, load and submit can reach the right control.
     */
    List<EditField> filedList;

    /**
     * If the FXML fails to load, the constructor logs the error and returns early, leaving
     * frag_cont and the handlers unset.
     */
    public EDTPersonCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_edit_person.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        // An event filter on the root catches Enter before focused controls see it, so pressing
        // Enter anywhere in the form submits it.
        parent.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            switch (event.getCode()) {
                case ENTER -> submitForm();
            }
        });

        // The scrollable content VBox becomes frag_cont. All later lookups and row insertions go
        // through it.
        ScrollPane scrollPane = (ScrollPane) parent.lookup("#edtc_scroll");
        frag_cont = (VBox) scrollPane.getContent();
        frag_cont.setOnScroll((ScrollEvent scrollEvent) -> {
            // Scales the wheel delta into the scroll pane's 0–1 vvalue range. For example, a delta
            // of 40 gives 0.08, and it is subtracted so that a positive (upward) delta moves
            // toward the top.
            double deltaY = scrollEvent.getDeltaY() * 0.002;
            scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
        });
        filedList = new ArrayList<>();
        findNodes();
    }

    /**
     * Shows the locally stored ID card as a tile in the #file_id box. At most one card tile is
     * kept, sitting at child index 2 after the box's own first two children.
     */
    private void addLocalIDCard() {
        VBox vBox = (VBox) frag_cont.lookup("#file_id");
        // Drops any card tile that is already shown before adding this one, so repeated calls
        // never stack tiles.
        if (vBox.getChildren().size()>2){
            vBox.getChildren().remove(2);
        }
        String name = id_card_hfile.getName();
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
            ImageView remove = (ImageView) vbox.getChildren().get(0);
            ImageView icon = (ImageView) vbox.getChildren().get(1);
            Label file_name = (Label) vbox.getChildren().get(2);

            // Removing only hides the tile and flags the file. The actual move to the recycler
            // happens in processFiles after a successful submit.
            remove.setOnMouseClicked((MouseEvent event) -> {
                vBox.getChildren().remove(vbox);
                id_card_hfile.setDeleted(true);
                event.consume();
            });
            remove.setOnMouseEntered((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove.png"));
            });
            remove.setOnMouseExited((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
            });

            // The choice of icon comes from the file name's ending alone. Word, spreadsheet and
            // pdf/text files get fixed icons. Any other file, such as an image, gets a thumbnail.
            if (name.endsWith("doc") || name.endsWith("docx")) {

                icon.setImage(new Image("elvitia/resource/word.png"));
            } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                icon.setImage(new Image("elvitia/resource/excel.png"));
            } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                icon.setImage(new Image("elvitia/resource/ebooks.png"));
            } else {
                // Loads the thumbnail off the FX thread and hands the image back through
                // Platform.runLater. If no thumbnail can be loaded, it falls back to the generic
                // document icon.
                Thread.startVirtualThread(() -> {
                    Image img = FileHelper.loadThumbnail(id_card_hfile.getPath());
                    icon.setPreserveRatio(false);
                    icon.setFitWidth(192 * Resolution.scaleX);
                    Platform.runLater(() -> {
                        if (img != null) {
                            icon.setImage(img);
                        } else {
                            icon.setImage(new Image("elvitia/resource/ebooks.png"));
                        }
                    });

                });
            }
            file_name.setText(name);

            // Clicking the icon opens the stored file by the path recorded when id_card_hfile was
            // listed.
            icon.setOnMouseClicked((event) -> {
                FileHelper.openFile(id_card_hfile.getPath(), false);
            });
            vBox.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Lays out the locally stored documents from propDocList as tiles in rows of at most four
     * inside #vb_files. The rows are appended after any rows already there.
     */
    private void addLocalDocs() {
        VBox file_container = (VBox) frag_cont.lookup("#vb_files");
        for (PropFile propFile : propDocList) {
            // Folder of the person's documents (the last argument is false, as in the other local
            // lookups). The icon click joins it with the file name to open the file.
            String doc_path = FileHelper.getFilePath(propFile.getType(), propFile.getFolder(), propFile.getId(), "", false);
            HBox hBox;
            // Reuses the last row while it has fewer than four tiles, and otherwise starts a new
            // one. For example, with 4 tiles already in the last row, the fifth document opens a
            // second row.
            if (!file_container.getChildren().isEmpty()) {
                hBox = (HBox) file_container.getChildren().get(file_container.getChildren().size() - 1);
                if (hBox.getChildren().size() >= 4) {
                    hBox = new HBox();
                    hBox.setSpacing(10);
                    file_container.getChildren().add(hBox);
                }
            } else {
                hBox = new HBox();
                hBox.setSpacing(10);
                file_container.getChildren().add(hBox);
            }
            String name = propFile.getName();
            try {
                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
                ImageView remove = (ImageView) vbox.getChildren().get(0);
                ImageView icon = (ImageView) vbox.getChildren().get(1);
                Label file_name = (Label) vbox.getChildren().get(2);
                HBox finalHBox = hBox;
                remove.setOnMouseClicked((MouseEvent event) -> {
                    finalHBox.getChildren().remove(vbox);
                    propFile.setDeleted(true);
                    event.consume();
                });
                remove.setOnMouseEntered((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove.png"));
                });
                remove.setOnMouseExited((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
                });

                if (name.endsWith("doc") || name.endsWith("docx")) {

                    icon.setImage(new Image("elvitia/resource/word.png"));
                } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                    icon.setImage(new Image("elvitia/resource/excel.png"));
                } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                } else {
                    Thread.startVirtualThread(() -> {
                        Image img = FileHelper.loadThumbnail(propFile.getPath());
                        icon.setPreserveRatio(false);
                        icon.setFitWidth(192 * Resolution.scaleX);
                        // Same fallback as the ID card: the generic document icon is used when the
                        // thumbnail loader yields null.
                        Platform.runLater(() -> icon.setImage(Objects.requireNonNullElseGet(img, () -> new Image("elvitia/resource/ebooks.png"))));
                    });
                }
                file_name.setText(name);

                icon.setOnMouseClicked((event) -> {
                    String path = doc_path + File.separator + propFile.getName();
                    FileHelper.openFile(path, false);
                });
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Same tile layout as addLocalDocs, but for documents described by a remote "RH" reply. The
     * thumbnails arrive inline, and a file is fetched on demand when its icon is clicked.
     */
    private void addReceivedDocs() {
        VBox file_container = (VBox) frag_cont.lookup("#vb_files");
        for (PropFile propFile : propDocList) {
            HBox hBox;
            if (!file_container.getChildren().isEmpty()) {
                hBox = (HBox) file_container.getChildren().getLast();
                if (hBox.getChildren().size() >= 4) {
                    hBox = new HBox();
                    hBox.setSpacing(10);
                    file_container.getChildren().add(hBox);
                }
            } else {
                hBox = new HBox();
                hBox.setSpacing(10);
                file_container.getChildren().add(hBox);
            }
            // Passes true where the local listing passes false, so received files are opened from
            // and downloaded to a different folder than the locally stored ones.
            String doc_path = FileHelper.getFilePath(propFile.getType(), propFile.getFolder(), propFile.getId(), "", true);
            String name = propFile.getName();
            try {
                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
                ImageView remove = (ImageView) vbox.getChildren().get(0);
                ImageView icon = (ImageView) vbox.getChildren().get(1);
                Label file_name = (Label) vbox.getChildren().get(2);
                HBox finalHBox = hBox;
                remove.setOnMouseClicked((MouseEvent event) -> {
                    finalHBox.getChildren().remove(vbox);
                    propFile.setDeleted(true);
                    event.consume();
                });
                remove.setOnMouseEntered((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove.png"));
                });
                remove.setOnMouseExited((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
                });

                if (name.endsWith("doc") || name.endsWith("docx")) {

                    icon.setImage(new Image("elvitia/resource/word.png"));
                } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                    icon.setImage(new Image("elvitia/resource/excel.png"));
                } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                } else {
                    // The thumbnail is a Base64 string from the reply's "picture" field. A null
                    // value or "0" leaves the template's default icon in place.
                    if (propFile.getThumbnail() != null && !propFile.getThumbnail().equals("0")) {
                        icon.setPreserveRatio(false);
                        icon.setFitWidth(192 * Resolution.scaleX);
                        byte[] decodedString = Base64.getDecoder().decode(propFile.getThumbnail());
                        icon.setImage(new Image(new ByteArrayInputStream(decodedString)));
                    }
                }
                file_name.setText(name);

                // Opening a received file either uses a copy already on disk or starts a download
                // and waits for it.
                icon.setOnMouseClicked((event) -> {

                    String path = doc_path + File.separator + propFile.getName();
                    // The name comes from the remote reply. Any name that normalizes to a path
                    // outside doc_path, or to doc_path itself, is ignored.
                    if (!isInsideFolder(doc_path, path)) {
                        return;
                    }

                    // An existing local copy is opened directly, and no request is sent.
                    File file = new File(path);
                    if (file.exists()) {
                        FileHelper.openFile(path, false);
                    } else {
                        Platform.runLater(() -> {
                            Container.controller.showWait();
                        });

                        // The receiver is started before the "RF" request goes out, so it is ready
                        // for the incoming bytes of the given length. Its callback dismisses the
                        // wait overlay on the FX thread.
                        AdminHandler.managerIO
                                .new ReceiveFiles(path, propFile.getLength(), true, () -> {
                            Platform.runLater(() -> {
                                Container.controller.dismissWait();
                            });
                        }).start();

                        // Sends the request naming the file's type, folder, id and name. The
                        // transfer itself is handled by the ReceiveFiles started above.
                        AdminHandler.managerIO
                                .new SendMessage("RF", propFile.getType(), propFile.getFolder(), propFile.getId(), propFile.getName()).start();
                    }

                });
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }

        }
    }

    /**
     * Remote counterpart of addLocalIDCard. It builds the single card tile from a received
     * PropFile, with an inline thumbnail and a download on first open.
     */
    private void addReceivedIDCard() {
        VBox vBox = (VBox) frag_cont.lookup("#file_id");
        // Computed once, before the tile is built. The click handler reuses it both for the
        // containment check and as the download target folder.
        String doc_path = FileHelper.getFilePath(id_card_hfile.getType(), id_card_hfile.getFolder(), id_card_hfile.getId(), "", true);
        if (vBox.getChildren().size()>2){
            vBox.getChildren().remove(2);
        }
        String name = id_card_hfile.getName();
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
            ImageView remove = (ImageView) vbox.getChildren().get(0);
            ImageView icon = (ImageView) vbox.getChildren().get(1);
            Label file_name = (Label) vbox.getChildren().get(2);

            remove.setOnMouseClicked((MouseEvent event) -> {
                vBox.getChildren().remove(vbox);
                id_card_hfile.setDeleted(true);
                event.consume();
            });
            remove.setOnMouseEntered((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove.png"));
            });
            remove.setOnMouseExited((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
            });

            if (name.endsWith("doc") || name.endsWith("docx")) {

                icon.setImage(new Image("elvitia/resource/word.png"));
            } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                icon.setImage(new Image("elvitia/resource/excel.png"));
            } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                icon.setImage(new Image("elvitia/resource/ebooks.png"));
            } else {
                // Decodes the Base64 thumbnail only when present and not "0". Otherwise the
                // template icon stays.
                if (id_card_hfile.getThumbnail() != null && !id_card_hfile.getThumbnail().equals("0")) {
                    icon.setPreserveRatio(false);
                    icon.setFitWidth(192 * Resolution.scaleX);
                    byte[] decodedString = Base64.getDecoder().decode(id_card_hfile.getThumbnail());
                    Image image = new Image(new ByteArrayInputStream(decodedString));
                    icon.setImage(image);
                }
            }
            file_name.setText(name);
            // Follows the same open-or-download steps as a received document: check containment,
            // open if present, otherwise start the receiver and then send "RF".
            icon.setOnMouseClicked((event) -> {

                String path = doc_path + File.separator + id_card_hfile.getName();
                if (!isInsideFolder(doc_path, path)) {
                    return;
                }
                File file = new File(path);
                if (file.exists()) {
                    FileHelper.openFile(path, false);
                } else {
                    Platform.runLater(() -> {
                        Container.controller.showWait();
                    });
                    AdminHandler.managerIO
                            .new ReceiveFiles(path, id_card_hfile.getLength(), true, () -> {
                        Platform.runLater(() -> {
                            Container.controller.dismissWait();
                        });
                    }).start();
                    AdminHandler.managerIO
                            .new SendMessage("RF", id_card_hfile.getType(), id_card_hfile.getFolder(), id_card_hfile.getId(), id_card_hfile.getName()).start();
                }

            });
            vBox.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Returns true only when path, after making it absolute and normalizing it, lies strictly
     * below base. For example, base "/d/docs" with name "../x" gives "/d/x", which returns false.
     * An empty name gives base itself, which also returns false. A malformed path returns false.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            Path basePath = Paths.get(base).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // startsWith on Path compares whole name elements, so "/d/docs2/x" is not counted as
            // inside "/d/docs".
            return target.startsWith(basePath) && !target.equals(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Resets every registered input. The read-only extra fields are plain text fields, so they are
     * cleared too.
     */
    private void clearFields() {
        for (EditField field : filedList) {
            switch (field.getType()) {
                case 1 ->
                    field.getTextField().setText("");
                case 2 ->
                    field.getAutoCompleteTF().setText("");
                // Selecting index -1 leaves the choice box with no selection rather than picking
                // its first item.
                case 3 ->
                    field.getChoiceBox().getSelectionModel().select(-1);
                case 4 ->
                    field.getTextArea().setText("");
            }

        }
    }

    /**
     * Shows a newly picked ID card file as the single tile in #file_id. It replaces any tile at
     * index 2, whether that was the stored card or an earlier pick.
     */
    private void createIDCList(File file) {
        VBox vBox = (VBox) frag_cont.lookup("#file_id");
        if (vBox.getChildren().size()>2){
            vBox.getChildren().remove(2);
        }
        String name = file.getName();
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
            ImageView remove = (ImageView) vbox.getChildren().get(0);
            ImageView icon = (ImageView) vbox.getChildren().get(1);
            Label file_name = (Label) vbox.getChildren().get(2);

            // Removing the new pick only clears id_card_file. A stored card that selectFile
            // already flagged as deleted stays flagged.
            remove.setOnMouseClicked((MouseEvent event) -> {
                vBox.getChildren().remove(vbox);
                id_card_file = null;
                event.consume();
            });
            remove.setOnMouseEntered((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove.png"));
            });
            remove.setOnMouseExited((MouseEvent event) -> {
                remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
            });

            if (name.endsWith("doc") || name.endsWith("docx")) {

                icon.setImage(new Image("elvitia/resource/word.png"));
            } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                icon.setImage(new Image("elvitia/resource/excel.png"));
            } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                icon.setImage(new Image("elvitia/resource/ebooks.png"));
            } else {
                // Unlike the stored-file paths, this loads the thumbnail synchronously on the FX
                // thread.
                Image img = FileHelper.loadThumbnail(file.getPath());
                icon.setPreserveRatio(false);
                icon.setFitWidth(192 * Resolution.scaleX);
                if (img != null) {
                    icon.setImage(img);
                } else {
                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                }
            }

            file_name.setText(name);

            icon.setOnMouseClicked((event) -> {
                FileHelper.openFile(file.getPath(), false);
            });
            vBox.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Appends tiles for docList entries from index previous onward, so earlier picks are not drawn
     * twice. The tiles use the same rows-of-four layout as the stored documents.
     */
    private void createDocList(int previous) {
        VBox file_container = (VBox) frag_cont.lookup("#vb_files");
        // For example, if 3 files were picked earlier and 2 more now, previous is 3 and only
        // indices 3 and 4 get tiles.
        for (int i = previous; i < docList.size(); i++) {
            HBox hBox;
            // Continues in the last row if it still has room. This row may hold stored-document
            // tiles from addLocalDocs or addReceivedDocs.
            if (!file_container.getChildren().isEmpty()) {
                hBox = (HBox) file_container.getChildren().get(file_container.getChildren().size() - 1);
                if (hBox.getChildren().size() >= 4) {
                    hBox = new HBox();
                    hBox.setSpacing(10);
                    file_container.getChildren().add(hBox);
                }
            } else {
                hBox = new HBox();
                hBox.setSpacing(10);
                file_container.getChildren().add(hBox);
            }
            File file = docList.get(i);
            String name = file.getName();
            try {
                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
                ImageView remove = (ImageView) vbox.getChildren().get(0);
                ImageView icon = (ImageView) vbox.getChildren().get(1);
                Label file_name = (Label) vbox.getChildren().get(2);
                HBox finalHBox = hBox;
                remove.setOnMouseClicked((MouseEvent event) -> {
                    finalHBox.getChildren().remove(vbox);
                    // Removing a tile drops the file from docList, so later copying or uploading
                    // skips it.
                    docList.remove(file);
                    event.consume();
                });
                remove.setOnMouseEntered((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove.png"));
                });
                remove.setOnMouseExited((MouseEvent event) -> {
                    remove.setImage(new Image("elvitia/resource/remove_unselected.png"));
                });

                if (name.endsWith("doc") || name.endsWith("docx")) {

                    icon.setImage(new Image("elvitia/resource/word.png"));
                } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                    icon.setImage(new Image("elvitia/resource/excel.png"));
                } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                } else {
                    Image img = FileHelper.loadThumbnail(file.getPath());
                    icon.setPreserveRatio(false);
                    icon.setFitWidth(192 * Resolution.scaleX);
                    if (img != null) {
                        icon.setImage(img);
                    } else {
                        icon.setImage(new Image("elvitia/resource/ebooks.png"));
                    }
                }

                file_name.setText(name);

                icon.setOnMouseClicked((event) -> {
                    FileHelper.openFile(file.getPath(), false);
                });
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
            // As soon as a row reaches four tiles, an empty row is added for the next file. The
            // check at the top of the loop covers rows that were already full on entry.
            if (hBox.getChildren().size() > 3) {
                hBox = new HBox();
                hBox.setSpacing(10);
                file_container.getChildren().add(hBox);
            }
        }
    }

    /**
     * Builds the subject input rows at frag_cont positions starting at 1, keeping child 0 first.
     * Fields go two per row, and a divider follows the field at index 17. The leftover row goes to
     * addAdditionalFields.
     */
    private void configInputs() {
        HBox hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        int idx = 0;
        int hcount = 1;
        // The fields come from Forms.getSubjFields(3). Each one adds one VBox to the row and,
        // except for type 6, one entry to filedList. This keeps filedList positions equal to idx.
        List<QuestionField> fieldList = Forms.getSubjFields(3);
        for (QuestionField field : fieldList) {
            // A full row (two fields) is inserted before the next field is added. The row being
            // filled is never empty when the loop ends.
            if (hBox.getChildren().size() == 2) {
                // hcount is the insertion index and is incremented after each insert, so rows and
                // dividers appear in build order.
                frag_cont.getChildren().add(hcount, hBox);
                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960 * Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);
            }
            hBox.getChildren().add(processFields(field.getType(), field.getQuestion(),field.getOptions(),field.getHint(),field.getMax_char(), idx,false));
            // After the field at index 17 (the 18th), the current row is flushed even if it holds
            // one field, and a divider with a 30-unit top margin follows it.
            if (idx == 17) {
                frag_cont.getChildren().add(hcount, hBox);
                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960 * Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);
                Line line = new Line();
                line.setStartX(-450);
                line.setEndX(450);
                line.getStyleClass().add("divider");
                frag_cont.getChildren().add(hcount, line);
                hcount++;
                VBox.setMargin(line, new Insets(30, 0, 0, 0));
            }
            idx++;
        }
        // The last, possibly partial, row is inserted by addAdditionalFields, which then continues
        // at the same hcount.
        addAdditionalFields(hBox,hcount);
    }

    /**
     * Inserts the leftover subject row, then the fixed extra fields in rows of two with dividers
     * and the note text area. It binds #add_idc last, once all these rows are in frag_cont.
     */
    private void addAdditionalFields(HBox hBox, int hcount){
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        // Dividers take a position of their own, so hcount is incremented after each addLine here.
        addLine(hcount);
        hcount++;

        hBox.getChildren().add(processFields(1,LangLoader.texts[26],null,null,50,0, false));
        hBox.getChildren().add(processFields(1,LangLoader.texts[9],null,null,40,0, false));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(processFields(1,LangLoader.texts[28],null,null,100,0, true));
        // Type 6 loads the ID-card panel and adds nothing to filedList, so the filedList indices
        // of the fields after it are not shifted.
        hBox.getChildren().add(processFields(6,LangLoader.texts[120],null,null,100,0, true));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;
        addLine(hcount);
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);

        hBox.getChildren().add(processFields(1,LangLoader.texts[120],null,null,100,0, true));
        hBox.getChildren().add(processFields(1,LangLoader.texts[359],null,null,100,0, true));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;

        hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(processFields(1,LangLoader.texts[459],null,null,100,0, true));
        hBox.getChildren().add(processFields(1,LangLoader.texts[460],null,null,100,0, true));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960 * Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(processFields(1,LangLoader.texts[461],null,null,100,0, true));
        hBox.getChildren().add(processFields(1,LangLoader.texts[462],null,null,100,0, true));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;

        // The note is the last entry added to filedList. submitForm and getPerson reach it as
        // filedList.size() - 1.
        frag_cont.getChildren().add(hcount,processFields(4,"",null,"Note",300,0, false));
        // Inserted at the same index as the note, so this divider ends up just above it.
        addLine(hcount);
        // Picking from here goes through selectFile(false), the single ID-card path.
        frag_cont.lookup("#add_idc").setOnMouseClicked((MouseEvent event) -> {
            selectFile(false);
        });
    }

    /**
     * Inserts a 900-unit divider (from -450 to 450) at the given frag_cont index, with 30 units of
     * margin above and below.
     */
    private void addLine(int hcount){
        Line line = new Line();
        line.setStartX(-450);
        line.setEndX(450);
        line.getStyleClass().add("divider");
        frag_cont.getChildren().add(hcount, line);
        VBox.setMargin(line, new Insets(30, 0, 30, 0));
    }

    /**
     * Builds an auto-complete input backed by the named option table and registers it as type 2
     * together with its option name, so other fields can look it up by option.
     */
    private VBox makeAutoTF(String question_rs, String options, String hint, int max_char, int idx) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit2.fxml");
            Label question = (Label) vbox.getChildren().get(0);
            AutoCompleteTF textField = (AutoCompleteTF) vbox.getChildren().get(1);
            textField.setOption_table(options);
            // When a country is chosen, the field right after it in filedList is updated if its
            // option is "states": it is cleared and restricted to the chosen country's id. This
            // relies on filedList positions matching idx.
            textField.setHandler((id) -> {
                if (options.equals("countries")) {
                    // Looked up at selection time, when filedList is fully built, so idx + 1
                    // refers to the next subject field.
                    EditField editField = filedList.get(idx + 1);
                    if (editField != null && editField.getOption() != null && editField.getOption().equals("states")) {
                        editField.getAutoCompleteTF().setMyText("");
                        editField.getAutoCompleteTF().setCountry_id(id);
                    }
                }
            });
            Container.checkPatternSmall(textField, hint, max_char);

            question.setText(question_rs);
            filedList.add(new EditField(2, textField, options));
            return vbox;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Chooses the control for a field type and returns its VBox, or null when the template fails
     * to load or the type is unknown. Types 1, 2, 3, 4 and 5 register an EditField, and type 6
     * does not.
     */
    private VBox processFields(int type, String question_rs, String options, String hint, int max_char, int idx, boolean disable) {
        switch (type) {
            case 1 -> {
                return makeTextField(question_rs, hint, max_char, disable);
            }
            case 2 -> {
                // A "persons" option is shown as a plain text field, registered as type 1.
                if (options.equals("persons")) {
                    return makeTextField(question_rs, hint, max_char, disable);
                } else {
                    return makeAutoTF(question_rs, options, hint, max_char, idx);
                }
            }
            // Choice-type fields whose option is countries, states or identifiers become
            // auto-complete inputs. Every other option table fills a ChoiceBox from getOptions.
            case 3, 5 -> {
                if (options.equals("countries") || options.equals("states") || options.equals("identifiers")) {
                    return makeAutoTF(question_rs, options, hint, max_char, idx);
                }
                try {
                    VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit3.fxml");
                    Label question = (Label) vbox.getChildren().get(0);
                    ChoiceBox choiceBox = (ChoiceBox) vbox.getChildren().get(1);
                    question.setText(question_rs);
                    // The list is read from the database while the form is being built.
                    ObservableList<String> list = FXCollections.observableArrayList(getOptions(options));
                    choiceBox.setItems(list);
                    filedList.add(new EditField(3, choiceBox, options));
                    return vbox;
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }
            case 4 -> {
                try {
                    VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit4.fxml");
                    Label question = (Label) vbox.getChildren().get(0);
                    TextArea textArea = (TextArea) vbox.getChildren().get(1);
                    question.setText(question_rs);
                    textArea.setPromptText(hint);
                    // Rejects any edit that would make the text longer than 200 characters.
                    // max_char is also passed to Container.checkPatternBig.
                    textArea.setTextFormatter(new TextFormatter<>(change -> (change.getControlNewText().length() <= 200) ? change : null));
                    Container.checkPatternBig(textArea, max_char);
                    filedList.add(new EditField(4, textArea));
                    return vbox;
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }
            // Returns the ID-card panel as-is. Its nodes are found later by id through
            // frag_cont.lookup.
            case 6 -> {
                try {
                    return Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_idcard.fxml");
                } catch (IOException e) {
                    Logger.log(true, e);
                }
            }
        }
        // Reached for unknown types and after a logged load failure, including the choice and
        // text-area branches, which end without returning.
        return null;
    }

    /**
     * Builds a plain text input, registered as type 1. The extra fields pass disable true, so they
     * display values but cannot be edited.
     */
    private VBox makeTextField(String question_rs, String hint, int max_char, boolean disable) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit1.fxml");
            Label question = (Label) vbox.getChildren().get(0);
            TextField textField = (TextField) vbox.getChildren().get(1);

            question.setText(question_rs);
            textField.setPromptText(hint);
            Container.checkPatternSmall(textField, hint, max_char);
            if (disable) {
                textField.setDisable(true);
            }
            filedList.add(new EditField(1, textField));
            return vbox;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Binds the static buttons from the main FXML: back, add document, submit and clear.
     */
    private void findNodes() {
        HBox back_butt = (HBox) parent.lookup("#back_butt");
        back_butt.setOnMouseClicked((MouseEvent event) -> {
            // Users whose role is not 1 clear the person's cached files when leaving. Role 1 works
            // on local folders and keeps them.
            if (ProfileHelper.myRole != 1) {
                FileHelper.clearCache(person_id, "Person", 0);
            }
            Container.controller.backController();
        });
        back_butt.setOnMouseEntered((MouseEvent event) -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_white.png"));
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited((MouseEvent event) -> {
            ((ImageView) back_butt.getChildren().get(0)).setImage(new Image("elvitia/resource/back_blue.png"));
            // Clears all style classes before re-adding the blue one, so the white class added on
            // hover does not remain.
            back_butt.getChildren().get(1).getStyleClass().clear();
            back_butt.getChildren().get(1).getStyleClass().add("Label-back-blue");
        });

        frag_cont.lookup("#add_doc").setOnMouseClicked((MouseEvent event) -> {
            selectFile(true);
        });

        frag_cont.lookup("#submit").setOnMouseClicked((MouseEvent event) -> {
            submitForm();
        });

        frag_cont.lookup("#clear").setOnMouseClicked((MouseEvent event) -> {
            clearFields();
        });
    }

    /**
     * Leaves the form and removes the wait overlay on the FX thread. It is the last step of every
     * successful submit path and is called from background and socket threads.
     */
    private void finish() {
        Platform.runLater(() -> {
            Container.controller.backController();
            Container.controller.dismissWait();
        });
    }

    /**
     * Second step of the remote load. It installs a reply handler and then requests the document
     * listing, so the reply reaches this handler and not the ID-card one.
     */
    private void getDocs() {

        AdminHandler.managerIO
                .replySocket.setMessageHandler(new MessageHandler() {
            @Override
            public void loginStatus(boolean logged, String message, String user_db, String pass_db) {

            }

            @Override
            public void sanctionAnswered(String status) {

            }

            @Override
            public void messageReceived(String type, int id, JSONArray jsonArray) {
                // propDocList is rebuilt on every reply, so a second reply replaces the earlier
                // list. The rows already drawn stay on screen.
                propDocList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jj = jsonArray.getJSONObject(i);
                    propDocList.add(new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture"), "Document", "Person", person_id));
                }
                // Tiles are built on the FX thread because the reply arrives on a socket thread.
                Platform.runLater(EDTPersonCr.this::addReceivedDocs);
            }

        });


        // Request for the person's Document listing.
        AdminHandler.managerIO
                .new SendMessage("RH", "Document", "Person", person_id,0).start();

    }

    /**
     * First step of the remote load: it requests the ID-card listing. Its handler chains to
     * getDocs, so the two requests run one after the other on the single reply socket.
     */
    private void getRemoteFiles() {


        AdminHandler.managerIO
                .replySocket.setMessageHandler(new MessageHandler() {
            @Override
            public void loginStatus(boolean logged, String message, String user_db, String pass_db) {

            }

            @Override
            public void sanctionAnswered(String status) {

            }

            @Override
            public void messageReceived(String type, int id, JSONArray jsonArray) {
                // Each entry overwrites id_card_hfile. addReceivedIDCard reads the field when it
                // runs and first drops any tile already at index 2, so one card is shown.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jj = jsonArray.getJSONObject(i);
                    id_card_hfile = new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture"), "IDCard", "Person", person_id);
                    Platform.runLater(EDTPersonCr.this::addReceivedIDCard);
                }
                // Called only after the ID-card reply is handled. getDocs replaces this handler,
                // so the document listing reply cannot be mistaken for an ID-card one.
                getDocs();
            }

        });

        AdminHandler.managerIO
                .new SendMessage("RH", "IDCard", "Person", person_id,0)
                .start();

    }

    /**
     * Loads the person row and copies its columns into filedList in order. Column positions start
     * at 1 and advance by one per value read, so Columns.person_edit must list the columns in the
     * same order as the inputs.
     */
    private void getPerson() {
        try {
            ResultSet rs = DBHandler.select("persons", Columns.person_edit, List.of(new WhereSQL("id=", person_id)), null, 1, null, 0, true);

            if (rs.next()) {
                int idx = 1;
                // The first 26 inputs are the subject fields. Each takes the next column according
                // to its kind, and a choice box selects the stored string. For example, after this
                // loop idx is 27.
                for (int i = 0; i < 26; i++) {
                    EditField field = filedList.get(i);
                    switch (field.getType()) {
                        case 1 ->
                            field.getTextField().setText(rs.getString(idx));
                        case 2 -> {
                            try {
                                field.getAutoCompleteTF().setText(rs.getString(idx));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                        case 3 ->
                            field.getChoiceBox().getSelectionModel().select(rs.getString(idx));
                        case 4 ->
                            field.getTextArea().setText(rs.getString(idx));
                    }
                    idx++;

                }
                // Column 27 is the note, which is the last filedList entry.
                filedList.get(filedList.size() - 1).getTextArea().setText(rs.getString(idx));
                idx++;
                // Roles other than 3 get the seven extra text values (columns 28–34) and then six
                // integer flags (columns 35–40).
                if (ProfileHelper.myRole != 3) {
                    // Fills filedList 26–32, which are the first seven of the read-only extra text
                    // fields built in addAdditionalFields.
                    for (int i = 26; i < 33; i++) {
                        filedList.get(i).getTextField().setText(rs.getString(idx));
                        idx++;
                    }
                    // A flag of 0 collapses the matching label #ci100–#ci105 by hiding it and
                    // setting its heights to 0, so it takes no space.
                    for (int i = 100; i < 106; i++) {
                        if (rs.getInt(idx) == 0) {
                            Label label = (Label) frag_cont.lookup("#ci" + i);
                            label.setVisible(false);
                            label.setPrefHeight(0);
                            label.setMinHeight(0);
                        }
                        idx++;
                    }
                } else {
                    // Role 3 reads no further columns. It sees "****" in the seven extra fields,
                    // and all six labels are collapsed.
                    for (int i = 26; i < 33; i++) {
                        filedList.get(i).getTextField().setText("****");
                    }
                    for (int i = 100; i < 106; i++) {
                        Label label = (Label) frag_cont.lookup("#ci" + i);
                        label.setVisible(false);
                        label.setPrefHeight(0);
                        label.setMinHeight(0);
                    }
                }
            }
            rs.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Copies the person's current row into history under the editor's id before the update.
     * Because submitForm calls it first, the copy holds the values being replaced.
     */
    private void insertHistory() {

        // Refreshes list 5 through the controller before writing the snapshot.
        Container.controller.refreshItems(5);

        String joined = Columns.joinPerson();
        try {
            // An INSERT … SELECT copies the joined columns directly from persons, limited to one
            // row. The generated key identifies the new history row.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("INSERT INTO `history`(`role_id`, `item_id`, `changer_id`," + joined + ")"
                    + " Select 1, `id`, ?, " + joined + " from `persons` where `id`=? limit 1", Statement.RETURN_GENERATED_KEYS);
            statement.setInt(1, ProfileHelper.myID);
            statement.setInt(2, person_id);
            statement.executeUpdate();
            ResultSet rs = statement.getGeneratedKeys();
            int inserted_id = 0;
            if (rs.next()) {
                inserted_id = rs.getInt(1);
            }
            // Role 1 copies the person's files locally under the history id. Other roles send an
            // "HF" message with the person id and the history id. If no key came back, inserted_id
            // stays 0.
            if (ProfileHelper.myRole == 1) {
                FileHelper.copyHistory(person_id, "Person", inserted_id);
            } else {

                AdminHandler.managerIO
                        .new SendMessage("HF", "Person", "", person_id, inserted_id).start();
            }

        } catch (Exception e) {
            Logger.log(false, e);
        }
    }

    /**
     * Uploads docList one file at a time. Each upload is an "SF" header followed by SendFile. The
     * next file starts only after an "R" reply, and the last reply calls finish. An empty or null
     * list goes straight to finish.
     */
    public void sendAllDocs() {
        if (docList != null && !docList.isEmpty()) {
            // A one-element array gives the anonymous handler a counter it can change. For
            // example, with 3 files: send 0, then R → 1 sent, R → 2 sent, R → 3 is not below 3, so
            // finish runs.
            int[] idx = {0};

            AdminHandler.managerIO
                    .replySocket.setMessageHandler(new MessageHandler() {
                @Override
                public void loginStatus(boolean logged, String message, String user_db, String pass_db) {

                }

                @Override
                public void sanctionAnswered(String status) {

                }

                @Override
                public void messageReceived(String type, int id, JSONArray jsonArray) {
                    // Replies of other types are ignored, so the chain waits for the next "R".
                    if (type.equals("R")) {
                        idx[0]++;
                        if (idx[0] < docList.size()) {
                            AdminHandler.managerIO
                                    .new SendMessage("SF", "Document", "Person", person_id, docList.get(idx[0]).getName(), docList.get(idx[0]).length()).start();

                            AdminHandler.managerIO
                                    .new SendFile(docList.get(idx[0]).getPath()).start();
                        } else {
                            finish();
                        }
                    }
                }
            });

            // Starts the chain with file 0. Later files are sent from the handler above.
            AdminHandler.managerIO
                    .new SendMessage("SF", "Document", "Person", person_id, docList.get(0).getName(), docList.get(0).length()).start();
            AdminHandler.managerIO
                    .new SendFile(docList.get(0).getPath()).start();
        } else {
            finish();
        }
    }

    /**
     * Role-1 path: copies each picked document into the person's local Document folder under its
     * own name, then finishes. It finishes even when nothing was picked.
     */
    public void saveAllDocs() {
        if (docList != null && !docList.isEmpty()) {
            for (File file : docList) {
                FileHelper.copier(file.getPath(), FileHelper.getFilePath("Document", "Person", person_id, "", false), file.getName());
            }
        }
        finish();
    }

    /**
     * Must be called once after construction, before the form is used. It builds the inputs, then
     * fills them and the attachments for an existing person.
     */
    public void setPersonID(int person_id) {
        this.person_id = person_id;

        // Building the inputs first makes filedList ready for getPerson and for the tile lookups
        // below.
        configInputs();

        // Zero means a new person: nothing is loaded, and only the #ci labels are collapsed.
        if (person_id != 0) {
            getPerson();
            // Role 1 reads the person's attachment folders directly. Every other role asks the
            // server with getRemoteFiles.
            if (ProfileHelper.myRole == 1) {
                File idc = new File(FileHelper.getFilePath("IDCard", "Person", person_id, "", false));
                if (idc.exists()) {
                    File[] files = idc.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Files ending in ".db" are skipped. Only the first other file in the
                            // IDCard folder is used, and the loop breaks after it.
                            if (!file.getName().endsWith(".db")) {
                                id_card_hfile = new PropFile(file.getName(), file.getPath(), "IDCard", "Person", person_id);
                                addLocalIDCard();
                                break;
                            }
                        }
                    }
                }

                File doc = new File(FileHelper.getFilePath("Document", "Person", person_id, "", false));
                if (doc.exists()) {
                    File[] files = doc.listFiles();
                    if (files != null) {
                        propDocList = new ArrayList<>();
                        for (File file : files) {
                            if (!file.getName().endsWith(".db")) {
                                propDocList.add(new PropFile(file.getName(), file.getPath(), "Document", "Person", person_id));
                            }
                        }
                        addLocalDocs();
                    }
                }
            } else {
                getRemoteFiles();
            }
        } else {
            // With no stored flags for a new person, all six #ci labels are collapsed.
            for (int i = 100; i < 106; i++) {
                Label label = (Label) frag_cont.lookup("#ci" + i);
                label.setVisible(false);
                label.setPrefHeight(0);
                label.setMinHeight(0);
            }
        }

    }

    /**
     * Shows the wait overlay and refreshes list 1 on the calling FX thread, then does the database
     * and file work on a virtual thread. finish, or the early return on a failed insert, removes
     * the overlay.
     */
    private void submitForm() {
        Container.controller.showWait();
        Container.controller.refreshItems(1);
        // person_id is still 0 here for a new record. isnew is captured before the insert replaces
        // it.
        Thread.startVirtualThread(() -> {

            boolean isnew;
            isnew = person_id == 0;
            List<Pair<String, Object>> columns = new ArrayList<>();
            // Turns the first 26 inputs into (column, value) pairs. The column names come from
            // Columns.person_submit at the same position as the input.
            for (int i = 0; i < 26; i++) {
                EditField field = filedList.get(i);
                switch (field.getType()) {
                    case 1 -> columns.add(new Pair<>(Columns.person_submit.get(i), field.getTextField().getText()));
                    case 2 -> {
                        if (field.getAutoCompleteTF() != null) {
                            columns.add(new Pair<>(Columns.person_submit.get(i), field.getAutoCompleteTF().getText()));
                        } else {
                            columns.add(new Pair<>(Columns.person_submit.get(i), field.getTextField().getText()));
                        }
                    }
                    // Choice-type fields may have been built as auto-complete inputs, so the
                    // auto-complete text is used when present. An unselected choice box gives "".
                    case 3, 5 -> {
                        if (field.getAutoCompleteTF() != null) {
                            columns.add(new Pair<>(Columns.person_submit.get(i), field.getAutoCompleteTF().getText()));
                        } else {
                            Object object = field.getChoiceBox().getSelectionModel().getSelectedItem();
                            String value = (object != null) ? object.toString() : "";
                            columns.add(new Pair<>(Columns.person_submit.get(i), value));
                        }
                    }
                    case 4 -> columns.add(new Pair<>(Columns.person_submit.get(i), field.getTextArea().getText()));
                }

            }
            // The note is stored under the "note" column from the last filedList entry. The extra
            // read-only fields are not submitted.
            columns.add(new Pair<>("note", filedList.get(filedList.size() - 1).getTextArea().getText()));


            if (isnew) {
                try {
                    // A new row also records the creating user. next_check is passed separately as
                    // a SQL expression six months from now.
                    columns.add(new Pair<>("user_id", ProfileHelper.myID));

                    // An id of 0 is logged as an error and stops the submit below.
                    person_id = DBHandler.insertReturnID("persons", columns, List.of(new Pair<>("next_check", "DATE_ADD(Now(), INTERVAL 6 MONTH)")));
                    if (person_id == 0) {
                        Logger.log(true, new Exception("Wrong Inserted ID"));
                    }

                } catch (Exception e) {
                    Logger.log(true, e);
                }
                // A failed insert only dismisses the overlay and returns. No recalculation, logs
                // or file handling take place.
                if (person_id == 0) {
                    Platform.runLater(() -> Container.controller.dismissWait());
                    return;
                }
            } else {
                try {
                    // The history snapshot is written before the update so that it keeps the old
                    // values. updated_at is set to NOW() in the same update.
                    insertHistory();
                    DBHandler.update("persons", columns, List.of(new Pair<>("id=", person_id)), 1, List.of(new Pair<>("updated_at", "NOW()")));
                } catch (Exception e) {
                    Logger.log(true, e);
                }
            }
            // Recalculates with the person's id, which for a new row is the id just inserted.
            Recalculation recalculation = new Recalculation();
            recalculation.simpRecalculate(person_id, true);

            // Each channel is used only if present. The log message is "AP" for a new person and
            // "UP" for an update, with the id as text.
            if (AdminHandler.managerIO != null) {
                AdminHandler.managerIO
                        .new SendMessage("L", isnew ? "AP" : "UP", person_id + "", null).start();
            }
            if (AdminHandler.officerIO != null) {
                AdminHandler.officerIO
                        .new SendMessage("L", isnew ? "AP" : "UP", person_id + "", null).start();
            }
            Container.controller.addHomeLog(isnew ? "AP" : "UP", person_id + "", null);
            // Files are handled last, so they go into the folder of a person id that is known to
            // exist.
            processFiles();
        });
    }

    /**
     * Applies pending file changes after a submit. Role 1 moves, copies and saves locally and then
     * finishes. Other roles send delete messages and then upload the new ID card and documents in
     * sequence.
     */
    private void processFiles() {


        // Non-role-1 users drop the person's cached files, so later opens download fresh copies.
        if (ProfileHelper.myRole != 1) {
            FileHelper.clearCache(person_id, "Person", 0);
        }

        if (ProfileHelper.myRole == 1) {

            // A flagged stored card is moved into the IDCard recycler folder. The home log records
            // where it went.
            if (id_card_hfile != null && id_card_hfile.isDeleted()) {
                String dest = FileHelper.mover(id_card_hfile.getPath(), FileHelper.getRecyclerPath("IDCard", "Person", person_id), id_card_hfile.getName());
                Container.controller.addHomeLog("DIP", person_id + "", dest);
            }

            if (propDocList != null) {
                for (PropFile propFile : propDocList) {
                    if (propFile.isDeleted()) {
                        String dest = FileHelper.mover(propFile.getPath(), FileHelper.getRecyclerPath("Document", "Person", person_id), propFile.getName());
                        Container.controller.addHomeLog("DDP", person_id + "", dest);
                    }
                }
            }

            // The new card is copied into the IDCard folder under its own name. Deleting the old
            // card above leaves that folder holding only the new one.
            if (id_card_file != null) {
                FileHelper.copier(id_card_file.getPath(), FileHelper.getFilePath("IDCard", "Person", person_id, "", false), id_card_file.getName());
            }

            // saveAllDocs copies the documents and then calls finish, which ends the role-1 path.
            saveAllDocs();
        } else {
            // Remote deletions send a "DF" message naming the file. When officerIO is present, it
            // also gets a log message.
            if (id_card_hfile != null && id_card_hfile.isDeleted()) {

                AdminHandler.managerIO
                        .new SendMessage("DF", "IDCard", "Person", person_id, id_card_hfile.getName()).start();
                if (AdminHandler.officerIO != null) {
                    AdminHandler.officerIO
                            .new SendMessage("L", "DIP", person_id + "", id_card_hfile.getName()).start();
                }
                Container.controller.addHomeLog("DIP", person_id + "", null);
            }
            if (propDocList != null) {
                for (PropFile propFile : propDocList) {
                    if (propFile.isDeleted()) {

                        AdminHandler.managerIO
                                .new SendMessage("DF", "Document", "Person", person_id, propFile.getName()).start();
                        if (AdminHandler.officerIO != null) {
                            AdminHandler.officerIO
                                    .new SendMessage("L", "DDP", person_id + "", propFile.getName()).start();
                        }
                        Container.controller.addHomeLog("DDP", person_id + "", null);
                    }
                }
            }
            // With a new ID card, the card is uploaded first and the document chain starts only
            // after its "R" reply. Without one, the chain starts at once.
            if (id_card_file != null) {

                // This handler lives only until sendAllDocs installs its own, so the first "R"
                // reply always belongs to the card upload.
                AdminHandler.managerIO
                        .replySocket.setMessageHandler(new MessageHandler() {
                    @Override
                    public void loginStatus(boolean logged, String message, String user_db, String pass_db) {

                    }

                    @Override
                    public void sanctionAnswered(String status) {

                    }

                    @Override
                    public void messageReceived(String type, int id, JSONArray jsonArray) {

                        // Only an "R" reply moves on to the documents. Other reply types are
                        // ignored.
                        if (type.equals("R")) {
                            sendAllDocs();
                        }
                    }
                });
                // The header with name and length is sent before the bytes, in the same order as
                // each document upload.
                AdminHandler.managerIO
                        .new SendMessage("SF", "IDCard", "Person", person_id, id_card_file.getName(), id_card_file.length()).start();
                AdminHandler.managerIO
                        .new SendFile(id_card_file.getPath()).start();
            } else {
                sendAllDocs();
            }
        }
    }

    /**
     * Opens a chooser limited to images, office documents, pdf and text. doc true appends any
     * number of documents, and false replaces the single new ID card.
     */
    private void selectFile(boolean doc) {
        if (docList == null) {
            docList = new ArrayList<>();
        }

        // The chooser starts in the user's home folder when FileHelper.recent_file is still unset.
        if (FileHelper.recent_file == null) {
            FileHelper.recent_file = new File(System.getProperty("user.home"));
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(FileHelper.recent_file);

        FileChooser.ExtensionFilter filter1 = new FileChooser.ExtensionFilter("Images", "*.jpg", "*.jpeg", "*.png");
        FileChooser.ExtensionFilter filter2 = new FileChooser.ExtensionFilter("Document", "*.doc", "*.docx", "*.xlsx", "*.csv", "*.xls");
        FileChooser.ExtensionFilter filter3 = new FileChooser.ExtensionFilter("Text", "*.pdf", "*.txt");

        fileChooser.getExtensionFilters().add(filter1);
        fileChooser.getExtensionFilters().add(filter2);
        fileChooser.getExtensionFilters().add(filter3);
        // A cancelled dialog returns null and changes nothing.
        if (doc) {
            List<File> chosenFiles = fileChooser.showOpenMultipleDialog(null);
            if (chosenFiles != null) {
                int previous_size = docList.size();
                docList.addAll(chosenFiles);
                // Only the newly added files get tiles, starting at the old list size.
                if (previous_size < docList.size()) {
                    createDocList(previous_size);
                }
            }
        } else {
            File chosenFiles = fileChooser.showOpenDialog(null);
            if (chosenFiles != null) {
                // Picking a new card flags the stored one for deletion on submit, and the new tile
                // replaces the old one.
                if (id_card_hfile != null) {
                    id_card_hfile.setDeleted(true);
                }
                id_card_file = chosenFiles;
                createIDCList(chosenFiles);
            }
        }
    }

    /**
     * Reads DBHandler.name_field from every row of the given option table, in result order, for a
     * ChoiceBox. A null or empty table name gives an empty list without a query. On a database
     * error the names read so far are returned.
     */
    private List<String> getOptions(String option_table) {
        List<String> names = new ArrayList<>();
        // Returning early avoids building a query with no table name.
        if (option_table == null || option_table.isEmpty()) {
            return names;
        }
        try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select " + DBHandler.name_field + " from " + option_table + " where 1");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            // A single name gets a blank second entry, so ["A"] becomes ["A", ""].
            if (names.size() == 1) {
                names.add("");
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        return names;
    }
}
