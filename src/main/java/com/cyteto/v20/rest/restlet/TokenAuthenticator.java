/*
 * Authenticates each request by username and password instead of a token. The credentials are read
 * with RestletUtils using the charset named in the request header. They are checked by the
 * PasswordManager singleton together with the clientId attribute, the case-sensitivity setting,
 * the client address and the server time. A non-null user in the login result lets the request
 * through. Any other outcome, including an exception, sets 401 and returns false.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;

import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.security.Authenticator;

public class TokenAuthenticator extends Authenticator {

    public TokenAuthenticator(Context context) {
	super(context);
    }

    @Override
    protected boolean authenticate(Request request, Response response) {
	try {
	    String charSet = RestletUtils.getEncodingFromHeader(request);
	    Map<String, String> values = RestletUtils.getValues2(request,
		    charSet, "username", "password");
	    String username = values.get("username");
	    String password = values.get("password");
	    String clientId = J.safe((String) request.getAttributes().get(
		    "clientId"));
	    // login runs only after the username check passes, and a null user in its result counts as
	    // failure.
	    if (J.notNull(username) && PasswordManager.getInstance().login(
		    username, password, clientId,
		    PasswordManager.isLoginCaseSensitive(),
		    request.getClientInfo().getAddress(),
		    Server.getServer().now().getTime()).getUser() != null) {
		System.out.println(username);
		return true;
	    }

	} catch (Exception ex) {
	    // The exception is logged and then falls through to the 401 below.
	    BsmLogger.log(ex);
	}
	response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);

	return false;
    }

}
