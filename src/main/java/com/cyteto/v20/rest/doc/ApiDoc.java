/*
 * Renders the top documentation page: a heading and one link for each module in the module
 * container. Each link points to the module's page under doc, using the lowercased module name.
 * The page has only the home link in its navigation, with no up link.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Provides documentation
 * 
 *
 */
@SuppressWarnings("serial")
public class ApiDoc extends AbstractDoc {


	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param moduleContainer The module container
	 * @param title The html title
	 * @param apiPackages The API packages
	 */
	public ApiDoc( final Context context, ModuleContainer moduleContainer, String title, Collection< String > apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}


	public void handle( final Request request, final Response response ) {

		String rootUrl = "" + request.getRootRef();

		Html html = new Html();

		final String title = "Projectile API";

		startPage( html, title );

		// The up link is left out because this is the top page.
		navigation( html, request, false );

		html.h( 1, title );
		html.h( 2, "Modules" );
		html.s( "ul" );

		for( Module current : moduleContainer.getModules() ) {
			final String name = current.getName();
			// A module named Task links to <root>/doc/task.
			final String url = url( rootUrl, "doc", name.toLowerCase() );
			html.s( "li" ).link( url, name ).e( "li" );
		}

		html.e( "ul" );

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

}
