/*
 * Renders an HTML page that describes one document template, fetched from the server with
 * "Default" and the "templateName" attribute. The page lists all localized captions of the
 * template's type, then a table of its fields with each field's value type and captions. Field
 * names link to root/doc/fields/<entitiesUrl>/<field>, which carries the entities URL from the
 * request onward. If the template name is empty or no template is found, a not-found page is
 * rendered instead.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class TemplateDoc extends AbstractDoc {

	
	
	public TemplateDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String templateName = J.safe( ( String ) request.getAttributes().get( "templateName" ) );
		final String entitiesURL = J.safe( ( String ) request.getAttributes().get( "entitiesUrl" ) );
		
		DocumentTemplate template = null;
		final Server server = Server.getServer();
		
		// No lookup is made for an empty name, so template stays null and the not-found branch
		// runs.
		if ( J.notEmpty( templateName ) ) {
			template = server.getTemplate( "Default", templateName );
		}
		
		Html html = new Html();
		
		if ( template == null ) {
			String title = "Template '" + templateName + "' not found";
			startPage( html, title );
			
			navigation( html, request, false );
			html.text( title );
		} else {
			String baseURL = url( ( "" + request.getRootRef() ), "doc", "fields" );
			
			String title = "Template: " + template.getType();
			startPage( html, title );
			
			navigation( html, request, false );
			html.h( 1, title );
			
			html.h( 2, "Localized names" );
			html.s( "p" );
			// Each caption of the template type goes on its own line inside one paragraph.
			for ( final String caption : J.iterable( server.getCaptions().getAllCaptions( "Document", template.getType() ) ) ) {
				html.text( caption ).br();
			}
			html.e( "p" );
			
			html.h( 2, "Fields" );
			html.s( "table", "border=1" );
			html.titleRow( "Field", "Type", "Localized names" );
			final Collection<String> languages = server.getCaptions().getLanguages();
			for ( final DocumentField field : template ) {
				final LocalizedString caption = field.getCaption();
				// The field's captions are joined with ", " into a single table cell.
				final StringList localized = new StringList( ", " );
				for ( final String language : languages ) {
					// Languages whose key ends in ".back" are skipped, e.g. languages en, de and
					// en.back give two captions, not three.
					if ( !language.endsWith( ".back" ) ) {
						localized.add( caption.toString( language ) );
					}
				}
				// For example, entitiesUrl orders and the field status give
				// root/doc/fields/orders/status.
				final String url = url( baseURL, entitiesURL, field.getName() );
				final Tag link = html.tag( "a", "href=" + url ).add( field.getName() );
				html.row( link, field.getValueType(), localized );
			}
			html.e( "table" );
		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	
	
}
