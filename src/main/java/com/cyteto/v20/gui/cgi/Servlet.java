/*
 * Dispatches every application request through a fixed chain of checks in `doPost`. It first sends
 * the browser to the service page while the installation is not OK, or starts the server. It then
 * handles the stack dump, virtual files, stop, auto-login, the status page, login, document links,
 * the login page, the license check, relogin and URL votes. Finally it hands the request to the
 * Gui5 servlet or to `doPostGui4`. The application instance lives in the HTTP session and is
 * looked up with `WebBasedApplication.getInstance`. Errors are shown either through the
 * application's crash screen or as plain HTML when no application exists.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerStatus;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebApplicationType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.installation.Installation;
import com.cyteto.v20.application.installation.InstallationStatus;
import com.cyteto.v20.application.installation.StatusCode;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.base.WebAppImages;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HttpUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.workflow.WF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 
 * This servlet will handle incoming requests with reference to an application instance residing in the user's session. Gui4 clients
 * will be handled with {@link #doPostGui4(HttpServletRequest, HttpServletResponse, HttpSession, ServletApplication, boolean)}.
 *
 */
public final class Servlet extends HttpServlet {
  
  
  private static final long serialVersionUID = 1L;
  
  /**
   * This text is shown instead of the normal page whenever the application reports `isValid()` as
   * false, and the session is invalidated right after it.
   */
  private static final String LICENSE_MESSAGE =
      "Sorry, your License Key is not valid or has expired.<br>" +
      "Please contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a>.<hr>" +
      "Ihr Lizenzschlüssel ist ungültig oder abgelaufen.<br>" +
      "Bitte nehmen Sie Kontakt mit <a href=\"mailto:support@vendor.example\">support@vendor.example</a> auf<hr>" +
      "<a href=\"http://www.vendor.example/\">Example Vendor Ltd</a>";

  
  static private Logger logger = Logger.getLogger( "bsm.gui.cgi" );
  /**
   * Created on the first Gui5 request by the synchronized getter and then shared by all requests
   * handled by this servlet instance.
   */
  private Gui5Servlet gui5Servlet;
  /**
   * Static and filled on first use by `getAuthenticationManager`, so all instances of this servlet
   * share one manager.
   */
  private static AuthenticationManager authenticationManager;
  
  
  @Override
  public void init( ServletConfig config ) throws ServletException {
    super.init( config );
  }
  
  
  @Override
  public void doGet (
      HttpServletRequest req,
      HttpServletResponse res) throws ServletException, IOException {
    // GET and POST share one dispatch path.
    doPost( req, res );
  }
  

