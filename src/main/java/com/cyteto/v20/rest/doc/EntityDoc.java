/*
 * Renders an HTML documentation page for one entity of one module, chosen by the "module" and
 * "crud" request attributes, with both lookups ignoring case. If either lookup fails, the request
 * is redirected up the URL tree and no page is rendered. Otherwise the page shows a properties
 * table and then one link for each action the entity supports. That table links to the entity's
 * API class page and, when one is set, to its document template page. The inherited startPage and
 * navigation helpers open the page, and the body and html tags are closed here before the markup
 * becomes the response entity.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class EntityDoc extends AbstractDoc {

	
	
	public EntityDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String moduleName = J.safe( ( String ) request.getAttributes().get( "module" ) );
		final Module module = moduleContainer.getModule( moduleName, true );
		final String REQUEST_URL = "" + request.getResourceRef();
		
		if ( module == null ) {
			// Unknown module: the redirect climbs two parent levels, past both the module and the
			// entity segment of the current URL.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef() );
			return;
		}
		
		final String crudName = J.safe( ( String ) request.getAttributes().get( "crud" ) );
		final Entity crud = module.getEntity( crudName, true );
		
		if ( crud == null ) {
			// Unknown entity inside a known module: the redirect climbs one level, to the module's
			// own page.
			response.redirectTemporary( request.getResourceRef().getParentRef() );
			return;
		}
		
		Html html = new Html();
		
		String title = crud.getName();
		startPage( html, title );
		
		navigation( html, request, true );
		
		html.h( 1, title );
		
		html.h( 2, "Properties" );
		
		html.s( "table", "border=1" );
		{
			// The class link is built as root/doc/classes/<fully qualified class name>, while the
			// link text shows only the simple name.
			String url = url( ( "" + request.getRootRef() ), "doc", "classes" );
			url = url( url, crud.getEntityClass().getName() );

			Tag link = html.tag( "a", "href=" + url ).add( crud.getEntityClass().getSimpleName() );
			html.row( "API Entity", link );
		}
		{
			String internalEntityName = crud.getInternalEntityName();
			
			// The row label depends on the case: "Internal Entity" with the text none when no
			// internal name exists, otherwise "Document Template" with a link.
			if ( J.isNull( internalEntityName ) ) {
				html.row( "Internal Entity", "none" );
			} else {
				// The link target is root/doc/templates/<internal name>/<entity url>, so the
				// entity's URL segment travels along after the template name.
				String url = url( ( "" + request.getRootRef() ), "doc", "templates", internalEntityName, crud.getUrl() );
				Tag link = html.tag( "a", "href=" + url ).add( internalEntityName );
				html.row( "Document Template", link );
			}
		}
		html.e( "table" );
		
		html.h( 2, "Actions" );
		html.s( "ul" );
		// Action links are relative to the current page URL, e.g. .../module/entity/list, and they
		// appear in this fixed order.
		printAction( html, crud, "list", REQUEST_URL );
		printAction( html, crud, "create", REQUEST_URL );
		printAction( html, crud, "read", REQUEST_URL );
		printAction( html, crud, "update", REQUEST_URL );
		printAction( html, crud, "delete", REQUEST_URL );
		html.e( "ul" );
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	
	
	/**
	 * Writes a list item only when the entity returns a non-null action for the given name, so an
	 * unsupported action leaves no link behind.
	 */
	private void printAction( final Html html, final Entity crud, final String action, final String requestURL ) {
		if ( crud.getAction( action ) != null ) {
			html.s( "li" ).link( url( requestURL, action ), action ).e( "li" );
		}
	}
	

	
}
