package com.cyteto.v20.access.authentication;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A server-wide authentication method.
 */
public interface AuthenticationPlugin extends ServerComponent {

    /**
     * Find a user and check passwords.
     *
     * @param saveLogin TRUE if user wants to store credentials so that he stays logged in
     * @return User or NULL if not possible with this authentication method
     */
    User findUser ( String        userName,
                    String        password,
                    String        clientId,
                    boolean       saveLogin );

    /**
     * TRUE if this component supports autologin.
     *
     * <p>
     * Autologin is automatic authentication, e.g. by checking for cookies.
     * </p>
     */
    boolean getAutoLoginSupported();

    /**
     * Try to find an existing user from the browser session and return an
     * AutoLogin object.
     *
     * If this is not successful then we return NULL.
     *
     * @return an AutoLogin instance
     */
    AutoLogin autoLogin ( HttpServletRequest request,
                          String             clientId );

    /**
     * Execute code after a successful login has happened.
     * 
     * @param application The application we want to log into
     * @param user        The user logged in
     * @param guiRuntime  The GUI we log in
     */
    void loginSuccessful (
        Application application,
        User        user,
        GuiRuntime  guiRuntime );

    /**
     * Calling this method deletes all cookies, logs user out etc. so that autoLogin
     * for the user is not possible for any AuthenticationPlugin. I.e. user should get
     * a quick way to get the login page and reenter login name etc.
     */
    void clearAutoLogin (
        HttpServletResponse response,
        String              clientId );

    /**
     * TRUE if clearAutoLogin() has implemented. Used to automatically show/hide "Clear login" buttons.
     */
    boolean getSupportClearAutoLogin();

}
