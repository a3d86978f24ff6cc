/*
 * Lists three constants, Folder, Upload and FolderAndUpload, with no behaviour.
 */
package com.cyteto.v20.flyer2;

public enum FlyerFieldButtons {

    Folder,
    Upload,
    FolderAndUpload

}
