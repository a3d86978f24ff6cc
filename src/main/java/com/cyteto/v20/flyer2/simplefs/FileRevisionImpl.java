/*
 * Represents one stored copy of a file, either the current copy or a numbered old version. Content
 * is read straight from its location. Author, client, time and comment are read lazily from a
 * CommentFile in the matching comments directory. It reaches back through its FileHistoryImpl to
 * the FileSystemImpl for comment directories and for the backend that builds its URL. Ordering
 * puts the current copy before old versions, and old versions in ascending number.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.file.AbsoluteDirectory;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.lang.MemoryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A simple file-system revision, without any support
 * for incremental revisions, tags, etc.
 *
 */
public class FileRevisionImpl implements FileRevision {


    private AbsoluteFile fileLocation;
    private boolean isCurrent;
    private int version;
    private FileHistoryImpl history;
    /**
     * Loaded on first use and then reused, so later changes to the comment file on disk are not
     * seen by this object.
     */
    private CommentFile commentFile;


    public FileRevisionImpl( FileHistoryImpl history, AbsoluteFile fileLocation, boolean isCurrent, int version ) {
        this.history = history;
        this.fileLocation = fileLocation;
        this.isCurrent = isCurrent;
        this.version = version;
    }


    public boolean addTag( String tagName, boolean move ) {
        return false;
    }


    public String getComment() {
        return getCommentFile().getComment();
    }


    /**
     * Writes all loaded keys plus the new comment back, replacing the whole comment file.
     */
    public void changeComment( String comment ) throws BackendProblem {
        try {
            getCommentFile().setComment( comment );
            getCommentFile().save();
        } catch ( IOException ex ) {
            throw new BackendProblem( "Error saving comment", ex );
        }
    }


    public String getClientId() {
        return getCommentFile().getClientId();
    }


    public String getUser() {
        return getCommentFile().getUser();
    }


    public Date getTime() {
        return getCommentFile().getTime();
    }


    private CommentFile getCommentFile() {

        if ( commentFile == null ) {
            // -1 selects the current comments directory; old revisions use their own version
            // number.
            AbsoluteDirectory commentsDir =
                    history.getFileSystem().getCommentsDir( isCurrent ? -1 : getVersion() );
            commentFile = new CommentFile( commentsDir, fileLocation.getRelativeFile() );
        }

        return commentFile;

    }


    public InputStream getContent() throws BackendProblem {
        try {
            // The caller must close the returned stream. A missing file becomes a BackendProblem.
            return new FileInputStream( fileLocation.getAbsoluteLocation() );
        } catch ( FileNotFoundException ex ) {
            throw new BackendProblem( "File '" +
                    fileLocation.getAbsoluteLocation() + "' not found", ex );
        }
    }


    @Override
    public int compareTo( FileRevision o ) {

        // Example: version 2 against version 5 gives -1, and any current copy against version 5
        // gives -1. This is ascending, unlike the descending order FileHistoryImpl uses for its
        // listing.
        if ( isCurrent() )
            if ( o.isCurrent() )
                return 0;
            else
                return -1; // Current revisions are first
        else if ( o.isCurrent() )
            return 1; // Current revisions are first
        else {

            int diff = getVersion() - o.getVersion();
            if ( diff < 0 )
                return -1;
            else if ( diff > 0 )
                return 1;
            else
                return 0;

        }

    }


    public int getVersion() {
        return version;
    }


    public boolean isCurrent() {
        return isCurrent;
    }


    public long getFileSize() {
        // File.length returns 0 when the file does not exist.
        return fileLocation.getAbsoluteLocation().length();
    }


    public long registerFile( Application app, String alias ) {
        return app.registerFile( fileLocation.getAbsoluteLocation(), alias );
    }


    public File copyTo( File target ) throws IOException {

        // Make sure we work with a directory in the end
        if ( target.isDirectory() )
            if ( !target.exists() )
                target.mkdirs();

        File targetFile = null;
        // A directory target receives a file named like this revision's relative file. Any other
        // target is used as the exact destination path.
        if ( target.isDirectory() )
            targetFile = new File( target,
                    fileLocation.getRelativeFile().getRelativeFile().getName() );
        else
            targetFile = target;

        FileUtils.copy( fileLocation.getAbsoluteLocation(), targetFile );

        return targetFile;

    }


    public String getTimeName() {

        // Without a stored or parseable time the text "unknown" is returned.
        Date time = getTime();
        if ( ObjectUtils.isNull( time ) )
            return "unknown";
        return new DateTime( time ).getDateTimeString();

    }


    public String getUserName( Application app ) {

        FlyerUtils utils = FlyerUtils.getInstance();
        // The user's name is resolved through the FlyerUtils singleton from the stored client id
        // and user, then localised for the given application.
        LocalizedString name = utils.getUserName( getClientId(), getUser() );
        return name.toString( app );

    }


    public String getClientName() {

        String clientId = getClientId();
        // A missing client id is looked up as "0". An unknown client gives an empty string.
        Client client = ClientManager.getInstance().get( clientId == null ? "0" : clientId );
        if ( client != null )
            return client.getDescription();
        else
            return "";

    }


    public String getFileSizeName() {
        return MemoryUtils.humanReadable( getFileSize() );
    }


    @Override
    public String getFileUrl() {
        return history.getFileSystem().getBackend().createUrl( this );
    }


    @Override
    public AbsoluteFile getLocation() {
        return fileLocation;
    }


    /**
     * Unlike getContent, a missing file is logged and null is returned instead of throwing.
     */
    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream( fileLocation.getAbsoluteLocation() );
        } catch ( FileNotFoundException ex ) {
            BsmLogger.log( ex );
            return null;
        }
    }


    @Override
    public String getMimeType() {
        // The MIME type is derived from the file name alone.
        return MimeTypes.getMimeType( fileLocation.getAbsoluteLocation().getName() );
    }


    @Override
    public Date getCreatedDate() {
        // Reports the time stored in the comment file, not a file-system timestamp.
        return getTime();
    }


    @Override
    public String getFileName() {
        return fileLocation.getAbsoluteLocation().getName();
    }


    @Override
    public Long getSize() {
        return getFileSize();
    }

}
