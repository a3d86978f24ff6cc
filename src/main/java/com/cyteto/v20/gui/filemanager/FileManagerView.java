/*
 * Shows the files of a configured base directory as a selectable list held in a document
 * collection named Files, and handles that list's actions: reload, upload through a dialog,
 * download of the opened entry, and confirmed deletion of the selected entries. The class is its
 * own FileFilter, so each listing applies the configured filename pattern and subdirectory
 * setting. Names coming back from the list pass through fileInBaseDir before any file is
 * downloaded or deleted. Each handler that can change the directory ends with reloadFiles() and
 * redisplay(), so the list is rebuilt from disk.
 */
package com.cyteto.v20.gui.filemanager;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.rav.RavBasedView;
import com.cyteto.v20.gui.rav.RavFileSource;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.textsearch.RegexUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Pattern;

public class FileManagerView extends RavBasedView implements FileFilter {

    private FileManagerConfig config;
    /**
     * Compiled from the config the first time accept() needs it, then reused.
     */
    private Pattern filenamePattern;

    public FileManagerView(Application application, FileManagerConfig config) {

        super(application, new RavFileSource(FileManagerView.class));

        this.config = config;
        runRav();

        setCaption(config.getCaption());
        setIcon(config.getIcon());

        // The Files collection holds plain file names as strings, and opening an entry fires the
        // action named OpenFile.
        getDocument(true);
        document.setType("FileManager");
        document.addValue("Files", Value.COLLECTION);
        document.setProperty("Files", "DefaultType", "STRING");

        CollectionField collectionField = new CollectionField(document, "Files");
        collectionField.setStyle(ListStyle.List);
        collectionField.hideAllTools();
        collectionField.setOpenAction("actionEvent:OpenFile");

        reloadFiles();

        application.show(this);

    }

    public void reloadFiles(ActionEvent actionEvent, View sourceView) {
        reloadFiles();
        redisplay();
    }

    /**
     * The dialog writes into the base directory and reports back through this view's
     * actionListener; uploadOK and uploadCANCEL both close the dialog view and rebuild the list.
     */
    public void upload(ActionEvent actionEvent, View sourceView) throws IOException {
        new SimpleUploadDialog(
            application,
            application.getCaption("Flyer", "Upload Files"),
            "",
            "projectTemplate",
            -1,
            -1,
            new File(Fullname.fullname(config.getBaseDir())),
            actionListener,
            "Upload"
        );
    }

    public void uploadOK(ActionEvent actionEvent, SimpleUploadDialog sourceView) throws IOException {
        application.close(sourceView.getView());
        reloadFiles();
        redisplay();
    }

    public void uploadCANCEL(ActionEvent actionEvent, SimpleUploadDialog sourceView) throws IOException {
        application.close(sourceView.getView());
        reloadFiles();
        redisplay();
    }

    /**
     * Downloads the entry the list reports as currently opened; a null entry, or a name that
     * fileInBaseDir rejects, does nothing.
     */
    public void openFile(ActionEvent actionEvent, View sourceView) {
        Value fileName = CurrentlyOpenedEntry.getValue(application);
        if (!ObjectUtils.isNull(fileName)) {
            File file = fileInBaseDir(fileName.stringValue());
            if (file != null) {
                BSM.download(application, file);
            }
        }
    }

    /**
     * The selection is stored as view data so that reallyDeleteYes can read it after confirmation;
     * with nothing selected, no dialog appears.
     */
    public void deleteSelection(ActionEvent actionEvent, View sourceView) {
        ValueList selected = document.collectionValue("Files").getSelected();
        if (selected.size() > 0) {
            ViewDialog dialog = new ViewDialog(
                ViewDialog.CONFIRM,
                application.getCaption("Question", "REALLY_DELETE"),
                "actionEvent:ReallyDelete",
                ViewDialog.yesNoOptions(),
                ViewDialog.yesNoCaptions(application)
            );
            setData(selected);
            showDialog(dialog);
        }
    }

    /**
     * Deletes each stored name that resolves inside the base directory and still exists; names
     * that fail either check are skipped, and the list is then rebuilt.
     */
    public void reallyDeleteYes(ActionEvent actionEvent, View sourceView) {
        ValueList selected = (ValueList) getData();
        for (Value value : selected) {
            File file = fileInBaseDir(value.stringValue());
            if (file != null && file.exists()) file.delete();
        }
        reloadFiles();
        redisplay();
    }

    /**
     * Returns null unless the name's canonical path lies under the base's canonical path, and also
     * returns null on any IOException. The separator is appended so that, with base /data/files,
     * the name ../files2/a (resolving to /data/files2/a) fails the check instead of passing a bare
     * prefix match; ../x also yields null.
     */
    private File fileInBaseDir(String fileName) {
        File base = new File(Fullname.fullname(config.getBaseDir()));
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) return null;
        }
        catch (IOException ex) {
            return null;
        }
        return file;
    }

    /**
     * Clears the collection and refills it with the filtered, sorted directory listing; if the
     * base directory does not exist, the list stays empty.
     */
    private void reloadFiles() {
        ValueList files = document.collectionValue("Files");
        files.clear();
        File base = new File(Fullname.fullname(config.getBaseDir()));
        if (base.exists()) {
            for (File file: base.listFiles(this)) {
                files.add(new Value((file.getName())));
            }
            files.sort();
        }
    }

    @Override
    public boolean accept(File pathname) {
        // Directories are rejected unless the config allows subdirectories; every other name is
        // then tested against the filename pattern with RegexUtils.contains.
        if (!config.getShowSubDirs()) {
            if (pathname.isDirectory()) return false;
        }
        return RegexUtils.contains(getFilenamePattern(), pathname.getName());
    }

    private Pattern getFilenamePattern() {
        if (filenamePattern == null) {
            filenamePattern = Pattern.compile(config.getFilenamePattern());
        }
        return filenamePattern;
    }
}
