/*
 * Shows one saved history record of a person or an entity as a read-only form, together with its
 * ID card and document files. setItem is the entry point. It loads the person or entity layout,
 * wires the back button, builds disabled fields from the form definition and fills them from the
 * history row whose id is history_id, then attaches the files. An admin (myRole 1) reads the files
 * from local history folders. Other users ask the server through managerIO, first for the ID card
 * and then, once that reply arrives, for the documents; a file's bytes are fetched only when its
 * icon is clicked.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.lang.LangLoader;
import elvitia.model.EditField;
import elvitia.model.PropFile;
import elvitia.model.QuestionField;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.Forms;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;

public class HistoryDetCr extends VBox {
    Parent parent;
    /**
     * Content of the scroll pane. getPerson and getEntity insert rows at its top, and the file
     * views go into its #file_id and #vb_files boxes.
     */
    VBox frag_cont;
    int item_id, role_id, history_id;
    /**
     * Stays null until a local folder listing or a server reply fills it; each fill replaces the
     * earlier list.
     */
    List<PropFile> hashDocFileList;
    /**
     * The ID card shown. Local mode keeps the first non-.db file found; remote mode keeps
     * whichever reply entry was assigned last.
     */
    PropFile id_card_hfile;
    /**
     * Holds "Person" when role_id is 1 and "Entity" otherwise; it is sent with every remote
     * request and passed to clearCache on leaving.
     */
    String role;
    ScrollPane scrollPane;
    /**
     * Every text field, choice box and text area, in creation order. Entry i-1 is filled from
     * result column i, so the history column list must follow the same order.
     */
    final List<EditField> filedList = new ArrayList<>();

    /**
     * Must be called once, after construction, to populate the view. A layout that fails to load
     * is logged and the method returns before anything else is set up.
     */
    public void setItem(int role_id, int item_id, int history_id){
        this.role_id = role_id;
        this.item_id = item_id;
        this.history_id = history_id;

        if (role_id == 1) {
            role = "Person";
            try {
                parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_edit_person.fxml", this);
            } catch (IOException e) {
                Logger.log(true, e);
                return;
            }
        } else {
            role = "Entity";
            try {
                parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_edit_entity.fxml", this);
            } catch (IOException e) {
                Logger.log(true, e);
                return;
            }
        }
        scrollPane = (ScrollPane) parent.lookup("#edtc_scroll");
        frag_cont = (VBox)scrollPane.getContent();
        // Replaces wheel scrolling with a scaled step: a wheel delta of 40 moves vvalue by 0.08. A
        // positive delta (wheel up) lowers vvalue and scrolls toward the top.
        frag_cont.setOnScroll(scrollEvent -> {
            double deltaY = scrollEvent.getDeltaY() * 0.002;
            scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
        });

        findNodes();

        // Folder name used in history file paths. It stays empty for a role_id other than 1 or 2,
        // and no form fields are built in that case.
        String Item= "";
        switch (role_id) {
            case 1:
                Item = "Person";
                // Removal runs from the highest index down, so earlier removals do not shift the
                // indices still to be removed.
                frag_cont.getChildren().remove(3);
                frag_cont.getChildren().remove(1);
                frag_cont.getChildren().remove(0);
                getPerson();
                break;
            case 2:
                Item = "Entity";
                frag_cont.getChildren().remove(3);
                frag_cont.getChildren().remove(1);
                frag_cont.getChildren().remove(0);
                getEntity();
                break;
        }
        // The admin path reads files already in the local history folders; every other role goes
        // through the server request chain in getRemoteFiles.
        if(ProfileHelper.myRole==1){
            //When this is accessed by Admin, local files in History folder are used
            File idc = new File(FileHelper.getHistoryFilePath("IDCard", Item, item_id, history_id, ""));
            if (idc.exists()){
                // listFiles returns null when the path is not a readable directory, so the loop is
                // skipped in that case.
                File[] files = idc.listFiles();
                if (files!=null)
                    for (File file: files) {
                        // Files ending in .db are skipped. The loop stops at the first other file,
                        // and listFiles gives no guaranteed order.
                        if (!file.getName().endsWith(".db")) {
                            id_card_hfile = new PropFile(file.getName(), file.getPath(), "IDCard", Item, item_id);
                            addLocalIDCard();
                            break;
                        }
                    }
            }
            File doc = new File(FileHelper.getHistoryFilePath("Document", Item, item_id, history_id, ""));
            if (doc.exists()){
                File[] files = doc.listFiles();
                if (files!=null){
                    // Built only when the folder can be listed; otherwise hashDocFileList stays
                    // null and addLocalDocs is never called.
                    hashDocFileList = new ArrayList<>();
                    for (File file: files) {
                        if (!file.getName().endsWith(".db"))
                            hashDocFileList.add(new PropFile(file.getName(), file.getPath(), "Document", Item, item_id));
                    }
                    addLocalDocs();
                }
            }
        } else
            getRemoteFiles();
    }


    /**
     * Builds the clickable ID card tile from a local file. It shows a fixed icon for office and
     * text types, a thumbnail of the file itself for anything else, and the generic icon when no
     * thumbnail can be made.
     */
    private void addLocalIDCard(){
        VBox vBox = (VBox) frag_cont.lookup("#file_id");
        // The first two children of #file_id belong to the layout. Any third child is a card added
        // earlier, so it is removed before the new one is added.
        if (vBox.getChildren().size()>2)
            vBox.getChildren().remove(2);
        String name = id_card_hfile.getName();
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
            // The child references are taken before child 0 is removed, because the removal shifts
            // the icon and label down one index.
            ImageView icon = (ImageView) vbox.getChildren().get(1);
            Label file_name = (Label) vbox.getChildren().get(2);
            vbox.getChildren().remove(0);
            // These are plain suffix tests on the file name, without a dot and case-sensitive.
            if (name.endsWith("doc")||name.endsWith("docx"))
                icon.setImage(new Image("elvitia/resource/word.png") );
            else if (name.endsWith("xls")||name.endsWith("xlsx")||name.endsWith("csv"))
                icon.setImage(new Image("elvitia/resource/excel.png") );
            else if (name.endsWith("pdf")||name.endsWith("txt"))
                icon.setImage(new Image("elvitia/resource/ebooks.png") );
            else {
                Image img = FileHelper.loadThumbnail(id_card_hfile.getPath());
                icon.setPreserveRatio(false);
                icon.setFitWidth(192*Resolution.scaleX);
                if (img!=null)
                    icon.setImage(img);
                else
                    icon.setImage(new Image("elvitia/resource/ebooks.png") );
            }

            file_name.setText(name);
            // Opens the file straight from its local path; nothing is downloaded in admin mode.
            icon.setOnMouseClicked(event -> FileHelper.openFile(id_card_hfile.getPath(), false));
            vBox.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Lays the local documents out in rows of at most four tiles. With 9 files the rows hold 4, 4
     * and 1.
     */
    private void addLocalDocs(){
        VBox file_container = (VBox) frag_cont.lookup("#vb_files");
        HBox hBox = new HBox();
        for (PropFile propFile: hashDocFileList) {
            // Clicks open doc_path plus the file name, which is rebuilt from the history folder
            // rather than taken from propFile.getPath().
            String doc_path = FileHelper.getHistoryFilePath(propFile.getType(), propFile.getFolder(), propFile.getId(), history_id, "");
            // The check runs before adding, so a full row is flushed only when a fifth tile
            // arrives. The last, partial row is flushed after the loop.
            if(hBox.getChildren().size()>=4){
                file_container.getChildren().add(hBox);
                hBox = new HBox();
                hBox.setSpacing(10);
            }
            String name = propFile.getName();
            try {
                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
                ImageView icon = (ImageView) vbox.getChildren().get(1);
                Label file_name = (Label) vbox.getChildren().get(2);
                vbox.getChildren().remove(0);
                if (name.endsWith("doc")||name.endsWith("docx"))
                    icon.setImage(new Image("elvitia/resource/word.png") );
                else if (name.endsWith("xls")||name.endsWith("xlsx")||name.endsWith("csv"))
                    icon.setImage(new Image("elvitia/resource/excel.png") );
                else if (name.endsWith("pdf")||name.endsWith("txt"))
                    icon.setImage(new Image("elvitia/resource/ebooks.png") );
                else {
                    Image img = FileHelper.loadThumbnail(propFile.getPath());
                    icon.setPreserveRatio(false);
                    icon.setFitWidth(192*Resolution.scaleX);
                    if (img!=null)
                        icon.setImage(img);
                    else
                        icon.setImage(new Image("elvitia/resource/ebooks.png") );
                }

                file_name.setText(name);
                icon.setOnMouseClicked(event -> {
                    String path = doc_path + File.separator + propFile.getName();
                    FileHelper.openFile(path, false);
                });
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
        // Adds the final row only when it holds at least one tile, so an empty list adds no row.
        if(!hBox.getChildren().isEmpty()){
            file_container.getChildren().add(hBox);
            hBox = new HBox();
            hBox.setSpacing(10);
        }
    }


    /**
     * Same four-per-row layout as addLocalDocs, but for files listed by the server. Thumbnails
     * arrive Base64-encoded inside the reply, and a file's content is downloaded into the history
     * folder on first click.
     */
    private void addReceivedDocs(){
        VBox file_container = (VBox) frag_cont.lookup("#vb_files");
        HBox hBox = new HBox();
        for (PropFile propFile: hashDocFileList) {
            String doc_path = FileHelper.getHistoryFilePath(propFile.getType(), propFile.getFolder(), propFile.getId(), history_id, "");
            if(hBox.getChildren().size()>=4){
                file_container.getChildren().add(hBox);
                hBox = new HBox();
                hBox.setSpacing(10);
            }
            String name = propFile.getName();
            try {
                VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
                ImageView icon = (ImageView) vbox.getChildren().get(1);
                Label file_name = (Label) vbox.getChildren().get(2);
                vbox.getChildren().remove(0);
                if (name.endsWith("doc")||name.endsWith("docx"))
                    icon.setImage(new Image("elvitia/resource/word.png") );
                else if (name.endsWith("xls")||name.endsWith("xlsx")||name.endsWith("csv"))
                    icon.setImage(new Image("elvitia/resource/excel.png") );
                else if (name.endsWith("pdf")||name.endsWith("txt"))
                    icon.setImage(new Image("elvitia/resource/ebooks.png") );
                else {
                    // A null thumbnail or the string "0" leaves the icon from the FXML unchanged.
                    if (propFile.getThumbnail()!=null && !propFile.getThumbnail().equals("0")) {
                        icon.setPreserveRatio(false);
                        icon.setFitWidth(192*Resolution.scaleX);
                        byte[] decodedString = Base64.getDecoder().decode(propFile.getThumbnail());
                        icon.setImage(new Image(new ByteArrayInputStream(decodedString)));
                    }
                }
                file_name.setText(name);
                icon.setOnMouseClicked(event -> {
                    String path = doc_path + File.separator + propFile.getName();
                    File file = new File(path);
                    // The path is canonicalised, and a name that resolves outside doc_path (for
                    // example one containing "..") makes the click do nothing.
                    if (!isInsideFolder(doc_path, file))
                        return;
                    // Once a file has been downloaded it is opened locally; later clicks do not
                    // contact the server again.
                    if (file.exists())
                        FileHelper.openFile(path, false);
                    else {
                        // The wait overlay is shown, and the receiver for the expected byte length
                        // is started before the RF request goes out. Its completion callback
                        // dismisses the overlay on the FX thread.
                        Platform.runLater(() -> Container.controller.showWait());
                        AdminHandler.managerIO.new ReceiveFiles(path, propFile.getLength(), true, () ->
                                Platform.runLater(() -> Container.controller.dismissWait())).start();
                        AdminHandler.managerIO.new SendMessage("RF", propFile.getType(),propFile.getFolder(), propFile.getId(), propFile.getName(), history_id).start();
                    }
                });
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
        if(!hBox.getChildren().isEmpty()){
            file_container.getChildren().add(hBox);
            hBox = new HBox();
            hBox.setSpacing(10);
        }
    }


    /**
     * Remote counterpart of addLocalIDCard. It uses the same replace-the-third-child rule and the
     * same thumbnail and download-on-click logic as addReceivedDocs, applied to id_card_hfile.
     */
    private void addReceivedIDCard(){
        VBox vBox = (VBox) frag_cont.lookup("#file_id");
        // The path is computed when the card is built, so the click handler uses the folder of the
        // file shown at that moment.
        String doc_path = FileHelper.getHistoryFilePath(id_card_hfile.getType(), id_card_hfile.getFolder(), id_card_hfile.getId(), history_id, "");
        if (vBox.getChildren().size()>2)
            vBox.getChildren().remove(2);
        String name = id_card_hfile.getName();
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_upload_file.fxml");
            ImageView icon = (ImageView) vbox.getChildren().get(1);
            Label file_name = (Label) vbox.getChildren().get(2);
            vbox.getChildren().remove(0);
            if (name.endsWith("doc")||name.endsWith("docx"))
                icon.setImage(new Image("elvitia/resource/word.png") );
            else if (name.endsWith("xls")||name.endsWith("xlsx")||name.endsWith("csv"))
                icon.setImage(new Image("elvitia/resource/excel.png") );
            else if (name.endsWith("pdf")||name.endsWith("txt"))
                icon.setImage(new Image("elvitia/resource/ebooks.png") );
            else {
                // As in addReceivedDocs, a missing thumbnail or "0" leaves the default icon in
                // place.
                if (id_card_hfile.getThumbnail()!=null && !id_card_hfile.getThumbnail().equals("0")) {
                    icon.setPreserveRatio(false);
                    icon.setFitWidth(192*Resolution.scaleX);
                    byte[] decodedString = Base64.getDecoder().decode(id_card_hfile.getThumbnail());
                    Image image = new Image(new ByteArrayInputStream(decodedString));
                    icon.setImage(image);
                }
            }
            file_name.setText(name);
            icon.setOnMouseClicked(event -> {
                String path = doc_path + File.separator + id_card_hfile.getName();
                File file = new File(path);
                // Names that resolve outside the history folder are ignored here too.
                if (!isInsideFolder(doc_path, file))
                    return;
                if (file.exists())
                    FileHelper.openFile(path, false);
                else {
                    Platform.runLater(() -> Container.controller.showWait());
                    AdminHandler.managerIO.new ReceiveFiles(path, id_card_hfile.getLength(), true, () ->
                            Platform.runLater(() -> Container.controller.dismissWait())).start();
                    AdminHandler.managerIO.new SendMessage("RF", id_card_hfile.getType(), id_card_hfile.getFolder(), id_card_hfile.getId(), id_card_hfile.getName(), history_id).start();
                }
            });
            vBox.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }


    /**
     * Wires the back button. Leaving clears the cached downloads for this record (non-admin only)
     * and then returns to the previous controller.
     */
    private void findNodes(){
        HBox back_butt = (HBox) parent.lookup("#back_butt");
        back_butt.setOnMouseClicked(event -> {
            if (ProfileHelper.myRole!=1)
                FileHelper.clearCache(item_id, role, history_id);
            Container.controller.backController();
        });
        // Hover swaps the icon and adds the white label style. On exit the label's classes are
        // cleared entirely before the blue style is set, so the white style does not linger.
        back_butt.setOnMouseEntered(event -> {
            ((ImageView)back_butt.getChildren().get(0)).setImage( new Image("elvitia/resource/back_white.png"));
            ((Node)back_butt.getChildren().get(1)).getStyleClass().add("Label-back-white");
        });
        back_butt.setOnMouseExited(event -> {
            ((ImageView)back_butt.getChildren().get(0)).setImage( new Image("elvitia/resource/back_blue.png"));
            ((Node)back_butt.getChildren().get(1)).getStyleClass().clear();
            ((Node)back_butt.getChildren().get(1)).getStyleClass().add("Label-back-blue");
        });
    }

    /**
     * Second step of the remote chain. It installs a handler for the document list and then sends
     * the RH request for that list.
     */
    private void getDocs() {

        // Setting the handler replaces the one installed by getRemoteFiles, so later replies on
        // replySocket arrive here.
        AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
            @Override public void loginStatus(boolean logged, String message, String user_db, String pass_db) { }
            @Override public void sanctionAnswered(String status) {}
            @Override
            public void messageReceived(String type, int id, JSONArray jsonArray) {
                // Each reply entry needs name, length and picture keys; getString and getLong
                // throw if one is missing.
                hashDocFileList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jj = jsonArray.getJSONObject(i);
                    hashDocFileList.add(new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture"),"Document",role, item_id));
                }
                // UI changes are passed to the FX application thread through runLater.
                Platform.runLater(() -> addReceivedDocs());
            }
        });
        AdminHandler.managerIO.new SendMessage("RH", "Document",role, item_id, history_id).start();
    }


    /**
     * First step of the remote chain. It asks for the ID card listing, and the reply handler
     * starts getDocs, so the document request is sent only after the ID card reply has been
     * handled.
     */
    private void getRemoteFiles() {

        AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
            @Override public void loginStatus(boolean logged, String message, String user_db, String pass_db) { }
            @Override public void sanctionAnswered(String status) {}
            @Override
            public void messageReceived(String type, int id, JSONArray jsonArray) {
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject jj = jsonArray.getJSONObject(i);
                    // Each entry overwrites the field. A runLater call reads the field only when
                    // it runs and replaces the card added before it, so one card ends up shown.
                    id_card_hfile = new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture"),"IDCard",role, item_id);
                    Platform.runLater(() -> addReceivedIDCard());
                }
                getDocs();
            }
        });
        AdminHandler.managerIO.new SendMessage("RH", "IDCard",role, item_id, history_id).start();
    }


    /**
     * Builds the person form (form definition 3) two fields per row. It inserts each row at the
     * running index hcount, which places the rows above the layout's own remaining children, then
     * fills the fields from the history row.
     */
    private void getPerson(){
        HBox hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);

        int hcount = 0, idx=0;

        List<QuestionField> fieldList = Forms.getSubjFields(3);
        for (QuestionField field: fieldList) {
            // A row is flushed when a third field arrives, so fields 0 and 1 share the first row
            // and fields 2 and 3 the second.
            if (hBox.getChildren().size()==2){
                frag_cont.getChildren().add(hcount, hBox);
                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960*Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);
            }
            hBox.getChildren().add(processFields(field.getType(), field.getQuestion(), field.getOptions(), field.getHint()));
            // After the 18th field (idx 17) the current row is closed early and a divider
            // inserted, even when that row holds only one field.
            if (idx==17){
                frag_cont.getChildren().add(hcount, hBox);
                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960*Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);

                Line line = new Line();
                line.setStartX(-450);
                line.setEndX(450);
                line.getStyleClass().add("divider");
                frag_cont.getChildren().add(hcount, line);
                hcount++;
                VBox.setMargin(line, new Insets(30,0,0,0));
            }
            idx++;
        }
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;

        // Each later insert at hcount pushes the line below it down. Traced through, the order
        // after the question rows becomes: divider, the two extra text fields, ID card, divider,
        // note, divider.
        addLine(hcount);
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        addLine(hcount);

        hBox.getChildren().add(processFields(1, LangLoader.texts[26], null, null));
        hBox.getChildren().add(processFields(1, LangLoader.texts[9], null, null));
        frag_cont.getChildren().add(hcount, hBox);
        hcount++;
        //Id card
        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        // Type 6 adds the ID card container, which #file_id lookups target later. It registers no
        // EditField, so it takes no result column.
        hBox.getChildren().add(processFields(6, LangLoader.texts[120], null, null));
        frag_cont.getChildren().add(hcount, hBox);

        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        addLine(hcount);

        hcount++;
        frag_cont.getChildren().add(hcount, processFields(4, "", null, "Note"));
        try {
            // Only the first matching row is used. Its columns are read by position against
            // filedList, so a missing row simply leaves every field empty.
            ResultSet rs = DBHandler.select("history",Columns.person_history,List.of(new WhereSQL("id=",history_id)),null,1,null,0,true);
            if (rs.next()) {
                for(int i=1; i<=filedList.size(); i++){
                    EditField field = filedList.get(i-1);
                    switch (field.getType()) {
                        case 1, 2 -> field.getTextField().setText(rs.getString(i));
                        case 3, 5 -> {
                            // Fields built from these option tables are text fields; any other
                            // option is selected by value in its choice box.
                            if (field.getOption().equals("countries")||field.getOption().equals("states")||field.getOption().equals("identifiers"))
                                field.getTextField().setText(rs.getString(i));
                            else
                                field.getChoiceBox().getSelectionModel().select(rs.getString(i));
                        }
                        case 4 -> field.getTextArea().setText(rs.getString(i));
                    }
                }
            }
            rs.close();
        }catch (Exception ex){
            Logger.log(true, ex);
        }
    }

    /**
     * Entity form (form definition 4), built like getPerson. Fields 25 to 30 are skipped, and
     * dividers follow fields 12, 17 and 21.
     */
    private void getEntity(){
        HBox hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);

        int idx=0,hcount=0;

        List<QuestionField> fieldList = Forms.getSubjFields(4);
        for (QuestionField field: fieldList) {
            // Skipped fields create no EditField, so the entity history columns must leave them
            // out to keep positions aligned.
            if (idx>=25 && idx<=30) {
                idx++;
                continue;
            }
            if (hBox.getChildren().size()==2){
                frag_cont.getChildren().add(hcount, hBox);
                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960*Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);
            }
            hBox.getChildren().add(processFields(field.getType(), field.getQuestion(), field.getOptions(), field.getHint()));
            if (idx==12 || idx==17 || idx==21){
                frag_cont.getChildren().add(hcount, hBox);

                hcount++;
                hBox = new HBox();
                hBox.setPrefWidth(960*Resolution.scaleX);
                hBox.setAlignment(Pos.CENTER);

                Line line = new Line();
                line.setStartX(-450);
                line.setEndX(450);
                line.getStyleClass().add("divider");
                frag_cont.getChildren().add(hcount, line);
                hcount++;
                VBox.setMargin(line, new Insets(30,0,0,0));
            }
            idx++;
        }

        frag_cont.getChildren().add(hcount, hBox);
        hcount++;

        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        // With no increment after this line, the extra-fields row lands above it. Traced through,
        // the order after the question rows becomes: extra fields, ID card, divider, note,
        // divider, with no divider before the extra fields.
        addLine(hcount);
        hBox.getChildren().add(processFields(1, LangLoader.texts[26], null, null));
        hBox.getChildren().add(processFields(1, LangLoader.texts[9], null, null));
        frag_cont.getChildren().add(hcount, hBox);

        //Id card
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(processFields(6, LangLoader.texts[120], null, null));
        frag_cont.getChildren().add(hcount, hBox);

        //Note
        hcount++;
        hBox = new HBox();
        hBox.setPrefWidth(960*Resolution.scaleX);
        hBox.setAlignment(Pos.CENTER);
        addLine(hcount);

        hcount++;
        frag_cont.getChildren().add(hcount, processFields(4, "", null, "Note"));

        try {
            // Same positional fill as in getPerson, against the entity history columns.
            ResultSet rs = DBHandler.select("history",Columns.entity_history,List.of(new WhereSQL("id=",history_id)),null,1,null,0,true);
            if (rs.next()) {
                for(int i=1; i<=filedList.size(); i++){

                    EditField field = filedList.get(i-1);
                    switch (field.getType()) {

                        case 1, 2 -> field.getTextField().setText(rs.getString(i));
                        case 3, 5 -> {
                            // Unlike getPerson, this check also covers en_identifiers.
                            if (field.getOption().equals("countries")||field.getOption().equals("states")||field.getOption().equals("identifiers") || field.getOption().equals("en_identifiers"))
                                field.getTextField().setText(rs.getString(i));
                            else
                                field.getChoiceBox().getSelectionModel().select(rs.getString(i));
                        }
                        case 4 -> field.getTextArea().setText(rs.getString(i));
                    }
                }
            }
            rs.close();
        }catch (Exception ex){
            Logger.log(true, ex);
        }
    }

    /**
     * Builds one read-only labelled input for a form field type and records it in filedList. Types
     * 1 and 2 give a text field, and types 3 and 5 a choice box unless the option is a free-text
     * lookup. Type 4 gives a text area and type 6 the ID card box. A load failure, or any other
     * type, returns null.
     */
    private VBox processFields(int type, String question_rs, String options, String hint){

        switch (type){
            case 1,2:
                return makeTextField(question_rs, hint);
            case 3,5:
                // This branch needs a non-null options string; equals is called on it directly.
                if (options.equals("countries")||options.equals("states")||options.equals("identifiers") || options.equals("en_identifiers"))
                    return makeTextField(question_rs, hint);
                else{
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit3.fxml");
                        Label question=(Label) vbox.getChildren().get(0);
                        ChoiceBox choiceBox=(ChoiceBox) vbox.getChildren().get(1);
                        question.setText(question_rs);

                        ObservableList<String> list = FXCollections.observableArrayList(getOptions(options));
                        choiceBox.setItems(list);
                        choiceBox.setDisable(true);

                        // Registered as type 3 whether the field was type 3 or 5, so the fill step
                        // reads it through getChoiceBox.
                        filedList.add(new EditField(3, choiceBox, options));

                        return vbox;
                    } catch (IOException e) {
                        Logger.log(true, e);
                        break;
                    }
                }
            case 4:
                try {
                    VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit4.fxml");
                    Label question=(Label) vbox.getChildren().get(0);
                    TextArea textArea=(TextArea) vbox.getChildren().get(1);
                    question.setText(question_rs);
                    textArea.setPromptText(hint);
                    textArea.setDisable(true);
                    filedList.add(new EditField(4, textArea));
                    return vbox;
                } catch (IOException e) {
                    Logger.log(true, e);
                    break;
                }
            case 6:
                try {
                    VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_idcard.fxml");
                    // The box's second child is removed.
                    vbox.getChildren().remove(1);
                    return vbox;
                } catch (IOException e) {
                    Logger.log(true, e);
                }
        }
        return null;
    }

    /**
     * Every text-field variant is registered as type 1, so the fill step reaches it through the
     * case 1, 2 branch.
     */
    private VBox makeTextField(String question_rs, String hint){
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_edit1.fxml");
            Label question=(Label) vbox.getChildren().get(0);
            TextField textField =(TextField) vbox.getChildren().get(1);
            question.setText(question_rs);
            textField.setPromptText(hint);
            textField.setDisable(true);
            filedList.add(new EditField(1, textField));
            return vbox;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Reads every value of the name column from the given option table. A null or empty table name
     * gives an empty list, and a query failure is logged and returns whatever was read so far.
     */
    private List<String> getOptions(String option_table){
        List<String> names = new ArrayList<>();
        if (option_table==null || option_table.isEmpty())
            return names;
        try (PreparedStatement statement = DBHandler.dbc.prepareStatement("select "+ DBHandler.name_field +" from " + option_table + " where 1");
             ResultSet rs = statement.executeQuery()) {
            while(rs.next())
                names.add(rs.getString(1));

            // A single option gets an empty second entry, so the list always offers more than one
            // choice.
            if (names.size() == 1) //Adding an extra field
                names.add("");
        }catch (Exception ex){
            Logger.log(true, ex);
        }
        return names;
    }

    /**
     * True only when the canonical target lies strictly inside the canonical folder. With folder
     * /h/doc, "/h/doc/a.pdf" passes, while "/h/doc/../x" (resolving to /h/x) and "/h/doc" itself
     * fail.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            java.nio.file.Path base = new File(folder).getCanonicalFile().toPath();
            java.nio.file.Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            Logger.log(true, e);
            return false;
        }
    }

    /**
     * Inserts a divider at the given index without moving hcount. Unlike the inline dividers, it
     * also gets a 30-pixel bottom margin.
     */
    private void addLine(int hcount){
        Line line = new Line();
        line.setStartX(-450);
        line.setEndX(450);
        line.getStyleClass().add("divider");
        frag_cont.getChildren().add(hcount, line);
        VBox.setMargin(line, new Insets(30,0,30,0));
    }
}
