/*
 * Carries the outcome of a folder or file lookup back to its caller: the folder, file system, file
 * history or revision that was found, plus flags for not found and access denied, and an error
 * message. The ok flag starts true. setNotFound(true), setAccessDenied(true) and setErrorMessage
 * with a non-null text each turn it false. Clearing those flags later never turns ok back on; only
 * setOk does that. Callers fill one reply step by step and then check isOk or the specific flags.
 */
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;

public class FlyerReply {

  private boolean ok = true, notFound = false, accessDenied = false;

  private Folder folder;

  private FileSystem fileSystem;

  private FileHistory fileHistory;

  private FileRevision fileRevision;

  private String errorMessage;

  public boolean isNotFound() {
    return notFound;
  }

  public void setNotFound( boolean notFound ) {
    this.notFound = notFound;
    if ( notFound ) ok = false;
  }

  public boolean isAccessDenied() {
    return accessDenied;
  }

  public void setAccessDenied( boolean accessDenied ) {
    this.accessDenied = accessDenied;
    if ( accessDenied ) ok = false;
  }

  /**
   * These factories set the flag through the setter, so ok turns false.
   */
  public static FlyerReply notFound() {
    FlyerReply reply = new FlyerReply();
    reply.setNotFound( true );
    return reply;
  }

  /**
   * Like notFound(), this turns ok false through the setter.
   */
  public static FlyerReply noAccess() {
    FlyerReply reply = new FlyerReply();
    reply.setAccessDenied( true );
    return reply;
  }

  public FileSystem getFileSystem() {
    return fileSystem;
  }

  public void setFileSystem( FileSystem fileSystem ) {
    this.fileSystem = fileSystem;
  }

  public FileHistory getFileHistory() {
    return fileHistory;
  }

  public void setFileHistory( FileHistory fileHistory ) {
    this.fileHistory = fileHistory;
  }

  public boolean isOk() {
    return ok;
  }

  public void setOk( boolean ok ) {
    // Writes ok directly and leaves notFound, accessDenied and errorMessage alone, so after this
    // call ok and the flags can disagree.
    this.ok = ok;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage( String errorMessage ) {
    this.errorMessage = errorMessage;
    if ( errorMessage != null ) ok = false;
  }

  public Folder getFolder() {
    return folder;
  }

  public void setFolder( Folder folder ) {
    this.folder = folder;
  }

  public FileRevision getFileRevision() {
    return fileRevision;
  }

  public void setFileRevision( FileRevision fileRevision ) {
    this.fileRevision = fileRevision;
  }

}
