/*
 * Auto-login from a signed SSO ticket. The ticket comes from a cookie or a file and is verified
 * against certificates in a configured keystore. The user key it carries is then mapped to a local
 * user through AccessManager.getUserBySSOKey. The constructor runs initialize, which sets
 * initialized only when both verifier library classes load; otherwise autoLogin always returns
 * null. Any exception while evaluating is logged and turned into null, and main runs evaluate
 * alone from the command line to test a keystore and a ticket.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.access.authentication.plugins.netweaver.SAPTicketVerifier;
import com.cyteto.v20.access.authentication.plugins.netweaver.TicketVerifierException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NetWeaverAuthentication implements AuthenticationPlugin {

    /**
     * Uses the logger category "sso". Ticket errors are logged at error level, and a missing
     * ticket only at debug level.
     */
    public final static Logger logger = Logger.getLogger( "sso" );

    private AuthenticationPluginConfig config;
    private AccessManager accessManager;
    public final static NumberFormat userIdFormat = new DecimalFormat("####");
    private boolean initialized = false;
    private EncryptionManager encryptionManager;

    public NetWeaverAuthentication( AuthenticationPluginConfig config,
                                    AccessManager accessManager,
                                    EncryptionManager encryptionManager ) {
        this.config = config;
        this.accessManager = accessManager;
        this.encryptionManager = encryptionManager;
        initialize();
    }

    private void initialize(){
        try {
            // Only the loading of these classes is tested here. On failure the needed jars are
            // logged and initialized stays false, which disables autoLogin.
            Class.forName("com.sap.security.core.ticket.imp.Ticket");
            Class.forName("iaik.security.provider.IAIK");
            initialized = true;
        }
        catch( Exception ex ){
            logger.error("Error while initializing netweaver authentication. Are all sap-libraries available: com.sap.security.api.jar  com.sap.security.core.jar  iaik_jce.jar  sap.logging.jar ?", ex);
        }
    }
    

    public User findUser(String login, String password, String clientId, boolean loginCaseSensitive) {
        return null;
    }

    public void reload() {
    }

    public boolean getAutoLoginSupported() {
        return true;
    }

    public AutoLogin autoLogin(HttpServletRequest request, String clientId) {
        if ( !initialized ) {
            return null;
        }

        String ticket = getTicket( request );

        if ( ticket != null ) {

            try {
                String ssoKey = evaluate( ticket );
                // evaluate returns the user key held by the verified ticket; a null key ends the
                // attempt without a user lookup.
                if ( ssoKey == null ) return null;
                User user = accessManager.getUserBySSOKey( ssoKey, clientId );
                if ( user == null ) return null;
                // Unlike CASAuthentication, the plugin configuration decides whether the login
                // form is skipped.
                return new SimpleAutoLogin(user, config.getSkipLogin());
            }
            catch( Throwable ex ) {
                logger.error( "Error while evaluating netweaver sso ticket", ex );
                return null;
            }

        }
        else {
            logger.debug("NetWeaverAuthentication: No ticket found in request");
            return null;
        }
    }

    private String getTicket( HttpServletRequest request ) {
        Cookie[] cookies = request.getCookies();
        String cookieName = config.getCookieName();
        // The cookie with the configured name comes first. getCookies may return null when the
        // request carries no cookies, and the loop condition covers that case.
        for( int i=0; cookies != null && i<cookies.length; i++ ) {
            String name = cookies[i].getName();
            if ( name != null && name.equals( cookieName ) ) {
                return cookies[i].getValue();
            }
        }
        // Fallback when the cookie is absent: the system property bsm.sso.ticketfile names a file,
        // resolved through Fullname.fullname, and its whole contents are used as the ticket.
        String ticketFile = System.getProperty( "bsm.sso.ticketfile" );
        if ( ticketFile != null ) {
            try {
                return FileUtils.readFile( new File( Fullname.fullname(ticketFile) ) ).toString();
            }
            catch( IOException ex ) {
                logger.error( "Error loading ticket from file '" + ticketFile + "'", ex );
                return null;
            }
        }
        else {
            return null;
        }
    }

    private String evaluate( String ticket ) {
        String passwordString = config.getKeystorePassword();
        if ( encryptionManager != null ) {
            try {
                // The configured keystore password may be stored encrypted. When no
                // EncryptionManager is given, as in main, the password is used as written.
                passwordString = encryptionManager.decrypt( passwordString );
            }
            catch( EncryptionException ex ) {
                throw new TicketVerifierException( "Cannot decrypt keystore password", ex );
            }
        }
        char[] passwd = passwordString.toCharArray();
        SAPTicketVerifier SAPVerifier = SAPTicketVerifier.getInstance();
        String keystore = config.getKeystore();
        keystore = Fullname.fullname(keystore);
        // Certificates are loaded from the keystore file on every evaluation, into the instance
        // returned by getInstance.
        SAPVerifier.setCertificatesFromKeyStoreFile( keystore, passwd );
        // The char array is overwritten once the keystore is loaded, so the clear password does
        // not stay in it.
        Arrays.fill(passwd, ' ');

        String base64COntent = null;
        if ( !SAPTicketVerifier.isNullOrEmptyString(ticket) ) {
            try {
                // Example: the cookie text "AB+CD%3D" decodes to "AB CD=", and the replace below
                // turns it back into the Base64 text "AB+CD=".
                base64COntent= URLDecoder.decode(ticket, "UTF-8");
                base64COntent = base64COntent.replace(' ', '+');// restore '+' characters turned into spaces by URL decoding
            } catch (UnsupportedEncodingException useex) {
                throw new TicketVerifierException("UTF-8 encoding not supported", useex);
            }
        }

        SAPTicketVerifier verifier = SAPTicketVerifier.getInstance();
        SAPTicketVerifier.SAPTicketInfo info= verifier.verifyTicket(base64COntent);
        // A null result means the ticket did not verify. Throwing here makes autoLogin log the
        // error and return null.
        if ( info == null ) {
            throw new TicketVerifierException( "Ticket is invalid" );
        }
        logger.debug( "Ticket verified: " + info );

        return info.getUser();
    }

    public void loginSuccessful(Application application, User user, GuiRuntime guiRuntime) {
    }

    public void clearAutoLogin(HttpServletResponse response, String clientId) {
    }

    public boolean getSupportClearAutoLogin() {
        return false;
    }

    /**
     * Command-line test whose arguments are the keystore path, the keystore password and a ticket
     * file. It calls evaluate directly without an AccessManager, so it prints the user key from
     * the ticket rather than a local user. Fewer than three arguments fail with
     * ArrayIndexOutOfBoundsException after the usage text is printed.
     */
    public static void main( String[] args ) throws Exception {
        System.out.println("NetWeaverAuthentication Test");
        System.out.println("Usage: NetWeaverAuthentication keystore password ticketfile");

        String keystore = args[0];
        String password = args[1];
        String ticketfile = args[2];

        AuthenticationPluginConfig config = new AuthenticationPluginConfig();
        // The keystore path is made absolute here, and evaluate still passes it through
        // Fullname.fullname.
        config.setKeystore( new File( keystore ).getAbsolutePath() );
        config.setKeystorePassword( password );

        NetWeaverAuthentication netWeaverAuthentication =
                new NetWeaverAuthentication( config, null, null );

        String cookieValue = FileUtils.readFile( new File( ticketfile ) ).toString();

        String userKey = netWeaverAuthentication.evaluate( cookieValue );

        System.out.println("userKey=" + userKey);
    }

}
