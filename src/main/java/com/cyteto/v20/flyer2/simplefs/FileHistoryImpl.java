/*
 * Manages the revisions of one file stored by a FileSystemImpl. The current copy and its comment
 * live at the file's relative path in the current areas, and older copies live in numbered version
 * directories. commit archives the current copy and comment into the next version number, then
 * writes the new content and comment. deleteRevision removes one version and, for -1, promotes the
 * highest old version back to current. Both wrap their work in startAtomic/finishAtomic and check
 * the lock first. getRevisions builds the list by scanning the file system's revision directories;
 * findHighestVersion relies on the order of that list.
 */
package com.cyteto.v20.flyer2.simplefs;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.file.AbsoluteDirectory;
import com.cyteto.v20.util.file.AbsoluteFile;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Default implementation of file-history
 * for a single file.
 *
 */
public class FileHistoryImpl implements FileHistory {


    private AbsoluteFile currentFile;
    private FileSystemImpl fileSystem;


    public FileHistoryImpl( FileSystemImpl fileSystem, AbsoluteFile currentFile ) {
        this.currentFile = currentFile;
        this.fileSystem = fileSystem;
    }


    /**
     * Archives the existing current copy, then writes the stream as the new current content with a
     * fresh comment. The content stream is always closed before returning.
     */
    public FileRevision commit( InputStream content, Date time, String comment,
            String clientId, String committer )
            throws QuotaException, LockException, BackendProblem {

        RelativeFile relativeFile = currentFile.getRelativeFile();

        // -1 marks that startAtomic never returned, so the finally block skips finishAtomic.
        long atomicId = -1;
        OutputStream out = null;

        try {

            atomicId = fileSystem.startAtomic( relativeFile );

            Lock lock = getLock();
            // Rejects the commit if someone holds a lock that this client and committer could not
            // release without force.
            if ( lock != null )
                if ( !lock.mayUnlock( clientId, committer, false ) )
                    throw new LockException( lock,
                            fileSystem.getBackend().getFlyerUtils() );

            File currentFileLocation = currentFile.getAbsoluteLocation();

            if ( currentFileLocation.exists() ) {

                // Move current file to version highestVersion + 1
                int newVersion = findHighestVersion() + 1;
                // Example: with old versions 0 and 3 the current copy becomes version 4. With no
                // old versions findHighestVersion gives -1, so the first archived copy becomes
                // version 0.
                AbsoluteDirectory versionFilesDir = fileSystem.getFilesDir( newVersion );
                AbsoluteFile targetFile = new AbsoluteFile( versionFilesDir, relativeFile );
                targetFile.getAbsoluteLocation().getParentFile().mkdirs();
                FileUtils.move( currentFileLocation,
                        targetFile.getAbsoluteLocation() );

                // then move its comment to the same version
                AbsoluteFile currentComment =
                        new AbsoluteFile( fileSystem.getCurrentCommentsDir(), relativeFile );
                // The comment moves with the file, so the archived version keeps its own author,
                // time and text.
                AbsoluteDirectory versionCommentsDir = fileSystem.getCommentsDir( newVersion );
                targetFile = new AbsoluteFile( versionCommentsDir, relativeFile );
                targetFile.getAbsoluteLocation().getParentFile().mkdirs();
                FileUtils.move( currentComment.getAbsoluteLocation(),
                        targetFile.getAbsoluteLocation() );

            }
            else
                currentFileLocation.getParentFile().mkdirs();

            // Creates or truncates the current file before the new content is piped in.
            out = new FileOutputStream( currentFileLocation );
            FileUtils.pipe( content, out );
            // CommentFile loads whatever is at the current comment path. Each of the four keys is
            // then set, or removed when null, before saving.
            CommentFile commentFile = new CommentFile( fileSystem.getCurrentCommentsDir(),
                    relativeFile );
            commentFile.setComment( comment );
            commentFile.setClientId( clientId );
            commentFile.setUser( committer );
            commentFile.setTime( time );
            commentFile.save();

        }
        catch ( IOException ex ) {
            // Any IOException from the moves, the write or the comment save is rethrown as
            // BackendProblem.
            throw new BackendProblem( "Error creating lock file", ex );
        }
        finally {

            try {
                content.close();
            }
            catch ( IOException ex ) {
                // Ignore
            }

            try {
                if ( out != null )
                    out.close();
            }
            catch ( IOException ex ) {
                // Ignore
            }

            if ( atomicId != -1 )
                fileSystem.finishAtomic( atomicId );

        }

        // The returned revision is marked current and carries version -1.
        return new FileRevisionImpl( this, currentFile, true, -1 );

    }


