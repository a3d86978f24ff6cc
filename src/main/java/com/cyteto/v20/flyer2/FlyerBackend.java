package com.cyteto.v20.flyer2;

import java.util.List;

/**
 * References several timelines, which normally correspond with files on a file system.
 *
 * A backend is not limited to a single directory, but can be spread
 * over any number of directories.
 *
 * Directories in the backend are called 'filesystems'.
 */
public interface FlyerBackend extends Iterable<FileSystem> {


    /**
     * Returns the file system, given by path.
     *
     * If given sub directory does not exist, will try to create the directory.
     *
     * @param name Name of the filesystem. For determination of a folder this is the 'PersistentId'.
     * @param path Relative path to the sub directory of the file system.
     * @param create When the given directory does not exist:
     *               When 'create'=false, no backend is returned, when 'create'=true
     *               a new directory is created.
     *
     * @return backend for the given path.
     *
     * @throws QuotaException When new creation would exceed quota of filesystems.
     * @throws BackendProblem When something went wrong reading or writing to the backend.
     */
    FileSystem getFilesystem( String name, String path, boolean create ) throws QuotaException, BackendProblem;


    /**
     * Flag whether backend supports keeping old versions of a file.
     */
    boolean getSupportsVersioning();


    /**
     * Flag whether backend supports tagging of file revisions.
     */
    boolean getSupportsTagging();


    /**
     * Flag whether backend supports locking of a file lifeline.
     */
    boolean getSupportsLocking();


    /**
     * Flag whether backend supports provision of certain quotas.
     *
     * @return true if the given quota type is supported.
     */
    boolean getSupportsQuota( Quota.Type type );


    /**
     * Return whether backend supports comments.
     */
    boolean getSupportsComments();


    /**
     * Return count of all timelines in backend.
     */
    int size();


    /**
     * Returns a list of all file systems in backend.
     * Depending on the backend, the collection may be complete or only initially complete.
     */
    List<FileSystem> getInitialFilesystems();


    /**
     * If backend suppports a quota, return the backend's quota object.
     *
     * If backend does not support a quota, returns null.
     */
    Quota getQuota();


}