  @Override
  public void doPost (
      HttpServletRequest req,
      HttpServletResponse res) throws ServletException, IOException {
    // Declared outside the try block so that the catch blocks can pass whatever application was
    // found to `message` and `exception`.
    WebBasedApplication application = null;
    HttpSession session = req.getSession();
    try {

      // While the installation status is not OK, every request is redirected to the relative path
      // `service`, before any session or login handling.
      InstallationStatus installationStatus = Installation.getStatus();
      if( installationStatus.getStatusCode() != StatusCode.OK ) {
        res.sendRedirect( "service" );
        return;
      }

      // The first request after startup starts the server and answers with a wait page whose Retry
      // link (`showRetry` is true) points to `start` in the same directory.
      if( !Server.hasStarted() ) {
        Server.startServer();
        message(
            "Server starting, please wait ...",
            req,
            res,
            null,
            null,
            true );
        return;
      }

      String cmd = req.getParameter( "cmd" );

      // A logged-in user with administrative access may dump the server's stack ...

      if ( J.equal(cmd, "dumpstack") ) {
        // The stack dump looks up the session's application on its own, because the main lookup
        // happens further down. It requires a logged-in user with administrative access.
        res.setContentType( "text/html" );
        PrintWriter out = res.getWriter();
        WebBasedApplication current = WebBasedApplication.getInstance( session, null );
        if ( current == null || !current.isLoggedIn() || !current.getUser().getAdministrativeAccess() ) {
          out.println( "Need administrative access." );
          return;
        }
        ThreadUtils.dumpstack( out, true, false, false );
        return;
      }
      
      // Virtual files are served before any login handling, so they need no application in the
      // session.
      String virtual = req.getParameter( "virtual" );
      if( !StringUtils.isEmpty( virtual ) ) {
        virtual( virtual, req, res );
        return;
      }
      
      application = WebBasedApplication.getInstance( session, null );

      if( application != null ) {
        // After the stop request, the redirect goes to `getRequestURL`, which carries no query
        // string, so the reloaded page does not send `cmd=stop` again.
        if( J.equal( cmd, "stop" ) ) {
          ThreadUtils.sendStopResuest( application );
          res.sendRedirect( "" + req.getRequestURL() );
          return;
        }
      }

      String action = req.getParameter( "action" );
      String clientId = req.getParameter( "client" );
      // The client ID is read from `client`, then from `clientId` when `J.isNull` holds, and it
      // defaults to "0" if it is still null.
      if( J.isNull( clientId ) ) {
        clientId = req.getParameter( "clientId" );
      }
      if( clientId == null ) {
        clientId = "0";
      }

      // Non-gui stuff:
      boolean clearAutoLogin = false;
      // Only the presence of `clearAutoLogin` counts, not its value. It clears the remembered
      // login for this client and suppresses the auto-login lookup below.
      if( req.getParameter( "clearAutoLogin" ) != null ) {
        WebBasedApplication.clearAutoLogin( res, clientId );
        clearAutoLogin = true;
      }

      // render server status page and exit
      if( J.equal( cmd, "stat" ) ) {
        ServerStatus.status( res, application );
        return;
      }

      // A mutable holder that is handed to `login`, so that its locked flag can be read later when
      // the login page is shown.
      Value isLocked = new Value( false );

      if( application == null || !application.isLoggedIn() ) {
        // Without a logged-in application, the JWT cookie is overwritten with an empty value for
        // path "/".
        res.addCookie( HttpUtils.createCookie( "/", JWT.getCookieName(), "" ) );

        // auto-login?
        AutoLogin autoLogin = null;
        if( !clearAutoLogin ) {
          autoLogin = getAuthenticationManager().autoLogin( req, clientId );
        }

        // explicit auto-login request by login parameter doAutoLogin:
        boolean doAutoLogin = req.getParameter( "doAutoLogin" ) != null;

        // Login only if demanded ...
        if( J.equal( "login2", action ) || doAutoLogin ) {
          GuiRuntime guiRuntime = WebBasedApplication
              .createRequestInformation( application, req, res, null );
          application = WebBasedApplication
              .login( guiRuntime, doAutoLogin, null, isLocked );
        }
        else if( !clearAutoLogin
                 && autoLogin != null
                 && autoLogin.getSkipLogin()
                 && J.isNull( req.getParameter( "logout" ) ) ) {
          GuiRuntime guiRuntime = WebBasedApplication
              .createRequestInformation( application, req, res, null );
          application = WebBasedApplication
              .login( guiRuntime, true, autoLogin.getUser(), isLocked );
        }
        

      }

      // The `show` parameter turns a document link into a redirect to the Gui5 fragment URL
      // `#!/<link>`, and only for a logged-in Gui5 application.
      String showRequest = req.getParameter( "show" );
      if( J.notEmpty( showRequest ) && application != null
          && application.isLoggedIn() && application.gui5() ) {
        try {
          DocumentLink link = new DocumentLink( showRequest );
          String linkText = link.toString();
          if( !J.equal( clientId, application.getClientId() ) ) {
            // When the request names a different client, the `^.|` marker in the link text becomes
            // `^` plus that client ID. With client "7", `^.|` becomes `^7|`.
            linkText = J.replace( linkText, "^.|", "^" + clientId + "|" );
          }
          res.sendRedirect( req.getRequestURL() + "#!/" + linkText );
          return;
        }
        catch( MalformedDocumentLinkException ex ) {
          message( ex.getMessage(), req, res, application, ex );
          return;
        }
      }
      
      // This checks `cmd` for "login2", unlike the `action` check above. With no application,
      // either that command or the uni-login setting shows the login page together with the locked
      // flag set during login.
      if ( application==null && ( J.equal(cmd, "login2") || SystemConfig.getInstance().useUniLogin() ) ) {
        showUniLogin( req, res, clearAutoLogin, clientId, isLocked.booleanValue() );
        return;
      }

      // An application that is not valid gets the license text, and its session is invalidated so
      // that the next request starts fresh.
      if ( application!=null && !application.isValid() ) {
        this.message( LICENSE_MESSAGE,
            req,
            res,
            application,
            null );
        session.invalidate();
        return;
      }

      if ( application!=null ) {
        // Relogin replaces the application but does not return, so the new instance goes on to
        // render the page below. A user who is not logged in keeps the old instance.
        if ( J.equal(cmd, "Relogin") ) {
          if ( application.isLoggedIn() ) {
            application = relogin( req, res, session, application );
          }
        }
        else if( J.equal( cmd, "vote" ) ) {
          processUrlBasedVote( req, res, application );
          return;
        }
      }
      
      // An existing application keeps its own type. A new one becomes FIVE only if JavaScript
      // counts as enabled (`jsenabled` missing or "1") and the system GUI level is FIVE. With
      // `jsenabled=0` the type stays FOUR and `jsEnabled` is false.
      WebApplicationType webApplicationType = WebApplicationType.FOUR;
      boolean jsEnabled = true;
      if( application != null ) {
        webApplicationType = application.getWebApplicationType();
      }
      else {
        String js = req.getParameter( "jsenabled" );
        jsEnabled = js == null || js.equals( "1" );
        if( jsEnabled && BsmVersion.getSystemGuiLevel() == GuiLevel.FIVE ) {
          webApplicationType = WebApplicationType.FIVE;
        }
      }
      if( webApplicationType == WebApplicationType.FIVE ) {
        // The casts rely on the application in the session matching the chosen type, or being null
        // so that the handler creates one.
        getGui5Servlet().doPost( req, res, session, (Gui5Application)application );
      }
      else {
        doPostGui4( req, res, session, (ServletApplication)application, jsEnabled );
      }
      
    }
    catch( OutOfMemoryError ex ) {
      // On out-of-memory, the user gets a message, the session's application is fetched again as a
      // Gui4 instance and cleaned up, the session is cleared and the servlet's `destroy` is
      // called.
      message(
          "Session was terminated: out of memory",
          req,
          res,
          application,
          ex );
      application = (ServletApplication)WebBasedApplication
          .getInstance( session, WebApplicationType.FOUR );
      if( application != null ) {
        application.cleanup();
      }
      WebBasedApplication.clearSession( session, res );
      destroy();
    }
    catch( ThreadDeath ex ) {
      message(
          "Session was terminated: explicit kill by administrator",
          req,
          res,
          application,
          ex );
      application = (ServletApplication)WebBasedApplication
          .getInstance( session, WebApplicationType.FOUR );
      if( application != null ) {
        application.cleanup();
      }
      WebBasedApplication.clearSession( session, res );
      destroy();
      // `ThreadDeath` gets the same cleanup but is rethrown, so that the thread actually
      // terminates.
      throw ex;
    }
    catch( Exception ex ) {
      // Any other failure is logged as fatal and shown through `exception`, either as the
      // application's crash screen or as a plain stack trace.
      logger.fatal( "Error in request processing", ex );
      exception( ex, req, res, application );
    }
    finally {
      logger.debug( "user request finished: " + req.getRemoteHost() );
    }
  }
  
  
  private void virtual( String virtualFile,
                        HttpServletRequest req,
                        HttpServletResponse res )
      throws IOException {

    // Only `images.css` is known, and only if `WebAppImages` returns a file. Every other name, or
    // a missing file, gets a 404.
    if( virtualFile.equals( "images.css" ) ) {
      File file = WebAppImages.getImagesCss();
      if( file != null ) {
        ServletOutputStream out = res.getOutputStream();
        res.setContentType( "text/css" );
        // The content length is the file length cast to int.
        res.setContentLength( (int)file.length() );
        InputStream in = new FileInputStream( file );
        // The input file is closed in `finally` even if piping fails, while the output stream is
        // closed only after a successful copy.
        try {
          FileUtils.pipe( in, out );
          out.close();
        }
        finally {
          in.close();
        }
        return;
      }
    }
    res.sendError( HttpServletResponse.SC_NOT_FOUND, virtualFile + " does not exist" );
    
  }
  
  
  /**
   * Fetches the manager once and keeps it in the static field for later calls.
   */
  private static AuthenticationManager getAuthenticationManager() {
    if( authenticationManager == null ) {
      authenticationManager = AuthenticationManager.getInstance();
    }
    return authenticationManager;
  }
  
