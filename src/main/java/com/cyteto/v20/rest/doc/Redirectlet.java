/*
 * Answers every request with a permanent redirect to a target path fixed at construction, appended
 * to the request's root reference, e.g. root /api with target /doc redirects to /api/doc.
 */
package com.cyteto.v20.rest.doc;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

public class Redirectlet extends Restlet {

	
	
	private String targetURI;
	
	
	
	public Redirectlet( final Context context, final String targetURI ) {
		super( context );
		this.targetURI = targetURI;
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		response.redirectPermanent( request.getRootRef() + targetURI );
	}

	
	
}
