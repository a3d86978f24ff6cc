/*
 * Renders the Format page: the API URL with its {format} part, built from the request's root
 * reference, then a table of four formats and a paragraph on the fields common to replies.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * The formats of requests and replies.
 */
public class FormatReference extends Reference {
	
	
	
	public FormatReference() {
		name = "Format";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		html.p( "The part {format} of " + Html.url( "" + request.getRootRef(), "api", "{format}", "{clientId}" ) +
				" selects the format; only its first letter counts:" );
		html.s( "table" );
		html.titleRow( "Format", "Reply" );
		// The rows are fixed text, so a format added elsewhere only shows up here once a row is
		// added.
		html.row( "json", "JSON; request bodies are read as JSON too" );
		html.row( "xml", "XML, the default for any other format; request bodies are read as XML" );
		html.row( "html", "HTML, for viewing in a browser" );
		html.row( "binary", "The raw data of entities that carry a file, with its MIME type" );
		html.e( "table" );
		html.p( "Every reply holds a StatusCode, a Message and, for lists, EntryCount, TotalEntryCount and the Entries. " +
				"The header 'encoding' names the character set of the request." );
	}
	
	
	
}
