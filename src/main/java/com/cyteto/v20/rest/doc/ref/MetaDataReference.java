/*
 * Renders the MetaData page: the meta URL of a field, built from the request's root reference, and
 * how the id * differs from the id of an instance.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * Meta data of the fields of an entity.
 */
public class MetaDataReference extends Reference {
	
	
	
	public MetaDataReference() {
		name = "MetaData";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		html.p( "GET " + Html.url( "" + request.getRootRef(), "api", "{format}", "{clientId}", "{entities}", "{id}", "meta", "{field}" ) +
				" answers with the meta data of a field in MetaInfo: Type, Caption, Readable, Writeable, Creatable, " +
				"AccessLevel and MaxLength, as far as they apply." );
		html.p( "With the id * the meta data hold for any instance; with the id of an instance they take " +
				"the access rights on that instance into account." );
	}
	
	
	
}
