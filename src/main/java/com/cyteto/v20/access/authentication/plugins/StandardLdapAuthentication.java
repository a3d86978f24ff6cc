/*
 * Checks passwords against an LDAP directory for users that also exist locally. findUser first
 * requires a local user for the login, then connects with the configured server's own settings. It
 * searches the base DN subtree with the configured filter after putting the escaped login in place
 * of "$Login". When exactly one entry matches, it tries a second simple bind as that entry with
 * the given password. Only a successful second bind returns the local user; no match, several
 * matches, a rejected password and any exception all return null.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.ldap.FilterResult;
import com.cyteto.v20.ldap.LdapAuthentication;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapServerConfig;
import com.cyteto.v20.ldap.LdapServers;
import com.cyteto.v20.ldap.LdapUtils;
import com.cyteto.v20.util.StringUtils;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandardLdapAuthentication implements AuthenticationPlugin {

    protected AccessManager accessManager;
    protected AuthenticationPluginConfig config;

    public StandardLdapAuthentication( AuthenticationPluginConfig config, AccessManager accessManager  ) {
        this.accessManager = accessManager;
        this.config = config;
    }

    @Override
    public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {

        // This early return skips both the local lookup and any directory connection.
        if (J.isNull(password) ) return null;

        User user = accessManager.findUserByLogin( login, clientId, loginCaseSensitive );
        User loggedInUser = null;
        DirContext dirContext = null;
        if ( user != null ){
            try {
                String ldapServerName = config.getLdapServer();
                LdapServerConfig ldapServerConfig = LdapServers.get( ldapServerName );
                dirContext = LdapUtils.connect( ldapServerConfig );
                String filterExpression = config.getLdapFilterExpression();
                // Example: the filter "(uid=$Login)" with the login "a*(b" becomes
                // "(uid=a\2a\28b)", so the login cannot add wildcards or filter terms.
                filterExpression = StringUtils.replace( filterExpression, "$Login", escapeLdapFilterValue( login ) );
                FilterResult result = LdapUtils.simpleFilter( dirContext,
                        ldapServerConfig.getBaseDN(),
                        filterExpression, SearchControls.SUBTREE_SCOPE );
                if ( result.size() != 0 ){
                    // More than one hit means the filter cannot tell users apart. This is logged
                    // as an invalid filter and the login fails.
                    if ( result.size() > 1 ){
                        BsmLogger.logger.error( "Invalid filter expression '" + config.getLdapFilterExpression() + "' in authentication plugin '" + config.getName() + "'");
                    }
                    else {
                        LdapEntry entry = result.get( 0 );
                        // The bind uses a copy built from the server config, so the shared config
                        // object is not modified here.
                        LdapServerConfig userServerConfig = new LdapServerConfig( ldapServerConfig );
                        userServerConfig.setAuthentication( LdapAuthentication.SIMPLE.getName() );
                        // Example: the entry name "uid=u1" and the base DN "ou=people" give the
                        // principal "uid=u1,ou=people", so the entry name is taken as relative to
                        // the base DN.
                        userServerConfig.setPrincipal( entry.getName() + "," + ldapServerConfig.getBaseDN() );
                        userServerConfig.setCredentials( password );
                        try {
                            // Only the password length is logged, as a row of asterisks.
                            BsmLogger.logger.warn("Try connect to ldap server '" + userServerConfig.getServer() + "', base '" + userServerConfig.getBaseDN() + "', principal '" + userServerConfig.getPrincipal() +"', credentials '"+ StringUtils.repeat("*",userServerConfig.getCredentials().length())+"'" );
                            DirContext userContext = LdapUtils.connect( userServerConfig );
                            if ( userContext != null ){
                                loggedInUser = user;
                                BsmLogger.logger.warn("Successful for user '" + user +"'");
                                // The user's context is used only to show that the bind worked,
                                // and it is closed at once.
                                userContext.close();
                            }
                            else {
                                BsmLogger.logger.warn( "Not successful");
                            }
                        }
                        catch( NamingException pex ){
                            // Password invalid
                        }
                    }
                }
            }
            catch( NamingException ex ) {
                BsmLogger.logger.error( "Error in standard ldap authentication plugin '" + config.getName() + "'", ex);
            }
            catch( Throwable ex ){
                // Any other error is logged the same way, so a faulty directory setup yields a
                // failed login rather than an exception for the caller.
                BsmLogger.logger.error( "Error in standard ldap authentication plugin '" + config.getName() + "'", ex);
            }
            finally {
                // The search connection is closed on every path. Errors while closing are ignored
                // so that they cannot replace the result.
                if ( dirContext != null ){
                    try {
                        dirContext.close();
                    }
                    catch( NamingException cex ){
                        // ignore
                    }
                }
            }
        }
        return loggedInUser;
    }

    /**
     * Escapes characters with special meaning in an LDAP search filter value.
     */
    private static String escapeLdapFilterValue( String value ) {
        // Example: "x\y" becomes "x\5cy", and a null login stays null.
        if ( value == null ) return null;
        StringBuilder sb = new StringBuilder( value.length() );
        // Backslash, asterisk, both parentheses and NUL each become a backslash followed by two
        // hex digits; every other character passes through unchanged.
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch ( c ) {
                case '\\': sb.append( "\\5c" ); break;
                case '*': sb.append( "\\2a" ); break;
                case '(': sb.append( "\\28" ); break;
                case ')': sb.append( "\\29" ); break;
                case '\0': sb.append( "\\00" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }


    @Override
    public void reload() {

    }

    @Override
    public boolean getAutoLoginSupported() {
        return false;
    }

    @Override
    public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
        return null;
    }

    @Override
    public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {

    }

    @Override
    public void clearAutoLogin( HttpServletResponse response, String clientId ) {

    }

    @Override
    public boolean getSupportClearAutoLogin() {
        return false;
    }
}
