/*
 * Wraps Restlet's challenge authentication for the guard in front of the API routes.
 */
package com.cyteto.v20.rest.restlet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

/**
 * Simple delegating authenticator, that adjusts the response headers after
 * each authentication attempt.
 * 
 */
public class BsmChallengeAuthenticator extends ChallengeAuthenticator {

    public BsmChallengeAuthenticator( Context context, ChallengeScheme scheme,
            String realm ) {
        super( context, scheme, realm );
    }


    @Override
    protected boolean authenticate( Request request, Response response ) {
        // Headers are adjusted after the base class has run, so they apply whether or not the
        // request passed.
        boolean result = super.authenticate( request, response );
        RestletUtils.makeResponseHeaders( response );

        return result;
    }

}