    /**
     * getRevisions lists the current copy first and old versions in descending order, so the first
     * non-current entry is the highest. Example: versions 0, 2, 5 give 5. Returns -1 when there is
     * no old version.
     */
    private int findHighestVersion() {

        for ( FileRevision revision : getRevisions() )
            if ( !revision.isCurrent() )
                return revision.getVersion();

        return -1;

    }


    public void delete( String clientId, String userId )
            throws LockException, BackendProblem {
        // After the file system delete returns, an index rebuild is scheduled.
        fileSystem.delete( currentFile.getRelativeFile(), clientId, userId );
        OfflineIndex.sheduleRegenerate();
    }


    public FileRevision getCurrent() throws BackendProblem {
        // Does not check that the current file exists.
        return new FileRevisionImpl( this, currentFile, true, 0 );
    }


    public Lock getLock() throws BackendProblem {
        // A null result means the file is not locked, as commit and deleteRevision treat it.
        return fileSystem.getLock( currentFile.getRelativeFile() );
    }


    public FileRevision getRevisionAsOf( Date date ) throws BackendProblem {
        return null;
    }


    public FileRevision getRevision( int version ) throws BackendProblem {

        AbsoluteDirectory versionDir = fileSystem.getFilesDir( version );
        AbsoluteFile targetFile =
                new AbsoluteFile( versionDir, currentFile.getRelativeFile() );
        // Returns null when that version's files directory has no copy of this file.
        if ( targetFile.getAbsoluteLocation().exists() )
            return new FileRevisionImpl( this, targetFile, false, version );
        else
            return null;

    }


    public FileRevision getRevisionByTag( String tag ) throws BackendProblem {
        return null;
    }


    public void lock( String clientId, String lockingUser, String comment,
            Date time, boolean force ) throws LockException, BackendProblem {
        try {
            fileSystem.lock( getRelativeFile(), clientId, lockingUser, comment, time, force );
        }
        catch ( IOException ex ) {
            // Only IOException is wrapped here; LockException from the file system passes through
            // unchanged.
            throw new BackendProblem( "Cannot create lock file", ex );
        }
    }


    public void unlock( String clientId, String lockingUser, boolean force )
            throws BackendProblem, LockException {
        fileSystem.unlock( getRelativeFile(), clientId, lockingUser, force );
    }


    public int size() {
        // Rescans the revision directories on every call.
        return getRevisions().size();
    }


    public Iterator< FileRevision > iterator() {
        // Iterates over a freshly built list, so removing through it does not touch stored
        // revisions.
        return getRevisions().iterator();
    }


    /**
     * Looks for files/<relative path> under each revision directory of the file system. The
     * current flag and version number come from the directory name through NamesFormats. Current
     * copies go first in the order found, then old versions in descending order through the
     * reverse-ordered TreeMap. Example: directories for current, 1 and 4 that hold the file give
     * [current, 4, 1]. If two directories parse to the same version, the later one replaces the
     * earlier in the map.
     */
    private List< FileRevision > getRevisions() {

        List< FileRevision > result = new ArrayList();
        SortedMap< Integer, FileRevision > sorted =
                new TreeMap( Collections.reverseOrder() );

        for ( AbsoluteDirectory revisionBase : fileSystem.getRevisions() ) {

            AbsoluteDirectory revisionsFiles =
                    new AbsoluteDirectory( new File( revisionBase.getLocation(), "files" ) );
            AbsoluteFile revisionFile =
                    new AbsoluteFile( revisionsFiles, getRelativeFile() );

            if ( revisionFile.getAbsoluteLocation().exists() ) {

                String versionDirName = revisionBase.getLocation().getName();
                FileRevision revision = new FileRevisionImpl( this, revisionFile,
                        NamesFormats.isCurrent( versionDirName ),
                        NamesFormats.getVersion( versionDirName ) );

                if ( revision.isCurrent() )
                    result.add( revision );
                else
                    sorted.put( revision.getVersion(), revision );

            }

        }

        // Appending after the current entries puts the highest old version first among old
        // versions.
        result.addAll( sorted.values() );

        return result;

    }


