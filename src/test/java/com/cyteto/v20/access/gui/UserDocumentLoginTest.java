/*
 * Logs users in through the password manager and the saved-login plugin of a started server. Each
 * login is made unique with the current time, and each created user is deleted in a finally block,
 * so a failed assert leaves no user behind. The cookie tests build the servlet request and the
 * GuiRuntime as dynamic proxies. These either return the cookie array for any call or keep the
 * cookie they are handed.
 */
package com.cyteto.v20.access.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.plugins.SaveLoginAuthentication;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.PasswordManagerConfig;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.lang.reflect.Proxy;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * A User saved as a document of the Rights datastore reaches the access manager through the
 * template's listener (BackendListener_User) with its password hashed: it logs in with that
 * password, a wrong one is refused.
 */
public class UserDocumentLoginTest {

	@Test
	public void userCreatedAsDocumentLogsIn() throws Exception {
		Server server = RunningServer.start();
		UserApplication application = new UserApplication( server.getAccessManager().getUserById( "0", User.SUPERUSER ) );
		String login = "doc" + System.currentTimeMillis();
		Document user = application.create( "Rights", "User" );
		user.setValue( "Login", login );
		user.setValue( "Name", "Document user" );
		user.setValue( "Password", "secret 1" );
		user.setValue( "Active", new Value( true ) );
		user.save( true );
		try {
			PasswordManager passwordManager = PasswordManager.getInstance();
			// A matching password gives a result whose user has this login. A wrong one gives a
			// result whose user is null, not a null result.
			assertEquals( login, passwordManager.login( login, "secret 1", "0", false, "127.0.0.1", new Date() ).getUser().getLogin() );
			assertNull( passwordManager.login( login, "secret 2", "0", false, "127.0.0.1", new Date() ).getUser() );
		} finally {
			// The user is deleted by the Name value set above, not by the login.
			server.getAccessManager().deleteUser( "0", "Document user" );
		}
	}

	@Test
	public void goodPasswordStaysValidWhenQualityIsCheckedAtLogin() throws Exception {
		NewUser user = new NewUser( "0" );
		// The user holds the md5 value of the password typed below. Even with quality checked at
		// login and a real change forced, that password must not be flagged as no longer valid.
		user.setPassword( PasswordManager.md5( "secret 1" ) );
		user.setPasswordChanged( new Date() );
		user.setActive( true );
		PasswordManagerConfig config = new PasswordManagerConfig();
		config.setCheckPasswordQuality( true );
		config.setCheckPasswordQualityAtLogin( true );
		config.setForceRealChange( true );
		assertFalse( PasswordManager.login( user, config, null, "doc", "secret 1", "0", false, "127.0.0.1", new Date() )
			.getLoginStatus().getPasswordNoLongerValid() );
	}

	@Test
	public void savedLoginOfClient10DoesNotLogIntoClient1() throws Exception {
		AccessManager accessManager = RunningServer.start().getAccessManager();
		String login = "save" + System.currentTimeMillis();
		NewUser user = new NewUser( "1" );
		user.setLogin( login );
		user.setName( login );
		user.setActive( true );
		accessManager.insert( user );
		try {
			AuthenticationPluginConfig config = new AuthenticationPluginConfig();
			config.setCookieName( "BsmLogin" );
			// The cookie name is the configured name plus the suffix 10, but autoLogin is asked
			// for client 1. It must return null even though the cookie holds a real user id.
			Cookie[] cookies = { new Cookie( "BsmLogin_10", "" + user.getId() ) };
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> cookies );
			assertNull( new SaveLoginAuthentication( config, accessManager ).autoLogin( request, "1" ) );
		} finally {
			accessManager.deleteUser( "1", login );
		}
	}

	@Test
	public void savedLoginLogsInOnlyWithTheCookieTheServerWrote() throws Exception {
		AccessManager accessManager = RunningServer.start().getAccessManager();
		String login = "sign" + System.currentTimeMillis();
		NewUser user = new NewUser( "1" );
		user.setLogin( login );
		user.setName( login );
		user.setPassword( PasswordManager.md5( "secret 1" ) );
		user.setActive( true );
		accessManager.insert( user );
		try {
			AuthenticationPluginConfig config = new AuthenticationPluginConfig();
			config.setCookieName( "BsmLogin" );
			SaveLoginAuthentication plugin = new SaveLoginAuthentication( config, accessManager );
			Cookie[] cookies = new Cookie[ 1 ];
			// loginSuccessful gets a GuiRuntime proxy that keeps the first argument of any call,
			// so cookies[0] ends up holding the cookie the plugin wrote.
			plugin.loginSuccessful( null, user, (GuiRuntime) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class<?>[] { GuiRuntime.class }, ( proxy, method, args ) -> cookies[ 0 ] = (Cookie) args[ 0 ] ) );
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> cookies );
			assertEquals( login, plugin.autoLogin( request, "1" ).getUser().getLogin() );
			// A hand-made cookie with the same name and the bare user id replaces it and is
			// refused, so autoLogin accepts only the value that loginSuccessful produced.
			cookies[ 0 ] = new Cookie( "BsmLogin_1", "" + user.getId() );
			assertNull( plugin.autoLogin( request, "1" ) );
		} finally {
			accessManager.deleteUser( "1", login );
		}
	}

}
