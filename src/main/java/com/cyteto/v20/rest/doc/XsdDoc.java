/*
 * Returns an XML schema for the class named by the "className" attribute, built by wrapping the
 * class in a Reply and asking it for a schema. The "direction" attribute selects the downstream
 * schema when it equals "down" after trimming and lowercasing. The special name "noentity" builds
 * a schema with no entity class. Any other name must pass isApi and then load as a class,
 * otherwise the reply is 404 with no body.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.xsd.Xsd;

import java.io.IOException;
import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

public class XsdDoc extends AbstractDoc {

	
	
	public XsdDoc( final Context context, final ModuleContainer moduleContainer, final String title, final Collection<String> apiPackages ) {
		super( context, moduleContainer, title, apiPackages );
	}
	
	

	@Override
	public void handle( final Request request, final Response response ) {

		final String className = J.safe( ( String )request.getAttributes().get( "className" ) );
		// For example, " Down " selects downstream, while "up" or an empty attribute does not.
		final boolean downstream = J.safe( ( String )request.getAttributes().get( "direction" ) ).toLowerCase().trim().equals( "down" );
		
		Class<?> entryClass = null;
		
		if ( !className.equals( "noentity" ) ) {
			// This check runs before Class.forName, so only names that isApi accepts are ever
			// loaded.
			if ( !isApi( className ) ) {
				response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				return;
			}
			try {
				entryClass = Class.forName( className );
			} catch ( final ClassNotFoundException ex ) {
				response.setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				return;
			}
		}
		
		// For "noentity", entryClass is still null when it reaches Reply.
		final Xsd xsd = new Reply<>( entryClass, Integer.valueOf( -1 ) ).createXsd( downstream );
		
		try {
			response.setEntity( xsd.format(), MediaType.TEXT_XML );
		} catch ( final IOException ex ) {
			// If formatting fails, the exception message is sent as HTML in place of the schema,
			// and the status is left unchanged.
			response.setEntity( ex.getLocalizedMessage(), MediaType.TEXT_HTML );
		}
		
	}

	
	
}
