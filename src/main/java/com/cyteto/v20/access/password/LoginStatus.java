/*
 * Carries the outcome flags of a login attempt: whether the password has expired, whether it will
 * expire soon, and whether the login is locked. The constructor leaves the locked flag false; only
 * createStatusLocked sets it, and it has no setter.
 */
package com.cyteto.v20.access.password;

import java.io.Serializable;

/**
 * Returned after a user tries to log in. Informs of possible problems.
 */

public class LoginStatus
implements Serializable

{


    private static final long serialVersionUID = 1L;


    /**
     * Shared instance with every flag false.
     */
    public static final LoginStatus NOT_ALLOWED = new LoginStatus( false, false );
    
    
    /**
     * Shared instance with every flag false, just like NOT_ALLOWED.
     */
    public static final LoginStatus NOT_LOGGED_IN = new LoginStatus( false, false );
    
    
    private boolean passwordNoLongerValid;
    
    
    private boolean passwordWillRunOutSoon;
    
    
    private boolean loginLocked;
    
    
    public LoginStatus( boolean passwordNoLongerValid, boolean passwordWillRunOutSoon )
    
    {
        
        this.passwordNoLongerValid = passwordNoLongerValid;
        this.passwordWillRunOutSoon = passwordWillRunOutSoon;
        
    }


    public boolean getPasswordNoLongerValid()
    
    {
        
        return passwordNoLongerValid;
        
    }
    

    public void setPasswordNoLongerValid( boolean passwordNoLongerValid )
    
    {
        
        this.passwordNoLongerValid = passwordNoLongerValid;
        
    }


    public boolean getPasswordWillRunOutSoon()
    
    {
    
        return passwordWillRunOutSoon;
        
    }


    public void setPasswordWillRunOutSoon( boolean passwordWillRunOutSoon )
    
    {
    
        this.passwordWillRunOutSoon = passwordWillRunOutSoon;
        
    }


    /**
     * The login/client got locked. There will be no user.
     */
    
    public static LoginStatus createStatusLocked()

    {
    
        LoginStatus loginStatus = new LoginStatus( false, false );
        // Both password flags stay false, because a locked login is refused before any password
        // check runs.
        loginStatus.loginLocked = true;
        
        return loginStatus;
        
    }
    
    
    public boolean getLoginLocked()
    
    {
        
        return loginLocked;
        
    }
    

}
