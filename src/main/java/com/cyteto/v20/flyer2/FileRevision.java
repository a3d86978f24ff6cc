package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.pojo.CanCreateMimeTypeData;
import com.cyteto.v20.util.file.AbsoluteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A file revision.
 *
 * A backend may provide a 'local' file object, which is always
 * read only. Use copyTo( File ) to make a modifiable copy.
 */
public interface FileRevision extends Comparable<FileRevision>, CanCreateMimeTypeData {

        /**
         * Returns the content of the file version, as an input stream
         *
         * Will throw 'BackendProblem' when there are problems reading from
         * the file.
         *
         * Caller is responsible for closing the stream after use.
         */
    InputStream getContent() throws BackendProblem;

    /**
     * Returns time when the file revision was created.
     */
    Date getTime();


    /**
     * Returns time in the format required by the flyer backend.
     */
    String getTimeName();


    /**
     * Reurns comment associated with file.
     */
    String getComment();


    /**
     * Changes the comment associated with the file.
     */
    void changeComment(String comment) throws BackendProblem;


    /**
     * Returns client id with file.
     */
    String getClientId();


    /**
     * Returns the client name for client id.
     */
    String getClientName();


    /**
     * Returns user who created file.
     */
    String getUser();


    /**
     * Returns the user name of the user whose id is user.
     */
    String getUserName( Application application );


    /**
     * Add a new tag to the given revision.
     *
     * @param tag name of the tag to be added.
     * @param overwrite will overwrite tag if exists.
     *
     * @return true if tag has been added.
     */
    public boolean addTag( String tag, boolean overwrite );


    /**
     * true if revision is the current (latest) revision.
     */
    boolean isCurrent();


    /**
     * Return revision number.
     *
     * Number #0 is the latest/current revision.
     */
    int getVersion();


    /**
     * Return file size.
     */
    long getFileSize();


    /**
     * Read only, human readable file size.
     */
    String getFileSizeName();


    /**
     * Register revision in server.
     *
     * Whenever you pass the file to another application or another GUI framework, then the url returned by
     * getFileUrl() is valid.
     *
     *
     *
     * @param application Application that the document belongs to.
     *
     * @return Reference under which the file is registered. This reference is unique.
     */
    long registerFile( Application application, String mimeType );


    /**
     * Copy file history head (/timeline/_/_) to a file system file.
     */
    File copyTo( File targetFile ) throws IOException;


    /**
     * URL to be used in HTML to access the file revision.
     */
    String getFileUrl();


    /**
     * Returns a location object, that denotes exactly this revision.
     */
    AbsoluteFile getLocation();


}
