/*
 * Compound key pairing a user's client id with their numeric id. Position 0 holds the client id
 * and position 1 the id.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.util.SimpleCompoundKey;

public class UserId extends SimpleCompoundKey {

    public UserId( User user ) {
        super( user.getClientId(), user.getId() );
    }
    public UserId( String clientId, Integer id ) {
        super( clientId, id );
    }
    public String getClientId() {
        return ( String ) get( 0 );
    }
    public Integer getId() {
        return ( Integer ) get( 1 );
    }
}
