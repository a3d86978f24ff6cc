/*
 * Reads pool limits from a Properties object at every call, falling back to the constants when a
 * key is absent, so later changes to the properties show on the next read.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.Properties;

public class ConnectionPoolConfig implements ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    public final static long DEFAULT_CONNECTION_LIFETIME = 1000L * 60 * 60; // 1 hour

    public final static long DEFAULT_CONNECTION_TIMEOUT = 10 * 1000; // 10 seconds

    /**
     * Caps each pool's open connections, idle and in use together.
     */
    public final static int DEFAULT_MAXIMUM_CONNECTIONS = 50;

    private Properties properties;

    public ConnectionPoolConfig( SystemProperties properties ) {

        this.properties = properties.getProperties();

    }

    public ConnectionPoolConfig( Properties properties ) {

        this.properties = properties;

    }

    public long getConnectionLifetime() {

        // Presence is tested with get, which skips Properties defaults, so a key set only as a
        // default yields the constant; a present value goes through Value.toInt and is widened to
        // long.
        if( properties.get( "com.cyteto.sql.connectionLifetime" ) != null ) {

            return Value.toInt( properties.getProperty( "com.cyteto.sql.connectionLifetime" ) );

        }
        else {

            return DEFAULT_CONNECTION_LIFETIME;

        }

    }

    /**
     * Milliseconds a caller waits, once, for a returned connection.
     */
    public long getConnectionTimeout() {

        if( properties.get( "com.cyteto.sql.connectionTimeout" ) != null ) {

            return Value.toInt( properties.getProperty( "com.cyteto.sql.connectionTimeout" ) );

        }
        else {

            return DEFAULT_CONNECTION_TIMEOUT;

        }

    }


    public int getMaximumConnections() {

        if( properties.get( "com.cyteto.sql.maximumConnections" ) != null ) {

            return Value.toInt( properties.getProperty( "com.cyteto.sql.maximumConnections" ) );

        }
        else {

            return DEFAULT_MAXIMUM_CONNECTIONS;

        }

    }

    @Override
    public void reload() {



    }

}
