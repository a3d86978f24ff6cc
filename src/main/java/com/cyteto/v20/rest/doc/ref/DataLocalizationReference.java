/*
 * Renders the DataLocalization page: two paragraphs that explain where translated field values and
 * caption translations are fetched, with example URLs built from the request's root reference.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * How translated values of fields and captions are read.
 */
public class DataLocalizationReference extends Reference {
	
	
	
	public DataLocalizationReference() {
		name = "DataLocalization";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		final String root = "" + request.getRootRef();
		html.p( "Values are sent and received as stored, not translated. The translated display value of a field " +
				"comes with GET " + Html.url( root, "api", "{format}", "{clientId}", "{entities}", "{id}", "local", "{field}" ) +
				"; the reply holds it in LocalizedValues." );
		// The $allLanguages form described here matches the one named in the ApiNote of
		// Caption.getTranslations.
		html.p( "Captions are translated by the entity captions of the module System, e.g. GET " +
				Html.url( root, "api", "{format}", "{clientId}", "captions" ) + "?id=Document|Project. " +
				"The id $allLanguages|Category|Caption gives the translations in all languages." );
	}
	
	
	
}