  /**
   * Writes the login page.
   * @param req Request
   * @param res Response
   * @param clearAutoLogin Clear "remember me" cookie.
   * @param clientId Client ID
   * @param isLocked Account locked?
   */
  public static void showUniLogin( HttpServletRequest req,
                            HttpServletResponse res,
                            boolean clearAutoLogin,
                            String clientId,
                            boolean isLocked )
      throws IOException {
    // `Gui5Servlet` builds the login HTML; this method only writes it out as `text/html` and
    // closes the writer.
    String html = Gui5Servlet.showUniLogin(req, res, clearAutoLogin, clientId, isLocked);
    res.setContentType( "text/html" );
    PrintWriter out = res.getWriter();
    out.println( html );
    out.close();
  }
  

  /**
   * Runs one Gui4 request: it creates and registers an application on the first call, checks the
   * license, then runs `work` inside a transaction that the finally block always closes.
   */
  public void doPostGui4( HttpServletRequest req,
                          HttpServletResponse res,
                          HttpSession session,
                          ServletApplication application,
                          boolean jsEnabled )
      throws IOException, ServletException, ApplicationException, GuiRuntimeException {
    try {
      // First call (no application yet) to this host:
      if( application == null ) {
        // The GUI level for a new application is capped: FIVE becomes FOUR, and FOUR without
        // JavaScript becomes THREE. So a FIVE system with `jsenabled=0` yields THREE.
        GuiLevel guiLevel = BsmVersion.getSystemGuiLevel();
        if( guiLevel.isFive() )
          guiLevel = GuiLevel.FOUR;
        if( guiLevel.isFour() && !jsEnabled ) {
          guiLevel = GuiLevel.THREE;
        }
        application = new ServletApplication( req, res, this, guiLevel );
        application.setRemoteAddress( req.getRemoteAddr() );
        application.registerInSession( session );
      }
      
      if ( !application.isValid() ) {
        this.message( LICENSE_MESSAGE,
            req,
            res,
            application,
            null );
        session.invalidate();
      }
      else {
        // The transaction is opened on both the application and the server, and the outer finally
        // ends both whenever an application exists, even when `work` throws.
        application.startHttpTransaction();
        Server.getServer().startTransaction( application );
        // Locking on the application makes concurrent requests of the same session run one after
        // another.
        synchronized( application ) {
          try {
            // The license text replaces the output only when `work` returns false and the
            // application has also become invalid.
            if ( !application.work( req, res ) && !application.isValid() ) {
              this.message( LICENSE_MESSAGE,
                  req,
                  res,
                  application,
                  null );
              session.invalidate();
            }
          }
          finally {
            // The rewriter is reset after every request, whether `work` returned or threw.
            application.setRewriter( null );
          }
        }
      }
    }
    finally {
      if ( application!=null ) {
        application.endTransaction();
        Server.getServer().endTransaction( application );
      }
    }
  }
  
  
  /**
   * `synchronized` keeps two concurrent first Gui5 requests from creating two `Gui5Servlet`
   * instances.
   */
  private synchronized Gui5Servlet getGui5Servlet() {
    if( gui5Servlet == null ) {
      gui5Servlet = new Gui5Servlet();
    }
    return gui5Servlet;
  }


