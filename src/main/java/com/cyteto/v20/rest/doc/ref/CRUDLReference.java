/*
 * Renders the CRUDL page: a table that maps the five operations to HTTP methods and URLs, all
 * derived from one base URL built from the request's root reference.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * Create, read, update, delete and list: the URLs and HTTP methods of an entity.
 */
public class CRUDLReference extends Reference {
	
	
	
	public CRUDLReference() {
		name = "CRUDL";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		// The braces stay literal placeholders; list and create use this base as it is, while
		// read, update and delete append /{id}.
		final String base = Html.url( "" + request.getRootRef(), "api", "{format}", "{clientId}", "{entities}" );
		html.p( "Each entity is reached under the plural of its name in lower case, e.g. captions." );
		html.s( "table" );
		html.titleRow( "Operation", "HTTP method", "URL" );
		html.row( "List", "GET", base );
		html.row( "Create", "POST", base );
		html.row( "Read", "GET", base + "/{id}" );
		html.row( "Update", "PUT", base + "/{id}" );
		html.row( "Delete", "DELETE", base + "/{id}" );
		html.e( "table" );
		html.p( "Create and update take the entity in the request body, in the format of the URL. " +
				"An entity offers only the operations its documentation lists; others answer UNSUPPORTED." );
	}
	
	
	
}
