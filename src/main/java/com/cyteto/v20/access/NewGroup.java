package com.cyteto.v20.access;

/**
 * A newly created group which is not yet saved.
 */
public class NewGroup extends Group {

  private static final long serialVersionUID = 1L;

  /**
   * Temporary IDs count down from -1000 and stay negative, apart from real IDs; the shared counter
   * is not synchronized.
   */
  private static int tempId = -1000;
  
  
  /**
   * Creates a new group with a temporary ID.
   * @param clientId The client ID.
   */
  public NewGroup( String clientId ) {
    super( tempId-- , clientId , null );
  }
  
  
  /**
   * Assigns the group a real database ID.
   * @param id An ID.
   * @param primaryKey The primary key.
   */
  public void assignId( int id , Long primaryKey ) {
    // After this the group's equals and hashCode follow the new ID.
    this.id = new Integer( id );
    this.primaryKey = primaryKey;
  }
  
  
  private boolean saved = false;
  
  
  /**
   * Checks whether the group was saved or should be saved next time.
   * @return true if it was saved.
   */
  public boolean getSaved() {
    return saved;
  }


  /**
   * Marks the group as saved or not saved.
   * @param saved The saved state.
   */
  public void setSaved( boolean saved ) {
    this.saved = saved;
  }
  
}
