/*
 * Renders the AccessControl reference page: the constructor sets the page name, and createPage
 * writes three fixed paragraphs on which calls need an authenticated user, the system property
 * that switches the API on, and how refused calls answer.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * Which rights apply to a call of the API.
 */
public class AccessControlReference extends Reference {
	
	
	
	public AccessControlReference() {
		name = "AccessControl";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		// The request is not read here, so the text is the same for every caller.
		html.p( "The documentation below /doc is open. Every call below /api/{format}/{clientId} " +
				"needs an authenticated user of the client {clientId} and runs with the rights of that user: " +
				"the same access rights to documents and fields apply as in the user interface." );
		html.p( "The API answers only while the system property that activates it is set to true; " +
				"otherwise every call is refused for missing credentials." );
		html.p( "A call the user has no right for answers with the status code ACCESS_DENIED. " +
				"Some entities need an extra credential, e.g. the task management entities." );
	}
	
	
	
}
