/*
 * Shared base for server resources. It builds the caller's AuthenticationInfo from the request and
 * turns a reply object into a JSON, HTML, binary or XML representation chosen by a format string.
 * It also offers URL-decoding helpers for path variables.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.pojo.CanCreateMimeTypeData;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.rest.apps.ApplicationKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public abstract class BsmResource extends ServerResource {

    public AuthenticationInfo getAuthenticationInfo() {
        Request request = getRequest();

        String clientId =
                J.safe( (String)request.getAttributes().get( "clientId" ) );

        // This is the user the verifier stored on the client info after a successful password or
        // token check.
        User user = request.getClientInfo().getUser();

        String cookieName = ApplicationKeys.getCookieName();

        String applicationKey =
                RestletUtils.getTokenFromCookie( request, cookieName );

        String fromHeaders =
                RestletUtils.getTokenFromHeaders( request, "x-application-key" );

        // A client that sends both a cookie and the header ends up with the header's key.
        if( J.notEmpty( fromHeaders ) ) {
            applicationKey = fromHeaders;
        }

        return new AuthenticationInfo( clientId, user.getIdentifier(),
                        applicationKey );
    }

    public Representation representation( String format, Object item ) {
        // Only the first letter counts, ignoring case. "JSON" gives JSON, "HTML" gives HTML and
        // "bin" gives binary. Anything else is treated as XML, and then the item must implement
        // CanCreateXML.
        if( format.toLowerCase().startsWith( "j" ) ) {
            return json( item );

        } else if( format.toLowerCase().startsWith( "h" ) ) {
            return html( item );

        } else if( format.toLowerCase().startsWith( "b" ) ) {
            return binary( item );

        } else { // default: "x"
            return xml( (CanCreateXML)item );
        }
    }

    public Representation xml( CanCreateXML pojo ) {
        Date date = new Date();
        return new XmlRepresentation( pojo, date, date );
    }

    public Representation html( Object pojo ) {
        Date date = new Date();
        return new HtmlRepresentation( pojo, date, date );
    }

    public Representation binary( Object pojo ) {
        // A Reply that wraps mime-capable data is unwrapped, so the raw entity is sent instead of
        // the envelope. Without such data the response gets status 415 and no representation.
        if( pojo instanceof Reply ) {
            Reply<?> reply = (Reply<?>)pojo;
            Object entity = reply.getEntity();
            if( entity != null && entity instanceof CanCreateMimeTypeData ) {
                pojo = entity;
            }
        }

        if( pojo instanceof CanCreateMimeTypeData ) {
            CanCreateMimeTypeData mimeData = (CanCreateMimeTypeData)pojo;
            return new MimeRepresentation( mimeData );
        } else {
            doError( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
                    "This entity does not support binary data." );
            return null;
        }
    }

    public Representation json( Object pojo ) {
        Date date = new Date();
        return new JsonRepresentation( pojo, 2, date, date );
    }


    public String decode( String id ) {
        return decode( id, "UTF-8" );
    }


    /**
     * Decodes URL-encoding with the given encoding, UTF-8 when none is given.
     */
    public String decode( String id, String encoding ) {
        if( id != null ) {
            try {
                // If the encoding is unsupported, the error is logged and the input comes back
                // undecoded. Null is returned as null. Example: "a%20b+c" becomes "a b c", because
                // URLDecoder also turns "+" into a space.
                id = URLDecoder.decode( id, encoding == null || encoding.isEmpty() ? "UTF-8" : encoding );
            } catch( UnsupportedEncodingException ex ) {
                BsmLogger.log( ex );
            }
        }
        return id;
    }
}
