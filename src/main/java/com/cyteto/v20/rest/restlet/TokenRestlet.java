/*
 * Issues a JWT for credentials posted in the request body. Response headers from RestletUtils are
 * set first. An OPTIONS request then gets 200 with no body. Other methods have the body parsed
 * into a DynaBean, checked through the injected PasswordManager, and answered with a signed token
 * as text/plain. A missing username or a failed login gets 401, and any exception gets 500 with
 * the exception message.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.bean.Beans;

import java.util.Date;

import org.apache.commons.beanutils.DynaBean;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.security.User;

public class TokenRestlet extends Restlet {

    private PasswordManager passwordManager;
    private LocalTime localTime;

    public TokenRestlet(PasswordManager passwordManager,
            LocalTime localTimeService) {
	this.passwordManager = passwordManager;
	this.localTime = localTimeService;
    }

    @Override
    public void handle(Request request, Response response) {
	// These headers are set before the method check, so OPTIONS responses carry them too.
	RestletUtils.makeResponseHeaders(response);
	if (request.getMethod() == Method.OPTIONS) {
	    response.setStatus(Status.SUCCESS_OK);
	} else {
	    try {

		String charSet = RestletUtils.getEncodingFromHeader(request);
		DynaBean dynaBean = RestletUtils.getData2(request.getEntity(),
		        charSet);

		// A body without a username field gets 401 and login is never called.
		if (Beans.has(dynaBean, "username")) {
		    String username = getString(dynaBean.get("username"));
		    String password = getString(dynaBean.get("password"));
		    // Case sensitivity comes from a static setting, while login uses the injected
		    // instance.
		    boolean caseSensitive = PasswordManager.isLoginCaseSensitive();
		    // The clientId request attribute is passed as the challenge argument of login.
		    String challenge = J.safe((String) request.getAttributes()
			    .get("clientId"));

		    String clientInfo = request.getClientInfo().getAddress();

		    Date now = Server.getServer().now().getTime();

		    if (passwordManager.login(username, password, challenge,
			    caseSensitive, clientInfo, now).getUser() == null) {
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		    } else {
			// The authenticated user is recorded on the request's client info, so later handling
			// of this request can read it.
			User user = new User(username);
			request.getClientInfo().setUser(user);
			// The token variable first holds the secret key and is then replaced by the signed
			// token built with it.
			String token = JWT.getDefaultSecretKey();
			Date defaultExpiration = JWT.getDefaultExpiration(localTime);
			token = JWT.createToken(username, defaultExpiration,
				token);
			response.setStatus(Status.SUCCESS_OK);
			response.setEntity(token, MediaType.TEXT_PLAIN);
		    }
		} else {
		    response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		}
	    } catch (Exception ex) {
		// The body is the exception's message, which may be null.
		response.setStatus(Status.SERVER_ERROR_INTERNAL);
		response.setEntity(ex.getMessage(), MediaType.TEXT_PLAIN);
	    }
	}
    }

    /**
     * Null stays null and other values are converted with toString, so a numeric password 1234 in
     * JSON becomes "1234".
     */
    private String getString(Object object) {
	return object == null ? null : object.toString();
    }

}
