/*
 * Folder names used as Folder field values and byte codes for mail states, available unqualified
 * in every class implementing this interface.
 */
package com.cyteto.v20.mail;

public interface Definitions {
    public static final String FOLDER_INBOX     = "INBOX";
    public static final String FOLDER_SENT      = "SENT";
    public static final String FOLDER_DRAFTS    = "DRAFTS";
    public static final String FOLDER_SCHEDULED = "SCHEDULED";

    public static final byte   STATE_ANY        = 0;
    public static final byte   STATE_UNSENT     = 1;
    public static final byte   STATE_SENT       = 2;
    public static final byte   STATE_UNREAD     = 3;
    public static final byte   STATE_READ       = 4;
}
