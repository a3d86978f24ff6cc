/*
 * Renders the ExtraFields page: two fixed paragraphs on the bsmExtraFields query parameter of read
 * and list calls.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * Fields of the underlying documents beyond those of the entity.
 */
public class ExtraFieldsReference extends Reference {
	
	
	
	public ExtraFieldsReference() {
		name = "ExtraFields";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		// The request is not read here, so the text is the same for every caller.
		html.p( "The read and list calls take the query parameter bsmExtraFields: a comma separated list of " +
				"field names of the underlying document, e.g. ?bsmExtraFields=Name,Street. " +
				"Those fields come with each entry in addition to the properties of the entity." );
		html.p( "Blanks around the names are ignored." );
	}
	
	
	
}
