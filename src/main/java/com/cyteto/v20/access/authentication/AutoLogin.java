/*
 * Result of an automatic login: the user, and whether to skip login.
 */
package com.cyteto.v20.access.authentication;

import com.cyteto.v20.access.User;

/**
 * Result from autologin
 */
public interface AutoLogin {
    
    public User getUser();
    
    public boolean getSkipLogin();

}
