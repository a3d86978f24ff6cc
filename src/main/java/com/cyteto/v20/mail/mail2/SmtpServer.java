/*
 * Settings for an SMTP connection: host, port, sender address with a flag to use it globally,
 * credentials, and whether to authenticate and use TLS. Instances come from a stored
 * Clients/SmtpServer document, from explicit values, or from load. load looks up the named
 * document and, for the name "Default" only, falls back to system properties, which it may also
 * store as a new document.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class SmtpServer {
  
  private String server, email;
  private boolean useGlobalSenderAddress;
  private int port;
  private String user, password;
  private boolean useAuthentication, useTls;

  /**
   * Reads the same field names that load writes, so a "Default" document created there round-trips
   * through this constructor.
   */
  public SmtpServer( Document document ) {
    this.server = document.stringValue( "Server" );
    this.port = document.intValue( "Port" );
    this.email = document.stringValue( "Email" );
    this.useGlobalSenderAddress = document.booleanValue( "UseGlobalSenderAddress" );
    this.user = document.stringValue( "User" );
    this.password = document.stringValue( "Password" );
    this.useAuthentication = document.booleanValue( "UseAuthentication" );
    this.useTls = document.booleanValue( "UseTLS" );
    }

  public SmtpServer( String server, int port, String email, boolean useGlobalSenderAddress,
      String user, String password, boolean useAuthentication, boolean useTls ) {
    this.server = server;
    this.port = port;
    this.email = email;
    this.useGlobalSenderAddress = useGlobalSenderAddress;
    this.user = user;
    this.password = password;
    this.useAuthentication = useAuthentication;
    this.useTls = useTls;
    }
  
  public boolean getUseGlobalSenderAddress() {
    return useGlobalSenderAddress;
    }
  
  public String getEmail() {
    return email;
    }

  public String getServer() {
    return server;
    }
  
  public int getPort() {
    return port;
    }

  public String getUser() {
    return user;
    }
  
  public String getPassword() {
    return password;
    }
  
  public boolean getUseAuthentication() {
    return useAuthentication;
    }
  
  public boolean getUseTls() {
    return useTls;
    }
  
  /**
   * Returns null when no document with this name exists and the name is not "Default". A
   * DataNotFoundException and a null result from application.load are treated alike, and only that
   * exception is caught here.
   */
  public static SmtpServer load( Application application, String name ) {
    DocumentLink link = new DocumentLink( "Clients", "SmtpServer", new Value( name ) );
    Document document = null;
    try {
      document = application.load( link );
      }
    catch ( DataNotFoundException e ) {
      }
    
    // Fallback for "Default" only: values come from the system properties MailServer,
    // MailServerPort, MailServerUser, MailServerPassword and EMail, while the three flags default
    // to "false" when their property is unset.
    if ( document == null && name.equals( "Default" ) ) {
      String server = System.getProperty( "MailServer" );
      int port = Value.toInt( System.getProperty( "MailServerPort" ) );
      String user = System.getProperty( "MailServerUser" );
      String password = System.getProperty( "MailServerPassword" );
      String email = System.getProperty( "EMail" );
      boolean useAuthentication = Value.toBoolean( System.getProperty( "UseSMTPAuthentication", "false" ) );
      boolean useTls = Value.toBoolean( System.getProperty( "UseTLS", "false" ) );
      boolean useGlobalSenderAddress = Value.toBoolean( System.getProperty( "UseGlobalSenderAddress", "false" ) );
      // If the application has no Clients/SmtpServer template, the property values go straight
      // into a new instance that is returned unsaved. Otherwise a "Default" document is filled and
      // saved so that later loads find it.
      if ( ! application.hasTemplate( "Clients", "SmtpServer" ) ) {
        return new SmtpServer( server, port, email, useGlobalSenderAddress, user, password, useAuthentication, useTls );
        }
      else {
        document = application.create( "Clients", "SmtpServer" );
        document.setValue( "Name", "Default" );
        document.setValue( "Server", server );
        document.setValue( "Port", port );
        document.setValue( "User", user );
        document.setValue( "Password", password );
        document.setValue( "Email", email );
        document.setValue( "UseAuthentication", useAuthentication );
        document.setValue( "UseTLS", useTls );
        document.setValue( "UseGlobalSenderAddress", useGlobalSenderAddress );
        // A failed save is only logged: document stays non-null, so the caller still gets a
        // SmtpServer built from the unsaved document.
        try {
          document.save( true );
          }
        catch ( Exception ex ) {
          BsmLogger.logger.fatal( "Error creating default smtp server configuration", ex );
          }
        }
      }

    // Reached with a found document or with the newly created "Default" one; document is null only
    // when nothing was found and the name is not "Default".
    if ( document != null ) {
      return new SmtpServer( document );
      }
    else {
      return null;
      }
    }
  }