  /**
   * Creates a new WebBasedApplication instance after clearing the current one
   * and the session.
   */
  private WebBasedApplication relogin( HttpServletRequest req,
                                       HttpServletResponse res,
                                       HttpSession session,
                                       WebBasedApplication application ) {
    // The user and the GUI level are read before `cleanup`, so the new application can be created
    // with them.
    User user = application.getUser();
    GuiLevel guiLevel = application.getGuiLevel();
    application.cleanup();
    WebBasedApplication.clearSession( session, res );
    // The session is created anew after the old one is cleared, so the new application is
    // registered in a new session.
    req.getSession( true ); // new session
    GuiRuntime guiRuntime = WebBasedApplication.createRequestInformation(
        application, req, res, guiLevel );
    application = WebBasedApplication
        .createApplicationAndRegister( guiLevel, guiRuntime, user,
            application.getLoginStatus() );
    return application;
  }


  /**
   * Shows a message without a retry link.
   */
  public void message( String message,
                       HttpServletRequest req,
                       HttpServletResponse res,
                       WebBasedApplication application,
                       Throwable ex ) throws IOException {
    message( message, req, res, application, ex, false );
  }


  public void message( String message,
                       HttpServletRequest req,
                       HttpServletResponse res,
                       WebBasedApplication application,
                       Throwable ex,
                       boolean showRetry ) throws IOException {
    // With an application, the message goes to its crash screen. Without one, a bare HTML page is
    // written.
    if( application != null ) {
      application.crashingScreen(
          WebBasedApplication.createRequestInformation(
              application, req, res, application.getGuiLevel() ),
          ex,
          message );
    }
    else {
      res.setContentType( "text/html" );
      PrintWriter out = res.getWriter();
      out.println( "<HTML><BODY>" + message );
      if( showRetry ) {
        String url = new String( req.getRequestURL() );
        url = url.substring( 0, url.lastIndexOf( "/" ) + 1 ) + "start";
        url = res.encodeURL( url );
        out.println( "<br><a href=\"" + url + "\">Retry</a>" );
      }
      out.println( "</BODY></HTML>" );
      out.close();
    }
  }


