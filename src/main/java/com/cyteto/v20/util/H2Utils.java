/*
 * Sets up H2: opens a file-based database over JDBC, starts the H2 server tool with its web
 * console, works out the console's address and stops what was started. startServer stores the
 * server in a volatile static field, which shutDown reads and clears.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.SystemConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Console;
import org.h2.tools.Server;

/**
 * Utils to set up H2 easily.
 * The web interface started by startServer listens on port 8082 and serves local connections only.
 */
public class H2Utils 
{
  private static volatile Server startedServer;

  /**
   * Connects to a file based database in baseDir, creating the directory if needed.
   */
  public static Connection connect( File baseDir, String dbName, String login, String password ) throws SQLException
  {
    JdbcDataSource datasource = new JdbcDataSource();
    
    // Creates the directory if it is missing; the database name is appended under it in the file
    // URL.
    baseDir.mkdirs();
    datasource.setURL( "jdbc:h2:file:" + baseDir + "/" + dbName );
    datasource.setUser( login );
    datasource.setPassword( password );

    // The caller owns the returned connection and must close it.
    return datasource.getConnection();
  }
  
  
  public static Server startServer( File baseDir ) throws SQLException 
  {
    String[] args = new String[ 4 ];
    args[ 0 ] = "-baseDir";
    args[ 1 ] = baseDir.getAbsolutePath();
    args[ 2 ] = "-web";
    // The -browser option also has H2 open the console in a browser.
    args[ 3 ] = "-browser";

    Server server = new Server();
    server.runTool(args);
    startedServer = server;
    
    return server;
  }
  
  
  public static String getWebInterfaceAddress()
  {
    try
    {
      // Takes the host from the configured application URL; if that fails, it uses the local IP
      // address, and then localhost.
      URL url = new URL( SystemConfig.getInstance().getApplicationURL() );
      return "http" + "://" + url.getHost() + ":8082/";
    }
    catch( Exception ex )
    {
      try
      {
        // Just return my IP
        return "http" + "://" + InetAddress.getLocalHost().getHostAddress() + ":8082/";
      }
      catch (UnknownHostException ex1) 
      {
        return "http" + "://" + "localhost:8082/";
      }
    }
  }
  
  
  public static void shutDown()
  {
    // Reads the field once into a local so the null check and the shutdown act on the same server.
    Server server = startedServer;
    if( server != null )
    {
      server.shutdown();
      startedServer = null;
    }
    // Runs whether or not a server was started.
    new Console().shutdown();
  }
}
