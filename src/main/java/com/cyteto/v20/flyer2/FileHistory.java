package com.cyteto.v20.flyer2;

import com.cyteto.v20.util.file.RelativeFile;

import java.io.InputStream;
import java.util.Date;

/**
 * Set of all revisions to a given relative file.
 *
 * Current revision is revision #0.
 *
 * Versioned backends maintain a complete list of file revisions, not-versioned
 * backends keep only the current version.
 */
public interface FileHistory extends Iterable<FileRevision> {


    /**
     * Return relative file name of file history.
     */
    RelativeFile getRelativeFile();


    /**
     * Adds a new version and copies the content from
     * the input stream to the uploads directory of the file history.
     *
     * If quota are met, an exception is thrown.
     *
     * @param content The input stream to be copied, will not be closed.
     * @param timestamp Timestamp for the file revision.
     * @param clientId The client causing the commit.
     * @param user The user associated with the commit.
     * @param comment The comment for the commit.
     *
     * @return Newly added revision.
     *
     * @throws QuotaException When quota not satisfied.
     * @throws BackendProblem When something went wrong reading or writing to the backend.
     * @throws LockException Revision is locked and user has no permission to change it.
     */
    FileRevision commit(InputStream content, Date timestamp, String clientId, String user, String comment) throws QuotaException, LockException, BackendProblem;


    /**
     * Returns the lock associated with this file history.
     *
     * @return The lock, or null if file is not locked.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    Lock getLock() throws BackendProblem;


    /**
     * Locks the file, preventing other clients or user from destroying the
     * history.
     *
     * When a file already is locked by the combination of (clientId,user)
     * nothing happens.
     *
     * @param clientId the client that calls commit().
     * @param user the user associated with the commit.
     * @param comment comment why lock has been set.
     * @param timestamp timestamp for the lock.
     * @param force if true, if file has been locked for different user, will overwrite lock.
     * @throws LockException when the file has already been locked for a different user and force == false.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    void lock(String clientId, String user, String comment, Date timestamp, boolean force) throws LockException, BackendProblem;


    /**
     * Removes the lock from this file.
     *
     * If file is not locked, nothing happens. Will succeed only if file has been
     * locked by combination (clientId,user,force).
     *
     * @param clientId the client that calls commit().
     * @param user the user associated with the commit.
     * @param force if true, will remove the lock even if it has been set for a different user.
     * @throws LockException when the file has been locked for a different user and force == false.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    void unlock(String clientId, String user, boolean force) throws LockException, BackendProblem;


    /**
     * Physically deletes the whole revision history and all files on the backend.
     *
     * If file time line has been locked and locking parties are different to the 'clientId' and 'user',
     * an exception is thrown.
     *
     * @param clientId the client that calls commit().
     * @param user the user associated with the commit.
     * @throws LockException when lock was acquired by a different user or client.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    void delete(String clientId, String user) throws LockException, BackendProblem;


    /**
     * Physically deletes the version from the backend.
     *
     * If file time line has been locked and locking parties are different to the 'clientId' and 'user',
     * an exception is thrown.
     *
     * @param clientId the client that calls commit().
     * @param user the user associated with the commit.
     * @param version the version to be deleted.
     * @return true if file has been deleted.
     * @throws LockException when lock was acquired by a different user or client.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    boolean deleteRevision(String clientId, String user, int version) throws LockException, BackendProblem;


    /**
     * Returns the current (latest) revision.
     *
     * @return Current page.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    FileRevision getCurrent() throws BackendProblem;


    /**
     * Returns revision at given tag.
     *
     * @param tag Tag identifying the file revision.
     * @return Tagged page.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    FileRevision getRevisionByTag(String tag) throws BackendProblem;


    /**
     * Returns revision at given position.
     *
     * @param position Position of revision, 0 = current.
     *
     * @return Page at given position, 0 is current.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    FileRevision getRevision(int position) throws BackendProblem;


    /**
     * Returns the revision with latest timestamp <= argument timestamp.
     *
     * @param timestamp timestamp to search.
     * @return closest revision that is <= timestamp, null if not found.
     * @throws BackendProblem when something went wrong reading or writing to the backend.
     */
    FileRevision getRevisionAsOf(Date timestamp) throws BackendProblem;


    /**
     * Returns the revision count of this time line.
     */
    int size();

}
