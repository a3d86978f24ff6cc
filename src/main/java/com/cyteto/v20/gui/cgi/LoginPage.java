/*
 * Supplies a login page template with localized texts, URLs and flags through getters. The
 * constructor resolves every caption once, joining all caption variants with a separator, and
 * builds the two auto-login forward URLs. The show flags decide whether each message getter
 * returns its text or null. reset clears the entered login and every message flag before the page
 * is reused.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.J;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.util.NameValuePair;
import com.cyteto.v20.util.StringList;

/** 
 * Existing Bean for basic login page.
 */
public class LoginPage {

  
  /**
   * Package-visible, so other classes in this package can set it directly; reset restores it to
   * the empty string.
   */
  String login = "";
  
  private String loginMessage;
  private String loggedOutMessage;
  private String expiredMessage;
  private String wrongPasswordMessage;
  private String loginLockedMessage;
  private String contactAdminMessage;

  private String loginDesc;
  private String passwordDesc;

  /**
   * Each show flag gates its matching message getter. All flags start false, so a new page shows
   * no message.
   */
  boolean showLoginMessage = false;
  boolean showLoggedOutMessage = false;
  private boolean showExpiredMessage = false;
  protected boolean showWrongPasswordMessage = false;
  protected boolean showLoginLockedMessage = false;
  boolean showContactAdminMessage = false;

  private String logoName;
  private VisualConfig visualConfig;
  private String autoLoginCaption;
  private Captions captions;
  private boolean forceLoginScreen;
  private String clientId;
  private String applicationName;
  private String encodedUrl;
  private boolean supportClearAutoLogin;
  
  
  /**
   * Captions are joined once here: short labels with ", " and messages with <BR> or <BR><BR>.
   * Example: captions A and B for Login give "A, B".
   */
  public LoginPage( WebBasedApplication servletApplication, boolean forceLoginScreen,
      String clientId ) {

    this.forceLoginScreen = forceLoginScreen;
    this.captions = Captions.getInstance();
    this.clientId = clientId;

    // Colours come from the login page application held in ServletApplication, not from the
    // servletApplication argument.
    this.visualConfig = VisualConfig.getInstance(
      ServletApplication.loginPageApp.getApplication() );

    this.loginDesc = new StringList(
      captions.getAllCaptions( "System", "Login" ), ", " ).toString();

    this.passwordDesc = new StringList(
      captions.getAllCaptions( "System", "Password" ), ", " ).toString();

    this.loginMessage = new StringList(
      captions.getAllCaptions( "System", "Please log in" ), "<BR>" ).toString();

    this.loggedOutMessage = new StringList( captions.getAllCaptions( "System",
      "Application was correctly logged out" ), "<BR><BR>" ).toString();

    this.expiredMessage = new StringList( captions.getAllCaptions( "System",
      "Server side Session has ended" ), "<BR><BR>" ).toString();

    this.wrongPasswordMessage = new StringList( captions.getAllCaptions( "System",
      "Wrong password, please try again" ), "<BR>" ).toString();

    this.loginLockedMessage = new StringList( captions.getAllCaptions( "System",
      "This login was locked due to too many failed login attempts." ), "<BR>" ).toString();

    this.contactAdminMessage = new StringList( captions.getAllCaptions( "System",
      "Please contact your administrator." ), "<BR>" ).toString();

    this.logoName = servletApplication.getSystemProperty( "Logo" )
      .stringValue();

    this.autoLoginCaption =
      new StringList( captions.getAllCaptions( "System", "Automatic login for:" ),
        "<BR>" ).toString();

    this.applicationName = servletApplication.getFullApplicationTitle();

    // The servlet URL is passed through rewrite once and cached for getEncodedURL.
    this.encodedUrl = servletApplication.rewrite( servletApplication.getServletURL() );
    
    this.supportClearAutoLogin =
      servletApplication.getAuthenticationManager().getSupportClearAutoLogin();
    
    // clientId must be assigned before this line, because getClientId reads the field, and an id
    // for which J.isEmpty holds is sent as 0. Example: servlet URL /app with client 7 gives
    // /app?client=7&external.autoLogin=1&jsenabled=1, plus the same URL ending in 0 for the
    // no-JavaScript variant, each then rewritten.
    String forwardUrlPart = servletApplication.getServletURL() + "?client=" +
      (J.isEmpty( getClientId() ) ? "0" : getClientId()) + 
      "&external.autoLogin=1&jsenabled=";
    this.forwardUrlJavascript = servletApplication.rewrite( forwardUrlPart + "1" );
    this.forwardUrlNoJavascript = servletApplication.rewrite( forwardUrlPart + "0" );
    
  }


