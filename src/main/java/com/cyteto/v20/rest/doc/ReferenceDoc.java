/*
 * Renders an HTML page for one reference topic, named by the "reference" attribute and found in
 * Reference's registry ignoring case. For a found topic, the head loads rest-api-doc.js and
 * rest-api-doc.css from a resources folder beside the root. After that come the navigation, an
 * optional h1, and then the body the topic writes itself. For an unknown name, a head without the
 * stylesheet is followed by the navigation and a "not available" line. In both cases the body and
 * html tags are closed here.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class ReferenceDoc extends AbstractDoc {

	
	
	public ReferenceDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String referencName = J.safe( ( String ) request.getAttributes().get( "reference" ) );
		final Reference reference = Reference.getReference( referencName, true );
		
		Html html = new Html();
		
		// Both the script path and the stylesheet path go one level above the root reference.
		String javascriptUrl = request.getRootRef() + "/../resources/";
		
		String title;
		if ( reference != null ) {
			
			title = reference.getName();
			
			html.s( "html" )
					.s( "head" )
					.s( "title" ).text( title ).e( "title " ).cr()
					.empty( "script", "type=text/javascript", "src=" + javascriptUrl + "rest-api-doc.js" )
					.empty( "link", "rel=stylesheet", "type=text/css", "href=" + javascriptUrl + "rest-api-doc.css" )
					.e( "head" )
					.s( "body" ).cr()
					;
			
			navigation( html, request, true );
			
			// A topic that writes its own heading returns false here, so the title does not appear
			// twice.
			if ( reference.showDefaultTitle() ) {
				html.h( 1, title );
			}
			
			// The topic writes into the same Html after the navigation and before the closing tags
			// are added below.
			reference.createPage( html, request );
			
		} else {
			
			title = "Reference " + referencName + " not available";
			html.s( "html" )
					.s( "head" )
					.s( "title" ).text( title ).e( "title " ).cr()
					.empty( "script", "type=text/javascript", "src=" + javascriptUrl + "rest-api-doc.js" )
					.e( "head" )
					.s( "body" ).cr()
					;
			
			navigation( html, request, true );
			
			html.text( title );
			
		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	
	
}
