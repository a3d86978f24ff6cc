/*
 * Represents one user's web session of the application and keeps it as an HTTP session attribute
 * named "bsm.webapp_" plus its WebApplicationType. The static login method finds the user, either
 * as given, by auto-login or by password. It then picks a GUI level, builds the GUI-5 or servlet
 * subclass through createApplicationAndRegister and can add a JWT cookie. Each instance starts
 * itself in init, records the servlet URL and browser info, and counts live sessions in static
 * counters that finalize decrements. It also renders the crash and info pages from Velocity
 * templates. Logout only sets a pending flag for callers to poll.
 */
package com.cyteto.v20.application;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.password.LoginResult;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.background.Queue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.cgi.LoginPage;
import com.cyteto.v20.gui.cgi.RequestData;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.velocity.CustomizedVisuality;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.cyteto.CytetoView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HttpUtils;
import com.cyteto.v20.util.ThreadUtils;

import io.jsonwebtoken.JwtException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Application which runs as (sub-)application of the BSM webapp.
 *
 */
public abstract class WebBasedApplication
		extends Application
		implements URLRewriter {

	/**
	 * Prefix of the session attribute names: registerInSession, getInstance and clearSession each
	 * append "_" and the string form of a WebApplicationType, so one session can hold one
	 * application per type.
	 */
	private static final String BSM_WEBAPP = "bsm.webapp";


	/**
	 * Time of timeout of the sessions, in SECONDS
	 */
	private Integer sessionTimeout;


    /** the session ID */
    private String sessionId;

    /**
     * Set once in init from now(); it is printed in the registration log in init and again in the
     * log written by cleanup.
     */
    private DateTime sessionStart;


    /** the server path */
    private String serverURL;

    /** the servlet path */
    private String servletURL;


    /** is this application still valid? */
    protected boolean isValid = true;

    /** gui color and application logo */
    protected VisualConfig visualConfig;


    /** the system configuration of this server */
    private SystemConfig systemConfig;


    /**
     * Set by logout(); nothing is torn down at that point, and callers learn of the request
     * through logoutPending().
     */
    protected boolean logoutPending = false;


    /**
     * The super constructor runs first, then the session ID and system config are taken, then the
     * browser is detected, and init starts the application last.
     */
    public WebBasedApplication( GuiLevel guiLevel, HttpServletRequest req ) {

        super( Server.getServer().getServerConfig(), Server.getServer().getContainer(), guiLevel );
        // getSession(false) does not create a session, so one must already exist; if none does,
        // this line throws a NullPointerException.
        this.sessionId = req.getSession( false ).getId();
        systemConfig = SystemConfig.getInstance();

        detectBrowser( req );
        init( req );

    }


    public String getSessionId() {

        return this.sessionId;

    }


    /**
     * Computed on first call and cached in sessionTimeout; the system property is read only once
     * per instance.
     */
    public Integer getSessionTimeout() {

        if ( sessionTimeout == null ) {

            sessionTimeout = Value.toInt( System.getProperty( "bsm.gui.session.timeout", "360" ) );

            // the timeout parameter is in minutes
            if ( sessionTimeout > 0 ) {

                // With the default "360" this gives 360 * 60 = 21600 seconds, the same six hours
                // as the fallback below.
                sessionTimeout *= 60;

            } else {

                // non-positive settings fall back to 6 hours
                sessionTimeout = 60 * 60 * 6;

            }

        }

        return sessionTimeout;

    }

/**
 * req.getSession() creates a session if none exists, so the null check in the overload is not
 * reached through this method.
 */
public static WebBasedApplication getInstance( HttpServletRequest req,
	WebApplicationType webApplicationType ) {

	return getInstance( req.getSession(), webApplicationType );

}

	/**
	 * With a type given, returns only that type's attribute, or null. With a null type, it tries
	 * FIVE, then FOUR, then MOBILE and returns the first one found, or null if none is registered.
	 */
	public static WebBasedApplication getInstance( HttpSession session,
		WebApplicationType webApplicationType ) {

		if ( session == null ) {

			return null;

		}

		if ( webApplicationType != null ) {

			return ( WebBasedApplication )session.getAttribute(
				BSM_WEBAPP + "_" + webApplicationType );

		} else {

			WebBasedApplication app = getInstance( session, WebApplicationType.FIVE );
			if ( app == null ) {

				app = getInstance( session, WebApplicationType.FOUR );

			}

			if ( app == null ) {

				app = getInstance( session, WebApplicationType.MOBILE );

			}

			return app;

		}


	}

/**
 * The key comes from getWebApplicationType(), so registering a second application of the same type
 * in the same session replaces the first.
 */
public void registerInSession( HttpSession session ) {

	session.setAttribute( BSM_WEBAPP + "_" + getWebApplicationType(), this );

}


    /**
     * The attribute for every WebApplicationType is removed before the session is invalidated. The
     * JWT cookie is then overwritten with an empty value at path "/". Calling this on an already
     * invalidated session makes invalidate throw IllegalStateException.
     */
    public static void clearSession( HttpSession session, HttpServletResponse res ) {


	for ( WebApplicationType webApplicationType : WebApplicationType.values() ) {

		session.removeAttribute( BSM_WEBAPP + "_" + webApplicationType );

	}


        session.invalidate();

	res.addCookie( HttpUtils.createCookie( "/", JWT.getCookieName(), "" ) );

    }


    /**
     * Always returns true. BSM always has a graphical user interface.
     */
    @Override
    public boolean hasGui() {

        return true;

    }


    public VisualConfig getVisualConfig() {

        return visualConfig;

    }


    public abstract ValidationContext findValidationContext( Document document );


    /**
     * Filled by detectBrowser during construction; getBrowserClass and isJavascriptEnabled
     * dereference it without a null check.
     */
    private BrowserInfo browserInfo;


    @Override
    public byte getBrowserClass() {

        return browserInfo.getBrowserClass();

    }


    public BrowserInfo getBrowserInfo() {

        return browserInfo;

    }


    /**
     * Only the first call builds the BrowserInfo, so later requests in the same session keep the
     * first request's browser data.
     */
    protected void detectBrowser( HttpServletRequest req ) {

        if ( browserInfo == null ) {

            browserInfo = new BrowserInfo( req );

        }

    }


    public boolean isJavascriptEnabled() {

        return browserInfo.getJavascript();

    }




    public abstract Collection<View> getViewsImplementing( Class<? extends View> viewInterface );



    /**
     * Starts the application, clears isValid if the version check fails, and derives servletURL
     * from the request URI. It then stamps sessionStart and updates the static session counters.
     */
    protected void init( HttpServletRequest req ) {

        super.start();


        if ( ! AccessManager.isValidVersion( this ) ) {

            isValid = false;

        }


        // Because serverURL is empty, servletURL is just the request path. For example
        // "/app/Servlet;jsessionid=ABC" becomes "/app/Servlet" after the strip below.
        serverURL = "";
        servletURL = serverURL + req.getRequestURI();

        if ( servletURL.indexOf( ";jsessionid=" ) != -1 ) {

            servletURL = J.beforeFirst( servletURL, ";jsessionid=" );

        }


        getComponentOfType( DirectoryService.class );


        sessionStart = now();


        log( WARN, "********************************************" );
        log( WARN, "Register new application" );
        log( WARN, "RemoteAddress=" + req.getRemoteAddr() );
        log( WARN, "RemoteHost=" + req.getRemoteHost() );
        log( WARN, "Session=" + getSessionId() + " (" + sessionStart.getDateTimeString() + ")" );
        log( WARN, "********************************************" );

        // The counters are static and shared by all instances, so updates are made under the class
        // lock. sessionMax keeps the highest number of live sessions seen.
        synchronized ( WebBasedApplication.class ) {

            sessionNo ++;
            sessionTotal ++;

            if ( sessionNo > sessionMax ) {

                sessionMax = sessionNo;

            }

        }

        UsageLog.logger.fatal( "new session # " + sessionNo
                                       + " total # " + sessionTotal
                                       + " max # " + sessionMax
                                       + " " + this );


    }


    public String getServerURL() {

        return serverURL;

    }


    public String getServletURL() {

        return servletURL;

    }


    /**
     * Returns the URL for logging out from this application. The URL
     * includes the client ID.
     */
    public String getLogoutURL() {

        // Picks "?" or "&" depending on whether the servlet URL already has a query. For example
        // "/app/Servlet" with client 3 becomes "/app/Servlet?client=3", followed by "&logout=" and
        // the current milliseconds unless disabled.
        String u = getServletURL();
        String sep = "?";

        if ( u.indexOf( sep ) != -1 ) {

            sep = "&";

        }

        u += sep + "client=" + getClientId();

        if ( Value.toBoolean( System.getProperty( "bsm.gui.appendTimestampToLogoutURL", "true" ) ) ) {

            // the timestamp can be disabled with
            // "-D bsm.gui.appendTimestampToLogoutURL=false"

            sep = "&";
            // The millisecond timestamp makes each generated logout URL differ from the previous
            // one.
            u += sep + "logout=" + System.currentTimeMillis();

        }


        return u;

    }


    @Override
    public String getApplicationURL() {

        return getServletURL();

    }


    /**
     * sessionNo counts live instances (incremented in init, decremented in finalize), sessionTotal
     * counts all instances ever created, and sessionMax holds the peak value of sessionNo.
     */
    private static long sessionNo = 0;
    private static long sessionTotal = 0;
    private static long sessionMax = 0;


    /**
     * Runs when the garbage collector reclaims the instance. It decrements the live count, logs
     * the counters and then runs cleanup.
     */
    protected void finalize() {

        synchronized ( WebBasedApplication.class ) {

            sessionNo --;

        }


        UsageLog.logger.fatal( "del session # " + sessionNo
                                       + " total # " + sessionTotal
                                       + " max # " + sessionMax
                                       + " " + this );

        cleanup();

    }


    /**
     * Removes this session's finished background tasks from the queue, logs the deletion, rechecks
     * version validity and then hands over to the superclass cleanup.
     */
    @Override
    public void cleanup() {

        Queue.getInstance().removeFinishedTasks( getSessionId() );

        log( WARN, "\n\n===========================================" );
        log( WARN, now().getDateTimeString() );
        log( WARN, " Application deleted.\nSession=" + getSessionId() + " (" + sessionStart + ")" );
        log( WARN, "\n===========================================\n" );

        log( WARN, "Cleaning up WebBasedApplication" );

        if ( ! AccessManager.isValidVersion( this ) ) {

            isValid = false;

        }


        super.cleanup();

        log( WARN, "Done ... Cleaning up WebBasedApplication" );

    }


	/**
	 * Shorthand that returns the full URL, not just the token.
	 */
	public String getFileDownloadURL(File file) {
		return getFileDownloadURL(file, true);
	}

    /**
     * Returns the URL for downloading/accessing a registered file.
     */
    public String getFileDownloadURL(File file, boolean addUrl) {

        // Each call registers the file again and gets a new id. For id 7, file "a.pdf" and servlet
        // "/app/S", the result is "$APPREG_7_a.pdf", or "/app/SFile?f=$APPREG_7_a.pdf" when addUrl
        // is set (no slash is inserted).
        long id = this.registerFile( file );


        String u = "$APPREG_" + id + "_" + file.getName();
        if (addUrl) {
        	u = getApplicationURL() + "File?f=" + u;
        }

        return u;

    }

    /**
     * The response lives in the current transaction under "bsm.gui.servlet.rewriter", so it is
     * null unless setRewriter was called in the same transaction.
     */
    private HttpServletResponse getRewriter() {

        return (HttpServletResponse)currentTransaction().get( "bsm.gui.servlet.rewriter" );

    }


    public void setRewriter( HttpServletResponse rewriter ) {

        currentTransaction().put( "bsm.gui.servlet.rewriter", rewriter );

    }


    public String rewrite( String url ) {

        return rewrite( getRewriter(), url );

    }


    /**
     * With a null rewriter the URL is returned unchanged; otherwise the servlet container's
     * encodeURL decides whether to add session information. Any exception is logged and the
     * original URL is returned.
     */
    static public String rewrite( HttpServletResponse rewriter, String url ) {

        try {

			String u = url;

			if ( rewriter != null ) {

				u = rewriter.encodeURL( url );

			}

            return u;

        } catch ( Exception ex ) {

            BSM.fatal( ex, ex.getMessage() );
            return url;

        }

    }


	public boolean isValid() {

		return isValid;

	}

    /**
     * One-shot flag: after the first call to showPasswordWarning, later calls do nothing.
     */
    private boolean passwordWarningWasShown = false;


    private int buttonX,buttonY;


    /**
     * One-shot flag cleared by the first call to showLicenseExpiration.
     */
    private boolean showLicenseWarning = true;

    public int getButtonX() {

        return buttonX;

    }


    public void setButtonX( int buttonX ) {

        this.buttonX = buttonX;

    }


    public int getButtonY() {

        return buttonY;

    }


    public void setButtonY( int buttonY ) {

        this.buttonY = buttonY;

    }

	/**
	 * Returns the new registered application, or null when no user results. Password logins copy
	 * their lock state into loginLocked, even when they fail.
	 */
	public static WebBasedApplication login( GuiRuntime requestInfo, boolean isAutoLogin,
		User user, Value loginLocked ) {

		// Returns before reading the request, so loginLocked is left untouched.
		if ( Server.isTableCheck() ) {

			// nothing to do during a table check
			return null;

		}

		// Two operation modes:
		// 1. login, password given in user's request --> must be a valid user
		// 2. autologin

		WebBasedApplication app = null;
		javax.servlet.http.HttpServletRequest req =
			requestInfo.getBSMRequestFacade().getServletRequest();
		String login = req.getParameter( "login" );
		String password = req.getParameter( "password" );

		// "selectClientId" takes precedence; "clientId" is read only when it is absent.
		String clientId = req.getParameter( "selectClientId" );
		if ( clientId == null ) {

			clientId = req.getParameter( "clientId" );

		}

		// Only "3", "4" and "5" are recognised; any other value leaves optionCss null, as if no
		// gui parameter were sent.
		String gui = req.getParameter( "gui" );
		GuiLevel optionCss = null;

		if ( J.notNull( gui ) ) {

			if ( gui.equals( "3" ) ) {

				optionCss = GuiLevel.THREE;

			} else if ( gui.equals( "4" ) ) {

				optionCss = GuiLevel.FOUR;

			} else if ( gui.equals( "5" ) ) {

				optionCss = GuiLevel.FIVE;

			}

		}

		String remoteAddress = req.getRemoteAddr();


		Server server = Server.getServer();
		boolean isCaseSensitive = PasswordManager.isLoginCaseSensitive();
		LoginStatus status = null;

		// authenticate only if no user is predefined
		if ( user == null ) {

			// The auto-login path sets no status here; a failed auto-login leaves both user and
			// status null, so no application is created and loginLocked stays unchanged.
			if ( isAutoLogin == true ) {

				AuthenticationManager authenticationManager =
					AuthenticationManager.getInstance();
				AutoLogin autoLogin =
					authenticationManager.autoLogin( req, clientId );
				if ( autoLogin != null ) {

					user = autoLogin.getUser();

				}

			} else {


				PasswordManager passwordManager = PasswordManager.getInstance();
				Date now = server.now().getTime();
				// The status is taken from the result even when no user comes back, which is how a
				// failed password login still reports its lock state.
				LoginResult loginResult = passwordManager.login( login, password,
					clientId, isCaseSensitive, remoteAddress, now );

				status = loginResult.getLoginStatus();
				user = loginResult.getUser();


			}

		}


		if ( user != null ) {

			// define gui level
			DirectoryService dir = server.getComponentOfType( DirectoryService.class );

			// A missing ForceGUI property is read as "0", so the user's GUI setting is not forced.
			String strForceGUI = dir.getProperty( clientId, user, "ForceGUI" );

			boolean forceGUI = Value.toBoolean( ( strForceGUI == null ) ? "0" : strForceGUI );

			GuiLevel optionLevel = null;
			String guiLevel = dir.getProperty( clientId, user, "GUI" );
			if ( guiLevel != null ) {

				// A GUI property that is not a GuiLevel name is logged and ignored, and the
				// decision then falls back to the request or system level.
				try {

					optionLevel = GuiLevel.valueOf( guiLevel );

					} catch ( Exception ex ) {

					BsmLogger.log( ex );

				}

			}


			// A request level wins unless the user has a GUI level and ForceGUI is set. For
			// example, gui=5 with a user level FOUR gives FIVE if not forced and FOUR if forced.
			// With no gui parameter, the user level applies, otherwise the system level.
			GuiLevel guiDecision = BsmVersion.getSystemGuiLevel();
			if ( ( optionCss != null ) && ( ( optionLevel == null ) || ( forceGUI == false ) ) ) {

				guiDecision = optionCss;

			} else if ( ( optionLevel != null ) ) {

				guiDecision = optionLevel;

			}

			// stay on GUI 3 if the system runs GUI 3
			if ( guiDecision == GuiLevel.FOUR && BsmVersion.getSystemGuiLevel() == GuiLevel.THREE ) {

				guiDecision = GuiLevel.THREE;

			}


			if ( isAutoLogin ) {

				// Auto-login never produced a LoginStatus, so a new one is made here before the
				// application is created.
				status = new LoginStatus( false, false );

			}

			// The application exists and is registered in the session before the cookie is added,
			// so a cookie failure does not undo the login.
			app = WebBasedApplication.createApplicationAndRegister( guiDecision, requestInfo,
				user, status );


			// set JWT cookie?
			if ( JWT.cookiesEnabled() ) {

				// Only JwtException is caught and logged; the login still returns the application
				// without the cookie. Other exceptions propagate to the caller.
				try {

					LocalTime localTime = Server.getServer().getLocalTime();
					String secretKey = JWT.getDefaultSecretKey();
					Date expiration = JWT.getDefaultExpiration( localTime );
					String name = JWT.getCookieName();
					requestInfo.getServletResponse().addCookie(
						JWT.createCookie( user.getLogin(), expiration, secretKey, name ) );

				} catch ( JwtException ex ) {

					BsmLogger.log( "Error creating JWT token cookie. JWT based apps (like new infomarket) may not be able to connect.", ex );

				}

			}


		}


		if ( status != null ) {

			// loginLocked must be non-null whenever a status exists, which covers every password
			// attempt and every successful auto-login.
			loginLocked.setValue( status.getLoginLocked() );

		}

		return app;

	}


	/**
	 * Creates a {@link GuiRuntime} instance that can be used to
	 * show a page of the application to the user on the screen
	 * for the given GUI level.
	 */
	public static GuiRuntime createRequestInformation(
		WebBasedApplication app,
		HttpServletRequest req, HttpServletResponse res,
		GuiLevel guiLevel ) {

		// With no application yet, the request size limit is Integer.MAX_VALUE; otherwise it comes
		// from the system config.
		return new RequestData( app, req, res,
			app == null ? Integer.MAX_VALUE : app.getMaxRequestSize(),
			guiLevel );

	}


	private long getMaxRequestSize() {

		return systemConfig.getMaxRequestSize();

	}


	/**
	 * Shows a crashing page with the stack trace of the given error.
	 */
	public void crashingScreen( GuiRuntime guiRuntime, Throwable throwable,
		String message ) throws IOException {


		VisualConfig config = VisualConfig.getInstance( this );


            String sCause = "no stacktrace available";
            // A null throwable leaves the placeholder text as the shown cause.
            if ( throwable != null ) {

			sCause = ThreadUtils.getNiceTrace( throwable, "<br>" );

            }

            try {


                TemplateManager velocityTemplateManager = TemplateManager.getInstance( this );
                org.apache.velocity.Template template = velocityTemplateManager.get( "system-crash", GuiLevel.FIVE );


                Map<Object,Object> context = new HashMap<>();

                // When the error message equals the localised "session is busy" caption, that
                // caption is shown instead of the stack trace.
                if ( throwable != null &&
			J.equal( throwable.getMessage(), getCaption( "System", "Session is busy, please try again." ) ) ) {

                    context.put( "stackTrace", getCaption( "System", "Session is busy, please try again." ) );

                } else {

                    context.put( "stackTrace", sCause );

                }

                context.put( "message", message );
                context.put( "restartUrl", getApplicationURL() );
                context.put( "images", "images/" );
                context.put( "logoName", getSystemProperty( "Logo" ).stringValue() );

                context.put( "visualConfig", getComponentOfType( VisualConfig.class ) );
                context.put( "visual", new CustomizedVisuality( config ) );
                context.put( "templateManager", getVelocityTemplateManager() );
                context.put( "templates", getVelocityTemplateManager() );
                context.put( "resources", "resources/" );
		context.put( "applicationTitle", getFullApplicationTitle() );
		context.put( "applicationName", System.getProperty( "application.name" ) );
		context.put( "applicationVersion", System.getProperty( "application.version" ) );
		context.put( "bsmVersion", BsmVersion.getName() );
		context.put( "bsmBuildNumber", BsmVersion.getBuildNumber() );
		context.put( "extVersion", BsmVersion.getExtVersion() );
		context.put( "ext4Version", BsmVersion.getExt4Version() );
		context.put( "applicationTitle", getApplicationTitle() );

		context.put( "systemConfig", getSystemConfig() );

		context.put( "config", new LoginPage( this, true, getClientId() ) );


                org.apache.velocity.VelocityContext ctx = new org.apache.velocity.VelocityContext( context );
                // The template writes straight to the response output, so an exception during
                // merge can leave partly written output before it is logged below.
                template.merge( ctx, guiRuntime.getOut() );



            } catch ( Exception ex ) {


                // Errors while rendering are logged with the original cause text and not rethrown,
                // so the caller gets no signal that the page failed.
                BsmLogger.logger.fatal( "System error", ex );
                BsmLogger.logger.fatal( "Causing error: " + sCause, ex );

            }

    }


	public TemplateManager getVelocityTemplateManager() {

		return getComponentOfType( TemplateManager.class );

	}



    public void infoScreen( GuiRuntime guiRuntime, String message ) {

		VisualConfig config = VisualConfig.getInstance( this );

            try {


                TemplateManager velocityTemplateManager = TemplateManager.getInstance( this );
                // Uses the same rendering pattern as crashingScreen with the "system-info"
                // template, adding the login image name and the server language; failures are
                // logged only.
                org.apache.velocity.Template template = velocityTemplateManager.get( "system-info", GuiLevel.FIVE );


                Map<Object,Object> context = new HashMap<>();

                context.put( "title", getFullApplicationTitle() );
                context.put( "message", message );
                context.put( "imageAlias", "images/" );
                context.put( "logoName", getSystemProperty( "Logo" ).stringValue() );
                context.put( "loginImageName", getSystemProperty( "LoginImage" ).stringValue() );

                context.put( "visualConfig", getComponentOfType( VisualConfig.class ) );
		context.put( "visual", new CustomizedVisuality( config ) );
                context.put( "templateManager", getVelocityTemplateManager() );
                context.put( "templates", getVelocityTemplateManager() );
                context.put( "resources", "resources/" );

                context.put( "languageShort", Server.getServer().getLanguageShort() );
		context.put( "applicationName", System.getProperty( "application.name" ) );
		context.put( "applicationVersion", System.getProperty( "application.version" ) );
		context.put( "applicationTitle", getApplicationTitle() );

                org.apache.velocity.VelocityContext ctx = new org.apache.velocity.VelocityContext( context );
                template.merge( ctx, guiRuntime.getOut() );



            } catch ( Exception ex ) {


                BsmLogger.logger.fatal( "System error", ex );

            }

    }


	/**
	 * ServletApplication is checked before Gui5Application, and any instance that is neither
	 * counts as MOBILE.
	 */
	public WebApplicationType getWebApplicationType() {

		if ( this instanceof ServletApplication ) {

			return WebApplicationType.FOUR;

		}

		if ( this instanceof Gui5Application ) {

			return WebApplicationType.FIVE;

		}

		return WebApplicationType.MOBILE;

	}

	/**
	 * Creates an application instance for the given user and guiLevel
	 * and registers the application in the HTTP session.
	 */
	public static WebBasedApplication createApplicationAndRegister(
		GuiLevel guiLevel, GuiRuntime guiRuntime, User user, LoginStatus status ) {


		// GUI level FIVE builds a Gui5Application; every other level, THREE included, builds a
		// ServletApplication, which receives the user and status in its constructor. Both variants
		// are registered in the session and get the remote address.
		WebBasedApplication app = null;
		HttpServletRequest req = guiRuntime.getBSMRequestFacade().getServletRequest();
		HttpSession session = guiRuntime.getSession();

		// ************************************ RE 5 APPLICATION *****
		if ( guiLevel == GuiLevel.FIVE ) {

			// create a WebBasedApplication for RE5

			app = new Gui5Application( req );
			// The login status is set before loggedIn is called, and the session registration
			// follows the login.
			app.setLoginStatus( status );
			app.loggedIn( user, guiRuntime );

			app.registerInSession( session );

			// Auto-start actions are registered only on the GUI-5 path.
			app.registerAutoStarts();

		// ************************************ RE 4 APPLICATION *****
		} else {

			// create a ServletApplication for the Visual Pages GUI

			app = new com.cyteto.v20.gui.cgi.ServletApplication(
					guiRuntime, user, guiLevel, status );
			app.registerInSession( session );

		}

		app.setRemoteAddress( req.getRemoteAddr() );


		return app;

	}


	public static void clearAutoLogin( HttpServletResponse res, String clientId ) {

		AuthenticationManager authenticationManager =
			AuthenticationManager.getInstance();
		authenticationManager.clearAutoLogin( res, clientId );

	}


	// shutdown logic

	@Override
	public void logout() {

		// Only raises the flag; the caller must check logoutPending() and do the actual shutdown.
		this.logoutPending = true;

	}


	public boolean logoutPending() {

		return logoutPending;

	}


	/**
	 * Reloads the user by client and ID so that the logged-in flag is cleared on the stored
	 * record. A failed update is logged and not rethrown, so logout continues.
	 */
	public void beforeLogout() {

		User user = null;
		if ( getUser() != null ) {

			user = getAccessManager().getUserById(
				getClientId(), getUser().getId() );

		}

		if ( user != null ) {

			try {

				user.setIsLoggedIn( false );

				getAccessManager().update( user );

			} catch ( Exception ex ) {

				log( "WARNING: User could not be marked as logged-out!" );

			}

		}

	}



	protected void warnUncleanLogout() {

		SystemConfig systemConfig = getComponentOfType( SystemConfig.class );

		// The warning is shown only when the last logout was not proper and the system config
		// enables this warning.
		if ( ! logoutWasProper() && systemConfig.showWarningOnInvalidLogout() ) {


			com.cyteto.v20.gui.dialog.Message.show(
				getCurrentView(),
				new com.cyteto.v20.gui.dialog.Message(
					com.cyteto.v20.ajax.Severity.Warning,
					Loc.system( "You did not logout properly last time! Please use the Logout-Button." ),
					com.cyteto.v20.gui.dialog.DisplayDuration.SHORT ) );

		}

	}


	/**
	 * Set only after the intro view was created successfully, so a failure lets
	 * showIntroAfterLogin try again on a later call.
	 */
	private boolean showIntroOnce = false;



	public void showIntroAfterLogin() {

		if ( showIntroOnce == false ) {

			// Stores visualConfig, which showIntro reads right away; calling showIntro before
			// visualConfig is set fails with a NullPointerException.
			visualConfig = getComponentOfType( VisualConfig.class );

			if ( gui4() ) {

				currentTransaction().put(
					"bsm.ajax.showIntroAfterLogin", "1" );

			}

			showIntro();

		}

	}


	public void showIntro() {

		String introViewClass = visualConfig.getIntroView();

		// without portal tabs the old intro page is displayed
		if ( ! getAcl().enabled(
			com.cyteto.v20.intro.access.IntroAcl.PORTAL_TABS,
			true ) ) {

			// Without the portal-tabs ACL entry, the configured intro view is replaced by this
			// script view.
			introViewClass = "bshfile:CreateIntroView.java";

		}

		View intro = null;
		try  {

			intro = getViewManager().newView( introViewClass );

			showIntroOnce = true;

		} catch ( ApplicationException e ) {

			log( e );

		}


		// Runs even when creating the view failed, in which case intro is null.
		showView( intro );

	}


	protected void registerAutoStarts() {

		Document settings = getAutoStarts( false );

		if ( settings != null ) {

			// Each entry becomes a SimpleAction whose target is "document:" followed by the
			// entry's text.
			for ( Value autostart : settings.collectionValue( "Entries" ) ) {

				com.cyteto.v20.action.Action action = new com.cyteto.v20.action.impl.SimpleAction(
					null, null, null, null, "document:" + autostart.toString() );

				addAutoStartAction( action );

			}

		}

		// The Cyteto auto-start is added only when the system property "bsm.intro.cyteto" is true,
		// which is off by default.
		if ( Value.toBoolean( System.getProperty( "bsm.intro.cyteto", "false" ) ) ) {

			CytetoView.registerAutoStart( this );

		}

	}


	public void showPasswordWarning() {

		if ( ! passwordWarningWasShown ) {

			passwordWarningWasShown = true;

			// The flag is set before the check, so the check runs once per instance even when no
			// password warning is needed.
			if ( getLoginStatus().getPasswordWillRunOutSoon() ||
				getLoginStatus().getPasswordNoLongerValid() ) {

				getComponentOfType( PasswordView.class );

			}

		}

	}


	public void showLicenseExpiration() {

		// The flag is cleared first, so the access manager's license warning is requested at most
		// once per instance.
		if (showLicenseWarning) {
			showLicenseWarning = false;
			getAccessManager().showLicenseWarning(this);
		}

	}

}
