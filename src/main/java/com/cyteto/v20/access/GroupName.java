package com.cyteto.v20.access;

import com.cyteto.v20.util.SimpleCompoundComparable;

/**
 * The group name search key consisting of a group name plus user group client ID.
 */
public class GroupName extends SimpleCompoundComparable {


  /**
   * Creates a group name.
   * @param group A group.
   */
  public GroupName( Group group ) {
    // Client ID comes first and the name second, so comparisons group by client before name; the
    // getters depend on this order.
    super( group.getClientId() , group.getName() );
  }
  
  
  /**
   * Creates a group name.
   * @param clientId A client ID.
   * @param name A group name.
   */
  public GroupName( String clientId , String name ) {
    super( clientId , name );
  }
  
  
  /**
   * Gets the client ID.
   * @return A client ID.
   */
  public String getClientId() {
    return (String)getComparable( 0 );
  }
  
  
  /**
   * Gets the group name.
   * @return A group name.
   */
  public String getName() {
    return (String)getComparable( 1 );
  }
  
}
