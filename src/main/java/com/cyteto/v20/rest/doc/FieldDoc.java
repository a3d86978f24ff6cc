/*
 * Renders an HTML page of example REST calls that read the meta data of one field, named by the
 * "fieldName" attribute, for the entities at the "entitiesUrl" attribute. Unlike the other pages,
 * it writes its own head, with a script tag that loads rest-api-doc.js from a resources folder
 * beside the root. The page has two examples, one on the wildcard instance "*" and one on instance
 * 10, and both use client id 0. The four-argument createUrlExample writes one URL field and GET
 * button per format, and the three-argument one wraps the XML and JSON variants in a paragraph
 * with a shared reply area. Element ids built from the example index tie buttons, URL fields and
 * the reply area together.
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

public class FieldDoc extends AbstractDoc {

	
	
	public FieldDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String entitiesURL = J.safe( ( String ) request.getAttributes().get( "entitiesUrl" ) );
		final String fieldName = J.safe( ( String ) request.getAttributes().get( "fieldName" ) );
		// The resources folder is reached by stepping one level above the root reference with
		// "/../".
		final String javascriptUrl = request.getRootRef() + "/../resources/";
		
		Html html = new Html();
		
		// No space is placed between "Field" and the name, e.g. "orders: Fieldstatus".
		String title = entitiesURL + ": Field" + fieldName;
		html.s( "html" )
				.s( "head" )
				.s( "title" ).text( title ).e( "title " ).cr()
				.empty( "script", "type=text/javascript", "src=" + javascriptUrl + "rest-api-doc.js" )
				.empty( "meta", "http-equiv=Content-Type", "content=text/html; charset=utf-8" )
				.e( "head" )
				.s( "body" ).cr()
				;
		
		navigation( html, request, false );
		
		html.h( 1, title );

		html.h( 2, "Example" )
				.br()
				.text( "Remark: In the examples the client id is 0. Change it to your needs." )
				.br()
				;

		html.h( 3, "REST call without a specific instance" );
		{
			String url = url( ( "" + request.getRootRef() ), "api", "{format}", "0", entitiesURL, "*", "meta", fieldName );
			createUrlExample( html, url, 1 );
		}

		html.h( 3, "REST call with a specific resource instance" )
				.text( "Remark: In this examples the resource id 10. Change it to your needs." )
				.br()
				;
		
		{
			String url = url( ( "" + request.getRootRef() ), "api", "{format}", "0", entitiesURL, "10", "meta", fieldName );
			createUrlExample( html, url, 2 );
		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	

	/**
	 * Both format variants share the textarea reply<index>, so whichever GET finishes last shows
	 * its reply there.
	 */
	private void createUrlExample( final Html html, String url, final int index ) {
		
		html.s( "p" );

		createUrlExample( html, url, index, false );
		createUrlExample( html, url, index, true );
		
		html.text( "Reply" ).br();
		html.empty( "textarea", "cols=60", "rows=15", "id=reply" + index ).br();

		html.e( "p" );
		
	}

	
	
	/**
	 * Ids follow the example index and the format, e.g. index 2 gives URL field urlj2 for JSON,
	 * urlx2 for XML, and reply area reply2 for both. The button hands these ids to
	 * RestApiDoc.ajax, with dataField set to the fixed name 'nothing'.
	 */
	private void createUrlExample( final Html html, String url, final int index, final boolean json ) {
		
		// Only the local parameter is reassigned, so both calls from the three-argument method
		// start from the same {format} template.
		url = J.replace( url, "{format}", ( json ? "json" : "xml" ) );
		
		String fieldId = "url" + ( json ? "j" : "x" ) + index;
		
		html.text( "Request URL for " + ( json ? "JSON" : "XML" ) + " data" ).br();
		html.empty( "input", "type=text", "size=200", "id=" + fieldId, " value=" + url ).br();
		html.empty( "input", "type=button", "value=GET", 
				"onclick=RestApiDoc.ajax("
				+ "{ "
				+ "contentType: '" + ( json ? "json" : "xml" ) + "', "
				+ " method: 'GET', "
				+ "urlField: '" + fieldId + "', "
				+ "dataField: 'nothing', "
				+ "replyField: 'reply" + index + "' "
								+ "}"
				+ ");" )
				.br()
				;
		
	}
	
	
	
}
