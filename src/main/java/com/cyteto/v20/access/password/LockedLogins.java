/*
 * Counts failed logins per login name in memory. Once the count reaches the configured maximum, it
 * stores a LockedLogin document in the Rights area holding the accumulated log. isLocked then
 * reports the login as locked for as long as that document can be loaded for the client. The
 * pending counter is dropped on a successful login or once the lock is saved, and failed and
 * loginSuccessful are synchronized because both change the shared map.
 */
package com.cyteto.v20.access.password;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages locked logins. There is one counter for failed logins per
 * login, no matter the client. If the counter reaches a certain limit, the
 * login gets locked.
 */

public class LockedLogins implements ServerComponent {

    private ComponentApplication application;

    /**
     * Counters not yet turned into a stored lock, keyed by login only, so failures from different
     * clients add up.
     */
    private Map<String, LoginInfo> waitingLocks = new HashMap<String, LoginInfo>();


    class LoginInfo {

        int count;

        /**
         * Log lines, newest first, separated by newlines.
         */
        String log;

    }


    private LocalTime localTime;


    public LockedLogins( LocalTime localTime ) {
        this.localTime = localTime;
        this.application = new ComponentApplication( "0" );

    }


    protected LockedLogins( LocalTime localTime, ComponentApplication application ) {
        this.localTime = localTime;
        this.application = application;
    }


    @Override
    public void reload() {

    }


    public static LockedLogins getInstance() {

        return Server.getServer().getComponentOfType(LockedLogins.class);

    }


    public boolean isLocked( String clientId, String login ) {

        // A load that throws DataNotFoundException means no lock document exists, and any load
        // that returns counts as locked.
        DocumentLink link = new DocumentLink( "Rights", "LockedLogin", new Value( login ) );

        try {
            application.load( clientId, link );
            return true;
        } catch ( DataNotFoundException ex ) {
            return false;
        }

    }


    public synchronized void failed( String clientId, String login, String remoteAddress ) {

        LoginInfo lock = waitingLocks.get( login );

        if ( lock == null ) {
            lock = new LoginInfo();
            waitingLocks.put( login, lock );
            lock.count = 1;
            lock.log = createLogEntry( login, remoteAddress );
        } else {
            lock.count++;
            lock.log = createLogEntry( login, remoteAddress ) + "\n" + lock.log;
        }

        // The limit comes from the configuration looked up without a user; with a null limit the
        // count keeps growing but no lock is ever stored.
        PasswordManagerConfig config = PasswordManager.getInstance().getConfig(null);

        Integer attempts = config.getMaxLoginAttempts();
        if ( attempts != null && lock.count >= attempts.intValue() ) {

            Document document = application.create( "Rights", "LockedLogin" );
            document.set( "Login", login );
            document.set( "Log", lock.log );

            try {
                document.save( true );
                // The counter is removed only after a successful save. If saving fails it stays,
                // so the next failure tries again to store the lock with a higher count.
                waitingLocks.remove( login );
            }

            catch ( Exception ex ) {
                application.log( ex, "Error while storing a login lock." );
            }

        }

    }


    public synchronized void loginSuccessful( String login ) {

        waitingLocks.remove( login );

    }


    private String createLogEntry( String login, String remoteAddress ) {

        return "Login '" + login + "' failed at " + localTime.now() + " from " + remoteAddress;

    }


    protected String createLockedLogEntry( String clientId, String login, String remoteAddress ) {

        return "locked client/login '" + clientId + "/" + login + "' tried to log in at " + localTime.now() + " from "
                + remoteAddress;

    }

}
