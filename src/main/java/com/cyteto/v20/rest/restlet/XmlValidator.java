/*
 * Answers a POST with the result of validating its XML body, as plain text, against an optional
 * schema named by the "xsd" query value; the other verbs do nothing and return null.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.xsd.XsdUtils;

import java.net.URL;
import java.util.Date;

import org.restlet.representation.Representation;

public class XmlValidator extends BsmApiResource {

    @Override
    protected Representation doGet(
            BsmBackend backend,
            Representation representation ) {
        return null;
    }

    @Override
    protected Representation doPost(
            BsmBackend backend,
            Representation representation ) {
        
        try {
            String xsdLocation = getQueryValue( "xsd" );
            URL xsdUrl = null;
            if( J.notNull( xsdLocation ) ) {
                // Normalizing removes "." and ".." segments before the prefix test, so a location
                // like .../doc/xsd/../other.xsd becomes .../doc/other.xsd and is refused.
                xsdUrl = new URL( xsdLocation ).toURI().normalize().toURL();
                // only the schemas this server serves under doc/xsd/ are read
                String xsdFolder = Html.url( "" + getRequest().getRootRef(), "doc", "xsd" ) + "/";
                if( !xsdUrl.toString().startsWith( xsdFolder ) ) {
                    throw new IllegalArgumentException( "The schema must lie under " + xsdFolder );
                }
            }
            // Without an xsd value the URL stays null and is passed on as such; a null result
            // means no messages and is reported as "OK".
            String messages = XsdUtils.validate( representation.getStream(), xsdUrl );
            if( J.isNull( messages ) ) messages = "OK";
            
            return new TextRepresentation( messages, new Date(), new Date() );
            
        }
        catch( Exception ex ) {
            // A malformed URL, a refused schema location or a validation failure is returned as a
            // text description rather than thrown.
            return new TextRepresentation( ExceptionUtils.describe(ex).toString(),
                    new Date(), new Date() );
        }
    }

    @Override
    protected Representation doPut(
            BsmBackend backend,
            Representation representation ) {
        return null;
    }

    @Override
    protected Representation doDelete(
            BsmBackend backend,
            Representation representation ) {
        return null;
    }

}