    public RelativeFile getRelativeFile() {
        return currentFile.getRelativeFile();
    }


    /**
     * FileRevisionImpl uses this to find comment directories and the backend.
     */
    protected FileSystemImpl getFileSystem() {
        return fileSystem;
    }


    /**
     * Delete a revision. If version is -1, the latest version will
     * be deleted, making revision highest-version-number the
     * latest revision.
     *
     */
    public boolean deleteRevision( String clientId, String userId, int version )
            throws LockException, BackendProblem {

        boolean deleted = false;
        // -1 marks that startAtomic never returned, so the finally block skips finishAtomic.
        long atomicId = -1;

        try {

            RelativeFile relativeFile = getRelativeFile();
            atomicId = fileSystem.startAtomic( relativeFile );

            Lock lock = fileSystem.getLock( relativeFile );
            // The same lock rule as commit: a lock this client and user could not release without
            // force aborts the call with LockException.
            if ( lock != null )
                if ( !lock.mayUnlock( clientId, userId, false ) )
                    throw new LockException( lock,
                            fileSystem.getBackend().getFlyerUtils() );

            AbsoluteDirectory fileDir =
                    fileSystem.getFilesDir( version );
            AbsoluteDirectory commentsDir =
                    fileSystem.getCommentsDir( version );

            File file = new AbsoluteFile( fileDir, relativeFile ).getAbsoluteLocation();
            File commentFile = new AbsoluteFile( commentsDir, relativeFile ).getAbsoluteLocation();
            // The results of delete are ignored, so a file or comment that does not exist does not
            // stop the call.
            file.delete();
            commentFile.delete();

            // With -1 the current copy has just been removed, so the highest remaining old version
            // is moved into the current place. Example: with old versions 2 and 7, version 7
            // becomes current.
            if ( version == -1 ) {

                int highest = findHighestVersion();
                if ( highest != -1 ) {

                    AbsoluteDirectory highestFileDir =
                            fileSystem.getFilesDir( highest );
                    AbsoluteDirectory highestCommentsDir =
                            fileSystem.getCommentsDir( highest );
                    File highestFile =
                            new AbsoluteFile( highestFileDir, relativeFile ).getAbsoluteLocation();
                    File highestCommentFile =
                            new AbsoluteFile( highestCommentsDir, relativeFile ).getAbsoluteLocation();

                    try {

                        // deleted becomes true only if both moves succeed.
                        FileUtils.move( highestFile, file );
                        FileUtils.move( highestCommentFile, commentFile );
                        deleted = true;

                    }
                    catch ( IOException ex ) {

                        // On a failed move, any partial current copy is removed, leaving no
                        // current copy, and deleted stays false.
                        BsmLogger.log( ex );

                        if ( file.exists() )
                            file.delete();
                        if ( commentFile.exists() )
                            commentFile.delete();

                    }

                    // File.delete removes only empty directories, so these calls clear the
                    // promoted version's directories and their parent only when nothing else is
                    // left in them.
                    highestFileDir.getLocation().delete();
                    highestCommentsDir.getLocation().delete();
                    highestFileDir.getLocation().getParentFile().delete();

                }
                else
                    deleted = true;

            }
            else
                deleted = true;

            if ( deleted ) {

                // The same empty-only rule applies here. For a numbered version this removes its
                // directories once no other file uses them; for -1 it targets the current-location
                // directories.
                fileDir.getLocation().delete();
                commentsDir.getLocation().delete();
                fileDir.getLocation().getParentFile().delete();

            }

        }
        finally {
            // Runs even when a LockException is thrown, so the atomic section is always closed
            // once opened.
            if ( atomicId != -1 )
                fileSystem.finishAtomic( atomicId );
        }

        // A rebuild is scheduled only when something was actually removed.
        if ( deleted )
            OfflineIndex.sheduleRegenerate();

        return deleted;

    }

}
