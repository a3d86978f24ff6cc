package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.application.Application;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveLoginAuthentication extends LoginPasswordAuthentication {

    public final static NumberFormat userIdFormat = new DecimalFormat("####");

    public SaveLoginAuthentication(AuthenticationPluginConfig config, AccessManager accessManager ) {
        super( config, accessManager );
    }

    public boolean getAutoLoginSupported() {
        return true;
    }

    public AutoLogin autoLogin( HttpServletRequest request,
                                String clientId ) {
        Cookie[] cookies = request.getCookies();
        String cookieName = config.getCookieName()+"_"+clientId;
        for( int i=0; cookies != null && i<cookies.length; i++ ) {
            String name = cookies[i].getName();
            if ( name != null && name.equals( cookieName ) ) {
                String userId = cookies[i].getValue();
                try {
                    Integer parsedId;
                    synchronized ( userIdFormat ) {
                        parsedId = new Integer( userIdFormat.parse( userId ).intValue() );
                    }
                    User user = accessManager.getUserById( clientId, parsedId );
                    if ( user == null ){
                        continue;
                    }
                    return new SimpleAutoLogin( user, config.getSkipLogin() );
                }
                catch( ParseException ignore ) {
                }
            }
        }
        return null;
    }

    public void loginSuccessful(Application application, User user, GuiRuntime guiRuntime) {
        String userId;
        synchronized ( userIdFormat ) {
            userId = user == null ? "" : userIdFormat.format( user.getId().intValue() );
        }
        Cookie cookie = new Cookie( config.getCookieName() + "_" + user.getClientId(), userId );
        if ( config.getDeleteAfterBrowserSession() ){
            cookie.setMaxAge( -1 );
        }
        else {
            cookie.setMaxAge( config.getSaveLoginMaxAgeSeconds() );
        }
        guiRuntime.addCookie( cookie );
    }

    public void clearAutoLogin(HttpServletResponse response, String clientId) {
        Cookie cookie = new Cookie( config.getCookieName()+"_"+clientId, "" );
        response.addCookie( cookie );
    }

    @Override
    public boolean getSupportClearAutoLogin() {
        return true;
    }

    public User findUser(Application application, String login, String password, boolean loginCaseSensitive) {
        return null;
    }
}
