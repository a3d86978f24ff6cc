/*
 * Builds a form view that uploads files into one flyer folder and lets the user add sub-directory
 * names to a per-folder choice list. The constructor binds the view to the folder document and
 * loads the optional host document. It then fills the directory collection through fetchDirs and
 * lays out the form through update, which also sets fieldCount. On the Upload action,
 * actionPerformed gathers the files from each slot, their optional name prefixes, the target
 * directory and the comment, and passes them to Folder.upload. It then closes the view, refreshes
 * the folder view and reports the upload log there. The CreateDirectory action only adds the typed
 * name to the directory collection.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.DefaultDocumentLayout;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * View that allows the user to upload files into a specific folder.
 */
public class UploadView extends View implements ExtendedActionListener {

    /**
     * View that opened this upload; its document supplies the folder, and afterwards it receives
     * the FilesChanged action and the upload log.
     */
    private View folderView;
    private Folder folder;
    /**
     * Per-folder collection name, "FlyerDirs_" plus the folder's Id, e.g. "FlyerDirs_42";
     * fetchDirs fills it, the UploadDirectory field offers it and CreateDirectory adds to it.
     */
    private String collectionName;
    /**
     * Prefix collection from the flyer config; when null, update builds no prefix fields and every
     * uploaded file gets a null prefix.
     */
    private String uploadFilenamePrefixCollection;
    /**
     * True when the folder's backend supports versioning; then the Comment caption is drawn dark
     * red and an upload with an empty comment is refused.
     */
    private boolean needComment = false;
    /**
     * Number of upload slots the form was built with.
     */
    private int fieldCount = 0;

    public UploadView(View folderView) {
        super(folderView.getApplication(), new UidRef());
        this.folderView = folderView;

        setRef(new Gui5Ref("Folder", folderView.getDocument().stringValue("Id")));
        folder = new Folder(folderView.getDocument());
        // A host link that cannot be loaded is ignored, leaving the folder without a host.
        try {
            DocumentLink host = folderView.getDocument().documentLinkValue("Document");
            if (host != null) {
                Document hostDocument = application.load(host);
                folder.setHost(hostDocument);
            }
        } catch (DataNotFoundException ex) {
        }

        setCaption(Loc.name("Upload"));
        setIcon("upload");
        needComment = folder.getFlyer().getBackend().getSupportsVersioning();

        Document uploadDocument = getDocument();
        uploadDocument.setType("Upload");
        uploadDocument.setProperty("Multipart", new Value("1"));

        // Records the current user's id under Upload; an existing equal value is left as is.
        try {
            uploadDocument.addValue("Upload", new Value(application.getUser().getId().intValue()), true);
        } catch (DuplicateValueException ex) {
        }

        uploadFilenamePrefixCollection = folder.getFlyer().getFlyerConfig().getUploadFilenamePrefixCollection();

        collectionName = "FlyerDirs_" + folder.getDocument().intValue("Id");
        // Fills the directory collection before the form that offers it as choices is built.
        fetchDirs();

        update();

        // Clears whatever the file manager holds for this document, so the upload slots start
        // without files.
        Server.getServer().getFileManager().clear(uploadDocument);

        // Buttons send "actionEvent:Upload" or "actionEvent:CreateDirectory", which reach
        // actionPerformed as the commands it compares against.
        setActionListener(this);
    }


