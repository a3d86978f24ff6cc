/*
 * Renders the API start page: a title, a note recommending a REST client with an external link,
 * and a link to the generated documentation at root/doc. The title given to the constructor is
 * used both as the page title and as the h1 heading.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class StartDoc extends AbstractDoc {

	
	
	/**
	 * A public, non-final field, so code holding an instance can change the link target before
	 * handle runs. It is the target of the "one" link.
	 */
	public String REST_CLIENT_URL = "https://chrome.google.com/webstore/detail/advanced-rest-client/hgmloofddffdnphfgcellkdfbfbjeloo";
	
	
	
	private String title;

	
	
	public StartDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
		// Stored here because handle uses it directly for the page title and the heading.
		this.title = title;
	}

	
	
	@Override
	public void handle( final Request request, final Response response ) {
		
		Html html = new Html();
		
		startPage( html, title );
		
		html.h( 1, title );
		
		html.h( 2, "Common" );
		
		html.s( "p" );
		html.text( "We recommend you use a REST client for playing" )
				.text( " around with this API" ).br().br()
				.text( "There are many. Here is " );
		html.link( REST_CLIENT_URL, "one", "externalLink" ).text( "." );
		html.e( "p" );
		
		html.h( 2, "Docs" );
		html.text( "See the automatically generated " )
				.link( url( ( "" + request.getRootRef() ), "doc" ), "Documentation" )
				;
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	
	
}
