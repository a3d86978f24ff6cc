/*
 * Checks password quality, changes passwords and runs the login sequence. A login first asks each
 * authentication plugin in turn for a user and picks the role-based configuration for that user.
 * The static login then asks LockedLogins whether to refuse a locked login, counts the failure or
 * resets the counter, and finally derives the LoginStatus expiry flags from the user's change
 * time, last login and configuration. Stored passwords are the hex strings made by md5 and
 * compared through hashEqual, so setPassword, changePassword and the login checks all rely on that
 * one encoding.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.DateTime;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Password management: passwords and login.
 */

public class PasswordManager

implements ServerComponent

{
    

    private static Logger logger = Logger.getLogger( "bsm.access" );
    
    
    private AccessManager accessManager;
    
    
    private AuthenticationManager authenticationManager;
    
    
    private LockedLogins lockedLogins;
    
    
    private RoleBasedConfigs configs;
    
    
    public PasswordManager( AccessManager accessManager, AuthenticationManager authenticationManager, LockedLogins lockedLogins )
    
    {
        
        this.accessManager = accessManager;
        this.authenticationManager = authenticationManager;
        this.lockedLogins = lockedLogins;
        
        this.configs = new RoleBasedConfigs();
        
        
        
    }
    
    
    
    @Override
    public void reload()

    {
        
    }
    
    
    /**
     * Check password quality.
     * 
     * @param config A configuration that reflects the quality requirements of
     * the current ressource. The configuration can be role based.
     * @param password  The password to check. Can be empty.
     * @param oldPassword The hashed old password.
     * @param passwordProblems An empty parameter used to return the problems of the password.
     * @return true if everything is fine, false if something was wrong with the password.
     */
    
    public static boolean checkPassword( PasswordManagerConfig config, String password, String oldPassword, List<PasswordQuality> passwordProblems )
    
    {
        
        // Every rule is evaluated even after one fails, so passwordProblems collects all problems
        // and must be non-null whenever a rule can fail. Example: abc1 with minimum length 8 and
        // minimum digits 2 yields TOO_SHORT and TOO_FEW_DIGITS.
        boolean ok = true;
        
        // Null counts as empty, and leading or trailing whitespace is trimmed first, so such
        // spaces never count toward the length or the space minimum.
        if ( password == null )
        
            password = "";
        
        else
        
            password = password.trim();
        
        // With quality checks off, any password passes and nothing is added.
        if ( config.getCheckPasswordQuality() )
       
        {
            
            // Each minimum applies only when it is configured; a null setting skips that rule.
            if ( config.getPWMinLength() != null )
            
                if ( password.length() < config.getPWMinLength() )
                
                {
                
                    ok = false;
                    passwordProblems.add( PasswordQuality.TOO_SHORT );
                    
                }
            
            
            if ( config.getPWMinDigits() != null )

                if ( countDigits( password ) < config.getPWMinDigits() )
                    
                {
                
                    ok = false;
                    passwordProblems.add( PasswordQuality.TOO_FEW_DIGITS );
                    
                }
            

            
            if ( config.getPWMinSpecialChar() != null )

                if ( countSpecial( password ) < config.getPWMinSpecialChar() )
                
            {
                
                ok = false;
                passwordProblems.add( PasswordQuality.TOO_FEW_SPECIAL_CHARS );
                
            }
        

            
            if ( config.getPWMinLowerCase() != null )

                if ( countLower( password ) < config.getPWMinLowerCase() )
                
            {
                
                ok = false;
                passwordProblems.add( PasswordQuality.TOO_FEW_LOWERCASE_CHARS );
                
            }
        

            
            if ( config.getPWMinUpperCase() != null )

                if ( countUpper( password ) < config.getPWMinUpperCase() )
                
            {
                
                ok = false;
                passwordProblems.add( PasswordQuality.TOO_FEW_UPPERCASE_CHARS );
                
            }
        

            
            if ( config.getPWMinSpace() != null )

                if ( countSpace( password ) < config.getPWMinSpace() )
                
            {
                
                ok = false;
                passwordProblems.add( PasswordQuality.TOO_FEW_SPACES );
                
            }
        
            
            
            // Rejects a new password whose hash equals the old one; with an empty or null old
            // hash, hashEqual matches only an empty password.
            if ( config.getForceRealChange() != null )

                if ( config.getForceRealChange() )
                    
                {
                
                    if ( hashEqual( password, oldPassword ) )
                    {
                        
                        ok = false;
                        passwordProblems.add( PasswordQuality.PASSWORD_MUST_CHANGE );
                        
                    }
                    
                }
            
    
        }
        
        
        return ok;
        
        
    }
    
    
    
    private static int countSpace( String password )
    
    {
        
        int result = 0;
        // Uses Character.isWhitespace, so tabs and line breaks count as well as blanks.
        for ( int i = 0; i < password.length(); i++ )
        
            if ( Character.isWhitespace( password.charAt( i ) ) )
            
                result++;
        
        return result;
        
    }
    

    
    private static int countUpper( String password )
    
    {
        
        int result = 0;
        for ( int i = 0; i < password.length(); i++ )
        
            if ( Character.isUpperCase( password.charAt( i ) ) )
            
                result++;
        
        return result;
        
    }
    

    
    private static int countLower( String password )
    
    {
        
        int result = 0;
        for ( int i = 0; i < password.length(); i++ )
        
            if ( Character.isLowerCase( password.charAt( i ) ) )
            
                result++;
        
        return result;
        
    }
    

    
    private static int countSpecial( String password )
    
    {
        
        int result = 0;
        for ( int i = 0; i < password.length(); i++ )
        
        {

            char c = password.charAt( i );

                // Anything that is neither whitespace nor a letter or digit counts; for example, a
                // b! has one special character.
                if ( !Character.isWhitespace( c ) 
                    
                  && !Character.isLetterOrDigit( c ) ) 
          
                result++;
        
        }
        
        return result;
        
    }
    

    
    private static int countDigits( String password )
    
    {
        
        int result = 0;
        for ( int i = 0; i < password.length(); i++ )
        
            if ( Character.isDigit( password.charAt( i ) ) )
            
                result++;
        
        return result;
        
    }
    
    
            
    /**
     * Change a user's password.
     * 
     * @param user
     * @param oldPassword
     * @param newPassword
     * @param passwordProblems
     * @param now
     * @return true if everything is fine, false if something was wrong with the password.
     */
    
    public boolean changePassword( User user, String oldPassword, String newPassword, List<PasswordQuality> passwordProblems, Date now )
    
    throws DatastoreException
        
    {
        
        // The old password is verified before any rule is checked for the new one; a wrong old
        // password adds only WRONG_PASSWORD.
        if ( passwordOK( user, oldPassword ) )
        
        {
            
            return setPassword( user, newPassword, passwordProblems, now );
            
        }
        
        else
        
        {

            passwordProblems.add( PasswordQuality.WRONG_PASSWORD );
            
            return false;
            
        }
        
        
    }
    
    
    
    public boolean passwordOK( User user, String password )
    
    {
        
        return hashEqual( password, user.getPassword() );
        
    }
    
    
    
    /**
     * Compare a password and a hashed password.
     * 
     * @param password
     * @param hashed
     * @return true if password is equal to unhashed hashed.
     */
    
    public static boolean hashEqual( String password, String hashed )
    
    {
        
        if ( password == null )
        
            password = "";
        
        // An empty password matches an empty or missing hash, so an account without a stored hash
        // accepts only the empty password.
        if ( password.length() == 0 && ( hashed == null || hashed.length() == 0 ) )
        
            return true;
        
        
        // Reached only with a non-empty password, so this returns false.
        if ( hashed == null || hashed.length() == 0 )
        
            return password == null || password.length() == 0;
        
        
        // The stored value must be exactly what md5 produces, because this is a plain string
        // comparison.
        return md5( password ).equals( hashed );
        
        
    }
    
    
    
    public static String md5( String data )
    
    {

        if ( data == null )
        
            data = "";
        
        try
        
        {
        
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            // String.getBytes uses the platform default charset, so non-ASCII passwords hash
            // differently under different defaults.
            byte[] resultBytes = md.digest( data.getBytes() );
            md = null;
            
            String result = "";
            for ( int i = 0; i < resultBytes.length; ++i )
            
            {
                
                // Bytes are signed. A negative value gives eight hex digits, of which the last two
                // are kept, while a value from 0 to 15 gives a single digit that is appended
                // unpadded. Example: 0x0A adds a and 0xFA adds fa, so results can be shorter than
                // 32 characters.
                int x = resultBytes[ i ];
                
                String hex = Integer.toHexString( x );
                
                if ( hex.length() > 1 )
                
                    hex = hex.substring( hex.length() - 2 );
                    
                
                result += hex;
                
                resultBytes[ i ] = 0;
                
            }
            
            return result;
        
        }
        
        catch ( NoSuchAlgorithmException ex )
        
        {
            
            // Logs the error and returns null when the platform offers no MD5.
            logger.error( ex.getMessage(), ex );
            
            return null;
            
        }
        
        
    }
    
    
    
    /**
     * Set password.
     */
    
    public boolean setPassword( User user, String password, List<PasswordQuality> passwordProblems, Date now )
    
    throws DatastoreException
            
    {
        
        // The current hash is captured before the check so that ForceRealChange can reject reusing
        // it.
        String oldPassword = user.getPassword();
    
        PasswordManagerConfig config = getConfig( user );
        
        if ( checkPassword( config, password, oldPassword, passwordProblems ) )
        
        {
            
            // Only on success is the new hash stored, now recorded as the change time and the user
            // persisted through AccessManager; on failure the user is left untouched.
            user.setPassword( md5( password ) );
            user.setPasswordChanged( now );
            accessManager.update( user );
            
            return true;
            
        }
        
        else
        
            return false;
        
    }
    
    
    
    public User login( Application application, String login, String password, String clientId, boolean loginCaseSensitive )
    
    {
        
        String remoteAddress = application.getRemoteAddress();

        // The time comes from the application's local clock, so the expiry checks follow that
        // clock.
        Date currentTime = application.getLocalTime().now().getTime();
    
        User user = findUser( login, password, clientId, loginCaseSensitive );

        // With no user found, the configuration is looked up for null, and its MaxLoginAttempts
        // still governs lock counting.
        PasswordManagerConfig config = getConfig( user );
        LoginResult loginResult = login( user, config, lockedLogins, login, password, clientId, loginCaseSensitive, remoteAddress, currentTime );
        // The status is stored on the application even when the returned user is null.
        application.setLoginStatus( loginResult.getLoginStatus() );
        
        return loginResult.getUser();
        
    }
    

    
    public static LoginResult login( User user, PasswordManagerConfig config, LockedLogins lockedLogins, String login, String password, String clientId, boolean loginCaseSensitive, String remoteAddress, Date currentTime )
    
    {
    
    	LoginResult loginResult = new LoginResult();
    	
        // locked logins?
        
        Integer attempts = config.getMaxLoginAttempts();
        // Lock handling runs only when a positive attempt limit is configured. A locked login is
        // refused regardless of the user found, so the correct password does not help.
        if ( attempts != null && attempts.intValue() > 0 )
            
            if ( lockedLogins.isLocked( clientId, login ) )
            
            {
            
            	loginResult.setLoginStatus( LoginStatus.createStatusLocked() );
                // Attempts on locked logins go to the usage log at fatal level, with client,
                // login, time and address.
                UsageLog.logger.fatal( lockedLogins.createLockedLogEntry( clientId, login, remoteAddress ) );
                return loginResult;
                
            }
        
        
        // update lockedLogins
        
        if ( attempts != null && attempts.intValue() > 0 )
        
            if ( user == null )
            
            {
            
                // A null user counts as a failed attempt, and if this failure just stored the lock
                // the caller gets the locked status at once; any user that is found resets the
                // pending counter instead.
                lockedLogins.failed( clientId, login, remoteAddress );
                
                if ( lockedLogins.isLocked( clientId, login ) )
                
                {
                
                	loginResult.setLoginStatus( LoginStatus.createStatusLocked() );
                    return loginResult;
                    
                }
                
            }
            
            else
            
                lockedLogins.loginSuccessful( login );
        
        
        // normal questions
        
        boolean passwordWillRunOutSoon = false;
        boolean passwordNoLongerValid = false;
        
        if ( user != null )
        
        {
        
            // A user who never changed the password must change it when ChangePasswordAtFirstLogin
            // is true; otherwise the quality check at login can also mark the password invalid.
            if ( user.getPasswordChanged() == null && config.getChangePasswordAtFirstLogin() != null && config.getChangePasswordAtFirstLogin() )
            
                passwordNoLongerValid = true;
                
            else
            
                if ( config.getCheckPasswordQualityAtLogin() != null && config.getCheckPasswordQualityAtLogin() )
                
                {
                
                    // No old hash is passed, so ForceRealChange fires here only for an empty
                    // password.
                    String oldPassword = null;
                    passwordNoLongerValid = !checkPassword( config, password, oldPassword, new ArrayList<PasswordQuality>() );
                    
                }
            
            
            if ( !passwordNoLongerValid )
                
                if ( config.getPWMaxAgeDays() != null )
                
                {
                    
                    // Validity ends PWMaxAgeDays after the last change, or that many days after
                    // the epoch when no change is recorded, so such passwords count as long
                    // expired.
                    DateTime endValidity = user.getPasswordChanged() == null ? new DateTime( 0L ) : new DateTime( user.getPasswordChanged() );
                    endValidity.add( Calendar.DATE, config.getPWMaxAgeDays() );
                    Date lastLogin = user.getLastLogin() == null ? new Date( 0L ) : user.getLastLogin();
                    
                    // Past the end, a login whose previous login was still before the end only
                    // sets the warning, and once the recorded last login is itself past the end
                    // the password is invalid. Example: max age 90 days and a change on day 0;
                    // logging in on day 95 after a last login on day 80 sets
                    // passwordWillRunOutSoon, but after a last login on day 93 it sets
                    // passwordNoLongerValid.
                    if ( currentTime.after( endValidity.getTime() ) )
                    
                        if ( lastLogin.after( endValidity.getTime() ) )
                        
                            passwordNoLongerValid = true;
                        
                        else
                        
                            passwordWillRunOutSoon = true;
                        
                    
                }
            
                    
            // An inactive user gets no user object back but still receives the computed password
            // flags.
            if ( !user.getActive() )
            
                user = null;
            
            }
        
        // When no user was found and nothing is locked, both flags stay false and the result
        // carries a null user.
        loginResult.setLoginStatus( new LoginStatus( passwordNoLongerValid, passwordWillRunOutSoon ) );
        loginResult.setUser(user);
        return loginResult;
    
    }
            
    
    
    private User findUser( String login, String password, String clientId, boolean loginCaseSensitive )
    
    {
        
        // Plugins are asked in the order the manager returns them; the first non-null user wins
        // and later plugins are not consulted.
        for ( AuthenticationPlugin plugin : authenticationManager.getPlugins() )
        
        {
        	
            User user = plugin.findUser( login, password, clientId, loginCaseSensitive );

            if ( user != null )
            
                return user;
            
        }
        
        return null;
        
    }
    
    
    
    /**
     * @param user
     * @return The role based password manager configuration for this user.
     */
    
    public PasswordManagerConfig getConfig( User user )
    
    {
    
        return configs.getConfig( user );
        
    }
    
    
    
    /**
     * Get the complete role based configuration.
     */
    
    public RoleBasedConfigs getConfigs()
    
    {
        
        return configs;
        
    }
    

    
    public String newRandomPassword( PasswordManagerConfig config )
    
    {
    
        // Fallback shape when quality checks are off: eight characters with one digit, one special
        // character, three lowercase and two uppercase letters. With checks on, each unset minimum
        // becomes 0, the length included.
        int length = 8;
        int digits = 1;
        int spaces = 0;
        int specialChars = 1;
        int lowercase = 3;
        int uppercase = 2;
        
        if ( config.getCheckPasswordQuality() )
        
        {
            
            length = config.getPWMinLength() != null ? config.getPWMinLength().intValue() : 0;
            digits = config.getPWMinDigits() != null ? config.getPWMinDigits().intValue() : 0;
            spaces = config.getPWMinSpace() != null ? config.getPWMinSpace().intValue() : 0;
            specialChars = config.getPWMinSpecialChar() != null ? config.getPWMinSpecialChar().intValue() : 0;
            lowercase = config.getPWMinLowerCase() != null ? config.getPWMinLowerCase().intValue() : 0;
            uppercase = config.getPWMinUpperCase() != null ? config.getPWMinUpperCase().intValue() : 0;
            
        }
            
        return PasswordUtils.createRandomPassword( length, digits, spaces, specialChars, lowercase, uppercase );
        
    }
    
    
    /**
     * The one and only instance.
     */
    
    public static PasswordManager getInstance()
    
    {
    
        return Server.getServer().getComponentOfType( PasswordManager.class );
        
    }
    
    
    
    public static boolean isLoginCaseSensitive()

    {
        
        boolean loginCaseSensitive = true;
        
        // Logins are case sensitive unless the LoginCaseSensitive server property says otherwise.
        if ( Server.hasServerProperty( "LoginCaseSensitive" ) )
        
            loginCaseSensitive = Server.getServerProperty( "LoginCaseSensitive" ).booleanValue();
    
        return loginCaseSensitive;
    
    }
    
    
    public LoginResult login( String login, String password, String clientId, boolean loginCaseSensitive, String remoteAddress, Date currentTime )
    
    {
    
    	// Runs the same sequence as the Application overload, but takes the address and time
    	// directly and returns the whole LoginResult instead of storing the status.
    	LoginResult loginResult = null;
        		
        User user = findUser( login, password, clientId, loginCaseSensitive );
        PasswordManagerConfig config = getConfig( user );
        loginResult = login( user, config, lockedLogins, login, password, clientId, loginCaseSensitive, remoteAddress, currentTime );
        
        return loginResult;
                
    }
    
    
    
}
