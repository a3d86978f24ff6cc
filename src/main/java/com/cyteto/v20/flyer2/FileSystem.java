package com.cyteto.v20.flyer2;

import com.cyteto.v20.util.file.RelativeFile;

/**
 * Set of all versions to the files in one directory.
 */
public interface FileSystem extends Iterable<FileHistory> {

    /**
     * QuotaException is declared because creating a missing history may exceed a quota.
     */
    FileHistory getFileHistory( RelativeFile relativeFile, boolean create ) throws QuotaException, BackendProblem;
    void purge() throws BackendProblem;
    int size();


    /**
     * Returns the quota associated wtih this file system.
     */
    Quota getQuota() throws BackendProblem;

}
