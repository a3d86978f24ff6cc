/*
 * Renders the XmlSchema page: the up and down schema URLs of an entity class and the validation
 * URL, all built from the request's root reference.
 */
package com.cyteto.v20.rest.doc.ref;

import com.cyteto.v20.rest.doc.Reference;
import com.cyteto.v20.util.html.Html;

import org.restlet.Request;

/**
 * The XML schemas of the entities and the validation of XML data.
 */
public class XmlSchemaReference extends Reference {
	
	
	
	public XmlSchemaReference() {
		name = "XmlSchema";
	}
	
	
	
	@Override
	public void createPage( final Html html, final Request request ) {
		final String root = "" + request.getRootRef();
		html.p( "Each entity class has two schemas: " + Html.url( root, "doc", "xsd", "up", "{className}" ) +
				" for the XML sent to the server and " + Html.url( root, "doc", "xsd", "down", "{className}" ) +
				" for the replies. The documentation of each entity links them." );
		// The xsd query value stays a placeholder, meant to be replaced by one of the two schema
		// URLs above.
		html.p( "POST XML data to " + Html.url( root, "api", "xml", "{clientId}", "xmlvalidate" ) +
				"?xsd={one of these schema URLs} to validate it; the answer is OK or the list of errors." );
	}
	
	
	
}
