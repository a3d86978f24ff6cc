package com.cyteto.v20.gui.filemanager;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.Server;

/**
 * Opens a FileManagerView over the server's file-manager directory (FileManagerDir), with every
 * file; its subdirectories are the upload store's own folders (document.FileManager), so they are
 * not listed.
 */
public class ShowFileManager extends GeneralAction implements FileManagerConfig {

    public void perform(Object source) {
        new FileManagerView(application, this);
    }

    public String getCaption() {
        return application.getCaption("Menu", "File manager");
    }

    public String getIcon() {
        return "folder";
    }

    public String getBaseDir() {
        return Server.getServer().getFileManager().getDir().getPath();
    }

    public boolean getShowSubDirs() {
        return false;
    }

    public String getFilenamePattern() {
        return "";
    }
}
