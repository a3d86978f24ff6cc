/*
 * Decides whether an API request carries valid credentials. It accepts a JWT from a cookie, an
 * HTTP bearer token, or a login and password checked by PasswordManager. On success it stores a
 * User on the request's client info, which BsmResource later reads to build AuthenticationInfo.
 * Nothing is accepted unless the named system property is true.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Date;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.User;
import org.restlet.security.Verifier;

public class BsmVerifier implements Verifier {

    private String systemProperty;

    /**
     * Server clock, used both for token expiry and as the login time.
     */
    private LocalTime localTime = Server.getServer().getLocalTime();


    public BsmVerifier( String systemProperty ) {
        this.systemProperty = systemProperty;
    }


    public int verify( Request request, Response response ) {

        // Check if REST is enabled
        if( !Value.toBoolean( System.getProperty( systemProperty, "0" ) ) ) {
            BsmLogger.logger.fatal(
                    "REST access is disabled. To enable it, set system property "
                            + systemProperty + "=true" );
            return RESULT_MISSING;
        }

        // First, check if we have a token cookie
        String tokenFromCookie =
                RestletUtils.getTokenFromCookie( request, JWT.getCookieName() );

        ChallengeResponse response2 = request.getChallengeResponse();
        // The cookie is checked only when the request has no challenge response. A bad or expired
        // cookie token gives RESULT_MISSING, while a bad bearer token gives RESULT_INVALID.
        if( response2 == null ) {
            // User not logged in. Allow in only if we have a token.
            if( J.notNull( tokenFromCookie ) ) {
                if( checkToken( tokenFromCookie, request ) ) {
                    return RESULT_VALID;
                } else {
                    return RESULT_MISSING;
                }
            } else {
                return RESULT_MISSING;
            }
        }

        if( J.equal( "HTTP_Bearer", response2.getScheme().getName() ) ) {
            // Bearer token
            String token = response2.getRawValue();
            if( checkToken( token, request ) ) {
                return RESULT_VALID;
            } else {
                return RESULT_INVALID;
            }
        } else {
            // Password from client
            String login = response2.getIdentifier();
            // Any scheme other than bearer is treated as a login and password. A missing
            // identifier counts as missing credentials.
            if( login == null ) {
                return RESULT_MISSING;
            }

            String password = new String( response2.getSecret() );

            String clientId = J.safe(
                    (String)request.getAttributes().get( "clientId" ) );

            // Check login
            PasswordManager passwordManager = PasswordManager.getInstance();

            boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();

            // Success depends only on whether the login result has a user. The client address and
            // current time are passed along with the client id and the case-sensitivity setting.
            if( passwordManager.login( login, password, clientId,
                    loginCaseSensitive, request.getClientInfo().getAddress(),
                    localTime.now().getTime() ).getUser() == null ) {
                // Login failed
                return RESULT_INVALID;

            } else {
                // Login succeeded
                User user = new User( login );
                request.getClientInfo().setUser( user );
                return RESULT_VALID;
            }
        }
    }


    /**
     * Checks the token signature with the secret read from config/rest-jwt-tokens.secret. It
     * rejects the token once its expiration is earlier than the server clock. On success it stores
     * the token subject as the user. Signature and parse errors are logged and count as a failed
     * check.
     */
    private boolean checkToken( String token, Request request ) {
        try {
            Claims claims = JWT.verifyToken( token,
                    SecretPassword.getPassword( "config/rest-jwt-tokens.secret" ) );

            Date expiration = claims.getExpiration();

            Date now = localTime.now().getTime();

            if( expiration.compareTo( now ) < 0 ) {
                return false;
            }

            String subject = claims.getSubject();

            User user = new User( subject );
            request.getClientInfo().setUser( user );

            return true;

        } catch( JwtException ex ) {
            BsmLogger.logger.fatal( "" + ex );
            return false;
        }
    }
}
