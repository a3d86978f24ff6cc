/*
 * Auto-login from request parameters. A request carrying both "ticket" and "login" is accepted
 * when the TicketMaster confirms the ticket for a ComponentApplication built with "0". The login
 * is then looked up in the request's client, with case sensitivity read once from PasswordManager
 * at construction. A match always skips the login step, and password login and cookie clearing are
 * not used.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMaster;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.ServerComponent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * login+ticket-authentication.
 */
public class TicketAuthentication implements AuthenticationPlugin, ServerComponent {

    private TicketMaster ticketMaster;
    boolean loginCaseSensitive = true;
    private AccessManager accessManager;
    /**
     * Created once per plugin and passed to every ticketMaster.check call; the request's client id
     * does not change it.
     */
    private Application application = new ComponentApplication("0");

    public TicketAuthentication(AccessManager accessManager, TicketMaster ticketMaster) {
        this.accessManager = accessManager;
        this.ticketMaster = ticketMaster;
        // The setting is read once here, so later changes in PasswordManager do not affect this
        // plugin.
        loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
    }

    @Override
    public boolean getAutoLoginSupported() {
        return true;
    }

    @Override
    public AutoLogin autoLogin(HttpServletRequest request, String clientId) {

        String ticket = request.getParameter("ticket");
        String login = request.getParameter("login");
        // If either parameter is missing, no ticket login is attempted.
        if (ticket != null && login != null ){
            // The ticket is checked before the user lookup, so a valid ticket with an unknown
            // login still ends in null.
            if ( ticketMaster.check( application, ticket )){
                User user = accessManager.findUserByLogin(login, clientId, loginCaseSensitive);
                if ( user != null ){
                    return new SimpleAutoLogin(user, true);
                }
            }
        }

        return null;
    }

    @Override
    public void clearAutoLogin(HttpServletResponse response, String clientId) {

    }

    @Override
    public User findUser(String login, String password, String clientId, boolean loginCaseSensitive) {
        return null;
    }

    @Override
    public boolean getSupportClearAutoLogin() {
        return false;
    }

    @Override
    public void loginSuccessful(Application application, User user, GuiRuntime guiRuntime) {

    }

    @Override
    public void reload() {

    }
}
