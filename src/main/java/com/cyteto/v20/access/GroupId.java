package com.cyteto.v20.access;

import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * The group primary key consisting of a client ID plus user group ID.
 */
public class GroupId extends SimpleCompoundKey {
	

  /**
   * Creates a group ID.
   * @param group A user group.
   */
  public GroupId( Group group ) {
    // Element 0 is the client ID and element 1 the group ID; the getters below rely on this order.
    super( group.getClientId() , group.getId() );
  }
  

  /**
   * Creates a group ID.
   * @param clientId A client ID.
   * @param id A user group ID with that client ID.
   */
  public GroupId( String clientId , Integer id ) {
    super( clientId , id );
  }
  
  
  /**
   * Gets the client ID.
   * @return A client ID.
   */
  public String getClientId() {
    return (String)get( 0 );
  }
  
  
  /**
   * Gets the user group ID.
   * @return A user group ID.
   */
  public Integer getId() {
    return (Integer)get( 1 );
  }
  
}
