/*
 * Renders a page describing the class named by the className attribute. The class is only loaded
 * when the name is not empty and starts with one of the API package prefixes; otherwise, or if
 * loading fails, the page says it was not found. For a class the module container knows as an
 * entity, every bean property is listed with its type. Any other class uses ApiClassInfo, which
 * gives a description and only the annotated properties with their descriptions.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Provides documentation about a class
 * 
 *
 */
@SuppressWarnings("serial")
public class ClassDoc extends AbstractDoc {


	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param moduleContainer The module container
	 * @param title The html title
	 * @param apiPackages The API packages
	 */
	public ClassDoc( final Context context, ModuleContainer moduleContainer, String title, Collection< String > apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( final Request request, final Response response ) {

		Class< ? > clz = null;

		final String className = J.safe( (String) request.getAttributes().get( "className" ) );

		// The prefix check comes before Class.forName, so only names under the configured API
		// packages are ever loaded.
		if( J.notEmpty( className ) && isApi( className ) ) {
			try {
				// On ClassNotFoundException, clz stays null and the page reports the class as not
				// found.
				clz = Class.forName( className );
			} catch( ClassNotFoundException ex ) {
				// reported as not found below
			}
		}

		Html html = new Html();

		// The title uses the requested name even when no class was found.
		final String title = "Class: " + className;

		startPage( html, title );

		navigation( html, request, false );

		if( clz == null ) {
			html.text( "Class '" + className + "' not found" );
		}

		else {

			html.h( 1, title );

			final Entity entity = moduleContainer.findEntity( clz );
			if( entity != null ) {

				html.s( "p" );

				html.s( "table", "border=1" );

				html.titleRow( "Name", "Type" );

				// The entity branch lists every property the dyna class reports, without
				// annotation filtering or descriptions.
				final WrapDynaClass wdc = WrapDynaClass.createDynaClass( clz );
				for( DynaProperty dp : wdc.getDynaProperties() ) {
					final String name = dp.getName();
					html.row( name, dp.getType().getSimpleName() );
				}

				html.e( "table" );

				html.e( "p" );

			} else {

				html.s( "p" );

				final ApiClassInfo apiClassInfo = new ApiClassInfo( clz );
				html.text( apiClassInfo.getDescription() );

				html.e( "p" );

				html.s( "table", "border=1" );

				html.titleRow( "Name", "Type", "Description" );

				// Only properties that ApiPropertyInfo marked valid, meaning they have an ApiNote,
				// appear here.
				for( ApiPropertyInfo apiPropertyInfo : apiClassInfo.getProperties() ) {
					html.row( apiPropertyInfo.getName(), apiPropertyInfo.getType().getSimpleName(), apiPropertyInfo.getDescription() );
				}

				html.e( "table" );

			}

		}

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

}
