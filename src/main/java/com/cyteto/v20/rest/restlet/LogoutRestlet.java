/*
 * Ends a Basic-authenticated session by answering every request with 401 Unauthorized and an HTTP
 * Basic challenge for the realm given at construction, so the client has to supply credentials
 * again.
 */
package com.cyteto.v20.rest.restlet;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;

public class LogoutRestlet extends Restlet {

    private String realm;

    public LogoutRestlet(String realm) {
        super();
        this.realm = realm;
    }

    public void handle(Request request, Response response) {
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        response.getChallengeRequests().add(
                new ChallengeRequest(ChallengeScheme.HTTP_BASIC, realm));
    }

}
