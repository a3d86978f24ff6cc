/*
 * Provides single sign-on through a CAS servlet filter and does not handle password login.
 * Auto-login only accepts requests that the CAS client has already wrapped. The remote user name
 * that the filter sets is looked up case-sensitively among the client's users through the
 * AccessManager, and a match yields an auto-login that always skips the login step. No cookie or
 * session state is kept, so the clearing and post-login hooks do nothing.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CASAuthentication implements AuthenticationPlugin {

    private AccessManager accessManager;

    public CASAuthentication( AccessManager accessManager ){
        this.accessManager = accessManager;
    }

    public void reload() {}

    @Override
    public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
        return null;
    }

    public boolean getAutoLoginSupported() {
        return true;
    }

    public AutoLogin autoLogin(HttpServletRequest request, String clientId) {
        // The runtime class name is compared as a string, so the CAS library is not needed at
        // compile time. Any other request type, including a further wrapper around the CAS one,
        // gets no auto-login.
        if ("org.jasig.cas.client.util.HttpServletRequestWrapperFilter$CasHttpServletRequestWrapper"
                .equals( request.getClass().getName() ) ){
            String userName = request.getRemoteUser();
            if ( userName != null  ){
                User user = accessManager.findUserByLogin( userName, clientId, true );
                if ( user != null ){
                    return new SimpleAutoLogin(user, true);
                }
                else {
                    // CAS authenticated the user but no local user matches. The miss is logged and
                    // null is returned.
                    Server.getServer().log("No Projectile-User found for user '" + userName + "' with valid authentication.");
                }
            }
        }
        return null;
    }

    public void loginSuccessful(Application application, User user, GuiRuntime guiRuntime){}

    public void clearAutoLogin( HttpServletResponse response, String clientId ){}

    @Override
    public boolean getSupportClearAutoLogin() {
        return false;
    }
}
