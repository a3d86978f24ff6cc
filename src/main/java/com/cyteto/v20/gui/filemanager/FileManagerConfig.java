package com.cyteto.v20.gui.filemanager;

/**
 * Supplies the directory and the look of a FileManagerView.
 */
public interface FileManagerConfig {

    String getCaption();

    String getIcon();

    /**
     * Resolved through Fullname, so it may be relative to the application directory.
     */
    String getBaseDir();

    /**
     * False hides the subdirectories of the base directory.
     */
    boolean getShowSubDirs();

    /**
     * A regular expression; files whose name contains a match are listed.
     */
    String getFilenamePattern();
}
