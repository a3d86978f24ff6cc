package com.cyteto.v20.access.authentication;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.BeanUtils;
import org.xml.sax.SAXException;

/**
 * Configuration of an authentication plugin.
 *
 * <p>This bean is an xml representation of an authentication plugin
 * in a config database.</p>
 */
public class AuthenticationPluginConfig {

  public static final String DOCUMENTTYPE = "AuthenticationPluginConfig";

  private String name;

  private boolean active;

  private boolean skipLogin;

  private String method;

  private int executionOrder;

  /**
   * The name of the cookie that stores the login ID.
   */
  private String cookieName;

  /** 
   * A keystore containing certificates to use for authentication.
   */
  private String keystore;

  /**
   * Password of the keystore
   */
  private String keystorePassword;

  /**
   * Address of an LDAP server to query
   */
  private String ldapServer;
  
  /**
   * An LDAP filter expression.
   */
  private String ldapFilterExpression;
  
  /**
   * The name of a connection to use
   */
  private String jdbcConnection;
  
  private String createTicketsCron;
  
  private int ticketCount;
  
  private int maxTicketAge;
  
  private boolean deleteAfterBrowserSession;
  
  private int saveLoginMaxAgeSeconds;

  /**
   * Construct empty config.
   */
  public AuthenticationPluginConfig() {

  }

  /**
   * Construct from config document
   *
   * @param document The config document
   */
  public AuthenticationPluginConfig ( Document document ) {
    // Loading fills the fields from the document through bean properties.
    load ( document );
  }

  private void load ( final Document document ) {

    // A document without a template gets the global "Config" template for its type before mapping.
    if ( document.getTemplate() == null ) {

      document.setTemplate ( Templates.getGlobalTemplate (
          "Config", document.getType() ) );

    }

    Beans.document2bean ( document, this, null, null );

  }

  /**
   * Construct from other config.
   */
  public AuthenticationPluginConfig (
    AuthenticationPluginConfig config ) {

    try {
      // This is a shallow property copy. Checked reflection errors are wrapped as unchecked
      // exceptions.
      BeanUtils.copyProperties ( this, config );
    } catch ( Exception ex ) {
      throw new RuntimeException ( ex );
    }

  }

  public String getName() {
    return name;
  }

  public void setName ( String value ) {
    this.name = value;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive ( boolean value ) {
    this.active = value;
  }
  
  public boolean getSkipLogin() {
    return skipLogin;
  }

  public void setSkipLogin ( boolean value ) {
    this.skipLogin = value;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod ( String value ) {
    this.method = value;
  }

  public int getExecutionOrder() {
    return executionOrder;
  }

  public void setExecutionOrder ( int value ) {
    this.executionOrder = value;
  }
  
  /**
   * The name of a cookie to store.
   */
  public String getCookieName() {
    return cookieName;
  }
  
  public void setCookieName ( String value ) {
    this.cookieName = value;   
  }
  
  /**
   * The name of the keystore to use
   */
  public String getKeystore() {
    return keystore;
  }
  
  public void setKeystore ( String value ) {
    this.keystore = value;
  }
  
  /**
   * The password of the keystore
   */
  public String getKeystorePassword() {
    return keystorePassword;
  }
  
  /**
   * The password of the keystore
   */
  public void setKeystorePassword ( String value ) {
    keystorePassword = value;
  }
  
  /**
   * The LDAP server.
   */
  public String getLdapServer() {
    return ldapServer;
  }
  
  /**
   * The LDAP server.
   */
  public void setLdapServer ( String value ) {
    ldapServer = value;
  }
  
  /**
   * The filter expression for LDAP queries
   */
  public String getLdapFilterExpression() {
    return ldapFilterExpression;
  }
  
  /**
   * The filter expression for LDAP queries
   */
  public void setLdapFilterExpression ( String value ) {
    ldapFilterExpression = value;
  }
  
  /**
   * The name of a JDBC connection document
   */
  public String getJdbcConnection() {
    return jdbcConnection;
  }
  
  public void setJdbcConnection ( String value ) {
    this.jdbcConnection = value;
  }
  
  /**
   * Cron configuration for adding tickets
   */
  public String getCreateTicketsCron() {
    return createTicketsCron;
  }
  
  public void setCreateTicketsCron ( String value ) {
    this.createTicketsCron = value;
  }
  
  /**
   * Number of tickets
   */
  public int getTicketCount() {
    return ticketCount;
  }
  
  public void setTicketCount ( int value ) {
    this.ticketCount = value;
  }
  
  /**
   * Maximum age of a ticket, i.e. how long tickets will remain valid
   */
  public int getMaxTicketAge() {
    return maxTicketAge;
  }
  
  /**
   * Maximum age of a ticket, i.e. how long tickets will remain valid
   */
  public void setMaxTicketAge ( int value ) {
    this.maxTicketAge = value;
  }
  
  /**
   * Deletion rule
   */
  public boolean getDeleteAfterBrowserSession() {
    return deleteAfterBrowserSession;
  }
  
  /**
   * Deletion rule
   */
  public void setDeleteAfterBrowserSession ( boolean value ) {
    this.deleteAfterBrowserSession = value;
  }
  
  public int getSaveLoginMaxAgeSeconds() {
    return saveLoginMaxAgeSeconds;
  }
  
  public void setSaveLoginMaxAgeSeconds ( int value ) {
    this.saveLoginMaxAgeSeconds = value;
  }

  public void reload()
    throws IOException,
    SAXException,
    ParserConfigurationException {

    // The document is read again by the current name, so the name must be set before reload() is
    // called.
    Document document =
        ConfigDatastore.readConfigDocument ( DOCUMENTTYPE, name );

    load ( document );

  }

  public static AuthenticationPluginConfig load ( String name )
    throws IOException,
    SAXException,
    ParserConfigurationException {

    AuthenticationPluginConfig result = new AuthenticationPluginConfig();

    // The name has to be set first, because reload() looks the document up by it.
    result.setName (name);
    
    result.reload();

    return result;

  }

}