  /**
   * skipLogin and forceLoginScreen are left untouched, so both keep their values across a reset.
   */
  public void reset() {

    login = "";
    showLoginMessage = false;
    showLoggedOutMessage = false;
    showExpiredMessage = false;
    showWrongPasswordMessage = false;
    showLoginLockedMessage = false;
    showContactAdminMessage = false;

  }


  public String getLogin() {

    return login;

  }
  
  
  public String getLoginDesc() {

    return loginDesc;

  }
  

  public String getPasswordDesc() {
    
    return passwordDesc;
    
  }
  
  
  /**
   * Message getters return null while their flag is off, so a template can hide a block by testing
   * for null.
   */
  public String getLoginMessage() {

    return showLoginMessage ? loginMessage : null;

  }
  
  public String getLoggedOutMessage() {

    return showLoggedOutMessage ? loggedOutMessage : null;

  }
  
  public String getExpiredMessage() {

    return showExpiredMessage ? expiredMessage : null;

  }
  
  public String getWrongPasswordMessage() {

    return showWrongPasswordMessage ? wrongPasswordMessage : null;

  }
  
  public String getLoginLockedMessage() {

    return showLoginLockedMessage ? loginLockedMessage : null;

  }
  

  public String getContactAdminMessage() {

    return showContactAdminMessage ? contactAdminMessage : null;

  }

  public String getImageAlias() {
    
    return "images/";
    
  }
  

  public String getLogoName() {

    return logoName;

  }
  

  public String getApplicationName() {

    return applicationName;

  }
  
  
  /**
   * Prefixes "#" to the hex form of the configured background colour.
   */
  public String getBackgroundColor() {

    return "#" + Value.toHex( visualConfig.getBackgroundColor() ); 

  }
  
 
  public String getEncodedURL() {
    
    return encodedUrl;
    
  }
  
  
  public String getClientId() {
    
    return clientId;
    
  }
  

  /**
   * entry is parsed by NameValuePair into a name, used as the caption, and a value, used as the
   * link. isMailto tests the value's prefix.
   */
  public boolean isMailto( String entry ) {

    return getUrl( entry ).startsWith( "mailto:" );

  }


  public String getUrl( String entry ) {

    NameValuePair nameValuePair = NameValuePair.parse( entry );
    return nameValuePair.getValue();

  }


  public String getCaption( String entry ) {

    NameValuePair nameValuePair = NameValuePair.parse( entry );
    return nameValuePair.getName();

  }

  
  public String getAutoLoginCaption() {
    
    return autoLoginCaption;
    
  }
  
  
  public boolean getSupportClearAutoLogin() {
    
    return supportClearAutoLogin;
    
  }
  
  
  /**
   * Builds a fresh joined list on each call, unlike the texts cached by the constructor.
   */
  public StringList getCaptions( String category, String caption,
    String separator ) {

    return new StringList( captions.getAllCaptions( category, caption ),
      separator );

  }


  /**
   * skipLogin defaults to true, so login is skipped unless a caller turns it off or forces the
   * screen.
   */
  private boolean skipLogin = true;
  private String forwardUrlJavascript;
  private String forwardUrlNoJavascript;
  
  
  /**
   * Example: after setForceLoginScreen(true) this returns false even while skipLogin is true.
   */
  public boolean getSkipLogin() {

    return skipLogin && !forceLoginScreen;
    
  }
  
  
  public void setSkipLogin( boolean skipLogin ) {
    
    this.skipLogin = skipLogin;
    
  }
  

  /**
   * Returns one of the two URLs built in the constructor, which no later call changes.
   */
  public String createForwardUrl( boolean javascript ) {
    
    if( javascript ) return forwardUrlJavascript;
    return forwardUrlNoJavascript;
    
  }
  
  
  public void setForceLoginScreen( boolean forceLoginScreen ) {
    
    this.forceLoginScreen = forceLoginScreen;
    
  }
  
  
}
