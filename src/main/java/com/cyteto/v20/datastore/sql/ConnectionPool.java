/*
 * Keeps a bounded supply of JDBC connections to one database and hands them out under this
 * object's lock. getConnection opens a new connection while none is idle and the open count is
 * below the configured maximum. Otherwise it reuses the most recently returned idle one, waiting
 * once for a return if none is idle. returnConnection puts a still valid connection back, or
 * closes it and frees its slot, then wakes one waiter. A connection is dropped, on return or on
 * reuse, once asking it for its underlying connection throws SQLException or it outlives the
 * configured lifetime.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class ConnectionPool {

    public final static Logger logger = BSM.getLogger( "bsm.sql.connections" );

    /**
     * Connections opened and not yet closed, idle and in use together; bounded by the configured
     * maximum and changed only while this object's lock is held.
     */
    private int openConnectionsCount = 0;

    /**
     * Idle connections, popped last-in first-out, so the most recently returned one is handed out
     * next.
     */
    private Stack<PooledConnection> pool = new Stack<>();

    private ConnectionPoolConfig config;

    private JDBC jdbcConfig;

    private EncryptionManager encryptionManager;

    private Map<Long, PooledConnection> inUseConnections = new WeakHashMap<>(); // No strong reference! This map is only for debugging.

    public ConnectionPool( JDBC jdbcConfig, ConnectionPoolConfig config, EncryptionManager encryptionManager ) throws ClassNotFoundException {

        this.jdbcConfig = jdbcConfig;
        this.config = config;
        this.encryptionManager = encryptionManager;

        SqlUtils.registerDriverClass( jdbcConfig.getDriver() );

    }

    /**
     * With a maximum of 2 and none open, the first two calls each open a connection; a third call,
     * while both are out, finds the stack empty at the limit and waits in getFromPool.
     */
    public synchronized PooledConnection getConnection( String info ) throws SQLException {
        
        PooledConnection pooledConnection = null;

        if( pool.empty() && openConnectionsCount < config.getMaximumConnections() ) {
            pooledConnection = openNewConnection( info );
        }
        else {
            pooledConnection = getFromPool( info );
        }

        // New and reused connections both reach this point, so both end up registered by id for
        // the status report.
        pooledConnection.pool( this );
        inUseConnections.put( pooledConnection.getId(), pooledConnection );
        
        return pooledConnection;
        
    }

    /**
     * Null is ignored; the return time is stamped before the validity check.
     */
    public synchronized void returnConnection( PooledConnection pooledConnection ) {

        if( pooledConnection == null ) {
            return;
        }
        
        pooledConnection.unpool();
        pooledConnection.setLastReturned( System.currentTimeMillis() );
        inUseConnections.remove( pooledConnection.getId() );

        if( isValid( pooledConnection ) ) {
            
            pool.push( pooledConnection );
            
        }
        else {

            // Closing releases the slot, so a waiting caller may open a fresh connection.
            pooledConnection.close();
            openConnectionsCount--;
            
        }

        // Wakes one thread waiting in getFromPool; notify requires the lock, which this
        // synchronized method holds.
        notify();
        
    }

    /**
     * The count rises only after the driver returns a connection, so a failed open throws
     * SQLException and leaves the count unchanged.
     */
    private PooledConnection openNewConnection( String info ) throws SQLException {
        String password;

        try {
            password = encryptionManager.decrypt( jdbcConfig.getPassword() );
        }
        catch( EncryptionException ex ) {
            // A password that fails to decrypt is used as stored.
            BsmLogger.logger.fatal( "Error while decrypting jdbc password", ex );
            password = jdbcConfig.getPassword();
        }

        PooledConnection pooledConnection =
            new PooledConnection( DriverManager.getConnection(
                jdbcConfig.getURL(),
                jdbcConfig.getUser(),
                password ),
                info, getStackTrace() );

        openConnectionsCount++;
        
        return pooledConnection;
        
    }

    /**
     * The trace is stored with each handed-out connection; the system property defaults to true.
     */
    private String getStackTrace() {

        if( BSM.getProperty( "com.cyteto.sql.connectionStackTraces", true ) ) {
            return ThreadUtils.dumpCurrentThread( true );
        }
        else {
            return "No Stacktrace available, because com.cyteto.sql.connectionStackTraces is false.";
        }

    }

    private PooledConnection getFromPool( String info ) throws SQLException {
        
        // Waits at most one timeout period; an interrupt or a notify for a connection taken
        // elsewhere ends the wait early, and the caller then gets a new connection if a slot is
        // free, else the timeout exception.
        if( pool.empty() ) {

            try {
                
                System.out.println( "No connection available. Retry after " + config.getConnectionTimeout() + " msec" );
                // Waiting releases the lock so returnConnection can run and notify.
                wait( config.getConnectionTimeout() );

            }
            catch( InterruptedException ex ) {
                // Restores the interrupt flag and falls through to the recheck instead of
                // propagating the interruption.
                Thread.currentThread().interrupt();
            }

            if( pool.empty() ) {
                
                // A return that closed an invalid connection lowers the count, so a slot can be
                // free even though the stack is still empty.
                if( openConnectionsCount < config.getMaximumConnections() ) {
                    return openNewConnection( info );
                }

                throw new SQLException( "Timeout waiting for a connection to " + jdbcConfig.getURL() );
                
            }

        }

        return popConnection( info );
        
    }

    /**
     * Pops until a valid connection turns up, closing and uncounting each invalid one. For
     * example, with a count of 2 and a stack holding one expired connection, that connection is
     * closed and the count drops to 1. The stack is then empty, so a new connection is opened and
     * the count returns to 2.
     */
    private PooledConnection popConnection( String info ) throws SQLException {
        
        while( !pool.empty() ) {
            
            PooledConnection pooledConnection = pool.pop();

            if( isValid( pooledConnection ) ) {
                pooledConnection.setInfo( info, getStackTrace() );
                return pooledConnection;
            }
            
            pooledConnection.close();
            inUseConnections.remove( pooledConnection.getId() );
            openConnectionsCount--;

            if( pool.empty() ) {

                // in this case, we can still open a new connection
                return openNewConnection( info );
            }

        }

        // Reached only if the stack was empty on entry; getFromPool calls this only after seeing
        // entries.
        throw new NullPointerException( "Fatal error: method called for an empty stack." );
        
    }

    private boolean isValid( PooledConnection pooledConnection ) {

        try {
            pooledConnection.getConnection();
        }
        catch( SQLException ex ) {
            return false;
        }
        
        return isExpired( pooledConnection ) == false;

    }

    /**
     * Age counts from getTimestamp, not from the last return, and the test is strict: with the
     * default 3,600,000 ms lifetime, a connection aged exactly that is still valid.
     */
    private boolean isExpired( PooledConnection pooledConnection ) {

        return System.currentTimeMillis() - pooledConnection.getTimestamp() > config.getConnectionLifetime();

    }

    public String getDBMS() {

        return jdbcConfig.getDBMS();

    }

    public JDBC getJdbcConfiguration() {

        return jdbcConfig;

    }
    
    public String getStatusMessage() {
        
        StringWriter statusMessage = new StringWriter();
        getStatusMessage( new PrintWriter( statusMessage ), true );
        return statusMessage.toString();
        
    }
    
    /**
     * Trace thresholds come from system properties, 120,000 ms and false by default, and are
     * handed to each connection's longInfo.
     */
    public void getStatusMessage( PrintWriter writer, boolean showDetails ) {
        
        long showTraceIfDurationLongerThanMs = BSM.getProperty( "com.cyteto.sql.showTraceIfDurationLongerThanMs", 120_000 );
        boolean showTraceOfFreeConnections = BSM.getProperty( "com.cyteto.sql.showTraceOfFreeConnections", false );   

        writer.println( "Connection pool '" + jdbcConfig.getName() + "'"
            + " ConnectionLifetime: " + config.getConnectionLifetime()
            + " ConnectionTimeout: " + config.getConnectionTimeout()
            + " MaximumConnections: " + config.getMaximumConnections() );
            
        // Counts are read before the lists are copied, so under concurrent use they may not match
        // the entries printed below.
        int poolSize = pool.size();
        int inUseSize = inUseConnections.size();

        writer.println( "  FREE   : " + poolSize );
        writer.println( "  IN USE : " + inUseSize );

        if( showDetails ) {

            writer.println( "" );
            writer.println( "Pooled connections (waiting for use):" );

            boolean any = false;

            List<PooledConnection> connections = null;
            // Each list is copied under a lock and printed from the copy, so formatting runs
            // without holding that lock.
            synchronized( pool ) {
                connections = new ArrayList<>( pool );
            }

            for( PooledConnection pooledConnection : new ArrayList<>( connections ) ) {
                writer.println( "" );
                writer.println( "> " + pooledConnection.longInfo( "  ", showTraceIfDurationLongerThanMs, showTraceOfFreeConnections ) );
                any = true;
            }

            if( !any ) {
                writer.println( "  none" );
            }

            writer.println( "" );
            writer.println( "Connections in use:" );
            any = false;

            List<PooledConnection> copy = null;
            synchronized( this ) {
                copy = new ArrayList<>( inUseConnections.values() );
            }

            for( PooledConnection pooledConnection : copy ) {
                writer.println( "" );
                writer.println( "> " + pooledConnection.longInfo( "  ", showTraceIfDurationLongerThanMs, showTraceOfFreeConnections ) );
                any = true;
            }

            if( !any ) {
                writer.println( "  none" );
            }

        }
        
    }
    
}