    /**
     * Updates view components.
     */
    private void update() {
        Document uploadDocument = getDocument();
        VisualConfig vs = application.getComponentOfType(VisualConfig.class);

        // Sections are laid out top to bottom; each "row += 2" leaves one blank row between them.
        int row = 0;
        String field;
        ViewComponent c;

        // header
        c = createViewComponent(LABEL, "Caption_Upload", 1, row, 14, 1);
        ((LabelComponent) c).setCaption("<em>" + application.getCaption("Flyer", "Upload") + "</em><BR>" +
                "<font size=\"1\">" + HtmlUtils.escapeHtml(folder.getDocument().getDisplayName()) + "</font>");
        ((LabelComponent) c).setFontSize(3);
        c.setBackgroundColor(vs.getThemeDark());


        // create directory
        row += 2;
        field = "CreateDirectory";
        c = createViewComponent(LABEL, "Caption_" + field, 1, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Flyer", "Create sub directory"));
        row++;
        c = createViewComponent(FIELD, field, 1, row, 1, 1);
        c = createViewComponent(BUTTON, "Button_" + field, 2, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Intro", "Create"));
        ((ButtonComponent) c).setOnAction("actionEvent:" + field);
        c = createViewComponent(LABEL, "Empty1", 3, row, 4, 1);


        //----
        row += 2;
        field = "UploadDirectory";
        c = createViewComponent(LABEL, "Caption_" + field, 1, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Flyer", "Upload sub directory"));
        row++;
        // Values are added only when missing, so entries already on the document are kept; the new
        // field takes its choices from the directory collection.
        if (!uploadDocument.hasValue(field)) {
            try {
                uploadDocument.addValue(field, new Value(""), false);
            } catch (Exception ex) {
            }
            uploadDocument.setProperty(field, "Collection", new Value(collectionName));
        }
        c = createViewComponent(FIELD, field, 1, row, 1, 1);


        //----
        row += 2;
        field = "Comment";
        c = createViewComponent(LABEL, "Caption_" + field, 1, row, 1, 1);
        ((LabelComponent) c).setCaption(application.getCaption("Document", "Comment"));
        if (needComment) {
            ((LabelComponent) c).setForegroundColor(DefaultDocumentLayout.darkRed);
        }
        row++;
        // Defaults to the "No comment" caption, so the required-comment check passes unless the
        // user clears the field.
        if (!uploadDocument.hasValue(field)) {
            uploadDocument.addValue(field, new Value(application.getCaption("Workflow", "No comment")), false);
        }
        c = createViewComponent(FIELD, field, 1, row, 1, 1);
        ((FieldComponent) c).setTextRows(2);
        ((FieldComponent) c).setTextColumns(60);


        //-----
        row++;
        // Spacer row between the comment and the first Upload button.
        addLabel(new Geometry(1, 1, 0, row), "&nbsp;");

        //----- Upload button
        row++;
        c = createViewComponent(BUTTON, "Button_Upload1", 1, row, 1, 1);
        ((LabelComponent) c).setCaption("Upload");
        ((ButtonComponent) c).setOnAction("actionEvent:Upload");


        //-----
        int count = 0;
        // Slot count comes from the system property bsm.flyer.upload.fieldCount with default "5";
        // if conversion throws, 5 is used, e.g. a value of 3 builds slots UploadFile_0 to
        // UploadFile_2.
        try {
            count = Value.toInt(System.getProperty("bsm.flyer.upload.fieldCount", "5"));
        } catch (Exception ex) {
            count = 5;
        }
        // Kept so actionPerformed reads exactly the slots this form contains.
        fieldCount = count;
        for (int i = 0; i < count; i++) {
            row++;
            c = createViewComponent(LABEL, "Caption_File_" + i, 0, row, 1, 1);
            ((LabelComponent) c).setCaption(
                    "<div align=\"right\">" + (i + 1) + " &nbsp;&nbsp; </div>"
            );
            ((LocalizeableComponent) c).setAutoTranslate(false);
            field = "UploadFile_" + i;
            if (!uploadDocument.hasValue(field)) {
                try {
                    uploadDocument.addValue(field, new Value(""), false);
                } catch (Exception ex) {
                }
                uploadDocument.setProperty(field, "ShowLoadButton", new Value(true));
            }
            c = createViewComponent(FIELD, field, 1, row, 3, 1);
            // With a prefix collection, each slot also gets a spacer in column 4 and a prefix
            // field in column 5.
            if (uploadFilenamePrefixCollection != null) {
                c = createViewComponent(EMPTY, "Space_" + i, 4, row, 1, 1);
                field = "UploadFilePrefix_" + i;
                if (!uploadDocument.hasValue(field)) {
                    try {
                        uploadDocument.addValue(field, new Value(""), false);
                    } catch (Exception ex) {
                    }
                    uploadDocument.setProperty(field, "Collection", new Value(uploadFilenamePrefixCollection));
                }
                c = createViewComponent(FIELD, field, 5, row, 1, 1);
            }
        }

        //----- Upload button
        row++;
        row++;
        // Second Upload button below the slots, firing the same action as the first.
        c = createViewComponent(BUTTON, "Button_Upload2", 1, row, 1, 1);
        ((LabelComponent) c).setCaption("Upload");
        ((ButtonComponent) c).setOnAction("actionEvent:Upload");

    }


    /**
     * Fetch dirs in current folder and put them in 'uploadDirectory'.
     */
    private void fetchDirs() {
        // The collection is fetched by name and cleared, so each call rebuilds the list from the
        // current file system with Transaction lifetime.
        ValueList dirCollection = application.getCollectionManager().getCollection(collectionName);
        dirCollection.clear();
        dirCollection.setLifetime(Lifetime.Transaction);
        try {
            // A null file system leaves the list empty; any exception ends the scan and keeps the
            // entries added so far.
            FileSystem fs = folder.getFileSystem(false);
            if (fs != null) {
                for (FileHistory fileHistory : fs) {
                    // Every ancestor directory of each file is added, e.g. "a/b/c.txt" adds "a/b"
                    // and then "a". A path already listed is not added again.
                    File file = fileHistory.getRelativeFile().getRelativeFile();
                    file = file.getParentFile();
                    while (file != null) {
                        Value dirValue = new Value(file.getPath());
                        if (!dirCollection.contains(dirValue)) {
                            dirCollection.add(dirValue);
                        }
                        file = file.getParentFile();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Action callback.
     * Handles uploads and directory creation.
     *
     * @param e action event
     */
    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        Document uploadDocument = getDocument();
        if (e.getActionCommand().equals("Upload")) {
            FileManager fileManager = Server.getServer().getFileManager();
            // Target sub-directory; it may be a name typed into CreateDirectory that does not yet
            // exist in the file system.
            String dir = uploadDocument.stringValue("UploadDirectory");
            List<File> files = new ArrayList<>();
            List<String> filenamePrefixes = new ArrayList<>();
            // Reads every slot the form was built with.
            for (int i = 0; i < fieldCount; i++) {
                String field = "UploadFile_" + i;
                File[] filesRead = fileManager.getFileObjects(uploadDocument, field);
                // Number of files this slot yielded; a null array counts as zero and adds nothing.
                int count = 0;
                for (int j = 0; filesRead != null && j < filesRead.length; j++) {
                    files.add(filesRead[j]);
                    count++;
                }
                // One prefix is added per file, keeping files and filenamePrefixes the same length
                // and index-aligned; e.g. slot 1 holding two files with prefix "X" adds "X" twice,
                // and a slot without a prefix field adds null per file.
                if (uploadDocument.hasValue("UploadFilePrefix_" + i)) {
                    for (int j = 0; j < count; j++) {
                        filenamePrefixes.add(uploadDocument.stringValue(("UploadFilePrefix_" + i)));
                    }
                } else {
                    for (int j = 0; j < count; j++) {
                        filenamePrefixes.add(null);
                    }
                }
            }
            String comment = uploadDocument.stringValue("Comment");
            // Nothing is uploaded and the view stays open while the comment is required and empty.
            if (needComment && StringUtils.isEmpty(comment)) {
                showError(
                        application.getCaption("Validity", "Field has to be set:")
                                + " " +
                                application.getCaption("Document", "Comment")
                );
            } else {
                // Collects per-file results from Folder.upload for reporting below.
                MemoryLog uploadLog = new MemoryLog(application);
                folder.upload(files, filenamePrefixes, uploadLog, dir, application.getUser(), comment);
                // The view is closed before the folder view is told its files changed.
                application.close(this);
                application.performViewAction(folderView, "actionEvent:FilesChanged");
                // Outside gui5 the whole log is shown; in gui5 the file list is refreshed,
                // non-error messages appear as bubbles and only errors are gathered into a log
                // that is shown when not empty.
                if (!application.gui5()) {
                    folderView.showLog(uploadLog, false, true);
                } else {
                    FlyerUtils.updateFilesListInFolder(folderView);
                    MemoryLog log = new MemoryLog(application);
                    for (LogMessage m : uploadLog) {
                        Severity severity = Severity.forLogLevel(m.getLevel());
                        if (severity == Severity.Error) {
                            log.log(m);
                        } else {
                            application.bubble(severity, m.getMessage());
                        }
                    }
                    if (!log.isEmpty()) {
                        folderView.showLog(log);
                    }
                }
            }
        } else if (e.getActionCommand().equals("CreateDirectory")) {
            ValueList dirCollection = application.getCollectionManager().getCollection(collectionName);
            Value v = uploadDocument.getValue("CreateDirectory");
            // A null value or a name already listed is skipped; only the choice list grows, with
            // no directory created here.
            if (!v.isNull() && !dirCollection.contains(v)) {
                dirCollection.add(v);
            }
        }
    }

}
