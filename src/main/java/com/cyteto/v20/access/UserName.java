/*
 * Comparable pair of client id and user name, built from a User or from the two parts and read
 * back by position.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.util.SimpleCompoundComparable;

public class UserName extends SimpleCompoundComparable {
	public UserName( User user ) {
		super( user.getClientId(), user.getName() );
	}
	public UserName( String clientId, String name ) {
		super( clientId, name );
	}
	public String getClientId() {
		return ( String ) getComparable( 0 );
	}
	public String getName() {
		return ( String ) getComparable( 1 );
	}		
}
