package com.cyteto.v20.sql.debug;

import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Wraps a data source and logs the connections it opens and closes and the SQL run on them,
 * with the time each call took.
 */
public class DebugDataSource implements DataSource {

    private static final AtomicInteger connectionCounter = new AtomicInteger();

    private final DataSource dataSource;
    private final Log log;

    public DebugDataSource( DataSource dataSource, Log log ) {
        this.dataSource = dataSource;
        this.log = log;
    }

    public Connection getConnection() throws SQLException {
        return debug( dataSource.getConnection() );
    }

    public Connection getConnection( String username, String password ) throws SQLException {
        return debug( dataSource.getConnection( username, password ) );
    }

    private Connection debug( Connection connection ) {
        String name = "Connection " + connectionCounter.incrementAndGet();
        log.info( Loc.system( "$0 opened", name ) );
        return ( Connection ) debug( connection, Connection.class, name );
    }

    /**
     * A proxy that logs each call with a SQL argument, close, and failures; statements it hands
     * out are logged the same way.
     */
    private Object debug( Object target, Class<?> type, String name ) {
        return Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( proxy, method, args ) -> {
            long start = System.currentTimeMillis();
            Object result;
            try {
                result = method.invoke( target, args );
            } catch( InvocationTargetException ex ) {
                log.warn( Loc.system( "$0: $1 failed", name, method.getName() ), ex.getCause() );
                throw ex.getCause();
            }
            long time = System.currentTimeMillis() - start;
            if( args != null && args.length > 0 && args[0] instanceof String ) {
                log.info( Loc.system( "$0: $1 $2 ($3 ms)", name, method.getName(), args[0], time ) );
            } else if( method.getName().equals( "close" ) ) {
                log.info( Loc.system( "$0 closed", name ) );
            }
            if( result instanceof Statement && method.getReturnType().isInterface() ) {
                return debug( result, method.getReturnType(), name + " " + method.getReturnType().getSimpleName() );
            }
            return result;
        } );
    }

    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    public void setLogWriter( PrintWriter out ) throws SQLException {
        dataSource.setLogWriter( out );
    }

    public void setLoginTimeout( int seconds ) throws SQLException {
        dataSource.setLoginTimeout( seconds );
    }

    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    public <T> T unwrap( Class<T> iface ) throws SQLException {
        return dataSource.unwrap( iface );
    }

    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        return dataSource.isWrapperFor( iface );
    }

}
