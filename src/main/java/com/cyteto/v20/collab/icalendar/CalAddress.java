/*
 * Holds a calendar user's email and an optional common name. Equality is decided by J.equal on the
 * email alone, so two addresses with the same email but different common names are equal.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.J;

/**
 * A calendar user address, identified by its email
 *
 */
public class CalAddress {

    private String email;

    private String commonName;

    public CalAddress( String email ) {
        // The common name stays null when only an email is given.
        this( email, null );
    }

    public CalAddress( String email, String commonName ) {
        this.email = email;
        this.commonName = commonName;
    }

    public String getEmail() {
        return email;
    }

    public String getCommonName() {
        return commonName;
    }

    @Override
    public boolean equals( Object other ) {
        if ( other == null ) {
            return false;
        } else if ( other instanceof CalAddress == false ) {
            return false;
        } else {
            return J.equal( email, ((CalAddress)other).email );
        }
    }
}
