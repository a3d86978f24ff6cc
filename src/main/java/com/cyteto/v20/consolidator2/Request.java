/*
 * Identifies a unit of work as a compound key made of client id, type and any extra parameters;
 * Loop uses it as its map key. Subclasses create the empty starting result. Helper requests are
 * queued along with their owner.
 */
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class Request extends SimpleCompoundKey {
  
  private static final long serialVersionUID = 1L;

  private Set<Request> helperRequests;


  /**
   * For clientId "c", type "t" and parameters (x, y), this builds [c, t, x, y]. Null parameters
   * give an array of length 2.
   */
  private static Object[] createArray( String clientId, String type, Object[] parameters ) {
    Object[] array = new Object[ parameters == null ? 2 : 2 + parameters.length ];

    array[ 0 ] = clientId;
    array[ 1 ] = type;

    for ( int i = 0; parameters != null && i < parameters.length; i++ ) {
      array[ 2 + i ] = parameters[ i ];
    }

    return array;
  }
  
  
  protected Request( String clientId, String type, Object... parameters ) {
    super( createArray( clientId, type, parameters ) );
  }


  public String getClientId() {
    return (String) get( 0 );
  }
  

  public String getType() {
    return (String) get( 1 );
  }
  

  public abstract Result createInitialResult();


  /**
   * Returns an empty set when no helper was added; otherwise returns the live set.
   */
  public Collection<Request> getHelperRequests() {
    if ( helperRequests == null ) {
      return Collections.emptySet();
    }
    return helperRequests;
  }


  public void addHelperRequest( Request helperRequest ) {

    if ( helperRequests == null ) {
      helperRequests = new HashSet<Request>();
    }
    helperRequests.add( helperRequest );
  }

}
