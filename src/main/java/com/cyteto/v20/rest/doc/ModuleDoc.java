/*
 * Renders an HTML page that lists the entities of one module, named by the "module" attribute and
 * looked up ignoring case. Each entity becomes a link to a child of the current URL, formed from
 * the entity's lowercased name. When the module is not found, the page still renders with a "not
 * available" title instead of redirecting.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class ModuleDoc extends AbstractDoc {

	
	
	public ModuleDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String moduleName = J.safe( ( String ) request.getAttributes().get( "module" ) );
		final Module module = moduleContainer.getModule( moduleName, true );
		final String REQUEST_URL = "" + request.getResourceRef();
		
		Html html = new Html();
		
		String title;
		if ( module != null ) {
			
			title = module.getName();
			startPage( html, title );
			navigation( html, request, true );
			html.h( 1, title );
			
			html.h( 2, "Entities" );
			
			html.s( "ul" );
			
			for ( final Entity crud : module.getCrudEntities() ) {
				final String name = crud.getName();
				// The link segment is the lowercased entity name, e.g. entity "Order" on the page
				// /doc/sales links to /doc/sales/order.
				final String url = url( REQUEST_URL, name.toLowerCase() );
				html.s( "li" ).link( url, name ).e( "li" );
			}
			
			html.e( "ul" );
			
		} else {
			
			title = "Module " + moduleName + " not available";
			startPage( html, title );
			
			navigation( html, request, true );
			
			// When J.isNull reports that no module name was given, the body holds only the
			// navigation and the "not available" line is left out.
			if ( !J.isNull( moduleName ) ) {

				html.text( title );
				
			}

		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	
	
}
