/*
 * Auto-login for requests that the SPNEGO servlet filter has already authenticated. The remote
 * user set by the filter is looked up case-sensitively in the AccessManager and turned into an
 * auto-login whose skip flag comes from the configuration. When the caller gives no client id, a
 * default client is taken from a system property. Password login, cookie clearing and the
 * post-login hook are not used.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpnegoAuthentication implements AuthenticationPlugin {

    private AccessManager accessManager;
    private AuthenticationPluginConfig config;

    public SpnegoAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ){
        this.config = config;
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
        if ("net.sourceforge.spnego.SpnegoHttpServletRequest"
                .equals( request.getClass().getName() ) ){
            String userName = request.getRemoteUser();
            if ( userName != null  ){
                if ( J.isNull(clientId) ){
                    // The default client comes from the system property
                    // bsm.authentication.spnego.defaultClient, or "0" when the property is unset.
                    // The reassigned clientId is used only for this lookup.
                    clientId = System.getProperty( "bsm.authentication.spnego.defaultClient", "0" );
                }

                User user = accessManager.findUserByLogin( userName, clientId, true );
                if ( user != null ){
                    return new SimpleAutoLogin(user, config.getSkipLogin() );
                }
                else {
                    // SPNEGO authenticated the user but no local login matches. The miss is logged
                    // and null is returned.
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
