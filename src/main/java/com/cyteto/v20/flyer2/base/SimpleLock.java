/*
 * Holds a lock on one file: the relative file, the locking user's identifier string, when the lock
 * was taken and its comment, all set once in the constructor and exposed only through getters.
 */
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.util.file.RelativeFile;

import java.util.Date;

public class SimpleLock {

  private RelativeFile lockedFile;

  private String lockingUser;

  private Date lockTime;

  private String comment;

  public SimpleLock( RelativeFile lockedFile, String lockingUser, Date lockTime,
    String comment ) {
    super();
    this.lockedFile = lockedFile;
    this.lockingUser = lockingUser;
    this.lockTime = lockTime;
    this.comment = comment;
  }

  public RelativeFile getLockedFile() {
    return lockedFile;
  }

  public String getLockingUser() {
    return lockingUser;
  }

  public Date getLockTime() {
    return lockTime;
  }

  public String getComment() {
    return comment;
  }

}
