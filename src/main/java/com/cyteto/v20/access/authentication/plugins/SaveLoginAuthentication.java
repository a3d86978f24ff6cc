/*
 * Implements "remember me" login through a signed cookie, on top of the password check inherited
 * from LoginPasswordAuthentication. loginSuccessful writes a cookie whose name is the configured
 * cookie name, "_" and the client id. Its value is the user id, "_" and the signature. autoLogin
 * reads that cookie back, reloads the user by id and accepts it only if a freshly computed
 * signature matches. clearAutoLogin overwrites the cookie with an empty value, which autoLogin
 * then skips.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.application.Application;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveLoginAuthentication extends LoginPasswordAuthentication {

    /**
     * DecimalFormat is not thread-safe, so each use of this shared instance here is wrapped in
     * synchronized on it.
     */
    public final static NumberFormat userIdFormat = new DecimalFormat("####");

    public SaveLoginAuthentication(AuthenticationPluginConfig config, AccessManager accessManager ) {
        super( config, accessManager );
    }

    public boolean getAutoLoginSupported() {
        return true;
    }

    public AutoLogin autoLogin( HttpServletRequest request,
                                String clientId ) {
        Cookie[] cookies = request.getCookies();
        // For a configured name N and client 7, the cookie looked for is "N_7", so each client
        // keeps its own saved login.
        String cookieName = config.getCookieName()+"_"+clientId;
        for( int i=0; cookies != null && i<cookies.length; i++ ) {
            String name = cookies[i].getName();
            if ( name != null && name.equals( cookieName ) ) {
                String value = cookies[i].getValue();
                // The first '_' splits the value, and the hex signature contains no '_', so
                // "42_9f3a..." yields the id "42". A value without '_', such as the empty value
                // written by clearAutoLogin, is skipped.
                int separator = value == null ? -1 : value.indexOf( '_' );
                if ( separator < 0 ){
                    continue;
                }
                String userId = value.substring( 0, separator );
                try {
                    Integer parsedId;
                    synchronized ( userIdFormat ) {
                        // parse reads the leading digits, so "42" gives 42. Text with no leading
                        // number throws ParseException, which skips this cookie.
                        parsedId = new Integer( userIdFormat.parse( userId ).intValue() );
                    }
                    User user = accessManager.getUserById( clientId, parsedId );
                    // MessageDigest.isEqual compares the whole arrays, whatever position they
                    // first differ at. A missing user or a mismatch moves on to any further cookie
                    // with the same name.
                    if ( user == null || !MessageDigest.isEqual( signature( user ).getBytes( StandardCharsets.UTF_8 ),
                            value.substring( separator + 1 ).getBytes( StandardCharsets.UTF_8 ) ) ){
                        continue;
                    }
                    return new SimpleAutoLogin( user, config.getSkipLogin() );
                }
                catch( ParseException ignore ) {
                }
            }
        }
        return null;
    }

    public void loginSuccessful(Application application, User user, GuiRuntime guiRuntime) {
        String userId;
        synchronized ( userIdFormat ) {
            // Example: id 1234 formats as "1234" and 12345 as "12345". The pattern has no grouping
            // separator, so the id stays plain digits that the parse in autoLogin reads back.
            userId = user == null ? "" : userIdFormat.format( user.getId().intValue() );
        }
        Cookie cookie = new Cookie( config.getCookieName() + "_" + user.getClientId(), userId + "_" + signature( user ) );
        if ( config.getDeleteAfterBrowserSession() ){
            // A negative max age makes a session cookie that the browser drops on exit. Otherwise
            // the cookie lives for the configured number of seconds.
            cookie.setMaxAge( -1 );
        }
        else {
            cookie.setMaxAge( config.getSaveLoginMaxAgeSeconds() );
        }
        guiRuntime.addCookie( cookie );
    }

    /**
     * Keyed digest of the user's client and id under the user's stored password hash:
     * only the server can write it, and a changed password voids saved logins.
     */
    private static String signature( User user ) {
        try {
            Mac mac = Mac.getInstance( "HmacSHA256" );
            mac.init( new SecretKeySpec( ( "SaveLogin:" + user.getPassword() ).getBytes( StandardCharsets.UTF_8 ), "HmacSHA256" ) );
            // HMAC-SHA256 gives 32 bytes, written as 64 lowercase hex characters. Because the
            // message is "clientId:id", a signature made for one user or client does not match
            // another.
            return HexFormat.of().formatHex( mac.doFinal( ( user.getClientId() + ":" + user.getId() ).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( GeneralSecurityException ex ) {
            // Every Java platform must provide HmacSHA256, so a failure here is raised as an
            // IllegalStateException rather than treated as a failed login.
            throw new IllegalStateException( ex );
        }
    }

    public void clearAutoLogin(HttpServletResponse response, String clientId) {
        // No max age is set; the empty value alone stops autoLogin from matching this cookie.
        Cookie cookie = new Cookie( config.getCookieName()+"_"+clientId, "" );
        response.addCookie( cookie );
    }

    @Override
    public boolean getSupportClearAutoLogin() {
        return true;
    }

    public User findUser(Application application, String login, String password, boolean loginCaseSensitive) {
        return null;
    }
}
