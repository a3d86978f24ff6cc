/*
 * Answers with a one-line HTML placeholder that names the requested page from the "page"
 * attribute, escaping the name before it goes into the markup. No page content is looked up.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class WikiBasedDoc extends AbstractDoc {

	
	
	public WikiBasedDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {
		
		final String pageName = J.safe( ( String ) request.getAttributes().get( "page" ) );
		
		response.setEntity( "Hello Wiki Page: " + escapeHtml( pageName ), MediaType.TEXT_HTML );
		
	}

	
	
	/**
	 * Replaces the five characters that are special in HTML text and attributes with entities and
	 * copies every other character, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The builder
	 * starts at the input length and grows as entities are added.
	 */
	private static String escapeHtml( final String value ) {
		final StringBuilder sb = new StringBuilder( value.length() );
		for ( final char c : value.toCharArray() ) {
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	
	
}
