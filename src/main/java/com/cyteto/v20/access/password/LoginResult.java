package com.cyteto.v20.access.password;

import com.cyteto.v20.access.User;

/**
 * Outcome of a login attempt: the user, null if the login failed, and the login status.
 */

public class LoginResult

{
    
    
    private User user;
    
    
    private LoginStatus loginStatus;
    
    
    public User getUser()
    
    {
        
        return user;
        
    }
    
    
    public void setUser( User user )
    
    {
        
        this.user = user;
        
    }
    
    
    public LoginStatus getLoginStatus()
    
    {
        
        return loginStatus;
        
    }
    
    
    public void setLoginStatus( LoginStatus loginStatus )
    
    {
        
        this.loginStatus = loginStatus;
        
    }
    
    
}
