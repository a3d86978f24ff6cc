/*
 * Builds one connection pool per JDBC definition name and keeps it in a static map guarded by that
 * map's lock, so later calls with the same name reuse the first pool. When the debug system
 * property is on at creation time, the pool wraps an unpooled source decorated with logging;
 * otherwise c3p0 manages connections directly. clear destroys every cached pool and empties the
 * map, so the next request builds a new one.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.sql.debug.DebugDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class PooledDatasources {


  public static final String DEBUG_CONNECTIONS_PROPERTY = "bsm.sql.connection.debug";


  /**
   * Keyed by JDBC name only, so a changed driver, URL or credentials under the same name has no
   * effect until clear is called.
   */
  private static Map<String,DataSource> cache = new HashMap<String,DataSource>();


  /**
   * Returns a pooled datasource
   *
   * @param jdbc The jdbc on which the datasource depends
   * @param encryptionManager Manages decryption of the password contained in the jdbc
   * @return A new or previously created datasource which depends on the given JDBC
   * @throws EncryptionException (Decryption failure)
   * @throws ClassNotFoundException (Load of sql jdbc driver failed)
   * @throws SQLException
   */
  public static DataSource getDatasource( JDBC jdbc, EncryptionManager encryptionManager ) throws EncryptionException, ClassNotFoundException, SQLException {

    String jdbcName = jdbc.getName();

    synchronized( cache ) {
      DataSource dataSource = cache.get( jdbcName );
      if( dataSource == null ) {
        String driver = jdbc.getDriver();
        String login = jdbc.getUser();
        String password = encryptionManager.decrypt( jdbc.getPassword() );
        String url = jdbc.getURL();

        // Missing credentials are passed on as empty strings rather than null.
        if( login == null ) { login = ""; }
        if( password == null ) { password = ""; }

        if( debug() ) {
          DataSource unpooled = SqlUtils.createDataSource( driver, login, password, url );
          Log log = new Log4JLog( new SimpleLocalTime(), new BsmLogger(), new NullTranslator() );
          DataSource debug = new DebugDataSource( unpooled, log );
          dataSource = DataSources.pooledDataSource( debug );
        } else {

          ComboPooledDataSource pooled = new ComboPooledDataSource();
          try {
            pooled.setDriverClass( driver );
          } catch( PropertyVetoException ex ) {
            // A vetoed driver class is reported as ClassNotFoundException, so callers see the same
            // failure as for a driver that cannot be loaded.
            throw new ClassNotFoundException( ex.getMessage(), ex );
          }
          pooled.setJdbcUrl( url );
          pooled.setUser( login );
          pooled.setPassword( password );

          dataSource = pooled;
        }

        cache.put( jdbcName, dataSource );
      }
      return dataSource;
    }

  }



  public static boolean debug() {
    // Reads the property on every call; setDebug writes "1" or "0", and the default when it is
    // unset is "0".
    return Value.toBoolean( System.getProperty( DEBUG_CONNECTIONS_PROPERTY, "0" ) );
  }



  public static void setDebug( boolean on ) {
    System.setProperty( DEBUG_CONNECTIONS_PROPERTY, on ? "1" : "0" );
  }



  public static void clear() {
    synchronized( cache ) {
      for( DataSource dataSource : cache.values() ) {
        try {
          DataSources.destroy( dataSource );
        } catch( SQLException ex ) {
          // Closing the remaining pools continues even if one fails to close.
        }
      }
      cache.clear();
    }
  }
}
