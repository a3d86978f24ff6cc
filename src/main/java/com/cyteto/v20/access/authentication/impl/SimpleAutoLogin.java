/*
 * Carries the result of an auto-login: the user an authentication plugin matched and whether the
 * login step may be skipped. Plugins construct it, and callers read it back through the getters.
 */
package com.cyteto.v20.access.authentication.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AutoLogin;

public class SimpleAutoLogin implements AutoLogin {

    private User user;

    public SimpleAutoLogin( User user, boolean skipLogin ) {
        this.user = user;
        this.skipLogin = skipLogin;
    }

    public User getUser() {
        return user;
    }

    public void setUser( User value ) {
        user = value;
    }

    /**
     * The false initializer runs before the constructor body, so the value passed to the
     * constructor always replaces it.
     */
    private boolean skipLogin = false;

    public boolean getSkipLogin(){
        return skipLogin;
    }

    public void setSkipLogin( boolean value ) {
        skipLogin = value;
    }

    @Override
    public String toString(){
        // Example: a user with skipLogin true renders as the user's text plus " skiplogin", and a
        // null user with false renders as "(nouser)".
        return ( user == null ? "(nouser)" : user ) + (skipLogin ? " skiplogin" : "" );
    }
}
