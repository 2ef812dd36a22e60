/*
 * Builds and runs a multi-page JavaFX screen for entering a report. It has a head page for
 * choosing one of four form types, one scrollable page per form part, and a final page for
 * uploading documents. Pages sit at the same index in frag_cont (content) and menu_cont (side
 * menu), while pageFormList holds the page models one slot lower, because slot 0 of both
 * containers is the head page. setForm_type resets this state and builds the pages through
 * getReportPages, getFields and makeFieldUIV2; donePrepareNew then fills saved or copied answers
 * and lists stored documents. Choice boxes reveal, hide or insert pages through makeChoicePager
 * and showHidePage, and the save button passes all of this state to SubmitReportsV2.
 */
package elvitia.controllers;

import elvitia.handlers.MessageHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import elvitia.lang.AutoCompleteTF;
import elvitia.lang.LangLoader;
import elvitia.lang.MyLabel;
import elvitia.model.PageForm;
import elvitia.model.PropFile;
import elvitia.model.QuestionField;
import elvitia.model.Report;
import elvitia.model.Subject;
import elvitia.model.WhereSQL;
import elvitia.report_utilities.Forms;
import elvitia.report_utilities.SubmitReportsV2;
import elvitia.statics.AdminHandler;
import elvitia.statics.Container;
import elvitia.statics.Currencies;
import elvitia.statics.DBHandler;
import elvitia.statics.FileHelper;
import elvitia.statics.Logger;
import elvitia.statics.ProfileHelper;
import elvitia.statics.Resolution;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The constructor loads the layout with this instance passed in and keeps the returned node in
 * parent; every control used afterwards is found by lookup on that node.
 */
public class AddReportCr extends HBox {
    Parent parent;
    /**
     * Stack of page panes: index 0 is the head page, indexes 1 to pageFormList.size() are form
     * pages, and the last child is the upload page. changeActivePage keeps exactly one of the two
     * pages it touches visible.
     */
    StackPane frag_cont;
    /**
     * Menu entries that mirror frag_cont index for index. The active entry is drawn at opacity 1
     * and the rest at 0.5, and a click on an entry opens the page at that entry's current
     * position.
     */
    VBox menu_cont;
    /**
     * Index of the active page in frag_cont and menu_cont, not in pageFormList. The model of the
     * active form page is therefore pageFormList.get(current_page - 1), as used in
     * makeAutoCompleteV2.
     */
    int current_page = 0;
    /**
     * Page models in display order. Entry i belongs to container index i + 1, and getFields and
     * showHidePage insert into all three lists at matching positions.
     */
    List<PageForm> pageFormList;
    /**
     * Every subject loaded or picked for this report. Question fields and subject cards refer to
     * entries by position, and the selected flag marks which entries are in use; setForm_type
     * replaces the list.
     */
    List<Subject> subjectList;
    /**
     * report_id 0 means a new report. A positive id makes getReportPages read the saved pages and
     * donePrepareNew read saved answers and stored documents.
     */
    int report_id = 0, report_version, form_type;
    /**
     * Raised while saved or copied answers are written into controls. showHidePage returns at once
     * while it is true, so selections made during loading do not add or hide pages.
     */
    boolean edit_mode, loading_answers;
    /**
     * Files newly picked from disk for upload. The list is created on first use in selectFile, and
     * removing a tile drops the file from the list.
     */
    List<File> docList;
    /**
     * Documents already stored for the report, from the local folder or a server reply. Removing a
     * tile only flags an entry as deleted; the list, flags included, goes to SubmitReportsV2.
     */
    List<PropFile> hashDocFileList;
    /**
     * Rows of file tiles on the upload page. Both addDocs and createFileList start a new HBox row
     * once the last row holds four tiles.
     */
    VBox file_container;
    /**
     * Client, beneficiary and behalf ids of the report being edited, passed unchanged to
     * SubmitReportsV2; prepareEdit turns nulls into empty strings.
     */
    String old_client_id = "", old_benef_id = "", old_behalf_id = "";
    /**
     * Both are set from the report's status text in prepareEdit, and the save handler checks them
     * before submitting.
     */
    boolean finalized, fin_submitted;
    CheckBox lctr_copy;
    /**
     * Set in prepareEdit from the report's linked value. When true, setForm_type does not make
     * lctr_copy visible for form type 2.
     */
    boolean linked;

    /**
     * If the layout fails to load, the error is logged and findNodes is skipped. parent and every
     * looked-up node then stay null.
     */
    public AddReportCr() {
        try {
            parent = Resolution.uiLoader.loadFXML("elvitia/utility/view_norm/controller_add_report.fxml", this);
        } catch (IOException e) {
            Logger.log(true, e);
            return;
        }
        findNodes();
    }

