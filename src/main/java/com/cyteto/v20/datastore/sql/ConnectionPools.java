/*
 * Keeps one connection pool per JDBC configuration name, created on first request and cached in a
 * map guarded by this object's lock. The add methods only register configurations with the shared
 * container; pools are built in get. Once a name is cached, that pool is returned even if a
 * configuration of the same name is added later. Every pool created here shares the same limits
 * and encryption manager.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ConnectionPools implements ServerComponent {

    /**
     * Keyed by configuration name; nothing in this class removes entries.
     */
    private Map<String, ConnectionPool> connectionPools = new HashMap<>();

    private ConnectionPoolConfig config;

    private JdbcConfigurationContainer jdbcConfigurations;

    private EncryptionManager encryptionManager;

    public ConnectionPools(
        ConnectionPoolConfig config,
        JdbcConfigurationContainer jdbcConfigurations,
        EncryptionManager encryptionManager ) {

        this.config = config;
        this.jdbcConfigurations = jdbcConfigurations;
        this.encryptionManager = encryptionManager;

    }

    /**
     * Registers the configuration only; no pool exists for it until get is called with its name.
     */
    public synchronized void add( JDBC jdbc ) throws ClassNotFoundException {

        jdbcConfigurations.add( jdbc );

    }


    /**
     * If building the configuration throws UnsupportedValueTypeException, it is logged as fatal
     * and nothing is registered.
     */
    public synchronized void add( String name, String driver, String url,
                                  String user, String password, String dialect, Boolean tableNamesLowerCase ) throws ClassNotFoundException {

        try {
            // The password is stored as given, and the new pool decrypts whatever JDBC returns for it.
            JDBC jdbc = new JDBC( null, new SimpleNamedDataSupport( new HashMap<>() ));
            jdbc.setName( name );
            jdbc.setDriver( driver );
            jdbc.setURL( url );
            jdbc.setUser( user );
            jdbc.setPassword( password );
            jdbc.setDBMS( dialect );
            jdbc.setTableNamesLowerCase(tableNamesLowerCase);

            jdbcConfigurations.add( jdbc );
        }
        catch( UnsupportedValueTypeException ex ) {
            BsmLogger.logger.fatal( "", ex );
        }


    }


    /**
     * Only names the container knows yield a pool; a cached pool is returned without consulting
     * the container again.
     */
    public synchronized ConnectionPool get(  String jdbcConnectionName ) throws ClassNotFoundException {

        if( connectionPools.containsKey( jdbcConnectionName ) ) {
            return connectionPools.get( jdbcConnectionName );
        }
        else {
            JDBC jdbcConfiguration = jdbcConfigurations.get( jdbcConnectionName );

            ConnectionPool pool = null;
            // An unknown name caches nothing, so later calls look it up again.
            if( jdbcConfiguration != null ) {
                pool = new ConnectionPool( jdbcConfiguration, config, encryptionManager );
                connectionPools.put( jdbcConnectionName, pool );
            }

            return pool;
        }

    }

    /**
     * Builds the pool straight from the given configuration, which need not be registered in the
     * container, and caches it under its name. A later call with another configuration of the same
     * name therefore gets this first pool.
     */
    public synchronized ConnectionPool get(  JDBC jdbc ) throws ClassNotFoundException {

        if( connectionPools.containsKey( jdbc.getName() ) ) {
            return connectionPools.get( jdbc.getName() );
        }
        else
        {

            ConnectionPool pool = null;
            if( jdbc != null ) {
                pool = new ConnectionPool( jdbc, config, encryptionManager );
            }

            connectionPools.put( jdbc.getName(), pool );

            return pool;
        }

    }



    @Override
    public void reload() {

        // ignore

    }

    /**
     * Synchronized with get, so the pools listed are those cached when it starts.
     */
    public synchronized void getStatusMessage( PrintWriter writer, boolean showDetails ) {

        for( ConnectionPool pool : connectionPools.values() ) {
            if( pool != null ) {
                pool.getStatusMessage( writer, showDetails );
            }
        }

    }

    public static ConnectionPools getInstance( ConnectionPoolConfig connectionPoolConfig, JdbcConfigurationContainer jdbcConfigurations, EncryptionManager encryptionManager )
    {
        return Server.getServer().instance( ConnectionPools.class );
    }

    /**
     * Returns the instance the server holds for this class.
     */
    public static ConnectionPools getInstance( )
    {
        return Server.getServer().instance( ConnectionPools.class );
    }


    /**
     * Writes the detailed status of every cached pool.
     */
    public void logUsage( PrintWriter writer) throws IOException {


        this.getStatusMessage(writer, true);


    }

}
