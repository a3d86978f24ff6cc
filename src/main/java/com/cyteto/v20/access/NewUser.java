package com.cyteto.v20.access;

import java.io.Serializable;

/**
 * A new user which is not in the directory yet.
 */
public class NewUser extends User implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Temporary IDs count down from -1000 across all new users, keeping them negative and distinct
   * from stored IDs; the counter is not synchronized.
   */
  private static int tempId = -1000;
  
  
  /**
   * Creates a new user with a temporary ID.
   * @param clientId The client ID.
   */
  public NewUser( String clientId ) {
    super( tempId-- , clientId , null );
  }
  
  
  /**
   * Assigns the user a real database ID.
   * @param id An ID.
   * @param primaryKey The primary key.
   */
  public void assignId( int id , Long primaryKey ) {
    this.id = new Integer( id );
    this.primaryKey = primaryKey;
    // Superuser status is derived from the assigned ID, so a user becomes superuser only by
    // receiving the SUPERUSER ID.
    this.superuser = id == User.SUPERUSER.intValue();
  }
  
  
  private boolean saved = false;
  
  
  /**
   * Checks whether the user was saved or should be saved next time.
   * @return true if it was saved.
   */
  public boolean getSaved() {
    return saved;
  }


  /**
   * Marks the user as saved or not saved.
   * @param saved The saved state.
   */
  public void setSaved( boolean saved ) {
    this.saved = saved;
  }
  
}