    /**
     * Adds a clickable header above a fold group of fields, labelled with the first grouped
     * field's label. The arrow's user data holds the state as the text "0" or "1". Each click
     * flips it, turns the arrow to 180 or 0 degrees and calls foldFields to show or hide the
     * group. The header stores the group number as its own user data, but foldFields ignores it
     * because it only inspects VBox children.
     */
    private void addFold(VBox field_cont, QuestionField field) {
        try {
            HBox hbox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_collapse.fxml");
            ImageView fold = (ImageView) hbox.getChildren().get(0);
            hbox.setOnMouseClicked(event -> {
                if (fold.getUserData().equals("0")) {
                    fold.setUserData("1");
                    foldFields(hbox, field_cont, true, field.getCollapse());
                    fold.setRotate(180);
                } else {
                    fold.setUserData("0");
                    foldFields(hbox, field_cont, false, field.getCollapse());
                    fold.setRotate(0);
                }
            });
            Label label = (Label) hbox.getChildren().get(1);
            label.setText(field.getLabel());
            // Puts 20 pixels of space above the header to separate it from the fields before it.
            VBox.setMargin(hbox, new Insets(20, 0, 0, 0));
            hbox.setUserData(field.getCollapse());
            field_cont.getChildren().add(hbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Builds tiles for the documents in hashDocFileList after a one-second timer delay. The
     * storage path is resolved on the timer thread, and the tiles are built inside
     * Platform.runLater because scene graph changes belong on the FX thread. isLocal decides
     * whether a click opens the file from disk directly or first fetches it from the server.
     */
    private void addDocs(boolean isLocal) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // The last argument is the negation of isLocal. The path computed here is captured
                // by every tile's click handler, which appends the file name to it.
                String doc_path = FileHelper.getFilePath("Document", "Report", report_id, "", !isLocal);
                Platform.runLater(() -> {
                    HBox hBox;
                    for (PropFile propFile : hashDocFileList) {
                        // Reuses the last row while it has fewer than four tiles and otherwise
                        // starts a new row. For six documents and an empty container, the first
                        // row gets four tiles and a second row gets two.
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

                            // The lambda needs an effectively final copy of the row, because hBox
                            // is reassigned on each pass of the loop.
                            HBox finalHBox = hBox;
                            // Removing a stored document only hides its tile and marks the
                            // PropFile deleted; the entry stays in hashDocFileList. consume stops
                            // the click from also reaching the tile's open handler.
                            remove.setOnMouseClicked(event -> {
                                finalHBox.getChildren().remove(vbox);
                                propFile.setDeleted(true);
                                event.consume();
                            });
                            remove.setOnMouseEntered(event -> remove.setImage(new Image("elvitia/resource/remove.png")));
                            remove.setOnMouseExited(event -> remove.setImage(new Image("elvitia/resource/remove_unselected.png")));

                            // The icon is chosen from the end of the name: Word, spreadsheet, or
                            // pdf and txt icons. Any other name gets a thumbnail of the file at
                            // 192 pixels times the horizontal scale, or the generic document icon
                            // when no thumbnail can be made.
                            if (name.endsWith("doc") || name.endsWith("docx")) {
                                icon.setImage(new Image("elvitia/resource/word.png"));
                            } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                                icon.setImage(new Image("elvitia/resource/excel.png"));
                            } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                                icon.setImage(new Image("elvitia/resource/ebooks.png"));
                            } else {
                                Image img = FileHelper.loadThumbnail(propFile.getPath());
                                icon.setPreserveRatio(false);
                                icon.setFitWidth(192 * Resolution.scaleX);
                                if (img != null) {
                                    icon.setImage(img);
                                } else {
                                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                                }
                            }
                            file_name.setText(name);

                            vbox.setOnMouseClicked(event -> {
                                String path = doc_path + File.separator + propFile.getName();
                                // Local documents open straight from the resolved path. Remote
                                // ones open from disk only if a copy is already there.
                                if (isLocal) {
                                    FileHelper.openFile(path, false);
                                } else {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        FileHelper.openFile(path, false);
                                    } else {
                                        // When no copy exists, the wait overlay is shown, a
                                        // receiver for the file's byte length is started, and then
                                        // the "RF" request naming this report and file is sent.
                                        // The receiver is started before the request goes out.
                                        Container.controller.showWait();
                                        AdminHandler.managerIO.new ReceiveFiles(path, propFile.getLength(), true).start();
                                        AdminHandler.managerIO.new SendMessage("RF", "Document", "Report", report_id, propFile.getName()).start();
                                    }
                                }
                            });
                            hBox.getChildren().add(vbox);
                        } catch (IOException e) {
                            Logger.log(true, e);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Appends the upload page as the last child of frag_cont and its entry as the last child of
     * menu_cont. Once all form pages exist, its index is pageFormList.size() + 1, which
     * prepareEdit relies on. If the page layout cannot load, nothing is added and nothing is
     * logged.
     */
    private void addUploadPage() {
        ScrollPane scrollPane;
        try {
            scrollPane = Resolution.uiLoader.loadScroll("view/item_report_parent.fxml");
        } catch (IOException e) {
            return;
        }
        VBox field_cont = (VBox) scrollPane.getContent();
        // The content is 15 pixels narrower than the stack, which leaves room for the scroll bar
        // inside the pane.
        field_cont.setPrefWidth(frag_cont.getPrefWidth() - 15);
        scrollPane.setPrefWidth(frag_cont.getPrefWidth());
        frag_cont.getChildren().add(scrollPane);
        scrollPane.setVisible(false);
        // Wheel scrolling is scaled by 0.003 of the event delta. A delta of 40 moves vvalue by
        // 0.12, with the default range of 0 to 1.
        field_cont.setOnScroll(scrollEvent -> {
            double deltaY = scrollEvent.getDeltaY() * 0.003;
            scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
        });

        field_cont.getChildren().clear();
        try {
            HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_title.fxml");
            Label titleTV = (Label) hBox.lookup("#sec_title");
            hBox.setOpacity(0.5);
            titleTV.setText(LangLoader.texts[58]);
            // The target index is read from the entry's position in menu_cont at click time, so it
            // stays correct after form pages are inserted before it.
            hBox.setOnMouseClicked(event -> changeActivePage(current_page, menu_cont.getChildren().indexOf(hBox)));
            menu_cont.getChildren().add(hBox);
        } catch (IOException e) {
            Logger.log(true, e);
        }

        try {
            VBox vBox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/stage_upload_file.fxml");
            // The upload layout provides the tile container, the add button that opens selectFile
            // and a loading indicator.
            file_container = (VBox) vBox.lookup("#file_container");

            Button add_doc = (Button) vBox.lookup("#simp_doc");
            add_doc.setOnMouseClicked(mouseEvent -> selectFile());

            field_cont.getChildren().add(vBox);
            // Hides the loading indicator after three seconds. The change goes through
            // Platform.runLater because the timer runs on its own thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> vBox.lookup("#file_loader").setVisible(false));
                }
            }, 3000);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Hides page oldv and shows page newv in frag_cont, and dims and highlights the matching menu
     * entries. Both indexes must exist in both containers. Passing the same index twice, as
     * setForm_type does with 0, simply shows that page.
     */
    private void changeActivePage(int oldv, int newv) {
        frag_cont.getChildren().get(oldv).setVisible(false);
        frag_cont.getChildren().get(newv).setVisible(true);

        menu_cont.getChildren().get(oldv).setOpacity(0.5);
        menu_cont.getChildren().get(newv).setOpacity(1);
        current_page = newv;
    }

    /**
     * Rebuilds the fields of page pg from a question-id list chosen by id, keeping the page's
     * first question. The first two children of field_cont stay; all later children are removed
     * and rebuilt by makeFieldUIV2. For a saved report, a virtual thread then reads one answer per
     * rebuilt question and writes it into the control on the FX thread.
     */
    private void changeDisposeFields3(VBox field_cont, String id, PageForm pg) {
        int idx = pageFormList.indexOf(pg);
        try {
            List<QuestionField> questionFieldList = new ArrayList<>();
            questionFieldList.add(pageFormList.get(idx).getQuestionFieldList().get(0));
            if (field_cont.getChildren().size() > 2) {
                field_cont.getChildren().subList(2, field_cont.getChildren().size()).clear();
            }
            String columns = "";
            // Each id value picks a fixed list of form question ids for the IN clause. Values not
            // listed use the default list.
            switch (id) {
                case "1":
                    columns = "539,555,540,541,542,543,544,551,864";
                    break;
                case "6":
                case "9":
                case "11":
                case "20":
                case "24":
                    columns = "539,540,541,542,543,544,551,864";
                    break;
                case "5":
                case "14":
                    columns = "539,555,540,541,542,543,544,545,546,547,548,549,550,551,864";
                    break;
                default:
                    columns = "539,540,541,542,543,544,545,546,547,548,549,550,551,864";
            }
            // Only rows with order above 1 are read, in order, because the first question is
            // carried over from the existing list.
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select * from " + DBHandler.forms + " where id in (" + columns + ") and `order` > 1 order by `order`");
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                QuestionField rfield = new QuestionField(rs.getInt("id"), rs.getString("question"), rs.getString("hint"),
                        rs.getString("options"), rs.getString("label"), rs.getInt("formpart_id"),
                        rs.getInt("mandatory"), rs.getInt("type"), rs.getInt("fintrac"));
                rfield.setMax_char(rs.getInt("max_char"));
                rfield.setCollapse(rs.getInt("collapse"));
                questionFieldList.add(rfield);
            }

            pageFormList.get(idx).setQuestionFieldList(questionFieldList);
            makeFieldUIV2(questionFieldList, field_cont, pg);
            if (report_id > 0) {
                Thread.startVirtualThread(() -> {
                    PageForm pageForm = pageFormList.get(idx);
                    // Starts at 1 so the carried-over first question keeps its current value.
                    for (int j = 1; j < pageForm.getQuestionFieldList().size(); j++) {
                        QuestionField questionField = pageForm.getQuestionFieldList().get(j);
                        try {
                            // Reads at most one non-empty answer for this question on this page.
                            PreparedStatement statement2 = DBHandler.dbc.prepareStatement("select `answer`from answers where form_id=? and page_id=? and `answer`!='' limit 1");
                            statement2.setInt(1, questionField.getForm_id());
                            statement2.setInt(2, pageForm.getPage_id());
                            ResultSet rs2 = statement2.executeQuery();
                            if (rs2.next()) {
                                String answer = rs2.getString("answer");
                                if (answer != null && !answer.isEmpty()) {
                                    Platform.runLater(() -> {
                                        // Types 10 and above are subject fields whose answer is a
                                        // comma-separated id list. The number of ids caps how many
                                        // subject rows are read for the page, and each row read
                                        // becomes a new subjectList entry and card.
                                        if (questionField.getType() >= 10) {
                                            String[] IDS = answer.split(",");
                                            try {
                                                List<String> column = List.of("id", "`name`", "form_part", "item_id");
                                                List<WhereSQL> wheres = List.of(new WhereSQL("page_id=", Integer.valueOf(pageForm.getPage_id())));
                                                ResultSet rs3 = DBHandler.select("subjs", column, wheres, null, IDS.length, null, 0, true);
                                                while (rs3.next()) {
                                                    VBox parent = questionField.getSubj_parent();
                                                    Subject subject = new Subject(rs3.getString("name"), rs3.getInt("form_part"), rs3.getInt("id"));
                                                    subject.setItem_id(rs3.getInt("item_id"));
                                                    subjectList.add(subject);
                                                    makeSubjUI(parent, subjectList.size() - 1, questionField.getType());
                                                    if (questionField.getSubject() != null)
                                                        questionField.getSubject().setSelected(false);
                                                    questionField.setSubject(subject);
                                                }
                                                rs3.close();
                                            } catch (Exception e) {
                                                Logger.log(true, e);
                                            }
                                        } else {
                                            // Other types write the answer into the control built
                                            // for them. A choice box selects the item equal to the
                                            // answer text.
                                            switch (questionField.getType()) {
                                                case 1 -> questionField.getTextField().setText(answer);
                                                case 2 -> questionField.getAutoTextField().setText(answer);
                                                case 3, 5 -> {
                                                    if (questionField.getAutoTextField() != null) {
                                                        questionField.getAutoTextField().setText(answer);
                                                    } else {
                                                        questionField.getChoiceBox().getSelectionModel().select(answer);
                                                    }
                                                }
                                                case 4 -> questionField.getTextArea().setText(answer);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(true, e);
                        }
                    }
                });
            }

        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Empties every control on the page at container index page_number, which is pageFormList
     * index page_number - 1. Index 0 (the head page) and any index beyond the last form page (the
     * upload page) are ignored.
     */
    private void clearForm(int page_number) {
        if (page_number == 0 || page_number > pageFormList.size()) return;
        List<QuestionField> questionFieldList = pageFormList.get(page_number - 1).getQuestionFieldList();
        for (QuestionField questionField : questionFieldList) {
            switch (questionField.getType()) {
                case 1 -> questionField.getTextField().setText("");
                case 2 -> questionField.getAutoTextField().setText("");
                case 3, 5 -> {
                    if (questionField.getAutoTextField() != null) {
                        questionField.getAutoTextField().setText("");
                    } else {
                        questionField.getChoiceBox().getSelectionModel().clearSelection();
                    }
                }
                case 4 -> questionField.getTextArea().setText("");
                case 6 -> {
                    // Child 0 of the checkbox group is its question label, so the checkbox rows
                    // start at index 1.
                    for (int j = 1; j < questionField.getSelect_field6().getChildren().size(); j++) {
                        HBox hBox = (HBox) questionField.getSelect_field6().getChildren().get(j);
                        for (Node nodeh : hBox.getChildren()) {
                            CheckBox checkBox = (CheckBox) nodeh;
                            checkBox.setSelected(false);
                        }
                    }
                }
                // Subject fields remove their card and mark the linked subject unselected. The
                // field still refers to that subject afterwards.
                case 10, 11, 12, 13, 14, 15, 16, 17 -> {
                    if (questionField.getSubject() != null) {
                        questionField.getSubject().setSelected(false);
                        questionField.getSubj_parent().getChildren().clear();
                    }
                }
            }
        }
    }

    /**
     * Adds tiles for docList entries from index previous onward, with the same four-per-row layout
     * as addDocs. Here a removed tile's file is dropped from docList, whereas stored documents are
     * only flagged. Clicking a tile opens the picked file from its own path.
     */
    private void createFileList(int previous) {
        HBox hBox;
        for (int i = previous; i < docList.size(); i++) {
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
                remove.setOnMouseClicked(event -> {
                    finalHBox.getChildren().remove(vbox);
                    docList.remove(file);
                    event.consume();
                });
                remove.setOnMouseEntered(event -> remove.setImage(new Image("elvitia/resource/remove.png")));
                remove.setOnMouseExited(event -> remove.setImage(new Image("elvitia/resource/remove_unselected.png")));

                if (name.endsWith("doc") || name.endsWith("docx")) {
                    icon.setImage(new Image("elvitia/resource/word.png"));
                } else if (name.endsWith("xls") || name.endsWith("xlsx") || name.endsWith("csv")) {
                    icon.setImage(new Image("elvitia/resource/excel.png"));
                } else if (name.endsWith("pdf") || name.endsWith("txt")) {
                    icon.setImage(new Image("elvitia/resource/ebooks.png"));
                } else {
                    icon.setPreserveRatio(true);
                    icon.setFitWidth(192 * Resolution.scaleX);
                    Image img = FileHelper.loadThumbnail(file.getPath());
                    if (img != null) {
                        icon.setImage(img);
                    } else {
                        icon.setImage(new Image("elvitia/resource/ebooks.png"));
                    }
                }
                file_name.setText(name);
                vbox.setOnMouseClicked(event -> FileHelper.openFile(file.getPath(), false));
                hBox.getChildren().add(vbox);
            } catch (IOException e) {
                Logger.log(true, e);
            }
        }
    }

    /**
     * Finds the page stack, the menu and the lctr_copy box, then wires arrow-key paging, saving
     * and clearing. The constructor calls it once, after the layout has loaded.
     */
    private void findNodes() {
        frag_cont = (StackPane) parent.lookup("#frag_cont");
        menu_cont = (VBox) ((ScrollPane) parent.lookup("#menu_cont")).getContent();
        lctr_copy = (CheckBox) parent.lookup("#lctr_copy");
        parent.setFocusTraversable(true);
        // An event filter runs in the capture phase, so arrow keys reach this code before focused
        // child controls handle them. DOWN moves forward only while current_page is below
        // pageFormList.size() - 1, and UP moves back only above the head page.
        parent.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.DOWN && pageFormList != null && current_page < pageFormList.size() - 1) {
                nextPage();
            }
            if (event.getCode() == KeyCode.UP && current_page > 0) {
                previousPage();
            }
        });
        parent.lookup("#save_form").setOnMouseClicked(event -> {
            // Saving is refused for a finalized report unless myRole is 1, and for a submitted
            // report in every role; each case shows its own message.
            if (finalized && ProfileHelper.myRole != 1) {
                Container.controller.showSnack(LangLoader.texts[619]);
                return;
            }
            if (fin_submitted) {
                Container.controller.showSnack(LangLoader.texts[620]);
                return;
            }
            // The submitter receives the page models, subjects, both file lists, the old ids and
            // the lctr_copy state. form_type picks the submit method, and types outside 1 to 4
            // save nothing.
            SubmitReportsV2 submit2 = new SubmitReportsV2(pageFormList, report_id, report_version, form_type,
                    old_client_id, old_benef_id, old_behalf_id, subjectList, docList, hashDocFileList,
                    lctr_copy.isSelected());
            switch (form_type) {
                case 1, 2 -> submit2.submitFormEFT2();
                case 3 -> submit2.submitFormLCTR2();
                case 4 -> submit2.submitFormSTR2();
            }
        });
        // Clears the page shown at the moment; clearForm ignores the head and upload pages.
        parent.lookup("#filed_clear").setOnMouseClicked(event -> clearForm(current_page));
    }

    /**
     * Shows or hides the run of VBox fields after header hbox whose user data equals group.
     * Children that are not VBoxes, such as other fold headers, are skipped. The scan stops at the
     * first VBox with no user data or another group. Example: for children [header 1, f1(1),
     * f2(1), header 2, g1(2)] and group 1, f1 and f2 change, header 2 is skipped, and g1 ends the
     * scan. Hidden fields are also disabled and get preferred height 0; shown ones return to -1,
     * the computed size.
     */
    private void foldFields(HBox hbox, VBox field_cont, boolean show, int group) {
        int size = field_cont.getChildren().size();
        int idx = field_cont.getChildren().indexOf(hbox);
        for (int i = idx + 1; i < size; i++) {
            if (field_cont.getChildren().get(i) instanceof VBox) {
                Node node = field_cont.getChildren().get(i);
                if (node.getUserData() == null || Integer.parseInt(node.getUserData().toString()) != group) return;
                node.setVisible(show);
                node.setDisable(!show);
                ((VBox) node).setPrefHeight(show ? -1 : 0);
            }
        }
    }

    /**
     * Builds the page at container position number for form part form_part. It inserts a scroll
     * pane into frag_cont and a menu entry into menu_cont at number, and a PageForm into
     * pageFormList at number - 1. page_id ties the page to saved answers, and 0 marks a page with
     * none. When isVisible is false, the menu entry starts hidden with zero height until
     * showHidePage reveals it.
     */
    private void getFields(int form_part, int number, int page_id, boolean isVisible) {
        ScrollPane scrollPane;
        try {
            scrollPane = Resolution.uiLoader.loadScroll("view/item_report_parent.fxml");
        } catch (IOException e) {
            return;
        }
        VBox field_cont = (VBox) scrollPane.getContent();
        // The page is 60 pixels narrower than the stack and its content 65, leaving 5 pixels for
        // the scroll bar.
        scrollPane.setPrefWidth(frag_cont.getPrefWidth() - 60);
        field_cont.setPrefWidth(frag_cont.getPrefWidth() - 65);
        // Inserting at number requires number to be no greater than the current child count, so
        // pages must be built in increasing position order.
        frag_cont.getChildren().add(number, scrollPane);
        // Only the first page added after the head page stays visible; later pages start hidden
        // until changeActivePage shows them.
        if (frag_cont.getChildren().size() > 2) scrollPane.setVisible(false);
        // Same wheel scaling as on the upload page: the delta times 0.003 is subtracted from
        // vvalue.
        field_cont.setOnScroll(scrollEvent -> {
            double deltaY = scrollEvent.getDeltaY() * 0.003;
            scrollPane.setVvalue(scrollPane.getVvalue() - deltaY);
        });
        try {
            // The page title from Forms goes at the top of the content and also labels the menu
            // entry.
            String name = Forms.getH1Title(form_part);
            MyLabel title = new MyLabel();
            title.getStyleClass().add("LabelTitle");
            title.setText(name);
            field_cont.getChildren().add(0, title);
            try {
                HBox hBox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_title.fxml");
                Label titleTV = (Label) hBox.lookup("#sec_title");
                hBox.setOpacity(0.5);
                titleTV.setText(name);
                // The click target comes from the entry's position at click time, which stays
                // correct after later insertions.
                hBox.setOnMouseClicked(event -> changeActivePage(current_page, menu_cont.getChildren().indexOf(hBox)));
                hBox.setVisible(isVisible);
                if (!isVisible) hBox.setPrefHeight(0);
                // Appends when number is past the end of the menu and otherwise inserts, keeping
                // the menu in step with frag_cont.
                if (number >= menu_cont.getChildren().size()) {
                    menu_cont.getChildren().add(hBox);
                } else {
                    menu_cont.getChildren().add(number, hBox);
                }
            } catch (IOException e) {
                Logger.log(true, e);
            }
        } catch (Exception e) {
            Logger.log(true, e);
        }
        // Field definitions come from Forms first. If it returns none for this type and part, they
        // are fetched into the same list, with form type 2 requesting type 1's definitions, and
        // the page is registered through Forms.addForm.
        List<QuestionField> questionFieldList = Forms.getFormFields(form_type, form_part);
        PageForm pageForm;
        if (!questionFieldList.isEmpty()) {
            pageForm = new PageForm(questionFieldList, form_part, page_id, isVisible);
        } else {
            pageForm = new PageForm(questionFieldList, form_part, page_id, isVisible);
            Forms.fetchFormReports(questionFieldList, form_type == 2 ? 1 : form_type, form_part, report_version);
            Forms.addForm(form_type, pageForm);
        }
        // pageFormList is one slot behind the containers, so position number maps to list index
        // number - 1; past the end, the page is appended.
        if (number - 1 >= pageFormList.size()) {
            pageFormList.add(pageForm);
        } else {
            pageFormList.add(number - 1, pageForm);
        }
        makeFieldUIV2(questionFieldList, field_cont, pageForm);
    }

    /**
     * Short form name used in menu titles. 1, 2 and 3 have their own names, and every other value
     * maps to STR.
     */
    private String getFormName(int form_type) {
        String s = switch (form_type) {
            case 1 -> "EFTI";
            case 2 -> "EFTO";
            case 3 -> "LCTR";
            default -> "STR";
        };
        return s;
    }

    /**
     * A null or empty table name gives an empty list without asking Forms, so the choice box gets
     * no items.
     */
    private List<String> getOptions(String option_table) {
        if (option_table == null || option_table.isEmpty()) return new ArrayList<>();
        return Forms.getOptions(option_table);
    }

    /**
     * Display text for a subject's form part, used by makeSubjUI when the subject has none. Values
     * 1 to 9 have their own text; 10 and any other value give the entity basic text.
     */
    private String getSubjType(int type) {
        String s = switch (type) {
            case 1 -> "Person Name";
            case 2 -> "Entity Name";
            case 3 -> "Person Details";
            case 4 -> "Entity Details";
            case 5 -> "Person and employer Details";
            case 6 -> "Entity and beneficial ownership details";
            case 7 -> "Person name and address";
            case 8 -> "Entity name and address";
            case 9 -> "Person basic details";
            default -> "Entity basic details";
        };
        return s;
    }

    /**
     * Option tables named here are built as auto-complete text fields instead of choice boxes.
     * makeFieldUIV2 checks this for question types 3 and 5.
     */
    private boolean isAutoTXT(String option) {
        return "countries".equals(option) || "currencies".equals(option) || "states".equals(option) || "timezones".equals(option)
                || "transactionmethods".equals(option) || "relationships".equals(option) || "virtualcurrencies".equals(option)
                || "relationships_eftr".equals(option) || "identifiers".equals(option) || "dispositions2".equals(option)
                || "accounttypes".equals(option) || "dev_type".equals(option);
    }

    /**
     * Builds one control per question in list order, adds it to field_cont and stores it on its
     * QuestionField, through which answers are later read and written. The type picks the layout:
     * 1 text field, 2 auto-complete, 3 and 5 choice box or auto-complete, 4 text area, 6 checkbox
     * group, and any other type a subject picker. collapse carries the fold group of the previous
     * question. A rise adds a fold header, and a control built while collapse is non-zero starts
     * hidden with zero height and the group number as user data for foldFields; type 6 checkbox
     * groups are built without this.
     */
    private void makeFieldUIV2(List<QuestionField> questionFieldList, VBox field_cont, PageForm pageForm) {
        int collapse = 0;
        for (int j = 0; j < questionFieldList.size(); j++) {
            QuestionField field = questionFieldList.get(j);
            // For collapse values 0, 1, 1, 2, 0, headers go before the second and fourth questions
            // only. A fall, including the drop back to 0, adds no header.
            if (collapse != field.getCollapse()) {
                if (collapse < field.getCollapse()) {
                    addFold(field_cont, field);
                }
                collapse = field.getCollapse();
            }
            switch (field.getType()) {
                case 1 -> {
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field1.fxml");
                        Label label = (Label) vbox.getChildren().get(0);
                        HBox hBox = (HBox) vbox.getChildren().get(1);
                        Label question = (Label) hBox.getChildren().get(1);
                        // The first child of the question row is the mandatory marker, which is
                        // removed for optional questions. The question label was read at index 1
                        // before the removal, so it is still the right node.
                        if (field.getMandatory() != 1) hBox.getChildren().remove(0);
                        TextField textField = (TextField) vbox.getChildren().get(2);
                        question.setText(field.getQuestion());
                        textField.setPromptText(field.getHint());
                        // The hint drives the behaviour. A hint starting "It Will Fill" disables
                        // the field, and for enabled fields the hint's format picks the validator
                        // and any helper that fills the field on click.
                        if (field.getHint() != null && field.getHint().startsWith("It Will Fill")) {
                            textField.setDisable(true);
                        }
                        if (!textField.isDisable() && field.getHint() != null) {
                            // This exact hint gets the date-time handling of checkPatternTimezone,
                            // which also needs the question's position j.
                            if (field.getHint().equals("YYYY-MM-DDTHH:mm:ssZ")) {
                                checkPatternTimezone(textField, field.getForm_id(), questionFieldList, j);
                            } else if (field.getHint().startsWith("X,")) {
                                Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                                if (field.getForm_id() == 541) {
                                    calculateCADCA(3, questionFieldList, textField);
                                } else if (field.getForm_id() == 904) {
                                    calculateCADSA(questionFieldList, textField);
                                } else if (field.getForm_id() == 827) {
                                    calculateCADCA(2, questionFieldList, textField);
                                } else if (field.getForm_id() == 902) {
                                    calculateCADSA(questionFieldList, textField);
                                }
                            } else if (field.getHint().startsWith("X.")) {
                                Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                                switch (field.getForm_id()) {
                                    case 542 -> {
                                        checkRate(3, 1, questionFieldList, textField);
                                    }
                                    case 666 -> {
                                        calculateRateCADSA(5, questionFieldList, textField);
                                    }
                                    case 714 -> {
                                        checkRate(2, 3, questionFieldList, textField);
                                    }
                                    case 770 -> {
                                        calculateRateCADSA(1, questionFieldList, textField);
                                    }
                                    case 826 -> {
                                        checkRate(2, 1, questionFieldList, textField);
                                    }
                                    case 900 -> {
                                        calculateRateCADSA(1, questionFieldList, textField);
                                    }
                                }
                            } else {
                                Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                            }
                        }

                        // The label is dropped when the question has none or belongs to a fold
                        // group. addFold already shows the label of a group's first question in
                        // its header.
                        if (field.getLabel() == null || field.getCollapse() != 0) {
                            vbox.getChildren().remove(0);
                        } else {
                            label.setText(field.getLabel());
                        }
                        if (collapse != 0) {
                            vbox.setPrefHeight(0);
                            vbox.setVisible(false);
                            vbox.setUserData(collapse);
                        }
                        field.setTextField(textField);
                        field_cont.getChildren().add(vbox);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
                case 2 -> {
                    field_cont.getChildren().add(makeAutoCompleteV2(field, j, collapse));
                }
                case 3, 5 -> {
                    // Option tables named by isAutoTXT become auto-complete fields. When the field
                    // already has one, nothing is added, and break skips building the choice box.
                    if (isAutoTXT(field.getOptions())) {
                        if (field.getAutoTextField() == null) {
                            field_cont.getChildren().add(makeAutoCompleteV2(field, j, collapse));
                        }
                        break;
                    }
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field3.fxml");
                        Label label = (Label) vbox.getChildren().get(0);
                        HBox hBox = (HBox) vbox.getChildren().get(1);
                        Label question = (Label) hBox.getChildren().get(1);
                        if (field.getMandatory() != 1) hBox.getChildren().remove(0);
                        ChoiceBox choiceBox = (ChoiceBox) vbox.getChildren().get(2);
                        question.setText(field.getQuestion());

                        // Items come from the question's option table; an empty table name gives
                        // an empty box.
                        ObservableList<String> list = FXCollections.observableArrayList(getOptions(field.getOptions()));
                        choiceBox.setItems(list);
                        if (field.getLabel() == null) {
                            vbox.getChildren().remove(0);
                        } else {
                            label.setText(field.getLabel());
                        }
                        if (collapse != 0) {
                            vbox.setPrefHeight(0);
                            vbox.setVisible(false);
                            vbox.setUserData(collapse);
                        }
                        field.setChoiceBox(choiceBox);
                        field_cont.getChildren().add(vbox);
                        // Mandatory "indicators" boxes start on "No" when the UI language is "en"
                        // and on "Non" otherwise.
                        if (field.getOptions().equals("indicators") && field.getMandatory() == 1) {
                            choiceBox.getSelectionModel().select(LangLoader.lang.equals("en") ? "No" : "Non");
                        }
                        // The page listeners are attached after that default selection, so the
                        // default does not run showHidePage.
                        makeChoicePager(choiceBox, field.getForm_id(), pageForm);
                        // These two ids are fixed on the "It Will Fill Automatically" item and
                        // disabled.
                        if (field.getForm_id() == 485 || field.getForm_id() == 749) {
                            choiceBox.getSelectionModel().select("It Will Fill Automatically");
                            choiceBox.setDisable(true);
                        }
                        // For form types 1 and 2, id 748 is fixed to option index 1 for type 1 or
                        // 0 for type 2, then disabled.
                        if ((form_type == 1 || form_type == 2) && field.getForm_id() == 748) {
                            if (form_type == 1) choiceBox.getSelectionModel().select(1);
                            else choiceBox.getSelectionModel().select(0);
                            choiceBox.setDisable(true);
                        }
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
                case 4 -> {
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field4.fxml");
                        Label label = (Label) vbox.getChildren().get(0);
                        HBox hBox = (HBox) vbox.getChildren().get(1);
                        Label question = (Label) hBox.getChildren().get(1);
                        if (field.getMandatory() != 1) hBox.getChildren().remove(0);
                        TextArea textArea = (TextArea) vbox.getChildren().get(2);
                        question.setText(field.getQuestion());
                        textArea.setPromptText(field.getHint());

                        // Rejects any edit that would leave more than 200 characters, as a whole.
                        // A paste that would make the text 201 characters long leaves the area
                        // unchanged.
                        textArea.setTextFormatter(new TextFormatter<>(
                                change -> change.getControlNewText().length() <= 200 ? change : null));
                        Container.checkPatternBig(textArea, field.getMax_char());
                        if (field.getLabel() == null) {
                            vbox.getChildren().remove(0);
                        } else {
                            label.setText(field.getLabel());
                        }
                        if (collapse != 0) {
                            vbox.setPrefHeight(0);
                            vbox.setVisible(false);
                            vbox.setUserData(collapse);
                        }
                        field.setTextArea(textArea);
                        field_cont.getChildren().add(vbox);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
                case 6 -> {
                    try {
                        VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field6.fxml");
                        Label question = (Label) vbox.getChildren().get(0);
                        question.setText(field.getQuestion());

                        // Needs at least seven project_type options: the three checkbox rows take
                        // entries 0 to 2, 3 to 5, and 6.
                        List<String> projects = getOptions("project_type");
                        HBox hBox = (HBox) vbox.getChildren().get(1);
                        ((CheckBox) hBox.getChildren().get(0)).setText(projects.get(0));
                        ((CheckBox) hBox.getChildren().get(1)).setText(projects.get(1));
                        ((CheckBox) hBox.getChildren().get(2)).setText(projects.get(2));

                        hBox = (HBox) vbox.getChildren().get(2);
                        ((CheckBox) hBox.getChildren().get(0)).setText(projects.get(3));
                        ((CheckBox) hBox.getChildren().get(1)).setText(projects.get(4));
                        ((CheckBox) hBox.getChildren().get(2)).setText(projects.get(5));

                        hBox = (HBox) vbox.getChildren().get(3);
                        ((CheckBox) hBox.getChildren().get(0)).setText(projects.get(6));

                        field.setSelect_field6(vbox);
                        field_cont.getChildren().add(vbox);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
                // Types not listed above are subject pickers; the list is created here if no page
                // has needed it yet. The dialog reports the chosen position in subjectList,
                // negative when cancelled. The new card replaces the field's old one, and the
                // subject linked before is marked unselected.
                default -> {
                    if (subjectList == null) subjectList = new ArrayList<>();
                    try {
                        VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field5.fxml");
                        VBox subj_cont = (VBox) pane.getChildren().get(2);
                        Button select_subject = (Button) pane.getChildren().get(1);
                        if (field.getLabel() == null) {
                            pane.getChildren().remove(0);
                        } else {
                            Label label = (Label) pane.getChildren().get(0);
                            label.setText(field.getLabel());
                        }
                        if (collapse != 0) {
                            pane.setPrefHeight(0);
                            pane.setVisible(false);
                            pane.setUserData(collapse);
                        }
                        select_subject.setOnMouseClicked(event -> {
                            new SubjectCr(field.getType(), subjectList, -1, idx -> {
                                if (idx < 0) return;
                                Subject subject = subjectList.get(idx);
                                makeSubjUI(subj_cont, idx, field.getType());
                                if (field.getSubject() != null) field.getSubject().setSelected(false);
                                field.setSubject(subject);
                                // A chosen subject whose subj_id is 0 also gets a deep copy
                                // appended to subjectList.
                                if (subject.getSubj_id() == 0) subjectList.add(subject.deepCopy());
                            }, true);
                        });
                        // On a new report, ids 790 and 837 are prefilled with a default subject
                        // found by setDefSR.
                        if (report_id == 0 && (field.getForm_id() == 790 || field.getForm_id() == 837)) {
                            setDefSR(field);
                        }
                        field.setSubj_parent(subj_cont);
                        field_cont.getChildren().add(pane);
                    } catch (IOException e) {
                        Logger.log(true, e);
                    }
                }
            }
        }
    }

    /**
     * Fills an exchange rate into textField each time it is clicked. If the currency at ca_index
     * on this page starts with "CAD", the currency at sa_index on each part-18 page is read and
     * findRateToCAD(that currency, this currency) is written; the last non-empty one wins.
     * Otherwise findRateFromCAD(currency, "CAD") is written. Both positions must hold
     * auto-complete fields.
     */
    private void checkRate(int ca_index, int sa_index, List<QuestionField> questionFieldList, TextField textField) {
        textField.setOnMouseClicked(event -> {
            String CAcurrency = questionFieldList.get(ca_index).getAutoTextField().getText();
            if (CAcurrency.startsWith("CAD")) {
                for (PageForm pg : pageFormList) {
                    if (pg.getForm_part() == 18) {
                        String SAcurrency = pg.getQuestionFieldList().get(sa_index).getAutoTextField().getText();
                        if (SAcurrency != null && !SAcurrency.isEmpty()) {
                            textField.setText(Currencies.findRateToCAD(SAcurrency, CAcurrency));
                        }
                    }
                }
            } else {
                textField.setText(Currencies.findRateFromCAD(CAcurrency, "CAD"));
            }
        });
    }

    /**
     * On each click, writes the rate from the currency at ca_index on this page to CAD.
     */
    private void calculateRateCADSA(int ca_index, List<QuestionField> questionFieldList, TextField textField) {
        textField.setOnMouseClicked(event -> {
            String CAcurrency = questionFieldList.get(ca_index).getAutoTextField().getText();
            textField.setText(Currencies.findRateToCAD(CAcurrency, "CAD"));
        });
    }

    /**
     * On each click, multiplies the amount at position 0 by the rate at position 2, both stripped
     * of commas, and writes the plain double text: "400" and "2.5" give "1000.0". If either is
     * empty the field is left as it is; text that is not a number is logged.
     */
    private void calculateCADSA(List<QuestionField> questionFieldList, TextField textField) {
        textField.setOnMouseClicked(event -> {
            String amount = questionFieldList.get(0).getTextField().getText().replace(",", "");
            String rate = questionFieldList.get(2).getTextField().getText().replace(",", "");
            if (!amount.isEmpty() && !rate.isEmpty()) {
                try {
                    textField.setText("" + (Double.parseDouble(amount) * Double.parseDouble(rate)));
                } catch (NumberFormatException e) {
                    Logger.log(true, e);
                }
            }
        });
    }

    /**
     * On each click, multiplies an amount by the rate at position 4 and writes it with grouping
     * and at most two decimals. The amount is position 0 of the last part-18 page when the
     * currency at curr_idx starts with "CAD", and otherwise position 1 of this page. Example:
     * "2,000" and "1.25" give 2500, shown as "2,500".
     */
    private void calculateCADCA(int curr_idx, List<QuestionField> questionFieldList, TextField textField) {
        textField.setOnMouseClicked(event -> {
            String amount = "";
            String CAcurrency = questionFieldList.get(curr_idx).getAutoTextField().getText();
            if (CAcurrency.startsWith("CAD")) {
                for (PageForm pg : pageFormList) {
                    if (pg.getForm_part() == 18) {
                        amount = pg.getQuestionFieldList().get(0).getTextField().getText().replace(",", "");
                    }
                }
            } else {
                amount = questionFieldList.get(1).getTextField().getText().replace(",", "");
            }
            String rate = questionFieldList.get(4).getTextField().getText().replace(",", "");
            if (!amount.isEmpty() && !rate.isEmpty()) {
                try {
                    textField.setText(new DecimalFormat("#,###.##").format(Double.parseDouble(amount) * Double.parseDouble(rate)));
                } catch (NumberFormatException e) {
                    Logger.log(true, e);
                }
            }
        });
    }

    /**
     * On gaining focus, an empty field is prefilled. Ids 750 and 487 get yesterday's date, a "T"
     * and the profile's period start; other ids get the current local time as yyyy-MM-ddTHH:mm:ss.
     */
    private void checkPatternTimezone(TextField textField, int form_id, List<QuestionField> questionFieldList, int finalJ) {
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            String text = textField.getText();
            if (newValue) {
                if (text == null || text.isEmpty()) {
                    if (form_id == 750 || form_id == 487) {
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                        String time = dtf.format(LocalDateTime.now().minusDays(1)) + "T" + ProfileHelper.getPeriodStart();
                        textField.setText(time);
                    } else {
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        String time = dtf.format(LocalDateTime.now()).replace(" ", "T");
                        textField.setText(time);
                    }
                }
            } else {
                // On losing focus, slashes become dashes first, so yyyy/MM/dd input is accepted.
                // For ids 750 and 487, the next question's text field gets this value plus one day
                // minus one second: a time of 08:30:00 gives the next day at 08:29:59. The text
                // must parse as "yyyy-MM-dd HH:mm:ss" once its T becomes a space.
                if (text == null) return;
                if (text.contains("/")) text = text.replace("/", "-");
                if (form_id == 750 || form_id == 487) {
                    if (!text.isEmpty() && questionFieldList.get(finalJ + 1).getTextField() != null) {
                        text = text.replace("T", " ");
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        LocalDateTime dateTime = LocalDateTime.parse(text, formatter);
                        LocalDateTime updatedDateTime = dateTime.plusDays(1).minusSeconds(1);
                        String outputString = updatedDateTime.format(formatter).replace(" ", "T");
                        questionFieldList.get(finalJ + 1).getTextField().setText(outputString);
                    }
                } else {
                    // Other ids keep the text only when it contains a "T" and is exactly 19
                    // characters long, the length of yyyy-MM-ddTHH:mm:ss (10 + 1 + 8). Any other
                    // non-empty text is replaced with the current time.
                    if (!text.isEmpty()) {
                        if (!text.contains("T") || text.length() != 19) {
                            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                            String time = dtf.format(LocalDateTime.now()).replace(" ", "T");
                            textField.setText(time);
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks subjectList entry idx selected and shows it as the only card in parent, which is
     * cleared before the card is added. The type label is computed from the subject's form part
     * once, when missing. Edit reopens the subject dialog at idx and refreshes the card's labels;
     * delete removes the card and marks the subject unselected.
     */
    private void makeSubjUI(VBox parent, int idx, int subj_type) {
        Subject subject = subjectList.get(idx);
        subject.setSelected(true);
        if (subject.getForm_part_str() == null) {
            subject.setFormPartStr(getSubjType(subject.getForm_part()));
        }
        try {
            VBox pane = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_rp_subject.fxml");
            ((Label) pane.lookup("#subj_name")).setText(subject.getName());
            ((Label) pane.lookup("#subj_type")).setText(subject.getForm_part_str());
            Button edit = (Button) pane.lookup("#subj_edit");
            Button delete = (Button) pane.lookup("#subj_del");
            edit.setOnMouseClicked(event1 -> {
                new SubjectCr(subj_type, subjectList, idx, selected_pos -> {
                    ((Label) parent.lookup("#subj_name")).setText(subject.getName());
                    ((Label) parent.lookup("#subj_type")).setText(subject.getForm_part_str());
                }, true);
            });
            delete.setOnMouseClicked(event2 -> {
                parent.getChildren().remove(pane);
                subjectList.get(idx).setSelected(false);
            });
            parent.getChildren().clear();
            parent.getChildren().add(pane);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Attaches a listener to choice boxes whose answer controls other pages. Selecting the text
     * "Yes" shows a page of the given form part, and any other value or a cleared selection hides
     * it. The page's position is found with indexOf when the event fires, because pages inserted
     * earlier in the list shift it.
     */
    private void makeChoicePager(ChoiceBox<String> choiceBox, int id, PageForm pageForm) {
        switch (id) {
            case 524 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(20, idx, show);
                    });
            // Id 525 switches two parts in opposite ways: "Yes" shows part 21 and hides part 11,
            // and any other value does the reverse.
            case 525 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(21, idx, show);
                        showHidePage(11, idx, !show);
                    });
            // These five ids all control part 19.
            case 528, 537, 709, 801, 833 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(19, idx, show);
                    });
            case 551, 730, 873 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(23, idx, show);
                    });
            case 682, 781 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(26, idx, show);
                    });
            case 683 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(11, idx, show);
                    });
            case 731 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(7, idx, show);
                    });
            case 802 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(24, idx, show);
                    });
            case 828 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(28, idx, show);
                    });
            case 872 ->
                    choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                        boolean show;
                        if (newValue == null) {
                            show = false;
                        } else {
                            show = newValue.toString().equals("Yes");
                        }
                        int idx = pageFormList.indexOf(pageForm);
                        showHidePage(4, idx, show);
                    });
        }

    }

    /**
     * Builds an auto-complete question control, or returns null after logging if the layout fails
     * to load. A hint equal to "It Will Fill Automatically" disables the field with that prompt.
     * Otherwise the field gets its option table, account-number and entity flags taken from the
     * question's ending, a selection handler and the small-field validator.
     */
    private Node makeAutoCompleteV2(QuestionField field, int j, int collapse) {
        try {
            VBox vbox = Resolution.uiLoader.loadVBOX("elvitia/utility/view_norm/item_report_field2.fxml");
            Label label = (Label) vbox.getChildren().get(0);
            HBox hBox = (HBox) vbox.getChildren().get(1);
            Label question = (Label) hBox.getChildren().get(1);
            if (field.getMandatory() != 1) hBox.getChildren().remove(0);
            AutoCompleteTF textField = (AutoCompleteTF) vbox.getChildren().get(2);
            textField.setMinWidth(300);
            if (field.getHint() != null && field.getHint().equals("It Will Fill Automatically")) {
                textField.setDisable(true);
                textField.setPromptText("It Will Fill Automatically");
            } else {
                textField.setOption_table(field.getOptions());
                textField.setAccountNumber(field.getQuestion().endsWith("account number:"));
                textField.setEntity(field.getQuestion().endsWith("of entity:"));
                // When a country is chosen, a "states" question right after this one on the page
                // being viewed is emptied and given the country id. The page is found as
                // pageFormList.get(current_page - 1), so this relies on the choice being made on
                // that page; any lookup error is logged.
                textField.setHandler(id -> {
                    if (field.getOptions().equals("countries")) {
                        try {
                            if (pageFormList.get(current_page - 1).getQuestionFieldList().get(j + 1).getOptions().equals("states")) {
                                pageFormList.get(current_page - 1).getQuestionFieldList().get(j + 1).getAutoTextField().setMyText("");
                                pageFormList.get(current_page - 1).getQuestionFieldList().get(j + 1).getAutoTextField().setCountry_id(id);
                            }
                        } catch (Exception e1) {
                            Logger.log(true, e1);
                        }
                    }
                });
                Container.checkPatternSmall(textField, field.getHint(), field.getMax_char());
                // On a new report, these form ids start with the profile's time zone.
                if (report_id == 0 && ((field.getForm_id() == 486 || field.getForm_id() == 509 || field.getForm_id() == 511 || field.getForm_id() == 653
                        || field.getForm_id() == 657 || field.getForm_id() == 690 || field.getForm_id() == 752 || field.getForm_id() == 767
                        || field.getForm_id() == 797))) {
                    textField.setText(ProfileHelper.getTimeZone());
                }
            }

            if (field.getLabel() == null) {
                vbox.getChildren().remove(0);
            } else {
                label.setText(field.getLabel());
            }
            question.setText(field.getQuestion());
            if (collapse != 0) {
                vbox.setPrefHeight(0);
                vbox.setVisible(false);
                vbox.setUserData(collapse);
            }
            field.setAutoTextField(textField);
            return vbox;
        } catch (IOException e) {
            Logger.log(true, e);
        }
        return null;
    }

    /**
     * Moves one page forward while the target stays within pageFormList.size(), the index of the
     * last form page.
     */
    private void nextPage() {
        if (current_page + 1 <= pageFormList.size()) {
            changeActivePage(current_page, current_page + 1);
        }
    }

    /**
     * Moves one page back, stopping at the head page at index 0.
     */
    private void previousPage() {
        if (current_page - 1 >= 0) {
            changeActivePage(current_page, current_page - 1);
        }
    }

    /**
     * Fills the head page for a new report with four type buttons and adds its menu entry.
     * frag_cont must already hold a scroll pane at index 0, which this reads. Each button sets
     * version 2, rebuilds everything through setForm_type and renames menu entry 0 with the form
     * name.
     */
    public void prepareNew() {
        edit_mode = false;
        try {
            VBox field_cont = (VBox) ((ScrollPane) frag_cont.getChildren().get(0)).getContent();
            AnchorPane anchorPane = Resolution.uiLoader.loadAnchor("elvitia/utility/view_norm/add_report_head.fxml");
            anchorPane.getChildren().get(0).setOnMouseClicked(event -> {
                report_version = 2;
                setForm_type(1);
                ((Label) ((HBox) menu_cont.getChildren().get(0)).getChildren().get(1)).setText(LangLoader.texts[170] + " (EFTI)");
            });
            anchorPane.getChildren().get(1).setOnMouseClicked(event -> {
                report_version = 2;
                setForm_type(2);
                ((Label) ((HBox) menu_cont.getChildren().get(0)).getChildren().get(1)).setText(LangLoader.texts[170] + " (EFTO)");
            });
            anchorPane.getChildren().get(2).setOnMouseClicked(event -> {
                report_version = 2;
                setForm_type(3);
                ((Label) ((HBox) menu_cont.getChildren().get(0)).getChildren().get(1)).setText(LangLoader.texts[170] + " (" + getFormName(form_type) + ")");
            });
            anchorPane.getChildren().get(3).setOnMouseClicked(event -> {
                report_version = 2;
                setForm_type(4);
                ((Label) ((HBox) menu_cont.getChildren().get(0)).getChildren().get(1)).setText(LangLoader.texts[170] + " (" + getFormName(form_type) + ")");
            });
            field_cont.getChildren().add(anchorPane);
        } catch (IOException e) {
            Logger.log(true, e);
        }
        try {
            HBox hbox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_title.fxml");
            Label titleTV = (Label) hbox.lookup("#sec_title");
            titleTV.setText(LangLoader.texts[170]);
            // The head entry always opens index 0, because nothing is inserted before it.
            hbox.setOnMouseClicked(event -> changeActivePage(current_page, 0));
            menu_cont.getChildren().add(hbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
    }

    /**
     * Loads a saved report for editing. It copies the report's id, type, version and old ids, sets
     * finalized and fin_submitted from the exact status texts "Finalized" and "Submitted", and
     * sets linked from a non-zero link value. It adds a title entry with the form name and id,
     * then builds all pages through setForm_type.
     */
    public void prepareEdit(Report report, boolean show_file) {
        form_type = report.getForm_type();
        report_id = report.getId();
        report_version = report.getVersion();
        old_client_id = report.getClient_id();
        old_benef_id = report.getBenef_id();
        old_behalf_id = report.getBehalf_id();
        finalized = report.getStatus().equals("Finalized");
        fin_submitted = report.getStatus().equals("Submitted");
        linked = report.getLinked() != 0;
        if (old_client_id == null) old_client_id = "";
        if (old_benef_id == null) old_benef_id = "";
        if (old_behalf_id == null) old_behalf_id = "";

        edit_mode = true;
        try {
            HBox vbox = Resolution.uiLoader.loadHBOX("elvitia/utility/view_norm/item_report_title.fxml");
            Label titleTV = (Label) vbox.lookup("#sec_title");
            titleTV.setText(LangLoader.texts[69] + " (" + getFormName(form_type) + "-" + report.getId() + ")");
            menu_cont.getChildren().add(vbox);
        } catch (IOException e) {
            Logger.log(true, e);
        }
        setForm_type(form_type);
        // donePrepareNew has already made page 1 active, so this moves from page 1 to the upload
        // page at pageFormList.size() + 1.
        if (show_file) changeActivePage(1, pageFormList.size() + 1);
    }

    /**
     * Opens a multi-file chooser starting in FileHelper.recent_file, which defaults to the user's
     * home folder, with image, document and text filters. Picked files are appended to docList,
     * and tiles are built only for the new entries. Cancelling returns null and changes nothing;
     * picking the same file again adds it again, since the list allows duplicates.
     */
    private void selectFile() {
        if (docList == null) docList = new ArrayList<>();
        if (FileHelper.recent_file == null)
            FileHelper.recent_file = new File(System.getProperty("user.home"));

        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(FileHelper.recent_file);
        FileChooser.ExtensionFilter filter1 = new FileChooser.ExtensionFilter(
                "Images", "*.jpg", "*.jpeg", "*.png");
        FileChooser.ExtensionFilter filter2 = new FileChooser.ExtensionFilter(
                "Document", "*.doc", "*.docx", "*.xlsx", "*.csv", "*.xls");
        FileChooser.ExtensionFilter filter3 = new FileChooser.ExtensionFilter(
                "Text", "*.pdf", "*.txt");
        fileChooser.getExtensionFilters().add(filter1);
        fileChooser.getExtensionFilters().add(filter2);
        fileChooser.getExtensionFilters().add(filter3);
        List<File> chosenFiles = fileChooser.showOpenMultipleDialog(null);
        if (chosenFiles != null) {
            int previous_size = docList.size();
            docList.addAll(chosenFiles);
            if (previous_size < docList.size()) {
                createFileList(previous_size);
            }
        }
    }

    /**
     * Resets the screen for a form type: new page and subject lists, every container child after
     * the head removed, and the button bar shown. Type 0 just shows the head page; any other type
     * rebuilds the pages through getReportPages, which also adds the upload page and loads
     * answers.
     */
    public void setForm_type(int form_type) {
        pageFormList = new ArrayList<>();
        subjectList = new ArrayList<>();
        // lctr_copy is hidden for every type except 2. For type 2 it is shown only when the report
        // is not linked, and a linked type-2 report leaves its visibility as it was.
        if (form_type != 2) {
            lctr_copy.setVisible(false);
        } else if (!linked) {
            lctr_copy.setVisible(true);
        }
        // Keeps child 0, the head page, in both containers and removes every child after it.
        if (frag_cont.getChildren().size() > 1)
            frag_cont.getChildren().remove(1, frag_cont.getChildren().size());
        if (menu_cont.getChildren().size() > 1)
            menu_cont.getChildren().remove(1, menu_cont.getChildren().size());
        parent.lookup("#butt_cont").setVisible(true);
        this.form_type = form_type;
        if (form_type == 0) {
            changeActivePage(0, 0);
        } else {
            getReportPages();
        }
    }

    /**
     * Opens page 1, then fills content on a virtual thread after a 500 ms pause. For a saved
     * report, answers are written on the FX thread with loading_answers raised, so choice
     * listeners do not reshape pages, and the stored documents are listed. For a new report with
     * the copy option, answers copied from the earlier report are written in the same way.
     */
    private void donePrepareNew() {
        changeActivePage(0, 1);
        if (report_id > 0) {
            Thread.startVirtualThread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                Platform.runLater(() -> {
                    loading_answers = true;
                    for (PageForm pageForms : pageFormList) {
                        setAnswers(pageForms);
                    }
                    loading_answers = false;
                });
                // myRole 1 lists documents from the local folder, skipping names ending ".db".
                // Other roles ask the server with "RH" and build tiles from the reply.
                if (ProfileHelper.myRole == 1) {
                    File doc = new File(FileHelper.getFilePath("Document", "Report", report_id, "", false));
                    if (doc.exists()) {
                        File[] files = doc.listFiles();
                        if (files != null) {
                            hashDocFileList = new ArrayList<>();
                            for (File file : files) {
                                if (!file.getName().endsWith(".db")) {
                                    hashDocFileList.add(new PropFile(file.getName(), file.getPath()));
                                }
                            }
                            addDocs(true);
                        }
                    }
                } else {
                    // The reply handler is registered before the request is sent. Each object in
                    // the reply supplies a name, a byte length and a picture value for a PropFile.
                    AdminHandler.managerIO.replySocket.setMessageHandler(new MessageHandler() {
                        @Override
                        public void messageReceived(String type, int id, JSONArray jsonArray) {
                            hashDocFileList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jj = jsonArray.getJSONObject(i);
                                hashDocFileList.add(new PropFile(jj.getString("name"), jj.getLong("length"), jj.getString("picture")));
                            }
                            Platform.runLater(() -> addDocs(false));
                        }

                        @Override
                        public void loginStatus(boolean logged, String message, String user_db, String pass_db) {
                        }

                        @Override
                        public void sanctionAnswered(String status) {
                        }
                    });
                    AdminHandler.managerIO.new SendMessage("RH", "Document", "Report", report_id, 0).start();
                }
            });
        } else if (ProfileHelper.isCopyPrev()) {
            Thread.startVirtualThread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                Platform.runLater(() -> {
                    loading_answers = true;
                    for (PageForm pageForms : pageFormList) {
                        setCachedAnswers(pageForms);
                    }
                    loading_answers = false;
                });
            });
        }
    }


    /**
     * Builds the pages for the current form type. A saved report gets one page per row in its
     * report_pages, in the orders column's order, each tied to its saved page id. A new report
     * either gets the default pages or copies parts 1 and 2 from an earlier report. The upload
     * page is then appended and donePrepareNew loads answers and documents.
     */
    private void getReportPages() {
        if (report_id == 0) {
            int searching_id = 0;
            // With the copy option on, a new report looks up one earlier report of the same form
            // type. For myRole 3 the lookup is limited to the user's own reports.
            if (ProfileHelper.isCopyPrev()) {
                try {
                    List<WhereSQL> wheres = new ArrayList<>();
                    wheres.add(new WhereSQL("formtype_id=", Integer.valueOf(form_type)));
                    if (ProfileHelper.myRole == 3) {
                        wheres.add(new WhereSQL("user_id=", Integer.valueOf(ProfileHelper.myID)));
                    }
                    ResultSet rs = DBHandler.select("reports", List.of("id"), wheres, null, 1, "id", 0, false);
                    if (rs.next()) {
                        searching_id = rs.getInt("id");
                    }
                    rs.close();
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
            }
            if (searching_id == 0) {
                setEmptyPages(true);
            } else {
                try (ResultSet rs = DBHandler.select("report_pages", List.of("id", "form_part"),
                        List.of(new WhereSQL("report_id=", Integer.valueOf(searching_id))), null, 0, "orders", 0, true)) {
                    int idx = 1;
                    while (rs.next()) {
                        int form_part = rs.getInt("form_part");
                        // Only parts 1 and 2 are copied. They keep the earlier report's page ids
                        // so setCachedAnswers can read their answers.
                        if (form_part > 2) continue;
                        getFields(form_part, idx, rs.getInt("id"), true);
                        idx++;
                    }
                } catch (SQLException e) {
                    Logger.log(true, e);
                }
                // from_start is true only when no page was copied, in which case parts 1 and 2 are
                // built fresh; otherwise numbering continues at position 3.
                setEmptyPages(frag_cont.getChildren().size() == 1);
            }
        } else {
            try (ResultSet rs = DBHandler.select("report_pages", List.of("id", "form_part"),
                    List.of(new WhereSQL("report_id=", Integer.valueOf(report_id))), null, 0, "orders", 0, true)) {
                int idx = 1;
                while (rs.next()) {
                    getFields(rs.getInt("form_part"), idx, rs.getInt("id"), true);
                    idx++;
                }
            } catch (SQLException e) {
                Logger.log(true, e);
            }
        }
        addUploadPage();
        donePrepareNew();
    }

    /**
     * Builds the default pages of a new report. The second argument is the 1-based page position,
     * and false marks pages whose menu entries stay hidden until a choice reveals them. Types 1
     * and 2 include two part-19 pages, at positions 9 and 13. Any type outside 1 to 4 adds
     * nothing.
     */
    private void setEmptyPages(boolean from_start) {
        switch (form_type) {
            case 1, 2 -> {
                if (from_start) {
                    getFields(1, 1, 0, true);
                    getFields(2, 2, 0, true);
                }
                getFields(25, 3, 0, true);
                getFields(4, 4, 0, false);
                getFields(23, 5, 0, false);
                getFields(18, 6, 0, true);
                getFields(27, 7, 0, true);
                getFields(24, 8, 0, false);
                getFields(19, 9, 0, false);
                getFields(22, 10, 0, true);
                getFields(28, 11, 0, false);
                getFields(7, 12, 0, true);
                getFields(19, 13, 0, false);
                getFields(6, 14, 0, true);
            }
            case 3 -> {
                if (from_start) {
                    getFields(1, 1, 0, true);
                    getFields(2, 2, 0, true);
                }
                getFields(18, 3, 0, true);
                getFields(20, 4, 0, false);
                getFields(11, 5, 0, true);
                getFields(21, 6, 0, false);
                getFields(22, 7, 0, true);
                getFields(7, 8, 0, true);
            }
            case 4 -> {
                if (from_start) {
                    getFields(1, 1, 0, true);
                    getFields(2, 2, 0, true);
                }
                getFields(18, 3, 0, true);
                getFields(26, 4, 0, false);
                getFields(11, 5, 0, false);
                getFields(22, 6, 0, true);
                getFields(23, 7, 0, false);
                getFields(7, 8, 0, false);
                getFields(13, 9, 0, true);
            }

        }
    }

    /**
     * Writes a saved page's answers into its controls. At most as many answer rows are read as the
     * page has questions. Each row is matched to the question with the same form id, and the row's
     * id is stored on that question even when the answer is empty.
     */
    private void setAnswers(PageForm pageForm) {
        int limit = pageForm.getQuestionFieldList().size();
        try {
            PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, `form_id`, `answer`  from answers where page_id=? Limit " + limit);
            statement.setInt(1, pageForm.getPage_id());
            ResultSet rs = statement.executeQuery();
            l1:
            while (rs.next()) {
                String answer = rs.getString("answer");
                int form_id = rs.getInt("form_id");
                for (QuestionField questionField : pageForm.getQuestionFieldList()) {
                    if (questionField.getForm_id() == form_id) {
                        questionField.setAnswer_id(rs.getInt("id"));
                        if (answer != null && !answer.isEmpty()) {
                            // Subject answers hold comma-separated ids, and their count caps how
                            // many subject rows are read for this page and question. Each row
                            // becomes a new subjectList entry and a card. Since each card replaces
                            // the one before, the last row read ends up as the question's subject.
                            if (questionField.getType() >= 10) {
                                String[] IDS = answer.split(",");
                                List<String> column = List.of("id", "`name`", "form_part", "item_id");
                                List<WhereSQL> wheres = List.of(
                                        new WhereSQL("page_id=", Integer.valueOf(pageForm.getPage_id())),
                                        new WhereSQL("rpform_id=", Integer.valueOf(form_id)));
                                ResultSet rs2 = DBHandler.select("subjs", column, wheres, null, IDS.length, null, 0, true);
                                try {
                                    while (rs2.next()) {
                                        VBox parent = questionField.getSubj_parent();
                                        Subject subject = new Subject(rs2.getString("name"), rs2.getInt("form_part"), rs2.getInt("id"));
                                        subject.setItem_id(rs2.getInt("item_id"));
                                        subjectList.add(subject);
                                        makeSubjUI(parent, subjectList.size() - 1, questionField.getType());
                                        if (questionField.getSubject() != null) questionField.getSubject().setSelected(false);
                                        questionField.setSubject(subject);
                                    }
                                    rs2.close();
                                } catch (Exception e) {
                                    Logger.log(true, e);
                                }
                            } else {
                                // Auto-complete fields are set with setMyText, while plain text
                                // fields and areas use setText.
                                switch (questionField.getType()) {
                                    case 1 -> questionField.getTextField().setText(answer);
                                    case 2 -> questionField.getAutoTextField().setMyText(answer);
                                    case 3, 5 -> {
                                        if (questionField.getAutoTextField() != null) {
                                            questionField.getAutoTextField().setMyText(answer);
                                        } else {
                                            questionField.getChoiceBox().getSelectionModel().select(answer);
                                        }
                                    }
                                    case 4 -> questionField.getTextArea().setText(answer);
                                    case 6 -> {
                                        // A checkbox is ticked when its text equals one of the
                                        // comma-separated values; checkbox rows start at child 1,
                                        // after the question label.
                                        String[] answers = answer.split(",");
                                        for (int j = 1; j < questionField.getSelect_field6().getChildren().size(); j++) {
                                            HBox hBox = (HBox) questionField.getSelect_field6().getChildren().get(j);
                                            for (Node nodeh : hBox.getChildren()) {
                                                CheckBox checkBox = (CheckBox) nodeh;
                                                for (String check_name : answers) {
                                                    if (checkBox.getText().equals(check_name)) {
                                                        checkBox.setSelected(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // After a non-empty answer is applied, the next row is read. An empty
                            // answer lets later questions with the same form id be checked as
                            // well.
                            continue l1;
                        }
                    }
                }
            }
            statement.close();
        } catch (Exception e) {
            Logger.log(true, e);
        }
    }

    /**
     * Copies answers from the earlier report into a new report's part-1 and part-2 pages, skipping
     * seven listed form ids. Subject questions (types 10 and up) are not filled here. Whatever its
     * part, the page's page_id is then set to 0, so the new report's pages no longer point at the
     * earlier report's rows.
     */
    private void setCachedAnswers(PageForm pageForm) {
        int limit = pageForm.getQuestionFieldList().size();
        if (pageForm.getForm_part() == 1 || pageForm.getForm_part() == 2) {
            try {
                PreparedStatement statement = DBHandler.dbc.prepareStatement("select id, `form_id`, `answer`  from answers where page_id=? Limit " + limit);
                statement.setInt(1, pageForm.getPage_id());
                ResultSet rs = statement.executeQuery();
                l1:
                while (rs.next()) {
                    String answer = rs.getString("answer");
                    int form_id = rs.getInt("form_id");
                    if (form_id == 753 || form_id == 489 || form_id == 641 || form_id == 755 || form_id == 862
                            || form_id == 484 || form_id == 639) continue;
                    for (QuestionField questionField : pageForm.getQuestionFieldList()) {
                        if (questionField.getForm_id() == form_id) {
                            if (answer != null && !answer.isEmpty()) {
                                switch (questionField.getType()) {
                                    case 1 -> questionField.getTextField().setText(answer);
                                    case 2 -> questionField.getAutoTextField().setMyText(answer);
                                    case 3, 5 -> {
                                        if (questionField.getAutoTextField() != null) {
                                            questionField.getAutoTextField().setMyText(answer);
                                        } else {
                                            questionField.getChoiceBox().getSelectionModel().select(answer);
                                        }
                                    }
                                    case 4 -> questionField.getTextArea().setText(answer);
                                    case 6 -> {
                                        String[] answers = answer.split(",");
                                        for (int j = 1; j < questionField.getSelect_field6().getChildren().size(); j++) {
                                            HBox hBox = (HBox) questionField.getSelect_field6().getChildren().get(j);
                                            for (Node nodeh : hBox.getChildren()) {
                                                CheckBox checkBox = (CheckBox) nodeh;
                                                for (String check_name : answers) {
                                                    if (checkBox.getText().equals(check_name)) {
                                                        checkBox.setSelected(true);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                continue l1;
                            }
                        }
                    }
                }
                statement.close();
            } catch (Exception e) {
                Logger.log(true, e);
            }
        }
        pageForm.setPage_id(0);
    }

    /**
     * Finds a default person or entity for question 790 or 837 on a virtual thread and links it as
     * the question's subject. Id 790 uses the def_sen flag for form type 1 and def_rec otherwise,
     * and id 837 does the reverse. Persons are searched first, with their name as surname and
     * given name, and entities only when no person is found.
     */
    private void setDefSR(QuestionField field) {
        Thread.startVirtualThread(() -> {
            boolean isPerson = false;
            int item_id = 0;
            String name = "";
            if (field.getForm_id() == 790) {
                if (form_type == 1) {
                    try {
                        ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"),
                                List.of(new WhereSQL("def_sen=", Integer.valueOf(1))), null, 1, null, 0, true);
                        if (rsP.next()) {
                            item_id = rsP.getInt("id");
                            name = rsP.getString("surname") + " " + rsP.getString("given_name");
                            isPerson = true;
                        }
                        if (item_id == 0) {
                            ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"),
                                    List.of(new WhereSQL("def_sen=", Integer.valueOf(1))), null, 1, null, 0, true);
                            if (rsE.next()) {
                                item_id = rsE.getInt("id");
                                name = rsE.getString("entity_name");
                                isPerson = false;
                            }
                        }
                        rsP.close();
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }
                } else {
                    try {
                        ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"),
                                List.of(new WhereSQL("def_rec=", Integer.valueOf(1))), null, 1, null, 0, true);
                        if (rsP.next()) {
                            item_id = rsP.getInt("id");
                            name = rsP.getString("surname") + " " + rsP.getString("given_name");
                            isPerson = true;
                        }
                        if (item_id == 0) {
                            ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"),
                                    List.of(new WhereSQL("def_rec=", Integer.valueOf(1))), null, 1, null, 0, true);
                            if (rsE.next()) {
                                item_id = rsE.getInt("id");
                                name = rsE.getString("entity_name");
                                isPerson = false;
                            }
                        }
                        rsP.close();
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }
                }
            } else if (field.getForm_id() == 837) {
                if (form_type == 1) {
                    try {
                        ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"),
                                List.of(new WhereSQL("def_rec=", Integer.valueOf(1))), null, 1, null, 0, true);
                        if (rsP.next()) {
                            item_id = rsP.getInt("id");
                            name = rsP.getString("surname") + " " + rsP.getString("given_name");
                            isPerson = true;
                        }
                        if (item_id == 0) {
                            ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"),
                                    List.of(new WhereSQL("def_rec=", Integer.valueOf(1))), null, 1, null, 0, true);
                            if (rsE.next()) {
                                item_id = rsE.getInt("id");
                                name = rsE.getString("entity_name");
                                isPerson = false;
                            }
                        }
                        rsP.close();
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }
                } else {
                    try {
                        ResultSet rsP = DBHandler.select("persons", List.of("id", "surname", "given_name"),
                                List.of(new WhereSQL("def_sen=", Integer.valueOf(1))), null, 1, null, 0, true);
                        if (rsP.next()) {
                            item_id = rsP.getInt("id");
                            name = rsP.getString("surname") + " " + rsP.getString("given_name");
                            isPerson = true;
                        }
                        if (item_id == 0) {
                            ResultSet rsE = DBHandler.select("entities", List.of("id", "entity_name"),
                                    List.of(new WhereSQL("def_sen=", Integer.valueOf(1))), null, 1, null, 0, true);
                            if (rsE.next()) {
                                item_id = rsE.getInt("id");
                                name = rsE.getString("entity_name");
                                isPerson = false;
                            }
                        }
                        rsP.close();
                    } catch (SQLException e) {
                        Logger.log(true, e);
                    }
                }
            }
            // A found record becomes a subject through a SubjectCr built without a dialog or
            // callback. The subject is appended to subjectList and linked to the question, and its
            // card is drawn on the FX thread at the index captured here.
            if (item_id > 0) {
                SubjectCr subjectCr = new SubjectCr(field.getType(), subjectList, -1, null, false);
                int subj_type = subjectCr.addFieldsSR(isPerson, form_type, field.getForm_id());
                subjectCr.setSubjSRAnswer(isPerson, item_id, subj_type);
                subjectCr.current_subject.setName(name);
                subjectList.add(subjectCr.current_subject);
                if (field.getSubject() != null) field.getSubject().setSelected(false);
                field.setSubject(subjectCr.current_subject);
                int size = subjectList.size() - 1;
                Platform.runLater(() -> makeSubjUI(field.getSubj_parent(), size, field.getType()));
            }
        });
    }

    /**
     * Shows or hides pages of form_part after pageFormList index number, the page holding the
     * triggering choice. It does nothing while answers are loading.
     */
    private void showHidePage(int form_part, int number, boolean show) {
        if (loading_answers) return;
        if (show) {
            // Show: the first hidden page of this part after number is marked visible and its menu
            // entry, at container index i + 1, returns to computed height. Only a hidden match is
            // reused; without one a new page is inserted.
            for (int i = number + 1; i < pageFormList.size(); i++) {
                if (pageFormList.get(i).getForm_part() == form_part) {
                    if (!pageFormList.get(i).isVisible()) {
                        pageFormList.get(i).setVisible(true);
                        menu_cont.getChildren().get(i + 1).setVisible(true);
                        ((HBox) menu_cont.getChildren().get(i + 1)).setMinHeight(-1);
                        ((HBox) menu_cont.getChildren().get(i + 1)).setPrefHeight(-1);
                        return;
                    }
                }
            }
            // For version-2 reports, the insertion point first moves past pages that follow the
            // trigger page. Example: for form type 1, showing part 23 from number 3 while parts 4
            // and 25 sit at indexes 4 and 5 moves number to 5, so the new page lands at index 6.
            if (report_version == 2) {
                switch (form_type) {
                    case 1, 2 -> {
                        if (form_part == 23) {
                            while (true) {
                                if ((pageFormList.get(number + 1).getForm_part() == 4 || pageFormList.get(number + 1).getForm_part() == 25)) {
                                    number++;
                                } else {
                                    break;
                                }
                            }
                        } else if (form_part == 19) {
                            while (pageFormList.get(number + 1).getForm_part() == 24) {
                                number++;
                            }
                        } else if (form_part == 7) {
                            while (pageFormList.get(number + 1).getForm_part() == 28) {
                                number++;
                            }
                        } else if (form_part == 4) {
                            while (pageFormList.get(number + 1).getForm_part() == 25) {
                                number++;
                            }
                        }
                    }
                    case 3 -> {
                        if (form_part == 11 || form_part == 21) {
                            while (pageFormList.get(number + 1).getForm_part() == 20) {
                                number++;
                            }
                        }
                    }
                    case 4 -> {
                        if (form_part == 11) {
                            while (pageFormList.get(number + 1).getForm_part() == 26) {
                                number++;
                            }
                        }
                        if (form_part == 7) {
                            while (pageFormList.get(number + 1).getForm_part() == 23) {
                                number++;
                            }
                        }
                    }
                }
            }
            // number + 2 is the container position just after the trigger page, which corresponds
            // to pageFormList index number + 1.
            getFields(form_part, number + 2, 0, true);
        } else {
            // Hide: every page of this part after number is marked invisible and its menu entry
            // collapsed to zero height; the page panes stay in frag_cont.
            for (int i = number + 1; i < pageFormList.size(); i++) {
                if (pageFormList.get(i).getForm_part() == form_part) {
                    pageFormList.get(i).setVisible(false);
                    menu_cont.getChildren().get(i + 1).setVisible(false);
                    ((HBox) menu_cont.getChildren().get(i + 1)).setMinHeight(0);
                    ((HBox) menu_cont.getChildren().get(i + 1)).setPrefHeight(0);
                    // For form type 3, hiding part 11 or 21 also selects option index 2 in
                    // question 2 of the page, and only the first match is handled. For type 4,
                    // part 11 selects option index 2 in question 10.
                    if (form_type == 3) {
                        if (form_part == 11) {
                            pageFormList.get(i).getQuestionFieldList().get(2).getChoiceBox().getSelectionModel().select(2);
                        } else if (form_part == 21) {
                            pageFormList.get(i).getQuestionFieldList().get(2).getChoiceBox().getSelectionModel().select(2);
                        }
                        return;
                    } else if (form_type == 4) {
                        if (form_part == 11) {
                            pageFormList.get(i).getQuestionFieldList().get(10).getChoiceBox().getSelectionModel().select(2);
                        }
                    }
                }
            }
        }
    }
}
