/*
 * Checks a login and password against the users held by the AccessManager, with auto-login
 * switched off. findUser finds the user by login within the client, then compares the given
 * password with the stored value through PasswordManager.hashEqual. A missing user and a wrong
 * password both give null. The fields are protected so that subclasses such as
 * SaveLoginAuthentication reuse them; config stays null when the one-argument constructor is used.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPasswordAuthentication implements AuthenticationPlugin {

    protected AccessManager accessManager;
    protected AuthenticationPluginConfig config;

    public LoginPasswordAuthentication( AccessManager accessManager  ) {
        this.accessManager = accessManager;
    }

    public LoginPasswordAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ) {
        this.accessManager = accessManager;
        this.config = config;
    }


    @Override
    public User findUser(String login, String password, String clientId, boolean loginCaseSensitive) {
        // loginCaseSensitive is passed straight through, so the AccessManager lookup decides
        // whether "Admin" matches "admin".
        User user = accessManager.findUserByLogin( login, clientId, loginCaseSensitive );
        if ( user != null ){
            String userPassword = user.getPassword();
            if ( !PasswordManager.hashEqual(password, userPassword) ) {
                // Clearing the user makes a wrong password look the same to the caller as an
                // unknown login.
                user = null;
            }
        }
        return user;
    }


    @Override
    public void reload() {

    }

    @Override
    public boolean getAutoLoginSupported() {
        return false;
    }

    @Override
    public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
        return null;
    }

    @Override
    public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {

    }

    @Override
    public void clearAutoLogin( HttpServletResponse response, String clientId ) {

    }

    @Override
    public boolean getSupportClearAutoLogin() {
        return false;
    }
}
