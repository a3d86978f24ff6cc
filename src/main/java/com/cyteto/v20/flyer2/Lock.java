package com.cyteto.v20.flyer2;

import com.cyteto.v20.util.file.RelativeFile;

import java.util.Date;

/**
 * Lock held on a file history by a (clientId, user) pair. mayUnlock decides who may remove it.
 */
public interface Lock {

    /**
     * Return file being locked.
     */
    RelativeFile getLockedFile();


    /**
     * Return client id.
     */
    String getClientId();


    /**
     * Return user who set lock.
     */
    String getUser();


    /**
     * Return timestamp.
     */
    Date getTime();


    /**
     * Return comment associated with the lock.
     */
    String getComment();


    /**
     * If client and user have called the lock, they are always allowed
     * to unlock. If force is true, unlocking is always allowed.
     */
    boolean mayUnlock( String clientId, String user, boolean force );

}
