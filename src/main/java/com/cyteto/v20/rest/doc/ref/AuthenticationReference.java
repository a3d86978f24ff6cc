/*
 * Renders the Authentication page in three sections: basic login, token and application key. The
 * URLs are built from the root reference of the current request, and the cookie names are taken
 * from JWT and ApplicationKeys at render time, so the page shows the names those classes return.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.rest.apps.ApplicationKeys;
import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * The ways a caller authenticates.
 */
public class AuthenticationReference extends Reference {
	
	
	
	public AuthenticationReference() {
		name = "Authentication";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		// Concatenating with the empty string turns the root reference into its string form.
		final String root = "" + request.getRootRef();
		html.h( 2, "Login and password" );
		html.p( "Send the login and password of a user of the client with HTTP basic authentication." );
		html.h( 2, "Token" );
		html.p( "POST the fields username and password (as form, JSON or XML) to " + Html.url( root, "token", "{clientId}" ) +
				". The answer is a token in plain text. Send it as header 'Authorization: Bearer {token}' " +
				"or in the cookie '" + JWT.getCookieName() + "'. An expired token is refused." );
		html.p( "A call of " + Html.url( root, "logout" ) + " ends the session." );
		html.h( 2, "Application key" );
		html.p( "Applications send their key in the header x-application-key or in the cookie '" +
				ApplicationKeys.getCookieName() + "'; the header wins." );
	}
	
	
	
}