  /**
   * Shows an error through the application's crash screen, or without an application as a plain
   * page with the trace and a restart link to `start` built the same way as in `message`.
   */
  public void exception( Throwable ex,
                         HttpServletRequest req,
                         HttpServletResponse res,
                         WebBasedApplication application ) throws IOException {
    if( application != null ) {
      application.crashingScreen(
          ServletApplication.createRequestInformation(
              application, req, res, application.getGuiLevel() ),
          ex,
          null );
    }
    else {
      res.setContentType( "text/html" );
      PrintWriter out = res.getWriter();
      out.println( "<HTML><HEAD></HEAD><BODY>" );
      out.println( "<pre>" );
      if( ex != null ) {
        out.println( ThreadUtils.getNiceTrace( ex ) );
      }
      else {
        out.println( "Unable to instantiate user application.<br>Unspecified error in " +
                     this.getClass().getName() );
      }
      String url = new String( req.getRequestURL() );
      url = url.substring( 0, url.lastIndexOf( "/" ) + 1 ) + "start";
      url = res.encodeURL( url );
      out.println( "</pre><hr>" );
      out.println( "<a href=\"" + url + "\">restart servlet</a>" );
      out.println( "</BODY></HTML>" );
      out.close();
    }
  }


  /**
   * Shows an informational text through the application's info screen, or as a bare HTML page when
   * there is no application.
   */
  public void info( String message,
                    HttpServletRequest req,
                    HttpServletResponse res,
                    WebBasedApplication application ) throws IOException {
    if( application != null ) {
      application.infoScreen(
          WebBasedApplication.createRequestInformation(
              application,
              req,
              res,
              application.getGuiLevel() ),
          message );
    }
    else {
      res.setContentType( "text/html" );
      PrintWriter out = res.getWriter();
      out.println( "<HTML><BODY>" + message + "</BODY></HTML>" );
      out.close();
    }
  }


  /**
   * d=1&ballot=Z*H1*1A&user=Admin&vote=ok
   */
  private void processUrlBasedVote( HttpServletRequest req,
                                    HttpServletResponse res,
                                    WebBasedApplication application )
      throws EncryptionException, IOException {
    
    // The client ID is read from the `client` parameter, unlike in `doPost`, which also accepts
    // `clientId` and defaults to "0".
    String clientId = req.getParameter( "client" );
    
    String d = req.getParameter( "d" );
    EncryptionManager encryptionManager =
        Server.getServer().getComponentOfType( EncryptionManager.class );
    EncryptionProvider encryptionProvider =
        encryptionManager.getProvider( "C02" );
    // `d` holds the whole vote as an encrypted query string. It is decrypted with the provider
    // named "C02" and split at `&` into name/value pairs at the first `=`. With a repeated name,
    // the later pair wins.
    d = encryptionProvider.decrypt( d );
    Map<String, String> parsed = new HashMap<>();
    for( String token : J.tokenize( d, "&" ) ) {
      String name = StringUtils.beforeFirst( token, "=" );
      String value = StringUtils.afterFirst( token, "=" );
      parsed.put( name, value );
    }
    String ballotId = parsed.get( "ballot" );
    String userId = parsed.get( "user" );
    String vote = parsed.get( "vote" );
    // The ballot, user and vote values from the decrypted data are passed to the workflow together
    // with the client ID.
    WF.vote( clientId, userId, ballotId, vote );
    
    StringList reply = new StringList( "<br>" );
    Captions captions = Captions.getInstance();
    // Every caption for the thank-you key is collected and joined with `<br>`, so the reply lists
    // all available captions one per line.
    for( String caption : captions.getAllCaptions( "System", "Thank you. Your request has been processed" ) ) {
      reply.add( caption );
    }
    synchronized( application ) {
      // The info screen is used only when the application's `ImprovedInfoScreen` system property
      // is true; otherwise the reply goes through `message`.
      if (application != null && application.getSystemProperty("ImprovedInfoScreen").booleanValue() ) {
        info( reply.toString(), req, res, application );
      }
      else {
        message( reply.toString(), req, res, application, null );
      }
    }
    
  }


}
