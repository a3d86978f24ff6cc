/*
 * Holds the state of one user session, or of the server itself when the instance is a Server, and
 * routes most requests through it. Requests covered are login and user setup, document loading and
 * creation, views, prefixed action strings, transactions, logging and captions. The constructor
 * builds or reuses a PicoContainer. start() then loads modules, and a successful login calls
 * loggedIn, which sets the user and runs init2 to register and start application components and
 * instantiate the root component. startTransaction and endTransaction bracket each request and
 * share one fair single-permit semaphore, so a session handles one transaction at a time. Many
 * getters fetch a component from the container once and cache it in a field.
 */
package com.cyteto.v20.application;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.BSM;
import com.cyteto.v20.Debug;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.access.AccessRules;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.action.Callbacks;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.ComponentRepository;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.application.components.ModuleLoader;
import com.cyteto.v20.application.components.PicoRepositories;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.application.components.impl.ApplicationModuleLoader;
import com.cyteto.v20.application.components.impl.NotReloadableComponentAdapter;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapterFactory;
import com.cyteto.v20.application.components.impl.ServerModuleLoader;
import com.cyteto.v20.application.components.impl.SimpleModuleConfig;
import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.application.transaction.TransactionEventManager;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.standard.StandardApplicationQueryCache;
import com.cyteto.v20.common.Month;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.MasterKey;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.CurrentTemplates;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DatastoresView;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveComparator;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExtendedDocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.ViewManager;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.DocumentResolver;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.impl.DefaultDocumentViewCreator;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.macro.gui.MacroView;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientData;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.profiler.LiveProfiler;
import com.cyteto.v20.profiler.Marker;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.profiler.ProfilerIf;
import com.cyteto.v20.profiler.ProfilerSession;
import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.ScriptingException;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.CompiledBshScript;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.javascript.ObjectFactory;
import com.cyteto.v20.trace.SessionTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TracingUtils;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacade;
import com.cyteto.v20.util.Classes;
import com.cyteto.v20.util.ClasspathUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.DecimalFormatCache;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.collections.StrictSet;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.textsearch.RegexTestView;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.UserTransaction;

import org.apache.log4j.Level;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.mozilla.javascript.WrappedException;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Central class. It makes the functionality of the server available to actions
 * etc. and holds the state of a user session.
 */
public abstract class Application implements Constants, ProfilerIf, Translator,
    DocumentResolver, ClientAccess, TemplateResolver, ProfilerSession {

  /**
   * Fair semaphore with a single permit. startTransaction takes it when the
   * bsm.transaction.semaphore property starts with "1", and endTransaction gives it back. While
   * one transaction holds it, a second thread of the same session waits in arrival order for up to
   * three minutes.
   */
  private Semaphore transactionSemaphore = new Semaphore( 1, true );

  /**
   * Log levels, see setDebug
   */
  public final static int OFF = -2;

  /**
   * The levels form one ascending scale from OFF (-2) to ALL (4). isLevel, log and the isXxx
   * checks compare debug with >=, so a higher debug value lets more messages through. For example,
   * with debug at INFO (2) a WARN (1) message is written and a DEBUG (3) message is dropped.
   */
  public final static int FATAL = -1;

  public final static int ERROR = 0;

  public final static int WARN = 1;

  public final static int INFO = 2;

  public final static int DEBUG = 3;

  public final static int ALL = 4;

  /**
   * Set by loggedIn before the user is flagged as logged in. It is true when the stored user
   * record was not still marked as logged in, meaning the previous session cleared the flag.
   */
  protected boolean logoutWasProper;

  /**
   * Static and therefore shared by every session. Each constructor call assigns the same named
   * logger to it again.
   */
  protected static Logger logger;

  /**
   * Current numeric log level, starting at WARN until setDebug is called from start or init2 with
   * the Debug system property.
   */
  protected int debug = WARN;

  /**
   * Built by makeName from user name, identity hash, client id and user id. It prefixes every log
   * line and is returned by toString.
   */
  private String name;

  /**
   * Created on first use by getViewManager and kept for the life of the session.
   */
  private ViewManager viewManager1;

  protected ObjectFactory objectFactory;

  /**
   * Built once by getInterpreter with a fixed set of default objects. It is transient, so it is
   * not kept when the object is serialized.
   */
  protected transient Interpreter interpreter;

  protected Clipboard clipboard;

  protected ClipboardDocument userClipboard;

  /**
   * Cache of document action listeners keyed by (datastore name, document type). A null value is
   * stored on purpose when no listener class exists, so the lookup is not repeated for that type.
   */
  protected Map<SimpleCompoundKey, ExtendedActionListener> documentActionListeners = new HashMap<>();

  protected Datastore rightsDatastore;

  /** Arbitrary data that can be managed by developers */
  protected Map<Object, Object> data = new HashMap<>();

  /**
   * Access control flag, see setAccessControl
   */
  protected boolean accessControl = true;

  /**
   * The current transaction, null if none is running
   */
  protected Transaction transaction;

  /**
   * Public and not final, so it can be changed at runtime. setUser falls back to it when the user
   * record has no language.
   */
  public static String DEFAULT_LANGUAGE = Language.DEFAULT_LANGUAGE;

  private String language = Language.DEFAULT_LANGUAGE;

  /**
   * Hours per working day for each source. getUserHoursPerDay returns 8.0 for a source that has no
   * entry.
   */
  private Map<HoursPerDaySource, Double> userHoursPerDay = new HashMap<>();

  /**
   * The value -1 means the stopwatch has not been started. Both lapClock variants start it on
   * their first call.
   */
  private long stopClock = -1;

  /**
   * Time of the previous lap, so each lap line can show the time since the last one.
   */
  private long lapClock;

  private AccessRules accessRules = new AccessRules();

  /**
   * Counter handed out by getNextTransactionId. It is independent of the Transaction objects and
   * of their names.
   */
  protected long transactionId = 0;

  /**
   * Files registered for serving, keyed by the millisecond ids that registerFile makes unique.
   */
  private StrictMap<Long, File> registeredFiles = new StrictHashMap<>();

  /**
   * Optional display name per registered file id, written only when registerFile receives a
   * non-null alias.
   */
  private StrictMap<Long, String> fileAliases = new StrictHashMap<>();

  /**
   * Last id issued by registerFile. New ids must differ from it, which gives the loop there its
   * exit condition.
   */
  private long fileId = 0;

  private PublicDirectories publicDirectories;

  /**
   * Pending popup actions keyed by their creation time in milliseconds. As a TreeMap it keeps keys
   * ascending, so getPopupKeys yields the oldest popup first.
   */
  private SortedMap<Long, Action> popups = new TreeMap<>();

  /**
   * Static, so the first session to call getBsmVersion fills it for all sessions.
   */
  private static BsmVersion bsmVersion = null;

  private String applicationTitle;
  
  /**
   * Cached result of getFullApplicationTitle. setApplicationTitle resets it so the next call
   * rebuilds it from the new title.
   */
  private String fullApplicationTitle;

  private String remoteAddress;

  private LoginStatus loginStatus = LoginStatus.NOT_LOGGED_IN;

  private DocumentTemplate collectionTemplate;

  /**
   * Access object that uses the user's client access mask. setUser replaces it, and
   * getClientAccess returns it only while multipleClients is true.
   */
  private ClientAccess multipleClientAccess = StandardClient.STANDARD_CLIENT;

  /**
   * Access object for just the user's own client. setUser replaces it, and getClientAccess returns
   * it while multipleClients is false.
   */
  private ClientAccess singleClientAccess = StandardClient.STANDARD_CLIENT;

  /**
   * True only when the OPTI system property equals "1" at construction. getOpti additionally
   * requires a running transaction.
   */
  private boolean opti = System.getProperty( "OPTI", "0" ).equals( "1" );

  private ApplicationQueryCache queryCache;

  private ActionListenerManager actionListenerManager;

  /**
   * Session feature names filled on the first hasFeature call that the server does not answer.
   * Nothing shown here clears it, so later changes to feature documents are not seen by this
   * session.
   */
  private Set<String> features;

  /**
   * Fixed at construction. gui4 and gui5 derive from it, and many view methods branch on gui5.
   */
  private GuiLevel guiLevel;

  private TransactionEventManager transactionEventManager;

  private static final String THEME_PREFERENCE = "gui.theme";

  /** theme name, loaded lazily from the user preferences */
  private String theme;

  /**
   * Started in loggedIn only when tracing is active, passed to every new Transaction, and ended
   * and cleared in cleanup.
   */
  public SessionTrace sessionTrace;

  /**
   * Order matters here. The logger is set before anything can log, and FieldCredentials gets this
   * instance before the container exists. makeName runs last with no user yet, giving a name that
   * starts with "_nouser_".
   */
  public Application( ServerConfig serverConfig, PicoContainer serverContainer, GuiLevel guiLevel ) {
    this.serverConfig = serverConfig;
    this.guiLevel = guiLevel;
    logger = BSM.getLogger( "bsm.application.Application" );
    fieldCredentials = new FieldCredentials( this );
    // A server session uses the server container itself, cast to mutable, and registers the server
    // components into it. User sessions get their own container instead.
    if( this instanceof Server ) {
      container1 = (MutablePicoContainer) serverContainer;
      serverConfig.getServerComponents().registerAll( container1 );
    } else {
      // Child container whose parent is the server container, so lookups missing here fall through
      // to server-wide components. The reloadable adapter factory applies to components registered
      // here.
      container1 = new DefaultPicoContainer( new ReloadableComponentAdapterFactory(), serverContainer );
      serverConfig.getApplicationComponents().registerAll( container1 );
    }
    // Registers this session as the Application component, so components whose constructors take
    // an Application receive this session. The ignoreReload wrapper comes from PicoUtils.
    container1.registerComponent( PicoUtils.ignoreReload( Application.class, this ) );
    serverConfig.getApplicationComponents().registerAll( container1 );
    // At this point user is null and clientId is "0". setUser calls makeName again once the user
    // is known.
    makeName();
  }

  /**
   * Takes the server or application module loader from the container and reloads all modules into
   * it while holding the container lock. The matching loader must be registered, because the
   * lookup result is used without a null check.
   */
  public void loadModules() {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      ModuleLoader moduleLoader = null;
      if( this instanceof Server ) {
        moduleLoader = (ModuleLoader) container.getComponentInstanceOfType( ServerModuleLoader.class );
      } else {
        moduleLoader = (ModuleLoader) container.getComponentInstanceOfType( ApplicationModuleLoader.class );
      }
      moduleLoader.reload( container );
    }
  }

  /**
   * Modules are loaded first, because the collection manager and SymbolicNames are taken from the
   * container afterwards. objectFactory is created here, and getInterpreter exports it as
   * "factory" when it builds the interpreter. Calling getInterpreter before start therefore
   * exports a null factory.
   */
  public void start() {
    loadModules();
    setDebug( getSystemProperty( "Debug" ).stringValue() );
    createStandardCollections();
    SymbolicNames symbolicNames = getComponentOfType( SymbolicNames.class );
    // Symbolic directory names get a trailing separator. A script can then append a file name
    // directly, as in $tmp plus "x.txt".
    symbolicNames.put( "$wapDir", getSystemProperty( "WAPDir" ) + File.separator );
    symbolicNames.put( "$tmp", getSystemProperty( "TmpDir" ) + File.separator );
    objectFactory = new ObjectFactory();
  }

  public boolean logoutWasProper() {
    return logoutWasProper;
  }

  /**
   * Try to login as the given user. Performs lots of validation checks with
   * regard to the user account.
   *
   * @return true if login was successful, false if not
   */
  public boolean login( String login, String password, String clientId ) {
    return login( login, password, clientId, null );
  }

  /**
   * Non-server sessions are refused outright while the server runs its table check. Otherwise the
   * PasswordManager validates the credentials and returns null on failure, and only a non-null
   * user leads to loggedIn. userAdapter is cleared so getApplicationUser looks the user up again.
   */
  public boolean login( String login, String password, String clientId, GuiRuntime guiRuntime ) {
    if( Server.isTableCheck() && !( this instanceof Server ) ) {
      return false;
    }

    boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
    PasswordManager passwordManager = getComponentOfType( PasswordManager.class );
    User user = passwordManager.login( this, login, password, clientId, loginCaseSensitive );
    userAdapter = null;
    if( user != null ) {
      loggedIn( user, guiRuntime );
    }

    return user != null;
  }

  /**
   * Login using current clientId
   */
  public void loginAsSuperuser() {
    loginAsSuperuser( getClientId() );
  }

  public void loginAsSuperuser( String clientId ) {
    // Logs in the client's superuser without any password check. No GuiRuntime is passed, so the
    // authentication manager is not notified.
    loggedIn( getAccessManager().getSuperuser( clientId ), null );
  }

  public void login( User user ) {
    loggedIn( user, null );
  }

  public void login( User user, GuiRuntime guiRuntime ) {
    loggedIn( user, guiRuntime );
  }

  /**
   * The session trace starts before anything else, so the whole login is traced. The
   * authentication manager is told only when a GUI runtime is given.
   */
  protected void loggedIn( User user, GuiRuntime guiRuntime ) {
    if( Tracing.active ) {
      sessionTrace = Tracing.startSession( clientId, user.getId(), System.currentTimeMillis() );
    }
    if( guiRuntime != null ) {
      getAuthenticationManager().loginSuccessful( this, user, guiRuntime );
    }
    // Must be read before the next line sets the flag. If the stored user was still marked logged
    // in, the previous session ended without a proper logout and this becomes false.
    logoutWasProper = !user.isLoggedIn();
    user.setIsLoggedIn( true );
    user.setLastLogin( now().getTime() );
    try {
      // If persisting the login flag and last-login time fails, the error is only logged and the
      // login goes on.
      getAccessManager().update( user );
    } catch( Exception ex ) {
      log( ex, "WARNING: User could not be marked as logged-in!" );
    }
    setUser( user );
    // setUser must come first, because init2 starts components that may depend on the User and
    // UserPreferences registered by setUser.
    init2();
  }
  
  public AuthenticationManager getAuthenticationManager() {
    return getComponentOfType( AuthenticationManager.class );
  }

  /**
   * Starts every startable component of the container. The hasGui flag is passed on, and in this
   * class hasGui returns false.
   */
  protected void startComponents() {
    logInfo( "Start startable components" );
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      PicoUtils.start( container, hasGui() );
    }
  }

  /**
   * Application components are registered before the container is started, so they take part in
   * the start. The clipboard and debug level are set up before the root component is instantiated
   * by startApplication.
   */
  protected void init2() {
    registerApplicationComponents();
    MutablePicoContainer container = getContainer();
    // startComponents locks the same container again. Java monitors are reentrant, so the nested
    // synchronized does not block.
    synchronized( container ) {
      startComponents();
    }

    clipboard = new Clipboard( this );

    logInfo( "Application initialization" );
    setDebug( getSystemProperty( "Debug" ).stringValue() );

    startApplication();
    logInfo( "Initialization finished. Application starts now." );
  }

  /**
   * Builds the root class name from the configured base package and root component, taking the
   * server variant for Server instances. It instantiates that class through the container so its
   * dependencies are injected. Failures are only logged as fatal, so the login still completes.
   */
  private void startApplication() {
    ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );
    String className = null;
    if( this instanceof Server ) {
      className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getRootServerComponent() );
    } else {
      className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getRootComponent() );
    }
    try {
      // If the container cannot build the root component, this returns null and only the fatal log
      // line reports it.
      Object applicationInstance = getComponentOfName( className );
      if( applicationInstance == null ) {
        BsmLogger.logger.fatal( "Cannot initialize application instance in server context" );
      }
    } catch( Exception ex ) {
      BsmLogger.logger.fatal( "Error while starting root application component '" + className + "'", ex );
    }

  }

  public boolean hasMenu() {
    return false;
  }

  /**
   * Load any external configuration(s)
   *
   */
  public void loadConfigurations() {
    // The default implementation does nothing. Subclasses may load
    // configurations from external sources here.
  }
  
  @Override
  public Captions getCaptions() {
    return Captions.getInstance();
  }

  /**
   * Get the caption of a name in the current language
   *
   * @param name
   *          The internal name
   * @return The localized caption
   */
  @Override
  public String getCaption( String name ) {
    // Captions are resolved by the server using this session's language. Changing the language
    // with setLanguage immediately changes every caption looked up afterwards.
    return Server.getServer().getServerCaption( language, name );
  }

  @Override
  public String getCaption( String category, String name ) {
    return Server.getServer().getServerCaption( language, category, name );
  }
  
  /**
   * The replacement values go into a LocalizedString, which is resolved with this session as
   * translator, so the current language applies.
   */
  public String getCaption( String category, String name, String replacement1 ) {
    return new LocalizedString( category, name, replacement1 ).toString( this );
  }

  public String getCaption( String category, String name, String replacement1, String replacement2 ) {
    return new LocalizedString( category, name, replacement1, replacement2 ).toString( this );
  }

  public String getCaption( String category, String name, String replacement1, String replacement2, String replacement3 ) {
    return new LocalizedString( category, name, replacement1, replacement2, replacement3 ).toString( this );
  }

  @Override
  public String getCaptionBack( String category, String name ) {
    return Server.getServer().getServerCaptionBack( language, category, name );
  }

  /**
   * Get the current language
   *
   * @return The name of the current language
   */
  @Override
  public String getLanguage() {
    return language;
  }

  /**
   * Set the current language
   */
  @Override
  public void setLanguage( String language ) {
    this.language = language;
  }

  public double getUserHoursPerDay() {
    return getUserHoursPerDay( HoursPerDaySource.UserCalendar );
  }

  /**
   * Return the number of hours that this worker will work each day. Defaults
   * to 8 if no value was set for the given source.
   *
   * @return the hours per day
   * @see #setUserHoursPerDay
   */
  public double getUserHoursPerDay( HoursPerDaySource source ) {
    // A source without an entry falls back to 8.0. For example, after setting 6 for UserCalendar,
    // other sources still return 8.0.
    Double hoursPerDay = userHoursPerDay.get( source );
    if( hoursPerDay == null ) {
      hoursPerDay = 8.;
    }
    return hoursPerDay;
  }

  /**
   * Set the hours per day for the given source.
   * 
   * @see #getUserHoursPerDay
   */
  public void setUserHoursPerDay( HoursPerDaySource source, double hoursPerDay ) {
    this.userHoursPerDay.put( source, hoursPerDay );
  }

  /**
   * Perform a query.
   *
   * @param query
   *          The query definition
   * @return The respective collection document of the results
   * @see CollectionDocument
   */
  public CollectionDocument performQuery( Query query ) {
    return perform( query );
  }

  /**
   * Load all documents with the given query
   * 
   * @return The documents in a Collection Document
   */
  @Override
  public CollectionDocument loadAll( Query query ) {
    return perform( query );
  }

  public CollectionDocument perform( Query query ) {
    return perform( query, false );
  }

  /**
   * The query's own datastore name is used only if this session knows that datastore. An unknown
   * name falls back to the current datastore without any error.
   */
  public CollectionDocument perform( Query query, boolean softReferences ) {
    if( query.getDatastore() != null && getDatastore( query.getDatastore() ) != null ) {
      return perform( query, getDatastore( query.getDatastore() ), softReferences );
    } else {
      return perform( query, getCurrentDatastore(), softReferences );
    }
  }

  public CollectionDocument perform( Query query, String datastore ) {
    return perform( query, datastore, false );
  }

  /**
   * Unlike the query-based overload, an unknown datastore name here raises a BsmRuntimeException
   * with a localized not-found phrase.
   */
  public CollectionDocument perform( Query query, String datastoreName, boolean softReferences ) {
    Datastore datastore = getDatastore( datastoreName );
    if( datastore == null ) {
      throw new BsmRuntimeException( Phrase.notFound( Loc.name( "Datastore" ).append( datastoreName ) ) );
    }
    return perform( query, datastore, softReferences );
  }

  public CollectionDocument perform( Query query, Datastore datastore ) {
    return perform( query, datastore, false );
  }

  /**
   * The result is tagged with the datastore it came from, so later operations on the collection
   * use the same store.
   */
  public CollectionDocument perform( Query query, Datastore datastore, boolean softReferences ) {
    CollectionDocument result = datastore.query( query, softReferences );
    result.setDatastore( datastore == null ? getDefaultDatastore() : datastore );
    return result;
  }

  /**
   * Built on first use and logged at INFO. It is created lazily because performAdminCommand and
   * the show methods may need it before anything else does.
   */
  public ViewManager getViewManager() {
    if( viewManager1 == null ) {
      logInfo( "Loading views" );
      viewManager1 = new ViewManager( this );
    }
    return viewManager1;
  }

  /**
   * Determines if a system wide property was set
   */
  public boolean hasSystemProperty( String name ) {
    return Server.hasServerProperty( name );
  }

  /**
   * Returns a system wide property
   *
   * @param name
   *          System property name
   * @see #setSystemProperty
   */
  public Value getSystemProperty( String name ) {
    // Properties live on the server, so a value set through setSystemProperty is visible to every
    // session.
    return Server.getServerProperty( name );
  }

  /**
   * Return a system wide property
   *
   * @param name
   *          System property name
   * @param defaultValue
   *          Default value that is returned if the property does not exist.
   * @return If the property does not exist, the default value is returned here.
   */
  public Value getSystemProperty( String name, Value defaultValue ) {
    return Server.getServerProperty( name, defaultValue );
  }

  /**
   * Definition of a system wide property.
   *
   */
  public void setSystemProperty( String name, Value value ) {
    Server.setServerProperty( name, value );
  }

  /**
   * Return the named datastore
   *
   * @param name
   *          Name of the datastore
   */
  public Datastore getDatastore( String name ) {
    return getDatastores().get( name );
  }

  /**
   * Return the current datastore
   */
  public Datastore getCurrentDatastore() {
    return getDatastores().getCurrentDatastore();
  }
  
  public String getCurrentDatastoreName() {
    return getDatastores().getCurrentDatastore().getName();
  }

  /**
   * Define the current datastore
   */
  public void setCurrentDatastore( Datastore datastore ) {
    getDatastores().setCurrentDatastore( datastore );
  }

  /**
   * Return the default datastore
   */
  public Datastore getDefaultDatastore() {
    return getDatastores().getDefaultDatastore();
  }

  /**
   * Return the scripting engine
   */
  public Interpreter getInterpreter() {
    // Built once per session. Scripts see five default objects: factory, classes, interpreter (the
    // interpreter itself), application (this session) and Fullname.
    if( interpreter == null ) {
      interpreter = new Interpreter( this );
      interpreter.addDefaultObject( "factory", objectFactory );
      interpreter.addDefaultObject( "classes", new Classes() );
      interpreter.addDefaultObject( "interpreter", interpreter );
      interpreter.addDefaultObject( "application", this );
      interpreter.addDefaultObject( "Fullname", new Fullname() );
    }
    return interpreter;
  }

  /**
   * Return the local query manager
   */
  public QueryManager getQueryManager() {
    return Server.getServer().getQueryManager();
  }

  /**
   * Load the document a link points to
   *
   * @param documentLink
   *          The link, may be null (then null is returned)
   */
  public Document getDocument( DocumentLink documentLink ) throws DataNotFoundException, AccessException {
    if( documentLink == null ) {
      return null;
    }
    return getDocument( getClientId(), documentLink, false );
   }

  @Override
  public Document load( DocumentLink link ) throws DataNotFoundException {
    return load( getClientId(), link );
  }
  
  @Override
  public Document load( String clientId, DocumentLink link ) throws DataNotFoundException {
    // Works on a copy of the link, so the caller's link keeps its access-control flag and cached
    // document. Access control is switched off and the cached document cleared so the datastore
    // loads afresh. An AccessException is therefore unexpected and is rethrown as a
    // RuntimeException.
    link = new DocumentLink( link );
    link.setAccessControl( false );
    link.setDocument( null );
    try {
      return getDocument( clientId, link, false );
    } catch( AccessException ex ) {
      throw new RuntimeException( "System error: access exception not expected", ex );
    }
  }

  public Document getDocument( DocumentLink documentLink, boolean force ) throws DataNotFoundException, AccessException {
    if( documentLink == null ) {
      return null;
    }
    return getDocument( getClientId(), documentLink, force );
  }

  /**
   * First rejects invalid links with DataNotFoundException. It then resolves the datastore in
   * order: the current one for null or ".", the session's datastore with that name, then the
   * server's. If none is found, it throws DataNotFoundException.
   */
  public Document getDocument( String clientId, DocumentLink documentLink, boolean force ) throws DataNotFoundException,
      AccessException {
    if( documentLink == null ) {
      return null;
    }
    if( !documentLink.isValid() ) {
      throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "Invalid document link '$0'", documentLink.toString() ) );
    }
    String datastoreName = documentLink.getDatastore();
    Datastore datastore = null;
    // For example, a link whose datastore is "." loads from whatever setCurrentDatastore last
    // selected.
    if( datastoreName == null || datastoreName.equals( "." ) ) {
      datastore = getCurrentDatastore();
    } else {
      datastore = getDatastore( datastoreName );
    }
    if( datastore == null ) {
      // Datastores the server knows but this session does not still work through this fallback.
      datastore = Server.getServer().getDatastore( datastoreName );
    }
    if( datastore == null ) {
      throw new DataNotFoundException( Phrase.notFound( Loc.name( "Datastore" ).append( " ", Loc.untranslated( datastoreName ) ) ) );
    }
    Document document = datastore.load( clientId, documentLink ).getDocument();
    // The loaded document is stored in the link, so later uses of the same link object, such as
    // getCaption, find it without another load.
    documentLink.setDocument( document );
    return document;
  }

  // ----- show-viewer ---------------------------------------------------------
  public void showDocument( Document document ) throws ApplicationException {
    showDocument( document, false );
  }

  public View createDocumentView( Document document ) throws ApplicationException {
    return createDocumentView( document, false );
  }

  public void show( DocumentLink documentLink ) throws DataNotFoundException, AccessException, ApplicationException {
    showDocument( getDocument( documentLink ) );
  }

  public void show( Document document ) throws ApplicationException {
    showDocument( document );
  }

  public void show( Document document, boolean easyOpen ) throws ApplicationException {
    showDocument( document, easyOpen );
  }

  /**
   * Remembers the change state, builds the view and notifies the gui5 or OpenViews bookkeeping,
   * then shows it. OpenViews also gets the GUI history, which exists only for servlet sessions.
   * The change state is restored at the end, so building and showing the view does not leave the
   * document marked changed.
   */
  public void showDocument( Document document, boolean easyOpen ) throws ApplicationException {
    ChangeState state = document.getChangeState();
    View view = null;
    try {
      view = createDocumentView( document, easyOpen );
    } catch( ApplicationException ex ) {
      log( ex );
      throw ex;
    }
    if( gui5() ) {
      Gui5Application.viewCreated( view );
    } else {
      OpenViews.beforeViewCreation( view );
    }
    showView( view );
    GuiHistory guiHistory = null;
    if( this instanceof ServletApplication ) {
      guiHistory = GuiHistory.getInstance( this );
    }
    if( !gui5() ) {
      OpenViews.afterViewCreation( view, guiHistory );
    }
    // Restores the state saved above, undoing any change that createDocumentView, such as
    // setNonPersistentValues, made to it.
    document.setChangeState( state );
  }

  /**
   * Collection documents without a template get the collection template. With easyOpen, a
   * collection holding exactly one link shows that linked document instead. If that load fails,
   * the error is logged and the collection itself is shown.
   */
  public View createDocumentView( Document document, boolean easyOpen ) throws ApplicationException {
    if( document.getType().equals( "Collection" ) && document.getTemplate() == null ) {
      document.setTemplate( getCollectionTemplate() );
    }
    if( document instanceof CollectionDocument && easyOpen ) {
      if( ( (CollectionDocument) document ).getDocumentCount() == 1 ) {
        DocumentLink link = ( (CollectionDocument) document ).getDocumentLink( 0 );
        try {
          document = getDocument( link );
        } catch( Exception ex ) {
          log( ex );
        }
      }
    }
    View view = null;
    Set<View> views = getViewManager().getViewsForDocument( new DocumentLink( document ) );

    // An already open view for the same document link is reused instead of opening a second one.
    // When several exist, the first one the set's iterator yields is taken.
    if( views != null && views.size() > 0 ) {
      view = views.iterator().next();
    } else {
      // In gui5, a persistent document gets its non-persistent values computed before it is
      // displayed.
      if( gui5() && document.getChangeState().isPersistent() ) {
        document.setNonPersistentValues();
      }
      Value defaultView = document.getProperty( "DefaultView" );
      Value defaultViewForNewDocument = document.getProperty( "DefaultViewForNewDocument" );
      // For a NEW document, the DefaultViewForNewDocument property, when present, overrides
      // DefaultView. Existing documents always use DefaultView.
      if( document.getState() == Document.NEW && defaultViewForNewDocument != null ) {
        defaultView = defaultViewForNewDocument;
      }
      if( J.notNull( defaultView ) ) {
        view = getViewManager().newView( defaultView.stringValue(), document );
      } else {
        if( gui5() ) {
          view = new SimpleDocumentView( document );
        } else {
          view = new BorderView( this, new UidRef() );
          view.setDocument( document );
          view.setSupportNewTabs( true );
          view.setCreator( new DefaultDocumentViewCreator( this, document.createDocumentLink() ) );
          Layout layout = LayoutUtils.getDefaultLayout( view );
          ViewFactory.install( layout, document, view, gui5() );
        }

      }
    }
    // Every view returned here has passed through OpenViews.beforeViewCreation, whichever branch
    // created it.
    OpenViews.beforeViewCreation( view );
    return view;
  }

  public void show( Query query ) throws ApplicationException {
    show( perform( query ) );
  }

  public Clipboard getClipboard() {
    return clipboard;
  }

  /**
   * Get clipboard document of the current user (persistent clipboard document,
   * see also getClipboard())
   */
  public ClipboardDocument getPersonalClipboard() {
    // Built once per session and cached. It first loads the user's clipboard from the Settings
    // datastore without access control, keyed by user name. If a UserPrefFacade PersonalClipboard
    // template exists, the entries move into a facade document and the old one is shredded.
    // Otherwise the Settings document, or a new one, is used.
    if( userClipboard == null ) {
      // The returned facade is discarded; the call only makes the container create it before the
      // lookups below.
      getComponentOfType( UserPrefDatastoreFacade.class );
      String userName = user.getName();
      DocumentLink link2Clipboard = new DocumentLink( "Settings", "PersonalClipboard", new Value( userName ) );
      try {
        link2Clipboard.setAccessControl( false );
        Document clipboardDocument = getDocument( link2Clipboard );
        DocumentTemplate collectionTemplate = clipboardDocument.getTemplate();
        if( collectionTemplate != null ) {
          DocumentUtils.setPropertiesFrom( clipboardDocument, "Entries", collectionTemplate.getField( "Entries" ) );
        }
        userClipboard = new ClipboardDocument( clipboardDocument );
      } catch( AccessException ex ) {
        // Access control is off on this link, so an AccessException here contradicts that and is
        // only logged.
        log( "Assertion failed: cannot load clipboard (access exception)" + "But without using access control" );
      } catch( DataNotFoundException ex ) {
        // no clipboard exists yet
      }
      // Without the facade template, the Settings document is used. If none was found, a new
      // unsaved one is created.
      if( !hasTemplate( "UserPrefFacade", "PersonalClipboard" ) ) {
        if( userClipboard == null ) {
          userClipboard = new ClipboardDocument( createDocument( "Settings", "PersonalClipboard" ) );
        }
      } else {
        // OK, there is a user prefs container for the clipboard
        Document document = create( "UserPrefFacade", "PersonalClipboard" );
        if( userClipboard != null ) {
          document.setValue( "Entries", userClipboard.getEntries() );
          try {
            document.save( true );
            // The old Settings clipboard is shredded only after its entries were saved in the
            // facade document. A failing save leaves it in place.
            BSM.shredder( userClipboard );
          } catch( Exception ex ) {
            BSM.fatal( ex, "Error migrating personal clipboard from settings to user preferences for " + getUserDisplayName( false ) );
          }
        } else {
          try {
            document.reload();
          } catch( DatastoreException e ) {
            BSM.fatal( e, "Error loading personal clipboard for " + getUserDisplayName( false ) );
          }
        }
        userClipboard = new ClipboardDocument( document );
      }
    }
    return userClipboard;
  }

  /**
   * Perform an event action. The action starts with one of these prefixes:
   * actionEvent: (document action listener of the current document),
   * java:{class} (a GeneralAction), document: (load and show a document),
   * idql:{querystring} (run a query and show the result), create: (create and
   * show a new document), bshfile: (beanshell script in the scripts
   * directory), bshclass: (beanshell script class), bsh: (inline beanshell
   * script), pico: (create a pico registered component), callback: (run a
   * callback of the current view), namedidql: and namedquery: (run a named
   * query and show the result), ref: (show a gui5 reference). Anything else is
   * run as a script.
   *
   * @param action
   *          The action
   */
  public void performAction( String action ) throws Exception {
    performAction( action, null );
  }

  /**
   * Splits the action text on newlines. actionEvent: and java: use only their own line, then the
   * loop moves to the next line. A script that does not start with javascript: swallows the rest
   * of the text. Exceptions from bsh:, bshfile:, pico: and script dispatch propagate to the
   * caller, while java: errors are handled and the loop continues.
   */
  public void performAction( String action, Object source ) throws Exception {
    if( action == null || action.trim().length() == 0 ) {
      return;
    }
    int index = 0;

    // Worked example with "actionEvent:save\njava:a.B". The first pass finds the newline at 16,
    // runs "actionEvent:save" and moves index to 0+16+1=17. The second pass sees "java:a.B" with
    // no newline, so index becomes -1 and the loop ends.
    while( index != -1 ) {
      String currentAction = action.substring( index );
      // The newline offset is relative to currentAction and is turned back into a position in the
      // full string at the end of the loop.
      int start = index;
      index = currentAction.indexOf( "\n" );

      // The event goes to the action listener registered for the current document's datastore and
      // type. See performDocumentAction.
      if( currentAction.startsWith( "actionEvent:" ) ) {
        if( index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        }
        logInfo( "Action " + currentAction );
        performDocumentAction( getCurrentDocument(), currentAction );

      } else if( currentAction.startsWith( "java:" ) ) {
        if( index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        }
        try {
          // The five characters of "java:" are dropped and the rest must name a GeneralAction
          // class with a public no-argument constructor. Any error is handled by
          // ExceptionFormatter, and later lines still run.
          Class<?> c = Class.forName( currentAction.substring( 5 ) );

          GeneralAction generalAction = (GeneralAction) c.newInstance();
          generalAction.init( this );
          logInfo( "Action " + currentAction );
          generalAction.perform( source );
        } catch( Exception ex ) {
          ExceptionFormatter.handle( ex );
        }

      } else if( currentAction.startsWith( "document:" ) ) {
        documentDirectAction( currentAction );

      } else if( currentAction.startsWith( "idql:" ) ) {
        idqlAction( currentAction );

      } else if( currentAction.startsWith( "create:" ) ) {
        createDocumentAction( currentAction );

      } else if( currentAction.startsWith( "bshfile:" ) ) {
        // The file path is relative to the scripts directory. Each run gets a fresh BeanShell
        // interpreter with "application" and "source" set. Its namespace is cleared, and
        // ThreadInfo's script marker is ended, even when evaluation throws.
        String file = "scripts/" + StringUtils.after( currentAction, "bshfile:" );
        String script = FileUtils.readFile( Fullname.fullname( file ) ).toString();
        bsh.Interpreter bsh = new bsh.Interpreter();
        bsh.set( "application", this );
        bsh.set( "source", source );
        ThreadInfo.startScript( file );
        try {
          bsh.eval( script );
        } finally {
          ThreadInfo.endScript();
          bsh.getNameSpace().clear();
        }

      } else if( currentAction.startsWith( "bshclass:" ) ) {
        ActionCommand actionCommand = ActionCommand.parse( currentAction );
        actionCommand.execute( this, source );

      } else if( currentAction.startsWith( "bsh:" ) ) {
        String script = StringUtils.after( currentAction, "bsh:" );
        bsh.Interpreter bsh = new bsh.Interpreter();
        bsh.set( "application", this );
        bsh.set( "source", source );
        // Unlike bshfile:, inline BeanShell is not registered with ThreadInfo, and the namespace
        // is cleared only when evaluation succeeds.
        bsh.eval( script );
        bsh.getNameSpace().clear();
        
      } else if( currentAction.startsWith( "pico:" ) ) {
        // Only instantiates the named class through the container so it gets constructed, and
        // started where applicable. The instance is not used further.
        Class<?> componentClass = Class.forName( StringUtils.after( currentAction, "pico:" ).trim() );
        getComponentOfType( componentClass );

      } else if( currentAction.startsWith( "callback:" ) ) {
        // The callback is looked up on the current view, not on the source object.
        Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( currentAction ) );

      } else if( currentAction.startsWith( "namedidql:" ) ) {
        String name = J.after( currentAction, "namedidql:" ).trim();
        DocumentFinder idql = IdqlQueryManager.getInstance( this ).get( name );
        if( idql == null ) {
          showMessage( Phrase.notFound( Loc.system( "Query" ).append( Loc.query( name ) ) ) );
        } else {
          // Query placeholders are filled from the application values (today, thisMonthStart and
          // so on) as strings made by createQueryDefaultInputs.
          idql.replaceDefaultParameters( createQueryDefaultInputs() );
          show( idql.perform( this ) );
        }

      } else if( currentAction.startsWith( "namedquery:" ) ) {
        String name = J.after( currentAction, "namedquery:" ).trim();
        Query query = QueryManager.getInstance( this ).getQuery( getClientId(), name );
        if( query == null ) {
          showMessage( Phrase.notFound( Loc.system( "Query" ).append( Loc.query( name ) ) ) );
        } else {
          show( query.perform( this ) );
        }
        
      } else if( currentAction.startsWith( "ref:" ) ) {
        // Only works when this session is a Gui5Application; otherwise the cast throws
        // ClassCastException.
        String ref = J.after( currentAction, "ref:" ).trim();
        ( (Gui5Application) this ).showRef( new Gui5Ref( ref ) );

      } else {

        // A javascript: action ends at its newline so further lines are dispatched separately. Any
        // other script takes the whole remaining text, and setting index to -1 ends the loop.
        if( currentAction.startsWith( "javascript:" ) && index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        } else {
          index = -1;
        }
        logInfo( "Action\n" + currentAction );
        if( source != null ) {
          performScriptInternal( currentAction, "source", source, null );
        } else {
          performScriptInternal( currentAction, null, null, null );
        }
      }
      if( index != -1 ) {
        index = start + index + 1;
      }
    }
  }

  /**
   * "create:Type" creates in the "Default" datastore, while "create:Store.Type" splits at the dots
   * and takes the first two tokens. For example, "create:Settings.Printer" gives datastore
   * Settings and type Printer. Errors, including an unknown datastore, are shown to the user
   * rather than thrown.
   */
  private void createDocumentAction( String currentAction ) {
    try {
      String datastore = "Default";
      String documentType = StringUtils.after( currentAction, "create:" ).trim();
      if( documentType.indexOf( '.' ) != -1 ) {
        StringTokenizer tokens = new StringTokenizer( documentType, "." );
        datastore = tokens.nextToken();
        documentType = tokens.nextToken();
      }
      Document document = create( datastore, documentType );
      show( document );
    } catch( Exception ex ) {
      show( ex );
    }  
  }

  /**
   * Parses the IDQL text, fills default parameters and runs it. An empty result only shows an info
   * message on the current view. Otherwise the result is sorted, its "Entries" column layout is
   * reloaded, and it is shown with easyOpen so a single hit opens that document directly.
   */
  private void idqlAction( String currentAction ) {
    try {
      String idql = StringUtils.after( currentAction, "idql:" );
      Query query = QueryManager.parse( idql, this, false );
      query.replaceDefaultParameters( createQueryDefaultInputs() );
      CollectionDocument result = perform( query );
      if( result.getDocumentCount() == 0 ) {
        getCurrentView().showInfo( new LocalizedString( "System", "No data found" ) );
      } else {
        result.sort( getDescriptiveSorting() );
        ColumnConfigContainer columnConfigContainer = getComponentOfType( ColumnConfigContainer.class );
        columnConfigContainer.reloadColumnConfiguration( result, "Entries" );
        show( result, true );
      }
    } catch( Exception ex ) {
      show( ex );
    }
  }

  private void documentDirectAction( String currentAction ) {
    try {
      // Everything after the first colon is taken as the link text, so "document:" followed by a
      // link string loads and shows that document.
      DocumentLink documentLink = new DocumentLink( currentAction.substring( currentAction.indexOf( ":" ) + 1 ) );
      Document document = getDocument( documentLink );
      show( document );
    } catch( Exception ex ) {
      show( ex );
    }
  }

  /**
   * Compile an action
   *
   * @param action
   *          A string starting with actionEvent:, java:{class} (a
   *          GeneralAction), bshfile: (beanshell script in the scripts
   *          directory) or bsh: (inline beanshell script). Anything else is
   *          compiled as a script.
   * @return the compiled action
   */
  public CompiledAction compileAction( String action ) throws Exception {
    // Turns an action text into reusable parts, so a caller can execute it repeatedly without
    // parsing or compiling it again. Blank input gives an empty CompiledAction.
    if( action == null || action.trim().length() == 0 ) {
      return new CompiledAction();
    }
    int index = 0;
    CompiledAction<Object> result = new CompiledAction<Object>();

    while( index != -1 ) {
      String currentAction = action.substring( index );
      index = currentAction.indexOf( "\n", index );

      if( currentAction.startsWith( "actionEvent:" ) ) {
        if( index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        }
        // Stored as the raw string; it is resolved against the current document only when the
        // compiled action runs.
        result.add( currentAction );

      } else if( currentAction.startsWith( "java:" ) ) {
        if( index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        }
        try {
          Class c = Class.forName( currentAction.substring( 5 ) );
          // The GeneralAction is created and initialised once here, so every execution of the
          // compiled action reuses the same instance and its state.
          GeneralAction generalAction = (GeneralAction) c.newInstance();
          generalAction.init( this );
          result.add( generalAction );
        } catch( Exception ex ) {
          ExceptionFormatter.handle( ex );
        }

      } else if( currentAction.startsWith( "bshfile:" ) ) {
        // The scripts path is resolved now, so later moves of the scripts directory do not affect
        // an already compiled action.
        CompiledBshScript bsh = new CompiledBshScript( new File( Fullname.fullname( "scripts/" + StringUtils.after( currentAction, "bshfile:" ) ) ) );
        result.add( bsh );

      } else if( currentAction.startsWith( "bsh:" ) ) {
        CompiledBshScript bsh = new CompiledBshScript( StringUtils.after( currentAction, "bsh:" ) );
        result.add( bsh );

      } else {
        if( currentAction.startsWith( "javascript:" ) && index != -1 ) {
          currentAction = currentAction.substring( 0, index );
        } else {
          index = -1;
        }
        CompiledScript compiledScript = null;
        Interpreter interpreter = getInterpreter();
        // "javascript:" is 11 characters. The text after it is passed to loadAndCompile as both
        // arguments, while other scripts are compiled inline with no name.
        if( currentAction.startsWith( "javascript:" ) ) {
          compiledScript = interpreter.loadAndCompile( currentAction.substring( 11 ), currentAction.substring( 11 ) );
        } else {
          compiledScript = interpreter.compile( null, currentAction );
        }
        result.add( compiledScript );
      }
    }
    return result;
  }

  /**
   * Perform a compiled action
   *
   * @param action
   *          The action
   */
  public void performAction( CompiledAction action ) throws Exception {
    performAction( action, null );
  }

  /**
   * Perform a compiled action
   *
   * @param action
   *          The action
   * @param source
   *          The action is performed on this object
   */
  public void performAction( CompiledAction action, Object source ) throws Exception {
    // All work is done by the compiled parts, which receive this session and the source object.
    action.execute( this, source );
  }

  /**
   * Perform a script
   *
   * @return The return value of the script
   */
  public Object performScript( String script ) {
    return performScript( script, (Hashtable) null );
  }

  public Object performScript( String script, Hashtable objects ) {
    return performScriptInternal( script, null, null, objects );
  }

  public Object performScript( String script, String name, Object object ) {
    return performScriptInternal( script, name, object, null );
  }

  /**
   * Starts the interpreter and exports either the single named object (only when both name and
   * object are non-null) or each Hashtable entry. Hashtable keys must be Strings or the cast
   * throws. ScriptingException is handled and leaves the result null, and the interpreter is
   * stopped in every case.
   */
  private Object performScriptInternal( String script, String name, Object object, Hashtable objects ) {
    Object result = null;
    getInterpreter().start();
    if( name != null && object != null ) {
      getInterpreter().exportObject( name, object );
    }
    if( objects != null ) {
      Enumeration i = objects.keys();
      while( i.hasMoreElements() ) {
        String currentName = (String) i.nextElement();
        Object currentObject = objects.get( currentName );
        getInterpreter().exportObject( currentName, currentObject );
      }
    }
    try {
      if( script.startsWith( "javascript:" ) ) {
        // Eleven characters are removed for "javascript:". Other scripts run under the name
        // "GeneralAction".
        result = getInterpreter().loadAndRun( script.substring( 11 ), script.substring( 11 ) );
      } else {
        result = getInterpreter().run( "GeneralAction", script, null );
      }
    } catch( ScriptingException ex ) {
      ExceptionFormatter.handle( ex );
    } finally {
      getInterpreter().stop();
    }
    return result;
  }

  /**
   * Execute an action for the current (pot. tabbed) view.
   *
   * @param action
   *          The action (java:, actionEvent:, bshfile: ...)
   */
  public void performViewAction( String action ) throws Exception {
    performViewAction( getCurrentView(), action );
  }

  /**
   * Runs a view-scoped action; the view is handed to whatever runs. Empty or null actions are
   * ignored. The prefixes mostly match performAction, but this handles a single action with no
   * newline splitting and adds velocitylink: for gui5.
   */
  public void performViewAction( View view, String action ) throws Exception {
    if( action == null || action.length() <= 0 ) {
      return;
    }
    // Renders the named Velocity template with htmlUtils, view and document. It then records
    // "template|href" in the current gui5 transaction, for the client side to open.
    if( gui5() && action.startsWith( "velocitylink:" ) ) {
      String tplName = action.substring( action.indexOf( ":" ) + 1 );
      TemplateManager templateManager = TemplateManager.getInstance( this );
      Template template = templateManager.get( tplName, GuiLevel.FIVE );

      Map<Object, Object> data = new HashMap<>();
      data.put( "htmlUtils", new HtmlUtils() );
      data.put( "view", view );
      data.put( "document", view.getDocument() );

      Writer writer = new StringWriter();
      template.merge( new VelocityContext( data ), writer );
      // All whitespace is removed, then the greedy pattern keeps the last href value. For example,
      // '<a href="x.html">Go</a>' becomes 'x.html'. Text with no href is kept whole, minus its
      // whitespace.
      String href = writer.toString().replaceAll( "\\s", "" ).replaceAll( ".*href=\"([^\"]+)\".*", "$1" );

      ( (Gui5Application) this ).getCurrentTransaction().getHrefs().add( tplName + "|" + href );

    } else if( action.startsWith( "java:" ) ) {
      // The class is first tried as a ViewAction. A ClassCastException marks it as a GeneralAction
      // instead, which is then instantiated again and given the view as source.
      // ClassNotFoundException and instantiation errors are not caught here and reach the caller.
      Class c = null;
      boolean isViewAction = true;
      ViewAction viewAction = null;
      try {
        c = Class.forName( action.substring( 5 ) );
        viewAction = (ViewAction) c.newInstance();
      } catch( ClassCastException ex ) {
        // Only the cast failure is caught, so viewAction stays null and the GeneralAction branch
        // below runs.
        isViewAction = false;
      }
      if( isViewAction ) {
        try {
          viewAction.init( view );
          logInfo( "ViewAction " + action );
          viewAction.perform();
        } catch( Exception ex ) {
          log( ex );
        }
      } else {
        try {
          GeneralAction generalAction = (GeneralAction) c.newInstance();
          generalAction.init( this );
          logInfo( "GeneralAction " + action );
          generalAction.perform( view );
        } catch( Exception ex ) {
          log( ex );
        }
      }
    } else if( action.startsWith( "actionEvent:" ) ) {
      // Fires only when the view has an action listener. The parameter is everything after the
      // first colon, and the event uses the view as source with id 0.
      if( view.getActionListener() != null ) {
        String parameter = action.substring( action.indexOf( ":" ) + 1 );
        ActionEvent actionEvent = new ActionEvent( view, 0, parameter );
        logInfo( "ViewAction " + action + " " + view );
        view.getActionListener().actionPerformed( actionEvent );
      }
    } else if( action.startsWith( "bshfile:" ) ) {
      // Unlike performAction, the file is run as a BeanShell class with the view's context
      // parameters, not evaluated as plain script text.
      String script = StringUtils.after( action, "bshfile:" );
      ContextParameters parameters = new ContextParameters( view );
      String fileName = Fullname.fullname( "scripts/" + script );
      BshUtils.runAsClass( new File( fileName ), parameters );
    } else if( action.startsWith( "bshclass:" ) ) {
      ActionCommand actionCommand = ActionCommand.parse( action );
      actionCommand.execute( this, view );
    } else if( action.startsWith( "bsh:" ) ) { 
      String script = StringUtils.after( action, "bsh:" );
      bsh.Interpreter bsh = new bsh.Interpreter();
      bsh.set( "application", this );
      bsh.set( "view", view );
      ThreadInfo.startScript( script );
      try {
        bsh.eval( script );
      } finally {
        ThreadInfo.endScript();
        bsh.getNameSpace().clear();
      }
      
    } else if( action.startsWith( "pico:" ) ) {
      // Goes through getComponentOfName, so short names are mapped by PicoRepositories before the
      // class is loaded.
      getComponentOfName( StringUtils.after( action, "pico:" ) );
    } else if( action.startsWith( "document:" ) ) {
      documentDirectAction( action );
    } else if( action.startsWith( "idql:" ) ) {
      idqlAction( action );
    } else if( action.startsWith( "create:" ) ) {
      createDocumentAction( action );
    } else if( action.startsWith( "callback:" ) ) {
      Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( action ) );
    } else {
      // Scripts see "view" and "interpreter", and the view's name serves as the script name. The
      // interpreter is stopped even when running fails.
      getInterpreter().start();
      getInterpreter().exportObject( "view", view );
      getInterpreter().exportObject( "interpreter", getInterpreter() );
      try {
        logInfo( "ViewAction\n" + action );
        if( action.startsWith( "javascript:" ) ) {
          getInterpreter().loadAndRun( view.getName(), action.substring( 11 ) );
        } else {
          getInterpreter().run( view.getName(), action, null );
        }
      } catch( ScriptingException ex ) {
        ExceptionFormatter.handle( ex );
      } finally {
        getInterpreter().stop();
      }
    }
  }

  /**
   * Perform a document event action
   *
   * @param action
   *          The action (java:, actionEvent:, bsh...)
   */
  public void performDocumentAction( Document document, String action ) throws Exception {
    // Nothing runs when the document's datastore has actions switched off. copyToDatastore relies
    // on this while saving copies. Documents without a datastore still run their actions.
    if( document.getDatastore() != null && !document.getDatastore().actionsActivated() ) {
      return;
    }
    if( action == null || action.length() <= 0 ) {
      return;
    }
    if( action.startsWith( "java:" ) ) {
      try {
        Class c = Class.forName( action.substring( 5 ) );
        DocumentAction documentAction = (DocumentAction) c.newInstance();
        documentAction.init( document );
        logInfo( "DocumentAction (" + document.getType() + " - " + document + ") " + action );
        documentAction.perform();
      } catch( Exception ex ) {
        ExceptionFormatter.handle( ex );
      }
    } else if( action.startsWith( "actionEvent:" ) ) {
      // We have a document actionListener
      String datastoreName = document.getDatastoreName();
      // A null datastore maps to "", the same key registerDocumentActionListener uses, so virtual
      // documents find listeners registered without a datastore.
      if( datastoreName == null ) {
        datastoreName = "";
      }
      String documentType = document.getType();
      SimpleCompoundKey cacheKey = new SimpleCompoundKey( datastoreName, documentType );
      // The listener is looked up once per datastore and type, then reused for every later event
      // on documents of that type in this session.
      ExtendedActionListener actionListener = documentActionListeners.get( cacheKey );
      if( actionListener == null ) {
        Class<ExtendedActionListener> c = null;
        // The listener class must have a public no-argument constructor. Instantiation errors are
        // not caught and reach the caller.
        c = getActionListenerManager().getDocumentActionListener( document );
        if( c != null ) {
          actionListener = c.newInstance();
        }
        // if actionListener == null: we have a missing class
        // or we know that no class will be there
        documentActionListeners.put( cacheKey, actionListener );
      }
      if( actionListener != null ) {
        // Activation is checked again on the datastore found by name. A document with no known
        // datastore counts as virtual and its listener still runs.
        Datastore datastore = getDatastore( datastoreName );
        // don't worry about Datastore == null - this will be a
        // virtual document
        if( datastore == null || datastore.actionsActivated() ) {
          String parameter = action.substring( action.indexOf( ":" ) + 1 );
          ActionEvent actionEvent = new ActionEvent( document, 0, parameter );
          // The log line is built only at INFO or higher, which spares the string work at lower
          // levels.
          if( debug >= INFO ) {
            log( "DocumentAction (" + document.getType() + " - " + document + ") " + action );
          }
          actionListener.actionPerformed( actionEvent );
        }
      }
      // Now 'bshfile:', 'bshclass:', 'bsh:' and 'callback:'
    } else if( action.startsWith( "bshfile:" ) ) {
      // Same as in performAction, except the script sees "document" instead of "source".
      String file = "scripts/" + StringUtils.after( action, "bshfile:" );
      String script = FileUtils.readFile( Fullname.fullname( file ) ).toString();
      bsh.Interpreter bsh = new bsh.Interpreter();
      bsh.set( "application", this );
      bsh.set( "document", document );
      ThreadInfo.startScript( file );
      try {
        bsh.eval( script );
      } finally {
        ThreadInfo.endScript();
        bsh.getNameSpace().clear();
      }
    } else if( action.startsWith( "bshclass:" ) ) {
      ActionCommand actionCommand = ActionCommand.parse( action );
      actionCommand.execute( this, document );
    } else if( action.startsWith( "bsh:" ) ) {
      String script = StringUtils.after( action, "bsh:" );
      bsh.Interpreter bsh = new bsh.Interpreter();
      bsh.set( "application", this );
      bsh.set( "document", document );
      bsh.eval( script );
      bsh.getNameSpace().clear();
    } else if( action.startsWith( "callback:" ) ) {
      Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( action ) );
    } else {
      // Else: use javascript interpreter
      Interpreter interpreter = getInterpreter();
      if( interpreter != null ) {
        interpreter.start();
        interpreter.exportObject( "document", document );
        interpreter.exportObject( "application", this );
        interpreter.exportObject( "interpreter", interpreter );
        try {
          if( debug >= INFO ) {
            log( "DocumentAction (" + document.getType() + " - " + document + ") " + action );
          }
          if( action.startsWith( "javascript:" ) ) {
            interpreter.loadAndRun( document.getType(), action.substring( 11 ) );
          } else {
            interpreter.run( document.getType(), action, null );
          }
        } catch( ScriptingException ex ) {
          ExceptionFormatter.handle( ex );
        }
        interpreter.stop();
      }
    }
  }

  // ----- createDocument-Funktionen -------------------------------------------
  /**
   * Copy a document to another datastore
   *
   * @param document
   *          The source document
   * @param datastore
   *          The destination datastore
   * @return The result of saving the copy in the new datastore
   */
  public boolean copyToDatastore( Document document, Datastore datastore ) throws DatastoreException, ApplicationException {
    // Without a template, the copy is a full clone. With one, a quiet new document of that
    // template receives every field value the source has under the same name, plus its access
    // rights, with notifications off during the copy. The copy is then moved to the target
    // datastore and marked NEW so saving inserts it.
    Document newDocument = null;
    DocumentTemplate template = document.getTemplate();
    if( template == null ) {
      newDocument = new Document( this );
      newDocument.cloneFrom( document, true, false, false );
    } else {
      newDocument = template.createQuietly( this, document.getDatastore() );
      newDocument.setNotifyOn( false );

      // Only fields of the template take part. Source values under names the template lacks are
      // dropped, and template fields missing in the source keep their defaults.
      for( int i = 0; i < newDocument.size(); i++ ) {
        String fieldName = newDocument.getName( i );
        if( document.hasValue( fieldName ) ) {
          newDocument.setValue( i, document.getValue( fieldName ) );
        }
      }
      IndividualAccessRights accessRights = document.getAccessRights();
      newDocument.setAccessRights( accessRights );
      newDocument.setNotifyOn( true );
    }
    // The second argument is passed as true when the copy is moved to the target datastore.
    newDocument.setDatastore( datastore, true );
    // Marking the copy NEW makes the save below insert it, even when the source had been loaded
    // from storage.
    newDocument.setState( Document.NEW );
    
    // Actions are switched off on the target datastore while the copy is saved and the previous
    // flag is restored afterwards, also if save throws.
    boolean actionsActivated = datastore.actionsActivated();
    datastore.activateActions( false );
    boolean result;
    try {
      result = newDocument.save( true );
    } finally {
      datastore.activateActions( actionsActivated );
    }
    
    return result;
  }

  /**
   * Create a document of a specific type
   *
   * @param documentType
   *          The type
   * @return A document
   */
  public Document create( String documentType ) {
    return createDocument( documentType );
  }

  /**
   * Create a document of a specific type and datastore
   *
   * @param datastoreName The datastore
   * @param documentType The type
   * @return A document
   */
  public Document create( String datastoreName, String documentType ) {
    Datastore datastore = getDatastore(  datastoreName );
    if( datastore == null ) {
      throw new BsmRuntimeException( Phrase.notFound( Loc.name( "Datastore" ).append( datastoreName ) ) );
    }
    return createDocument(  datastore, documentType );
  }

  /**
   * Create a document of a specific type and datastore
   *
   * @param datastore The datastore
   * @param documentType The type
   * @return A document
   */
  public Document create( Datastore datastore, String documentType ) {
    return createDocument( datastore, documentType );
  }

  public Document createDocument( String datastoreName, String documentType ) {
    // A null name means the current datastore. An unknown name yields null here, and
    // createDocument then returns an untyped Document instead of failing.
    return createDocument( datastoreName == null ? getCurrentDatastore() : getDatastore( datastoreName ), documentType );
  }

  public Document createDocument( String documentType ) {
    return createDocument( getCurrentDatastore(), documentType );
  }

  /**
   * The template is looked up under the datastore's name. With no datastore or no template, a bare
   * Document without fields or type is returned. At DEBUG level the new document's structure is
   * logged.
   */
  public Document createDocument( Datastore datastore, String documentType ) {
    Document document = null;
    DocumentTemplate template = null;
    if( datastore != null ) {
      template = Templates.getTemplate( this, datastore.getName(), documentType );
    }
    if( template == null ) {
      document = new Document( this );
    } else {
      document = template.createNew( this, datastore );
    }
    if( debug >= DEBUG ) {
      logDebug( "createDocument( \"" + documentType + "\" );\n" + document.debug( 0 ) );
    }
    return document;
  }

  public AccessManager getAccessManager() {
    return Server.getServer().getAccessManager();
  }

  /**
   * Save some data in an intern storehouse.
   *
   * @param name
   *          A data access key (e.g. name of view component)
   * @param dataObject
   *          The object that should be stored
   */
  public void putData( Object name, Object dataObject ) {
    data.put( name, dataObject );
  }

  /**
   * Access to the objects which were saved previously, see putData
   *
   * @return The data object under the given key
   */
  public Object getData( Object name ) {
    // A null map yields null rather than an exception.
    return data == null ? null : data.get( name );
  }

  /**
   * Delete data object
   */
  public void removeData( Object name ) {
    data.remove( name );
  }

  /**
   * Runs administrator console commands. Commands compared through the upper-case copy COMMAND are
   * case-insensitive prefixes. Those compared through the original text (hash, autostart, get,
   * set, browser, debug, crypt, regex, translate, variables) are case-sensitive. Unmatched input
   * shows the usage table.
   */
  public void performAdminCommand( String command ) {
    if( command == null ) {
      return;
    }
    // Prefix matching makes the branch order matter. For example, "STATUS" and "STAT" both hit the
    // STAT branch, and "DATASTORES" hits DATA.
    String COMMAND = command.trim().toUpperCase();
    // A ViewManager gets created when needed
    ViewManager viewManager = getViewManager();

    if( COMMAND.equals( "?" ) || command.equals( "HELP" ) ) {
      usage();
    } else if( COMMAND.startsWith( "SCR" ) ) {
      getInterpreter().runWindow();

    } else if( COMMAND.startsWith( "###" ) ) {
      // only allowed when running from the build directory
      if( new File( "." ).getAbsolutePath().toString().replace( '\\', '/' ).endsWith( "/dist/." ) ) {
        // halt ends the JVM at once without running shutdown hooks. It affects every session on
        // this server.
        Runtime.getRuntime().halt( 0 );
      } else {
        showMessage( "Development feature, not supported in shipped versions." );
      }

    } else if( COMMAND.startsWith( "DATA" ) || COMMAND.startsWith( "DS" ) ) {
      // Text after the first space, trimmed, names the datastore to switch to. For example, "ds
      // Settings" switches to Settings, while "ds" alone or an unknown name opens the datastore
      // view.
      if( command.indexOf( " " ) != -1 && getDatastore( command.substring( command.indexOf( " " ) ).trim() ) != null ) {
        setCurrentDatastore( getDatastore( command.substring( command.indexOf( " " ) ).trim() ) );
      } else {
        showView( new DatastoresView( this ) );
      }
      
    } else if( COMMAND.startsWith( "PS" ) ) {
      String name = null;
      if( command.indexOf( " " ) != -1 ) {
        name = command.substring( command.indexOf( " " ) ).trim();
      } 
      // Without a name, ps receives null. The process list is wrapped in pre tags to keep its
      // columns.
      showMessage( "<pre>" + OsUtils.ps( name ) + "</pre>" );

    } else if( COMMAND.startsWith( "MACRO" ) ) {
      show( new MacroView( this ) );

    } else if( COMMAND.startsWith( "STAT" ) ) {
      // Called only for its side effect; the return value is discarded.
      BsmVersion.getBsmJarTimestamp();

      View statusView = viewManager.createView( new Gui5Ref( "Stat" ) );
      statusView.createViewComponent( ComponentTypes.HTML, "Text", 0, 0, 1, 1 );
      String text = "<p>System-Status:</p><table border=\"1\">";
      int index = 1;
      // A TreeMap sorts the JVM properties by name, so the status table lists them alphabetically,
      // numbered from 1.
      TreeMap<Object, Object> properties = new TreeMap<Object, Object>( System.getProperties() );
      for( Iterator i = properties.keySet().iterator(); i.hasNext(); ) {
        String name = (String) i.next();
        text = text + "    <tr><td>" + index + "</td><td>" + name + "</td>" + "<td>" + properties.get( name ) + "</td></tr>";
        index++;
      }
      text = text + "</table>";
      ( (HtmlComponent) statusView.get( "Text" ) ).setRawHTML( text );
      showView( statusView );
    } else if( COMMAND.equals( "TRACEON" ) ) {
      TracingUtils.traceOn( this );
    } else if( COMMAND.equals( "TRACEONSTACK" ) ) {
      TracingUtils.traceOnStack( this );
    } else if( COMMAND.equals( "TRACEOFF" ) ) {
      TracingUtils.traceOff( this );
    } else if( COMMAND.equals( "TRACEANALYZE" ) ) {
      TracingUtils.traceAnalyze( this );    
    } else if( COMMAND.startsWith( "SHOW VIEW " ) || COMMAND.startsWith( "VIEW " ) ) {
      // The offset is found in the upper-case copy and applied to the original text, so the view
      // name keeps its case. For example, "show view Orders" opens "Orders".
      String viewName = command.substring( COMMAND.indexOf( "VIEW " ) + 5 ).trim();
      try {
        try {
          showView( viewName );
        } catch( ApplicationException ex ) {
          ExceptionFormatter.handle( ex );
        }
      } catch( Exception ex ) {
        log( "Error showing view '" + viewName + "'" );
        ExceptionFormatter.handle( ex );
      }

    } else if( command.startsWith( "hash " ) ) {
      String original = command.substring( 5 );
      // Shows the MD5 hash that PasswordManager produces for everything after "hash ".
      String hash = PasswordManager.md5( original );
      View view = viewManager.createView( new Gui5Ref( "Hash" ) );
      view.createViewComponent( ComponentTypes.HTML, "Text", 0, 0, 1, 1 );
      String text = "<table border=\"1\"><tr><td>" + hash + "</td></tr></table>";
      ( (HtmlComponent) view.get( "Text" ) ).setRawHTML( text );
      showView( view );

    } else if( command.equals( "autostart" ) ) {
      try {
        show( getAutoStarts( true ) );
      } catch( ApplicationException ex ) {
        show( ex );
      }

    } else if( command.startsWith( "get " ) ) {
      // "get " is 4 characters, so a bare "get " without a name shows the usage table instead.
      if( command.length() <= 4 ) {
        usage();
      } else {
        String name = command.substring( 4 );
        if( StringUtils.isEmpty( name ) ) {
          usage();
        } else {
          String value = System.getProperty( name );
          if( value == null ) {
            showMessage( name + " is not set" );
          } else {
            showMessage( name + "=" + value );
          }
        }
      }

    } else if( command.startsWith( "set " ) ) {
      if( command.length() <= 4 ) {
        usage();
      } else {
        String line = command.substring( 4 );
        // Splits on "=" and uses only the first two tokens. For example, "set a=b" sets a to b,
        // "set a=b=c" also sets a to b, and "set a" shows usage.
        StringTokenizer tokens = new StringTokenizer( line, "=" );
        if( tokens.hasMoreElements() ) {
          String name = tokens.nextToken();
          if( tokens.hasMoreElements() ) {
            String value = tokens.nextToken();
            System.setProperty( name, value );
            showMessage( name + "=" + value );
          } else {
            usage();
          }
        } else {
          usage();
        }
      }

    } else if( command.startsWith( "browser" ) ) {
      // Only works in a ServletApplication session; elsewhere the cast throws ClassCastException.
      showMessage( ( (ServletApplication) this ).getBrowserInfo().toString() );
    } else if( command.equals( "debug" ) ) {
      Debug.help( this );
    } else if( command.startsWith( "crypt " ) ) {
      // Everything after "crypt " is encrypted with the container's master key and shown. An
      // EncryptionException is shown as an error.
      MasterKey masterKey = getComponentOfType( MasterKey.class ); 
      String plain = command.substring( 6 );
      try {
        showMessage( masterKey.encrypt( plain ) );
      } catch( EncryptionException ex ) {
        show( ex );
      }
    } else if( command.startsWith( "regex" ) ) {
      show( new RegexTestView( this ) );

    } else if( command.startsWith( "translate " ) || command.startsWith( "retranslate " ) ) {
      String word = command.substring( command.indexOf( ' ' ) + 1 );
      // translate looks up captions of an internal name, and retranslate looks up internal names
      // of a caption, both in the session language.
      Map translations = command.startsWith( "translate " ) ? getCaptions().translate( getLanguage(), word ) : getCaptions().retranslate( getLanguage(), word );
      if( translations == null || translations.size() == 0 ) {
        showMessage( new LocalizedString( "System", "No translation found" ) );
      } else {
        MemoryLog log = new MemoryLog( this, new LocalizedString( "System", "All translations" ) );
        for( Iterator i = translations.entrySet().iterator(); i.hasNext(); ) {
          Map.Entry entry = (Map.Entry) i.next();
          log.log( LogLevel.INFO, new LocalizedString( null, entry.getKey() + " " + entry.getValue() ) );
        }
        show( new SimpleLogView( this, log, true ) );
      }

    } else if( command.startsWith( "variables" ) ) {
      StringList list = new StringList( "\n" );
      // Lists each application value as "$name = value". These are the same variables
      // createQueryDefaultInputs offers to queries.
      for( Iterator<Map.Entry<String, Value>> i = getApplicationValues().entrySet().iterator(); i.hasNext(); ) {
        Map.Entry<String, Value> entry = i.next();
        list.add( "$" + entry.getKey() + " = " + entry.getValue() );
      }
      showMessage( list.toString() );

    } else if( COMMAND.startsWith( "CAPTIONS" ) ) {
      try {
        // Delegates to a BeanShell class action, so the dialog is whatever that script class
        // builds.
        performAction( "bshclass:Action_CaptionsManagerDialog.java" );
      } catch( Exception ex ) {
        show( ex );
      }
    } else {
      usage();
    }
  }

  /**
   * Returns the autostart collection of the current user, optionally creating
   * it if it does not exist yet
   */
  protected Document getAutoStarts( boolean create ) {
    // The autostart collection lives in the Default datastore under the name "AutoStart_" plus the
    // user id. It is loaded without access control. If it is missing and create is true, a new one
    // is created and saved. A failed save is shown, and the unsaved document is still returned.
    String userKey = "AutoStart_" + getUserId();
    DocumentLink link = new DocumentLink( "Default", "Collection", new Value( userKey ) );
    Document autoStarts = null;
    try {
      autoStarts = load( link );
    } catch( DataNotFoundException ex ) {
      // ignore
    }
    if( autoStarts == null ) {
      if( !create ) {
        return null;
      }
      autoStarts = create( "Default", "Collection" );
      autoStarts.setValue( "Name", userKey );
      autoStarts.setValue( "Description", "Autostart " + getUserDisplayName( false ) );
      try {
        autoStarts.save( true );
      } catch( Exception ex ) {
        show( ex );
      }
    }

    return autoStarts;
  }

  /**
   * Builds a fixed HTML table of the console commands and shows it in a view named by the "Usage"
   * reference.
   */
  private void usage() {
    View helpView = getViewManager().createView( new Gui5Ref( "Usage" ) );
    helpView.createViewComponent( ComponentTypes.HTML, "Text", 0, 0, 1, 1 );
    ( (HtmlComponent) helpView.get( "Text" ) ).setRawHTML(
        "<p>Administrator-Kommandos:</p>" + "<table border=\"1\">" + "    <tr>" + "        <td>? oder 'help'</td>"
            + "        <td>diese Hilfe anzeigen</td>" + "    </tr>" + "    <tr>" + "        <td>'script' oder 'scr'</td>"
            + "        <td>Script-Interpreter aufrufen</td>" + "    </tr>" + "    <tr>" + "        <td>'datastores' oder 'ds'</td>"
            + "        <td>Datastore-Manager aufrufen</td>" + "    </tr>" + "    <tr>" + "        <td>ds DATASTORE-NAME</td>"
            + "        <td>Datastore wechseln</td>" + "    </tr>" + "    <tr>" + "        <td>'status' oder 'stat'</td>"
            + "        <td>Systemstatus anzeigen</td>" + "    </tr>" + "    <tr>" + "        <td>'show view NAME' oder 'view NAME'</td>"
            + "        <td>View NAME anzeigen</td>" + "    </tr>" + "    <tr>" + "        <td>hash STRING</td>"
            + "        <td>MD5 Hashcode von STRING erzeugen</td>" + "    </tr>" + "    <tr>" + "        <td>crypt STRING</td>"
            + "        <td>Encrypt plain text using master key</td>" + "    </tr>" + "    <tr>" + "        <td>browser</td>"
            + "        <td>Browser information</td>" + "    </tr>" + "    <tr>" + "        <td>get NAME</td>"
            + "        <td>Show value of system property NAME</td>" + "    </tr>" + "    <tr>" + "        <td>debug</td>"
            + "        <td>Show script with some debuging facilities</td>" + "    </tr>" + "    <tr>" + "        <td>set NAME=VALUE</td>"
            + "        <td>Set value of system property NAME to VALUE</td>" + "    </tr>" + "    <tr>"
            + "        <td>translate INTERNER_NAME</td>"
            + "        <td>alle &Uuml;bersetzungen und Kategorien von INTERNER_NAME anzeigen</td>" + "    </tr>" + "    <tr>"
            + "        <td>regex</td>" + "        <td>Test regular expressions</td>" + "    </tr>" + "    <tr>"
            + "        <td>retranslate LOKALISIERTER_NAME</td>"
            + "        <td>alle R&uuml;ck&uuml;bersetzungen und Kategorien von LOKALISIERTER_NAME anzeigen</td>" + "    </tr>" + "    <tr>"
            + "        <td>variables</td>" + "        <td>show all replacement variables for queries and report formulas</td>" + "    </tr>" + "    <tr>"
            + "        <td>ps</td>" + "        <td>show running os processes</td>" + "    </tr>" + "    <tr>"
            + "        <td>ps NAME</td>" + "        <td>show running os processes containing NAME</td>" + "    </tr>" + "    <tr>"
            + "        <td>captions</td>" + "        <td>show captions manager</td>" + "    </tr>" + "    <tr>"
            + "        <td>traceon</td>" + "        <td>Start tracing</td>" + "    </tr>" + "    <tr>"
            + "        <td>traceonStack</td>" + "        <td>Start tracing and create stack traces (=> slower)</td>" + "    </tr>" + "    <tr>"
            + "        <td>traceoff</td>" + "        <td>Stop tracing and download or analyze the trace results</td>" + "    </tr>" + "    <tr>"
            + "        <td>traceanalyze</td>" + "        <td>Analze a previously downloaded *.bsmtrace file</td>" + "    </tr>" + "</table>" );
    showView( helpView );
  }

  /**
   * Set the log level from a string; only its first token is used
   */
  public void setDebug( String debugString ) {
    // Only the first whitespace-separated token counts, so "3 - DEBUG" (one of the LogLevel
    // collection entries) gives 3. Null or blank input sets ERROR.
    int debug = ERROR;
    if( debugString != null && debugString.trim().length() > 0 ) {
      debugString = new StringTokenizer( debugString ).nextToken();
      debug = Value.toInt( debugString );
    }
    setDebug( debug );
  }

  /**
   * Set the log level
   *
   * @param debug
   *          A value between OFF (-2) and ALL (4), any other value is
   *          treated as ALL
   */
  public void setDebug( int debug ) {
    // Also moves the "bsm" log4j logger to the matching level, so library logging follows the
    // session setting.
    this.debug = debug;
    BSM.getLogger().setLevel( "bsm", debug2level( debug ) );
  }

  /**
   * Values outside -2..4, for example 7, map to Level.ALL.
   */
  public static Level debug2level( int debug ) {
    switch( debug ) {
      case OFF:
        return Level.OFF;
      case FATAL:
        return Level.FATAL;
      case ERROR:
        return Level.ERROR;
      case WARN:
        return Level.WARN;
      case INFO:
        return Level.INFO;
      case DEBUG:
        return Level.DEBUG;
      case ALL:
        return Level.ALL;
    }
    return Level.ALL;
  }

  /**
   * Reverse of debug2level for log4j integer levels. Unknown values map to ALL.
   */
  public int level2debug( int level ) {
    if( level == Level.OFF.toInt() ) {
      return OFF;
    } else if( level == Level.FATAL.toInt() ) {
      return FATAL;
    } else if( level == Level.ERROR.toInt() ) {
      return ERROR;
    } else if( level == Level.WARN.toInt() ) {
      return WARN;
    } else if( level == Level.INFO.toInt() ) {
      return INFO;
    } else if( level == Level.DEBUG.toInt() ) {
      return DEBUG;
    } else if( level == Level.ALL.toInt() ) {
      return ALL;
    }
    return ALL;
  }

  /**
   * Return the log level
   *
   * @return See Application.setDebug
   */

  public int debug() {
    return debug;
  }

  /**
   * Cleanup: clears the document action listeners, finishes the current
   * transaction and ends the session trace.
   */
  public void cleanup() {
    // Clears the listener cache so a later session start instantiates fresh listeners. It finishes
    // any running transaction without releasing the transaction semaphore, then ends the session
    // trace.
    logInfo( "Cleaning up ApplicationCore" );
    if( documentActionListeners != null ) {
      documentActionListeners.clear();
    }
    if( transaction != null ) {
      transaction.markFinished();
    }
    transaction = null;
    logInfo( "Done ... Cleaning up Application" );
    if( sessionTrace != null ) {
      Tracing.endSession( sessionTrace, System.currentTimeMillis() );
      sessionTrace = null;
    }
  }

  /**
   * Switch access control on or off.
   *
   * @param accessControl
   *          A flag, if true access control is on
   */
  public void setAccessControl( boolean accessControl ) {
    this.accessControl = accessControl;
  }

  /**
   * Return the access control mode. See setAccessControl.
   *
   * @return see setAccessControl
   */
  public boolean accessControl() {
    return accessControl;
  }
  
  /**
   * Check a transaction, may be null
   */
  public Transaction checkTransaction() {
    return transaction;
  }

  /**
   * Return the current transaction.
   */
  public Transaction currentTransaction() {
    // Creates a transaction on demand when none runs, without touching the semaphore or the
    // transaction event hooks. The name is the session name with spaces replaced by underscores,
    // with a "BackgroundSession_" prefix for non-GUI sessions.
    if( transaction == null ) {
      if( hasGui() ) {
        transaction = new Transaction( toString().replace( ' ', '_' ), sessionTrace, System.currentTimeMillis() );
      } else {
        // In this class, hasGui returns false, so this is the branch taken here.
        transaction = new Transaction( "BackgroundSession_" + toString().replace( ' ', '_' ), sessionTrace, System.currentTimeMillis() );
      }
    }
    return transaction;
  }

  /**
   * Start a transaction. This method should only be called by the
   * framework
   */
  public void startTransaction() {
    startTransaction( toString() );
  }

  /**
   * ThreadInfo records the start before the semaphore is tried, so a busy failure still leaves
   * that record. A leftover transaction is marked finished and then replaced. Event hooks fire
   * only once the server has started. With profiling on, each transaction gets its own
   * LiveProfiler.
   */
  public void startTransaction( String transactionName ) {
    long timestamp = System.currentTimeMillis();
    ThreadInfo.startTransaction( this, transactionName, timestamp );
    // The default "1" turns serialization on; setting the property to anything not starting with
    // "1" lets transactions of one session overlap.
    if( System.getProperty( "bsm.transaction.semaphore", "1" ).startsWith( "1" ) ) {
      try {
        // The timeout is 3 * 60 = 180 seconds. After that the caller gets a localized "Session is
        // busy" RuntimeException.
        if( !transactionSemaphore.tryAcquire( 1, 3 * 60, TimeUnit.SECONDS ) ) {
          throw new RuntimeException( getCaption( "System", "Session is busy, please try again." ) );
        }
      } catch( Throwable ex ) {
        // The busy RuntimeException passes through unchanged. An InterruptedException from
        // tryAcquire is wrapped with the same busy message.
        if( ex instanceof RuntimeException ) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException( getCaption( "System", "Session is busy, please try again." ), ex );
        }
      }
    }
    // A transaction left over from currentTransaction or an unfinished request is closed before
    // the new one replaces it.
    if( transaction != null ) {
      transaction.markFinished();
    }
    // Before the server has started, the transaction event manager is not consulted at all.
    if( Server.hasStarted() ) {
      getTransactionEventManager().beforeStart( this );
    }
    transaction = new Transaction( transactionName, sessionTrace, timestamp );
    if( Server.hasStarted() ) {
      getTransactionEventManager().afterStart( this, transaction );
    }
    // The detail flag comes from the bsm.develop.profiling.detail property, read once per session.
    if( transactionProfiling ) {
      liveProfiler = new LiveProfiler( timestamp );
      liveProfiler.setDetailMode( transactionProfilingDetail );
    }
  }

  private TransactionEventManager getTransactionEventManager() {
    if( transactionEventManager == null ) {
      transactionEventManager = TransactionEventManager.getInstance( this );
    }
    return transactionEventManager;
  }

  /**
   * Stop a transaction. This method should only be called by the framework.
   */
  public void endTransaction() {
    // Each successful startTransaction needs exactly one endTransaction, because this releases one
    // semaphore permit unconditionally. The event hooks bracket the teardown, and ThreadInfo
    // records the end last.
    long timestamp = System.currentTimeMillis();
    Transaction transaction = this.transaction;
    // Logged whenever debug is above ERROR. For example, 90000 ms is logged as "90000 ms = 90.0 s
    // = 1.5 min".
    if( debug > ERROR && transaction != null ) {
      long ttime = timestamp - transaction.getTimestamp();
      log( WARN, "Transaction time: " + ttime + " ms = " + Value.round( ttime / 1000., 2 ) + " s = " + Value.round( ttime / 60000., 2 ) + " min ("
          + transaction.getName() + ")" );
    }
    // Called even when no transaction is running, in which case it receives null.
    getTransactionEventManager().beforeEnd( this, transaction );
    if( transaction != null ) {
      if( liveProfiler != null ) {
        liveProfiler.stopAll( timestamp );
        // Only transactions whose profiler start/stop time exceeds 100 are written to the profiler
        // log. Shorter ones are discarded with the profiler.
        if( liveProfiler.getStartStopTime() > 100 ) {
          BsmLogger.profiler.fatal( getProfilerStatus( transaction.getName() + " in session: " + this, true, false ) );
        }
        liveProfiler = null;
      }
      transaction.markFinished();
    }
    this.transaction = null;
    getTransactionEventManager().afterEnd( this );
    // Released only after the transaction is cleared and the end hooks ran, so a waiting thread
    // never sees the old transaction.
    transactionSemaphore.release( 1 );
    ThreadInfo.endTransaction( timestamp );
  }

  public void performAction( Action action ) throws Exception {
    action.perform( this );
  }

  public void performAction( Action action, Object context ) throws Exception {
    action.perform( this, context );
  }

  // ----- View-handling -------------------------------------------------------
  public abstract Document getCurrentDocument();

  /**
   * Return a list of open documents
   *
   * @return A list of open documents
   */
  public abstract List<Document> getOpenDocuments();

  /**
   * Return a list of open views
   *
   * @return A list of open views
   */
  public abstract List<View> getViews();

  /**
   * Shorthand function to show a view
   *
   * @param view
   *          The view
   */
  public void show( View view ) {
    showView( view );
  }

  /**
   * Show a view
   *
   * @param viewName
   *          Name of View to be created
   */
  public void showView( String viewName ) throws ApplicationException {
    showView( getViewManager().newView( viewName ) );
  }

  /**
   * Show the navigator for a document
   *
   * @param document
   *          The new focus document of the controller
   */
  public abstract void showNavigator( Document document );

  /**
   * Return the current view
   */
  public abstract View getCurrentView();

  /**
   * Close all open views. Not supported at this level: logs a fatal message
   * and returns false.
   *
   * @return false
   */
  public boolean closeAll() {
    // The new RuntimeException is logged only to record the caller's stack trace; subclasses that
    // support closing override this.
    logFatal( "Application.closeAll() has been called) !" );
    log( new RuntimeException() );
    return false;
  }

  /**
   * Close a view. Not supported at this level: logs a fatal message and
   * returns false.
   *
   * @param view The view
   */
  public boolean close( View view ) {
    return close( view, false );
  }

  public boolean close( View view, boolean force ) {
    logFatal( "Application.close(View) has been called) !" );
    log( new RuntimeException() );
    return false;
  }

  // ----- Exception handling -------------------------------------------------
  public void handle( Throwable ex ) {
    ExceptionFormatter.handle( this, ex );
  }

  public void handle( Throwable ex, String message ) {
    ExceptionFormatter.handle( this, ex, message );
  }

  /**
   * Log an exception which has not been caught
   * 
   * @param ex
   *          The exception
   */
  public void handleException( Throwable ex ) {
    ExceptionFormatter.handle( this, ex );
  }

  /**
   * Log an exception which has not been caught
   * 
   * @param ex
   *          The exception
   * @param message
   *          An additional message
   */
  public void handleException( Throwable ex, String message ) {
    ExceptionFormatter.handle( this, ex, message );
  }

  /**
   * Log an exception
   * 
   * @param ex
   *          The exception
   */
  public void catchException( Throwable ex ) {
    ExceptionFormatter.handle( this, ex );
  }

  /**
   * Log an exception
   * 
   * @param ex
   *          The exception
   * @param extraMessage
   *          An additional message
   */
  public void catchException( Throwable ex, String extraMessage ) {
    ExceptionFormatter.handle( this, ex, extraMessage );
  }

  public void log( Throwable ex ) {
    ExceptionFormatter.handle( this, ex );
  }

  public void log( Throwable ex, String extraMessage ) {
    ExceptionFormatter.handle( this, ex, extraMessage );
  }

  // ---------------------------------------------------------------------------
  // ----- User-things ---------------------------------------------------------
  // ---------------------------------------------------------------------------

  private String clientId = "0";

  private static long lastUsageLine = 0;

  private static long lastDiskUsageLine = 0;

  /**
   * Der User liegt nach dem Login vor. Es wird der User gesetzt, in dessen
   * Namen die Applikation aufgerufen wurde. Dieser wird nun zur weiteren
   * Identifikation bzw. Berechtigungsprüfung eingesetzt. Danach muss noch eine
   * init2 ausgeführt werden, damit die Applikation startet
   */
  public void setUser( User user ) {
    // Replaces the User registered in the container. It also re-registers UserPreferences by
    // implementation, if it was registered, so the next lookup builds preferences for the new
    // user. Datastores reload, and language, locale, display name and user adapter are reset. user
    // must not be null, because its client id is read below.
    this.user = user;

    // set User instance as a PICO pariticipant
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      // The old User must be removed first, because the container does not accept a second
      // registration under the same key.
      if( container.getComponentInstanceOfType( User.class ) != null ) {
        container.unregisterComponent( User.class );
      }
      container.registerComponent( PicoUtils.ignoreReload( User.class, user ) );
      // Only when UserPreferences was registered before; a container without it is left without
      // one.
      if( container.getComponentAdapterOfType( UserPreferences.class ) != null ) {
        container.unregisterComponent( UserPreferences.class );
        container.registerComponentImplementation( UserPreferences.class );
      }
    }
    // Datastores are reloaded right after the new user is registered in the container.
    getDatastores().reload();

    // A user without a language keeps the previous session language until the null check below.
    // That check applies only when the language is null.
    if( user != null ) {
      language = user.getLanguage();
    }
    locale = null;
    userDisplayName = null;
    userAdapter = null;

    if( language == null ) {
      language = DEFAULT_LANGUAGE;
    }

    // Both access objects are rebuilt from the user's client id and mask. makeName refreshes the
    // log name to include the user.
    clientId = user.getClientId();
    String clientAccessMask = user.getClientAccessMask();
    makeName();
    singleClientAccess = new SimpleClientAccess( clientId );
    multipleClientAccess = new SimpleClientAccess( clientId, clientAccessMask );
  }

  public int getUserId() {
    // User.NO_USER stands in when nobody is logged in, for example in registry paths built by
    // getPathForScope.
    return user == null ? User.NO_USER : user.getId();
  }

  private User user;

  public User getUser() {
    return user;
  }

  /**
   * Zeigt eine Exception an. In der verantworlichen Klasse wird diese ausgelöst
   * und dann hier verarbeitet.
   * 
   * @param ex
   *          Exception
   */
  public void show( Throwable ex ) {
    show( ex, (String) null );
  }

  public void show( Throwable ex, LocalizeableObject message ) {
    show( ex, message.toString( this ) );
  }

  /**
   * Not-found and access errors are expected user situations and are not logged. Rhino
   * WrappedExceptions are unwrapped to their cause. BsmExceptions show their localized message,
   * and others show getMessage.
   */
  public void show( Throwable ex, String message ) {
    if( !( ex instanceof DataNotFoundException ) && !( ex instanceof AccessException ) )
      log( ex );
    if( message == null ) {
      message = getCaption( "System", "An error has occured" ) + ": ";
    } else {
      message = message + ": ";
    }
    // Scripts wrap Java exceptions thrown inside them. The inner cause carries the message the
    // user should see.
    if( ex instanceof WrappedException ) {
      Throwable cause = ( (WrappedException) ex ).getWrappedException();
      if( cause != null ) {
        ex = cause;
      }
    }
    if( ex instanceof BsmExceptions ) {
      showMessage( message + ( (BsmExceptions) ex ).getLocalizedMessage( this ) );
    } else {
      showMessage( message + " " + ex.getMessage() );
    }
  }

  public View createMessageView( Throwable ex, String message ) {
    // A stopped transaction is neither logged nor prefixed with the error caption; the message
    // then holds only the exception description.
    if( ex instanceof TransactionStoppedException ) {
      message = "";
    } else {
      log( ex );
      if( message == null ) {
        message = Loc.system( "An error has occured" ).toString( this ) + ": ";
      } else {
        message = message + ": ";
      }
    }
    message = message + ExceptionUtils.describe( ex ).toString( this );
    return createMessageView( message );
  }

  public void showMessage( LocalizeableObject message ) {
    showMessage( message.toString( this ) );
  }

  public View createMessageView( LocalizeableObject message ) {
    return createMessageView( message.toString( this ) );
  }

  /**
   * Failures while building or showing the message view are handled, never thrown, so error
   * reporting cannot itself fail the caller.
   */
  public void showMessage( String message ) {
    try {
      showDialog( createMessageView( message ) );
    } catch(Exception ex) {
      handle( ex, "Error while creating a message view." );
    }
  }

  /**
   * The title becomes the view caption and the message is set as raw HTML without escaping.
   */
  public void showHtml( String title, String message ) {
    View view = getViewManager().createView( new UidRef() );
    view.createViewComponent( ComponentTypes.HTML, "Text", 0, 0, 1, 1 );
    view.setCaption( title );
    ( (HtmlComponent) view.get( "Text" ) ).setRawHTML( message );
    showView( view );
  }

  /**
   * Builds a small message view with a label and an OK button. In gui5 the button closes the view
   * by its generated reference, elsewhere it closes the current view.
   */
  public View createMessageView( String message ) {
    View view = new View( this, new UidRef() );
    Gui5Ref ref = View.createUidRef();
    view.setRef(  ref );
    view.setComponentSpacing( 10 );
    view.setName( "Message" );
    view.setCaption( getCaption( "Application", "Message" ) );
    view.setIcon( "info" );
    ViewComponent c = view.createViewComponent( ComponentTypes.LABEL, "Label_Message", 1, 0, 4, 1 );
    ( (LabelComponent) c ).setFontSize( 2 );
    // In gui5 the label renders HTML, so newlines are turned into br tags to keep line breaks.
    if( gui5() ) {
      message = message.replace( "\n", "<br>" );
    }
    ( (LabelComponent) c ).setCaption( message );
    c = view.createViewComponent( ComponentTypes.BUTTON, "Button_OK", 1, 1, 4, 1 );
    // The reference is embedded in the script text, so the button closes this exact view even if
    // another view has become current.
    if( gui5() ) {
      ( (ButtonComponent) c ).setOnAction( "application.close( \"" + ref + "\" );" );
    } else {
      ( (ButtonComponent) c ).setOnAction( "application.close( application.getCurrentView() );" );
    }
    ( (LabelComponent) c ).setCaption( "OK" );
    return view;
  }

  /**
   * True when debug is at or above the given level. For example, isLevel(WARN) is true at INFO and
   * false at ERROR.
   */
  public boolean isLevel( int logLevel ) {
    return debug >= logLevel;
  }

  public boolean isOff() {
    return debug >= OFF;
  }

  public boolean isFatal() {
    return debug >= FATAL;
  }

  public boolean isError() {
    return debug >= ERROR;
  }

  public boolean isWarn() {
    return debug >= WARN;
  }

  public boolean isInfo() {
    return debug >= INFO;
  }

  public boolean isDebug() {
    return debug >= DEBUG;
  }

  public boolean isAll() {
    return debug >= ALL;
  }

  /**
   * Filtering happens here against the session level, so each session can log at its own level
   * through the shared logger.
   */
  public void log( int logLevel, String message ) {
    if( debug >= logLevel ) {
      log( message );
    }
  }

  public void logDebug( String message ) {
    log( DEBUG, message );
  }

  public void logInfo( String message ) {
    log( INFO, message );
  }

  public void logWarn( String message ) {
    log( WARN, message );
  }

  public void logError( String message ) {
    log( ERROR, message );
  }

  public void logFatal( String message ) {
    log( FATAL, message );
  }

  /**
   * Everything is written at fatal level, because the session filter in log(int, String) has
   * already decided. The session name prefixes each line.
   */
  public void log( String message ) {
    logMemoryIfNecessary();
    logger.fatal( name + " " + message );
  }

  /**
   * The timestamps are static, so the memory and disk lines are written once per interval for the
   * whole server, not per session. It also makes sure the status logger runs.
   */
  private static void logMemoryIfNecessary() {
    long currentInMillis = System.currentTimeMillis();

    // Memory info every 60 seconds. The first call only records the time, because lastUsageLine is
    // still 0.
    if( currentInMillis - lastUsageLine > 60000 ) {
      if( lastUsageLine > 0 ) {
        logger.fatal( "" + Server.getMemoryInfo() );
      }
      lastUsageLine = currentInMillis;
    }

    // Disk info and version every 600000 ms (10 minutes), again skipped on the very first call.
    if( currentInMillis - lastDiskUsageLine > 600000 ) {
      if( lastDiskUsageLine > 0 ) {
        logger.fatal( "" + Server.getDiskInfo() );
        logger.fatal( "Software version: " + BsmVersion.getName() + " Build times: " + BsmVersion.getJarTimestampText() );
      }
      lastDiskUsageLine = currentInMillis;
    }

    UsageLog.ensureStatusLoggerIsRunning();
  }

  /**
   * Builds the log name from user name, identity hash and ids. For example, user "admin" with id 7
   * on client "0" gives "admin 1b6d3586 (0:7)". Without a user it gives "_nouser_" and "-" as id.
   */
  private void makeName() {
    name = "_nouser_";
    String uid = "-";

    if( user != null ) {
      name = user.getName();
      uid = "" + user.getId();
    }
    name = name + " " + super.toString().substring( super.toString().indexOf( "@" ) + 1 );
    name = name + " (" + clientId + ":" + uid + ")";
  }

  public String toString() {
    return name;
  }

  // --------------------------------------------------------------------------
  // Directory functions
  // --------------------------------------------------------------------------

  /**
   * Relative path name to absolute one
   *
   * @param fileName
   *          A filename
   * @return The absolute path name
   */
  public String fullname( String fileName ) {
    return Fullname.fullname( fileName );
  }

  /**
   * Spaces become underscores before purifying. For example, "Jo Doe" becomes "Jo_Doe". Requires a
   * logged-in user.
   */
  public String getUserDirectoryName() {
    String userName = getUser().getName();
    if( userName.indexOf( " " ) != -1 ) {
      userName = userName.replace( ' ', '_' );
    }
    return StringUtils.purifyFileName( userName );
  }

  /**
   * The directory and any missing parents are created on every call; an existing directory is left
   * as is.
   */
  public String getUserSubDirectory( String directory ) {
    String pathName = fullname( directory + "/" + getUserDirectoryName() );
    new File( pathName ).mkdirs();
    return pathName;
  }

  /**
   * Registers the symbolic name for the base directory. With addUserName, it switches to the
   * per-user subdirectory and extends the symbolic name by the same user folder. For example,
   * symbolic name "$dl" becomes "$dl/Jo_Doe". Returns a two-element array of path and symbolic
   * name.
   */
  public String[] getDownloadableDirectories( String directory, String symbolicName, boolean addUserName ) {
    directory = fullname( directory );
    SymbolicNames symbolicNames = getComponentOfType( SymbolicNames.class );
    symbolicNames.put( symbolicName, directory );
    if( addUserName ) {
      directory = getUserSubDirectory( directory );
      symbolicName = symbolicName + "/" + getUserDirectoryName();
    }
    String[] result = new String[2];
    result[0] = directory;
    result[1] = symbolicName;
    return result;
  }

  // ---------------------------------------------------------------------------
  // Remaining functions
  // ---------------------------------------------------------------------------
  public String getCaption( DocumentLink documentLink ) {
    return getCaption( documentLink, true );
  }

  public String getCaption( DocumentLink documentLink, boolean showType ) {
    return getCaption( getClientId(), documentLink, showType );
  }

  /**
   * Tries in order the caption carried by the link, the document pool cache, then a load to use
   * the display name, which is also cached. Last comes a caption built from the link keys. With
   * showType, the localized document type is put in front. Link and display-name captions are cut
   * to 255 characters.
   */
  public String getCaption( String linkClient, DocumentLink documentLink, boolean showType ) {
    if( documentLink == null ) {
      return null;
    }
    // The 255-character limit applies before returning. A 300-character caption keeps only its
    // first 255 characters.
    if( documentLink.checkCaption() != null ) {
      String caption = ( showType ? getCaption( "Document", documentLink.getDocumentType() ) + " " : "" ) + documentLink.checkCaption();
      if( caption.length() > 255 ) {
        caption = caption.substring( 0, 255 );
      }
      return caption;
    }

    // The cache is keyed by client, language and link, so each language gets its own cached
    // caption.
    com.cyteto.v20.cache.DocumentPool documentPool = getDocumentPool();
    String caption = documentPool.getCaption( linkClient == null ? getClientId() : linkClient, language, documentLink );
    if( caption != null ) {
      if( showType ) {
        caption = getCaption( "Document", documentLink.getDocumentType() ) + " " + caption;
      }
      return caption;
    }

    // The load goes through an extended copy of the link with SQL_LoadAll set to false. Any
    // failure is ignored and leads to the key-based caption below.
    if( documentLink.checkDocument() == null ) {
      // Dokument bisher nicht geladen, nachladen

      ExtendedDocumentLink extendedLink = documentLink.createExtended();
      extendedLink.setSpecialProperty( "SQL_LoadAll", new Value( false ) );

      try {
        getDocument( linkClient, extendedLink, false );
        documentLink.setDocument( extendedLink.checkDocument() );
      } catch( Exception ignoredException ) {
        // ignored, the caption is built from the keys below
      }
    }
    Document document = documentLink.checkDocument();
    if( document != null ) {
      caption = document.getDisplayName( false );
      if( caption.length() > 255 ) {
        caption = caption.substring( 0, 255 );
      }
      // Cached under the same client that the lookup above used.
      documentPool.putCaption( linkClient == null ? getClientId() : linkClient, language, documentLink, caption );
      if( showType ) {
        caption = getCaption( "Document", document.getType() ) + " " + caption;
      }
      return caption;
    }
    DocumentTemplate template = Templates.getTemplate( this, documentLink.getDatastore(), documentLink.getType() );
    caption = "";
    if( template == null ) {
      // Without a template, keys are joined by spaces. Standard links also get "bsmid=" and the
      // primary key appended.
      for( int i = 0; i < documentLink.getKeyCount(); i++ ) {
        if( i > 0 ) {
          caption = caption + " ";
        }
        caption = caption + documentLink.getKey( i );
      }
      if( documentLink.isStandardLink() ) {
        caption = caption + "bsmid=" + documentLink.getPrimaryKey();
      }
    } else {
      int index = 0;
      // Key fields are matched to link keys by their position among key fields. Link-typed keys
      // are captioned recursively without type, and malformed ones fall back to the raw key. Other
      // keys are formatted and localized through their field.
      for( int i = 0; i < template.size(); i++ ) {
        DocumentField field = template.getField( i );
        if( field.isKey() ) {
          if( index > 0 ) {
            caption = caption + " ";
          }
          if( field.getType() == Value.DOCUMENT_LINK ) {
            try {
              caption = caption + getCaption( new DocumentLink( documentLink.getKey( index ) ), false );
            } catch( MalformedDocumentLinkException ex ) {
              caption = caption + documentLink.getKey( index );
            }
          } else {
            caption = caption + template.getField( i ).formatAndLocalize( this, new Value( documentLink.getKey( index ) ) );
          }
          index++;
        }
      }
    }
    if( showType ) {
      caption = getCaption( "Document", documentLink.getDocumentType() ) + " " + caption;
    }
    return caption;
  }

  /**
   * Resets both the total and the lap reference, so the following laps count from this moment.
   */
  public void startClock( String message ) {
    stopClock = System.currentTimeMillis();
    lapClock = stopClock;
    logger.debug( ">> START @ 0 (0)  " + ( message == null ? "" : message ) );
  }

  /**
   * Logs total and lap time at debug level. For example, started at 1000 and called at 1250 and
   * 1400, it logs "@ 250 (250)" and then "@ 400 (150)".
   */
  public void lapClock( String message ) {
    if( stopClock == -1 ) {
      startClock( message );
    }
    long lapTime = System.currentTimeMillis();
    String line = ">> CLOCK @ " + ( lapTime - stopClock );
    line = line + " (" + ( lapTime - lapClock ) + ")  " + ( message == null ? "" : message );
    logger.debug( line );
    lapClock = lapTime;
  }

  /**
   * Draws the lap as a bar of asterisks, one per started unit, alongside the total time. unit must
   * not be zero, or the division throws ArithmeticException.
   */
  public void lapClock( String message, int unit ) {
    if( stopClock == -1 ) {
      startClock( message );
    }
    long lapTime = System.currentTimeMillis();
    long lap = lapTime - lapClock;
    StringBuffer line = new StringBuffer();
    line.append( ">> CLOCK @ " );
    line.append( lapTime - stopClock );
    line.append( ' ' );
    // One star more than the full units. For example, a lap of 230 ms with unit 50 gives 230/50+1
    // = 5 stars.
    int units = (int) ( lap / unit ) + 1;
    boolean overload = false;
    // Above 50 the bar is capped at 49 stars plus '+'. For example, 3000 ms with unit 50 gives 61
    // units and prints 49 stars and '+', while exactly 50 units prints 50 stars.
    if( units > 50 ) {
      units = 49;
      overload = true;
    }
    for( int i = 0; i < units; i++ ) {
      line.append( '*' );
    }
    if( overload ) {
      line.append( '+' );
    }
    line.append( " (" + lap + ")  " + ( message == null ? "" : message ) );
    lapClock = lapTime;
    logger.debug( line.toString() );
  }

  public void profile( String message ) {
    Server.getServer().profile( message );
  }

  public AccessRules getAccessRules() {
    return accessRules;
  }

  // --- Document handling ---------------------------------------------------

  public boolean hasTemplate( String name ) {
    return hasTemplate( getCurrentDatastore(), name );
  }

  public boolean hasTemplate( String datastoreName, String name ) {
    return hasTemplate( getDatastore( datastoreName ), name );
  }

  public boolean hasTemplate( Datastore datastore, String name ) {
    return getTemplate( datastore, name ) != null;
  }

  /**
   * Return the document template for the given document type
   *
   * @return The document template or null if there is no such template
   */
  public DocumentTemplate getTemplate( DocumentType documentType ) {
    return getTemplate( documentType.getDatastore(), documentType.getType() );
  }

  public DocumentTemplate getTemplate( String name ) {
    return getTemplate( getCurrentDatastore(), name );
  }

  @Override
  public DocumentTemplate getTemplate( String datastoreName, String name ) {
    // Tries the session's datastore of that name first, then asks Templates directly by name.
    // Templates of datastores this session does not hold are still found.
    DocumentTemplate template = getTemplate( getDatastore( datastoreName ), name );
    if( template == null ) {
      template = Templates.getTemplate( this, datastoreName, name );
    }

    return template;
  }

  public DocumentTemplate getTemplate( Datastore datastore, String name ) {
    DocumentTemplate template = null;
    if( datastore != null ) {
      template = Templates.getTemplate( this, datastore.getName(), name );
    }
    return template;
  }

  // ----- user stuff ----------------------------------------------------------

  public boolean isLoggedIn() {
    return user != null;
  }

  /**
   * Links of documents currently being deleted. Each deleting call needs a matching doneDeleting,
   * or isDeleting keeps reporting the document.
   */
  private StrictSet<DocumentLink> deleting = new StrictHashSet<DocumentLink>();

  public void deleting( Document document ) {
    deleting.add( new DocumentLink( document ) );
  }

  public void doneDeleting( Document document ) {
    deleting.remove( new DocumentLink( document ) );
  }

  public boolean isDeleting( Document document ) {
    return deleting.contains( new DocumentLink( document ) );
  }

  /**
   * Links of documents currently being saved, managed like the deleting set. The caller pairs
   * saving with doneSaving.
   */
  private StrictSet<DocumentLink> saving = new StrictHashSet<DocumentLink>();

  private QueryDefaultInputCreator queryDefaultInputCreator;

  protected MutablePicoContainer container1;

  protected ServerConfig serverConfig;

  public void saving( DocumentLink document ) {
    saving.add( document );
  }

  public void doneSaving( DocumentLink document ) {
    saving.remove( document );
  }

  public boolean isSaving( DocumentLink document ) {
    return saving.contains( document );
  }

  public byte getBrowserClass() {
    return BROWSER_CLASS_UNKNOWN;
  }

  /**
   * Counter for this session only; it is not synchronized.
   */
  public long getNextTransactionId() {
    transactionId += 1;
    return transactionId;
  }

  public long getCurrentTransactionId() {
    return transactionId;
  }

  /**
   * Registers the two fixed value lists. The "n - NAME" form lets setDebug take the leading number
   * as the level.
   */
  private void createStandardCollections() {
    ValueList collection = new ValueList();
    collection.add( new Value( "-2 - OFF" ) );
    collection.add( new Value( "-1 - FATAL" ) );
    collection.add( new Value( "0 - ERROR" ) );
    collection.add( new Value( "1 - WARN" ) );
    collection.add( new Value( "2 - INFO" ) );
    collection.add( new Value( "3 - DEBUG" ) );
    collection.add( new Value( "4 - ALL" ) );
    getCollectionManager().put( "bsm.Value.LogLevel", collection );
    collection = new ValueList();
    collection.add( new Value( "-3 - VIEW" ) );
    collection.add( new Value( "-2 - SIMPLE" ) );
    collection.add( new Value( "-1 - REDUCED" ) );
    collection.add( new Value( "0 - COMPLETE" ) );
    getCollectionManager().put( "bsm.gui.viewDetails", collection );
  }

  public static Logger getLogger() {
    return logger;
  }

  // ---- Registry ------------------------------------------------------------

  public String getRegistryValue( byte scope, String path ) {
    // The full key is scope path, dot, path. For example, REG_USER for user 7 and "gui.x" reads
    // "users.7.gui.x".
    return Server.getServer().getRegistry().get( getPathForScope( scope ) + "." + path );
  }

  public boolean hasRegistryValue( byte scope, String path ) {
    return Server.getServer().getRegistry().has( getPathForScope( scope ) + "." + path );
  }

  public Set getRegistryNames( byte scope, String path ) {
    return Server.getServer().getRegistry().getChildren( getPathForScope( scope ) + "." + path );
  }

  /**
   * Only REG_GLOBAL and REG_USER are known. Any other scope throws, with the scope in the message.
   */
  public String getPathForScope( byte scope ) {
    if( scope == REG_GLOBAL ) {
      return "global";
    } else if( scope == REG_USER ) {
      return "users." + getUserId();
    } else {
      throw new NullPointerException( "Invalid registry scope '" + scope + "' given." );
    }
  }

  // ---- Others --------------------------------------------------------------

  /**
   * Registers a file and returns a temp id for it.
   *
   * Used to serve files even if their actual name is unknown.
   */
  public synchronized long registerFile( File file ) {
    return registerFile( file, null );
  }

  /**
   * Ids are millisecond timestamps. The loop waits, sleeping 1 ms per pass, until the clock
   * differs from the last issued id, so two calls in the same millisecond still get different ids.
   * Being synchronized keeps concurrent registrations from reading the same fileId.
   */
  public synchronized long registerFile( File file, String alias ) {
    long lastId = fileId;

    // Exits once the clock has moved past the last issued id, which can take one or more 1 ms
    // sleeps.
    while( lastId == fileId ) {
      fileId = System.currentTimeMillis();
      try {
        Thread.sleep( 1 );
      } catch( InterruptedException ignore ) {
      }
    }

    Long fileIdL = new Long( fileId );

    registeredFiles.put( fileIdL, file );
    if( alias != null ) {
      fileAliases.put( fileIdL, alias );
    }

    return fileId;
  }

  public String getFileAlias( long id ) {
    return fileAliases.get( new Long( id ) );
  }

  /**
   * Unregisters a previously registered file and returns it.
   *
   * Id is the id returned by registerFile.
   */
  public File unregisterFile( long id ) {
    Long longId = new Long( id );

    return registeredFiles.remove( longId );
  }

  public File getRegisteredFile( long id ) {
    Long longId = new Long( id );

    return registeredFiles.get( longId );
  }

  public UserTransaction getUserTransaction() {
    return Server.getServer().getTransactionManager();
  }

  public TransactionManager getTransactionManager() {
    return Server.getServer().getTransactionManager();
  }

  public PublicDirectories getPublicDirectories() {
    if( publicDirectories == null ) {
      logInfo( "Load public directories" );
      publicDirectories = new PublicDirectories( this );
    }
    return publicDirectories;
  }

  /**
   * Keys are creation times in milliseconds. If one is taken, the method sleeps 1 ms and tries the
   * next time, so no popup overwrites another.
   */
  public synchronized void addPopup( Action popupAction ) {
    Long timestamp = new Long( System.currentTimeMillis() );

    // Loops until a free millisecond is found.
    while( popups.get( timestamp ) != null ) {
      try {
        Thread.sleep( 1 );
      } catch( Exception ex ) {
      }
      timestamp = new Long( System.currentTimeMillis() );
    }

    popups.put( timestamp, popupAction );
  }

  /**
   * Ascending timestamps, so iterating gives popups in creation order. The returned view is live,
   * and removals show up in it.
   */
  public Set<Long> getPopupKeys() {
    return popups.keySet();
  }

  public Action getPopup( Long timestamp ) {
    return popups.get( timestamp );
  }

  public Action removePopup( Long timestamp ) {
    return popups.remove( timestamp );
  }

  /**
   * Turns the application values into strings for query parameters. Null values become "", dates,
   * date-times and times use their date or time string methods, and anything else uses toString.
   */
  public Map<String, String> createQueryDefaultInputs() {
    Map<String, Value> applicationValues = getApplicationValues();
    Map<String, String> result = new HashMap<>();
    for( Map.Entry<String, Value> entry : applicationValues.entrySet() ) {
      String name = entry.getKey();
      Value value = entry.getValue();
      String stringValue = value.toString();
      // Null is checked first, so a null date becomes "" rather than a formatted date.
      if( value.isNull() ) {
        stringValue = "";
      } else if( value.getType() == Value.DATE ) {
        stringValue = value.dateValue().getDateString();
      } else if( value.getType() == Value.DATETIME ) {
        stringValue = value.dateTimeValue().getDateTimeString();
      } else if( value.getType() == Value.TIME ) {
        stringValue = value.timeValue().getTimeString();
      } 
      result.put( name, stringValue );
    }
    return result;
  }
  
  /**
   * Uses a map stored in the current transaction under "ApplicationValues" when present. Otherwise
   * it builds a sorted map of today, now, period bounds, chart range and admin user and group,
   * then adds the values of the query default input creator. The map is sorted by name, so the
   * admin "variables" listing comes out alphabetically.
   */
  public Map<String, Value> getApplicationValues() {
    // currentTransaction creates a transaction when none is running, so this lookup works outside
    // request handling too.
    Map<String, Value> result = (Map<String, Value>) currentTransaction().get( "ApplicationValues" );
    if( result == null ) {
      result = new TreeMap<>();
      QueryDefaultInputCreator inputCreator = getQueryDefaultInputCreator();
      PureDate today = new PureDate( getLocalTime().today() );
      result.put( "today", new Value( today ) );
      result.put( "now", new Value( getLocalTime().now() ) );

      DateTime date = getLocalTime().today();
      // The offset selects the period: -1 for last, 0 for this and 1 for next, relative to today's
      // local date.
      result.put( "lastMonthStart", new Value( DateUtils.getFirstOfMonth( date, -1 ), Value.DATE ) );
      result.put( "lastMonthEnd", new Value( DateUtils.getLastOfMonth( date, -1 ), Value.DATE ) );
      result.put( "lastQuarterStart", new Value( DateUtils.getFirstOfQuarter( date, -1 ), Value.DATE ) );
      result.put( "lastQuarterEnd", new Value( DateUtils.getLastOfQuarter( date, -1 ), Value.DATE ) );
      result.put( "lastYearStart", new Value( DateUtils.getFirstOfYear( date, -1 ), Value.DATE ) );
      result.put( "lastYearEnd", new Value( DateUtils.getLastOfYear( date, -1 ), Value.DATE ) );

      result.put( "thisMonthStart", new Value( DateUtils.getFirstOfMonth( date, 0 ), Value.DATE ) );
      result.put( "thisMonthEnd", new Value( DateUtils.getLastOfMonth( date, 0 ), Value.DATE ) );
      result.put( "thisQuarterStart", new Value( DateUtils.getFirstOfQuarter( date, 0 ), Value.DATE ) );
      result.put( "thisQuarterEnd", new Value( DateUtils.getLastOfQuarter( date, 0 ), Value.DATE ) );
      result.put( "thisYearStart", new Value( DateUtils.getFirstOfYear( date, 0 ), Value.DATE ) );
      result.put( "thisYearEnd", new Value( DateUtils.getLastOfYear( date, 0 ), Value.DATE ) );

      result.put( "nextMonthStart", new Value( DateUtils.getFirstOfMonth( date, 1 ), Value.DATE ) );
      result.put( "nextMonthEnd", new Value( DateUtils.getLastOfMonth( date, 1 ), Value.DATE ) );
      result.put( "nextQuarterStart", new Value( DateUtils.getFirstOfQuarter( date, 1 ), Value.DATE ) );
      result.put( "nextQuarterEnd", new Value( DateUtils.getLastOfQuarter( date, 1 ), Value.DATE ) );
      result.put( "nextYearStart", new Value( DateUtils.getFirstOfYear( date, 1 ), Value.DATE ) );
      result.put( "nextYearEnd", new Value( DateUtils.getLastOfYear( date, 1 ), Value.DATE ) );

      // ChartEnd lies 50 years after the current year on 31 December, so open-ended charts get a
      // fixed far bound.
      result.put( "ChartStart", new Value( new PureDate( 1970, Month.January, (byte) 1 ) ) );
      PureDate endOfTime = new PureDate( today.getYear() + 50, Month.December, (byte) 31 ); 
      result.put( "ChartEnd", new Value( endOfTime ) );

      AccessManagerConfig accessManagerConfig = AccessManagerConfig.getInstance( this );
      if( accessManagerConfig != null ) {
        result.put( "adminuser", new Value( accessManagerConfig.getAdminUser() ) );
        result.put( "admingroup", new Value( accessManagerConfig.getAdminGroup() ) );
      }
      // The creator's values are added last, so a custom value with the same name as a built-in
      // one replaces it.
      if( inputCreator != null ) {
        result.putAll( inputCreator.getApplicationValues() );
      }
    }
    return result;
  }

  public QueryDefaultInputCreator getQueryDefaultInputCreator() {
    return queryDefaultInputCreator;
  }

  public void setQueryDefaultInputCreator( QueryDefaultInputCreator queryDefaultInputCreator ) {
    this.queryDefaultInputCreator = queryDefaultInputCreator;
  }

  /**
   * Reloads and redisplays every open view whose document has the given link. A failed reload is
   * logged and the view keeps its old content.
   */
  public void reloadViews( DocumentLink documentLink ) {
    for( View view : getViews() ) {
      Document currentDocument = view.getDocument();
      if( currentDocument != null && currentDocument.createDocumentLink().equals( documentLink ) ) {
        try {
          currentDocument.reload();
          view.redisplay();
        } catch( DatastoreException ex ) {
          log( ex );
        }
      }
    }
  }

  /**
   * A null datastore is stored as "", matching the key performDocumentAction builds. A
   * registration replaces any cached or earlier listener for that datastore and type.
   */
  public void registerDocumentActionListener( String datastore, String documentType, ExtendedActionListener actionListener ) {
    if( datastore == null ) {
      datastore = "";
    }
    documentActionListeners.put( new SimpleCompoundKey( datastore, documentType ), actionListener );
  }

  /**
   * Return the Velocity engine registered in the component container.
   * 
   * @return The requested engine or null, when this component cannot be found.
   */
  public VelocityEngine getVelocityEngine() {
    return getComponentOfType( VelocityEngine.class );
  }

  /**
   * Gives access to components which belong to this application
   * 
   * @param key
   *          The Objects appointed key
   * @return The requested object or null, when this component cannot be found.
   */
  public Object getComponent( Object key ) {
    // Container access here is synchronized on the container, like the other lookups in this
    // class. It returns null when nothing is registered under the key.
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      return container.getComponentInstance( key );
    }
  }
  
  public <T> T getComponentOfType( Class<T> type ) {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      return (T) container.getComponentInstanceOfType( type );
    }
  }

  public <T> T instance( Class<T> type ) {
    return getComponentOfType( type );
  }

  /**
   * Short names are first mapped to full class names by PicoRepositories. ClassNotFoundException
   * reaches the caller.
   */
  public <T> T getComponentOfName( String classname ) throws ClassNotFoundException {
    classname = PicoRepositories.getClassName( classname );
    Class<T> c = (Class<T>) Class.forName( classname );
    return getComponentOfType( c );
  }

  public void registerComponentClass( Class<?> componentClass ) {
     MutablePicoContainer container = getContainer();
     synchronized( container ) {
       container.registerComponentImplementation( componentClass );
     }
  }

  /**
   * The constructor injection adapter is registered without a caching wrapper, so in PicoContainer
   * each lookup builds a new instance.
   */
  public void registerInstantiatingComponent( Class<?> componentClass ) {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      container.registerComponent( new ConstructorInjectionComponentAdapter( componentClass, componentClass ) );
    }
  }
  
  /**
   * The component is wrapped so it is kept as is when the container reloads components.
   */
  public void registerComponentInstance( Class<?> componentClass, Object component ) {
    MutablePicoContainer container = getContainer();
    container.registerComponent( new NotReloadableComponentAdapter( componentClass, component ) );
  }

  public boolean hasModule( String name ) {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      // Modules are registered under keys made by SimpleModuleConfig, so the same key function
      // must be used to find them.
      return container.getComponentAdapter( SimpleModuleConfig.createComponentKey( name ) ) != null;
    }
  }
  
  public Module getModule( String name ) {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      return (Module) container.getComponentInstance( SimpleModuleConfig.createComponentKey( name ) );
    }
  }
  
  public void removeModule( String name ) {
    MutablePicoContainer container = getContainer();
    synchronized( container ) {
      container.unregisterComponent( SimpleModuleConfig.createComponentKey( name ) );
    }
  }
  
  public ServerConfig getServerConfig() {
    return serverConfig;
  }

  // ---------------------------------------------------------------------------
  // Immediate references to pico
  // ---------------------------------------------------------------------------

  private DescriptiveComparator descriptiveSorting = new DescriptiveComparator( new DescriptiveSorting( this ), this );

  protected ActionManager actionManager;

  protected LocalTime localTime;

  private AccessControlList acl;

  private MenuAccessManager menuAccessManager;

  private DatastoreContainer datastores;

  private ContextManager contextManager;

  private FieldCredentials fieldCredentials;

  private ApplicationMenu menu;

  private FiguresManager figuresManager;

  private CollectionManager collectionManager;

  private MailMessage mailMessage;

  private WorkflowMessage workflowMessage;

  private UserPreferences userPreferences;

  public DescriptiveComparator getDescriptiveSorting() {
    return descriptiveSorting;
  }

  /**
   * This getter and those below fetch their component once and keep it. A component re-registered
   * later is not picked up by this session.
   */
  public CollectionManager getCollectionManager() {
    if( collectionManager == null ) {
      collectionManager = (CollectionManager) getContainer().getComponentInstanceOfType( CollectionManager.class );
    }
    return collectionManager;
  }

  public ApplicationMenu getMenu() {
    if( menu == null ) {
      menu = (ApplicationMenu) getContainer().getComponentInstanceOfType( ApplicationMenu.class );
    }
    return menu;
  }

  public DatastoreContainer getDatastores() {
    if( datastores == null ) {
      datastores = (DatastoreContainer) getContainer().getComponentInstanceOfType( DatastoreContainer.class );
    }
    return datastores;
  }

  public ContextManager getContextManager() {
    if( contextManager == null ) {
      contextManager = (ContextManager) getContainer().getComponentInstanceOfType( ContextManager.class );
    }
    return contextManager;
  }

  public ActionManager getActionManager() {
    if( actionManager == null ) {
      actionManager = (ActionManager) getContainer().getComponentInstanceOfType( ActionManager.class );
    }
    return actionManager;
  }

  public LocalTime getLocalTime() {
    if( localTime == null ) {
      localTime = (LocalTime) getContainer().getComponentInstanceOfType( LocalTime.class );
    }
    return localTime;
  }

  public AccessControlList getAcl() {
    if( acl == null ) {
      acl = getComponentOfType( AccessControlList.class );
    }
    return acl;
  }

  public FieldCredentials getFieldCredentials() {
    return fieldCredentials;
  }

  public MenuAccessManager getMenuAccessManager() {
    if( menuAccessManager == null ) {
      menuAccessManager = getComponentOfType( MenuAccessManager.class );
    }
    return menuAccessManager;
  }

  public FiguresManager getFiguresManager() {
    if( figuresManager == null ) {
      figuresManager = getComponentOfType( FiguresManager.class );
    }
    return figuresManager;
  }

  public MailMessage getMailMessage() {
    if( mailMessage == null ) {
      mailMessage = getComponentOfType( MailMessage.class );
    }
    return mailMessage;
  }

  public WorkflowMessage getWorkflowMessage() {
    if( workflowMessage == null ) {
      workflowMessage = getComponentOfType( WorkflowMessage.class );
    }
    return workflowMessage;
  }

  public UserPreferences getUserPreferences() {
    if( userPreferences == null ) {
      userPreferences = getComponentOfType( UserPreferences.class );
    }
    return userPreferences;
  }

  public String debugComponents() {
    MutablePicoContainer container = getContainer();
    return PicoUtils.debugPico( container );
  }

  public MutablePicoContainer getContainer() {
    return container1;
  }
  
  public void registerComponents( ComponentRepository components ) {
    MutablePicoContainer container = getContainer();
    components.registerAll( container );
  }

  private DecimalFormatCache decimalFormatCache = new DecimalFormatCache();

  private boolean multipleClients;

  public DecimalFormatCache getDecimalFormatCache() {
    return decimalFormatCache;
  }

  /**
   * Read from SystemConfig once. setApplicationTitle overrides the cached value and clears the
   * full title.
   */
  public String getApplicationTitle() {
    if( applicationTitle == null ) {
      SystemConfig systemConfig = (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
      applicationTitle = systemConfig.getApplicationTitle();
    } 
    return applicationTitle;
  }

  public void setApplicationTitle( String applicationTitle ) {
    this.applicationTitle = applicationTitle;
    this.fullApplicationTitle = null;
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public void setRemoteAddress( String remoteAddress ) {
    this.remoteAddress = remoteAddress;
  }

  protected void registerApplicationComponents() {

    ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );
    MutablePicoContainer container = getContainer();

    // The components class comes from the configured base package and name. It is instantiated
    // directly, and its server or application repository is registered depending on the session
    // type. Errors are logged as fatal and registration is skipped.
    String className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getApplicationComponents() );
    try {
      Class<?> c = Class.forName( className );
      ApplicationComponents applicationComponents = (ApplicationComponents) c.newInstance();

      if( this instanceof Server ) {
        applicationComponents.getServerRepository().registerAll( container );
      } else {
        applicationComponents.getApplicationRepository().registerAll( container );
      }
    } catch( Exception ex ) {
      BsmLogger.logger.fatal( "Error while loading application components with '" + className + "'", ex );
    }
  }

  /**
   * Compares the caption text of each top-level menu entry exactly. The first match returns its
   * visibility, and no match or no menu returns false.
   */
  public boolean hasTopMenuEntry( String name ) {
    if( getMenu() != null ) {
      for( Iterator i = getMenu().getRoot().iterator(); i.hasNext(); ) {
        MenuEntry entry = (MenuEntry) i.next();
        if( entry.getCaption().toString().equals( name ) ) {
          return entry.getVisible();
        }
      }
    }
    return false;
  }

  public String createExternalDocumentURL( String clientId, DocumentLink link ) {
    SystemConfig systemConfig = (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
    // An empty client id becomes "0" and the link is escaped for URLs. For example, it gives the
    // application URL followed by "?client=0&show=" and the escaped link.
    return systemConfig.getApplicationURL() + "?client=" + ( J.isEmpty( clientId ) ? "0" : clientId ) + "&show=" + HtmlUtils.fixSpecialCharsInUrl( link.toString() );
  }

  public String createExternalDocumentURL( DocumentLink link ) {
    return createExternalDocumentURL( getClientId(), link );
  }

  public SystemConfig getSystemConfig() {
    return (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
  }

  public String getApplicationURL() {
    return getSystemConfig().getApplicationURL();
  }

  public BsmVersion getBsmVersion() {
    if( bsmVersion == null ) {
      bsmVersion = getComponentOfType( BsmVersion.class );
    }
    return bsmVersion;
  }

  public String getFullApplicationTitle() {
    if( fullApplicationTitle == null ) {
      // With the default "1", the title shows the core version from bsm.version in front.
      // Otherwise it combines application name, title and application version from system
      // properties.
      if( System.getProperty( "bsm.gui.showCoreVersionInPageTitle", "1" ).equals( "1" ) ) {
        fullApplicationTitle = " [core  " + System.getProperty( "bsm.version" ) + "] " + getApplicationTitle();
      } else {
        fullApplicationTitle = System.getProperty( "application.name" ) + " " + getApplicationTitle() + " " + System.getProperty( "application.version" );
      }
    }
    return fullApplicationTitle;
  }

  public ValueList getCollection( RegisteredCollection registeredCollection ) {
    CollectionManager collectionManager = getCollectionManager();
    if( collectionManager.has( registeredCollection.getCollectionName() ) ) {
      return collectionManager.get( registeredCollection.getCollectionName() );
    }
    return null;
  }

  public LoginStatus getLoginStatus() {
    return loginStatus;
  }

  public void setLoginStatus( LoginStatus loginStatus ) {
    this.loginStatus = loginStatus;
  }

  /**
   * Prefers the Collection template of the default datastore. If there is none, a template built
   * by CollectionDocument is cached in its place.
   */
  public DocumentTemplate getCollectionTemplate() {
    if( collectionTemplate == null ) {
      collectionTemplate = getTemplate( getDefaultDatastore(), "Collection" );
      if( collectionTemplate == null ) {
        collectionTemplate = CollectionDocument.createTemplate( this );
      }
    }
    return collectionTemplate;
  }

  public DateTime now() {
    return getLocalTime().now();
  }

  /** 
   * Format a value in the default currency, using the number format of the
   * user locale
   */
  @Override
  public String formatInDefaultCurrency( double value ) {
    return formatInDefaultCurrency( value, NumberFormat.getNumberInstance( getLocale() ) );
  }
  
  @Override
  public String formatInDefaultCurrency( double value, NumberFormat userNumberFormat ) {
    // A MoneyExchange must have been stored with putData under "MoneyExchange" beforehand, or this
    // throws NullPointerException.
    MoneyExchange moneyExchange = (MoneyExchange) getData( "MoneyExchange" );
    return moneyExchange.format( value, moneyExchange.getDefaultCurrency(), userNumberFormat );
  }
  
  public ConditionManager getConditionManager() {
    return Server.getServer().getConditionManager();
  }

  /**
   * Starts as "0" and is set by setUser. The access-object fallback applies only if it becomes
   * null.
   */
  public String getClientId() {
    if( clientId == null ) {
      clientId = getClientAccess().getClientId();
    }
    return clientId;
  }

  /**
   * Null access objects fall back to the standard client. multipleClients picks the mask-based
   * access, false picks single-client access.
   */
  public ClientAccess getClientAccess() {
    if( multipleClientAccess == null ) {
      multipleClientAccess = StandardClient.STANDARD_CLIENT;
    }
    if( singleClientAccess == null ) {
      singleClientAccess = StandardClient.STANDARD_CLIENT;
    }
    if( multipleClients ) {
      return multipleClientAccess;
    } else {
      return singleClientAccess;
    }
  }

  private List<com.cyteto.v20.action.Action> autoStartActions = new ArrayList<>();

  private Locale locale;

  private String userDisplayName;

  private Clients clients;

  public boolean getMultipleClients() {
    return this.multipleClients;
  }

  public void setMultipleClients( boolean multipleClients ) {
    this.multipleClients = multipleClients;
  }

  public void showView( View view ) {
    showView( view, false );
  }

  public void logout() {
    BsmLogger.logger.fatal( "Logout not supported in '" + getClass() + "'" );
  }

  /**
   * Server-wide features win. Otherwise the session builds its feature set once from the Clients
   * datastore, taking available "Feature" documents by name plus types that pass the old-style
   * feature check. Later calls only test membership.
   */
  public boolean hasFeature( String featureName ) {
    if( Server.getServer().hasServerFeature( featureName ) ) {
      return true;
    }

    if( features == null ) {
      features = new HashSet<>();
      // New-style features are "Feature" documents with Available true, recorded under their Name
      // value.
      CollectionDocument featureDocuments = perform( Query.create( false, "Feature" ), "Clients" );
      for( Document featureDocument : featureDocuments ) {
        if( featureDocument.get( "Available" ).booleanValue() ) {
          features.add( featureDocument.stringValue( "Name" ) );
        }
      }
      // A query with no type and no access control loads the Clients documents for the old-style
      // check, which judges each by its type and key.
      Query query = new Query();
      query.setAccessControl( false );
      featureDocuments = perform( query, "Clients" );
      for( Document document : featureDocuments ) {
        if( isActiveOldStyleFeatureDefinition( document ) ) {
          features.add( document.getType() );
        }
      }
    }
    return features.contains( featureName );
  }

  private static Set<String> featureExcludes = new HashSet<>( );

  static {
    featureExcludes.add( "Datastore" );
    featureExcludes.add( "JDBC" );
    featureExcludes.add( "System" );
    featureExcludes.add( "Visual" );
    featureExcludes.add( "TimeTracker" );
    featureExcludes.add( "PrintingSettings" );
    featureExcludes.add( "Projectile" );
    featureExcludes.add( "ClientManagerConfig" );
    featureExcludes.add( "Releases" );
  }

  /**
   * An old style feature document has the key 'Default' and may have a field
   * 'UseFeature' that defines if the feature is active. Document types in the
   * exclude list are never treated as features.
   */
  public static boolean isActiveOldStyleFeatureDefinition( Document document ) {
    // Old-style rule: the first key field must equal "Default", UseFeature must be missing or
    // true, and the type must not be excluded. For example, a "Reports" document with key
    // "Default" and no UseFeature field counts as active.
    int keyIndex = document.getKeyIndexes().get( 0 );
    String key = document.stringValue( keyIndex );
    // The three boolean arguments are StringUtils comparison options; see that method for their
    // meaning.
    if( StringUtils.equal( "Default", key, true, true, false )
        && ( ! document.has( "UseFeature" ) || document.booleanValue( "UseFeature" ) )
        && ! featureExcludes.contains( document.getType() ) ){
      return true;
    }
    return false;
  }

  public List<com.cyteto.v20.action.Action> getAutoStartActions() {
    return autoStartActions;
  }

  public void addAutoStartAction( com.cyteto.v20.action.Action action ) {
    autoStartActions.add( action );
  }

  @Override
  public boolean hasAccessTo( String name ) {
    return getClientAccess().hasAccessTo( name );
  }

  @Override
  public String getAccessMask() {
    return getClientAccess().getAccessMask();
  }

  @Override
  public boolean isAllClients() {
    return getClientAccess().isAllClients();
  }

  @Override
  public boolean isMultiClient() {
    return getClientAccess().isMultiClient();
  }

  @Override
  public boolean isStandardClient() {
    return getClientAccess().isStandardClient();
  }

  @Override
  public boolean equalClientAccess( ClientAccess other ) {
    return getClientAccess().equalClientAccess( other );
  }

  /**
   * Memory experiment: it builds 1,000,001 strings, because the loop includes size, logging every
   * 10000. It waits for console input, then repeats with Value objects and waits again. The
   * parameter is not read.
   */
  public void testSoftSearchResult( boolean softReferences ) throws IOException, ApplicationException {
    int size = 1000000;
    List<Object> list = new ArrayList<>();
    for( int i = 0; i <= size; i++ ) {
      list.add( "" + i );
      if( i % 10000 == 0 ) log( "i=" + i );
    }
    System.out.println( "Press any key in console to continue ..." );
    System.in.read();

    list = new ArrayList<Object>();
    for( int i = 0; i <= size; i++ ) {
      list.add( new Value( "" + i ) );
      if( i % 10000 == 0 ) log( "i=" + i );
    }
    System.out.println( "Press any key in console to continue ..." );
    System.in.read();
  }

  @Override
  public String getIcon( DocumentLink documentLink ) {
    return DocumentUtils.getIcon( this, documentLink );
  }

  @Override
  public Document resolveDocument( DocumentLink link ) throws DataNotFoundException, AccessException {
    return getDocument( link );
  }

  public void showLicenses() {
    showMessage( getAccessManager().showLicenses( this ) );
  }

  public boolean getOpti() {
    return opti && transaction != null;
  }

  public void setOpti( boolean opti ) {
    this.opti = opti;
  }

  public ApplicationQueryCache getQueryCache() {
    if( queryCache == null ) {
      queryCache = new StandardApplicationQueryCache( this, getQueryManager() );
    }
    return queryCache;
  }

  public ActionListenerManager getActionListenerManager() {
    if( actionListenerManager == null ) {
      actionListenerManager = getComponentOfType( ActionListenerManager.class );
    }
    return actionListenerManager;
  }

  public boolean hasGui() {
    return false;
  }

  @Override
  public Locale getLocale() {
    // Built once per session and reset by setUser. A user locale string is split at underscores,
    // so "de_CH" gives language de and country CH. More than three parts, or none, fall back to
    // the language mapping and then to the JVM default.
    if( locale == null ) {
      if( J.notNull( user ) && J.notEmpty( user.getLocale() ) ) {
        // One to three parts are used. Other counts leave locale null for the fallbacks below.
        String[] args = user.getLocale().split( "_" );
        switch( args.length ) {
          case 1: locale = new Locale( args[0] ); break;
          case 2: locale = new Locale( args[0], args[1] ); break;
          case 3: locale = new Locale( args[0], args[1], args[2] ); break;
        }
      }
      if( locale == null ) {
        locale = getLanguageLocale( language );
      }
      if( locale == null ) {
        locale = Locale.getDefault();
      }
    }
    return locale;
  }

  /**
   * Maps language names to locales. Portuguese picks the first installed "pt" locale without a
   * country, and Portuguese/Brazil the first "pt" locale with country BR. Unknown names, or
   * missing installed locales, give null.
   */
  public static Locale getLanguageLocale( String language ) {
    if( StringUtils.equal( language, "German", true, true, true ) ) {
      return Locale.GERMAN;
    } else if( StringUtils.equal( language, "English", true, true, true ) ) {
      return Locale.ENGLISH;
    } else if( StringUtils.equal( language, "French", true, true, true ) ) {
      return Locale.FRENCH;
    } else if( StringUtils.equal( language, "Portuguese", true, true, true ) ) {
      // Depends on the locales the JVM has installed; none matching means null.
      for( Locale loc : Locale.getAvailableLocales() ) {
        if( loc.getLanguage().equals( "pt" ) && loc.getCountry().equals( "" ) ) {
          return loc;
        }
      }
    } else if( StringUtils.equal( language, "Portuguese/Brazil", true, true, true ) ) {
      for( Locale loc : Locale.getAvailableLocales() ) {
        if( loc.getLanguage().equals( "pt" ) && loc.getCountry().equals( "BR" ) ) {
          return loc;
        }
      }
    }
    return null;
  }

  /**
   * Unmapped languages fall back to the German locale string "de".
   */
  public String getLanguageShort() {
    Locale locale = getLanguageLocale( language );
    return locale != null ? locale.toString() : Locale.GERMAN.toString();
  }

  /**
   * Uses the template's icon. Without one, it looks for a default query of that name on the
   * current datastore and uses the icon of the type that query targets. Otherwise it returns null.
   */
  public String getIcon( String datastoreName, String documentType ) {
    DocumentTemplate template = getTemplate( datastoreName, documentType );
    if( template != null ) {
      return template.getIcon();
    }
    StrictMap<String, Query> defaultQueries = getQueryManager().getDefaultQueriesFor( getClientId(), getCurrentDatastoreName() );
    if( defaultQueries != null ) {
      Query query = defaultQueries.get( documentType );
      if( query != null && query.getType() != null ) {
        template = getTemplate( datastoreName, query.getType() );
        if( template != null ) {
          return template.getIcon();
        }
      }
    }
    return null;
  }

  /**
   * The DirectoryService's DisplayName property for the remapped user is cached until setUser
   * clears it, with the login name as fallback. Requires a logged-in user.
   */
  public String getUserDisplayName( boolean parse2HTML ) {
    if( userDisplayName == null ) {
      DirectoryService directoryService = getComponentOfType( DirectoryService.class );
      Object userEntity = directoryService.remapUser( user );
      userDisplayName = directoryService.getProperty( user.getClientId(), userEntity, "DisplayName" );
      if( userDisplayName == null ) {
        userDisplayName = user.getName();
      }
    }
    if( parse2HTML ) {
      // The converted name is returned without changing the cached plain name.
      return EncodingManager.getInstance().unicode2browser( userDisplayName );
    }
    return userDisplayName;
  }

  /**
   * True for every level except THREE, including FIVE.
   */
  public boolean gui4() {
    return guiLevel != GuiLevel.THREE;
  }

  public boolean gui5() {
    return guiLevel == GuiLevel.FIVE;
  }

  public GuiLevel getGuiLevel() {
    return guiLevel;
  }

  public ClientData getClient() {
    if( clients == null ) {
      clients = getComponentOfType( Clients.class );
    }
    return clients.get( getClientId() );
  }

  private boolean autoNumbersActive = true;

  public boolean getAutoNumbersActive() {
    return autoNumbersActive;
  }

  public void setAutoNumbersActive( boolean autoNumbersActive ) {
    this.autoNumbersActive = autoNumbersActive;
  }

  public abstract void showView( View view, boolean easyOpen );

  public void show( Message message ) {
    show( createMessageView( message ) );
  }

  /**
   * Like the string variant, but the OK button always closes by reference and newlines are not
   * converted.
   */
  public View createMessageView( Message message ) {
    View view = new View( this, new UidRef() );
    Gui5Ref ref = View.createUidRef();
    view.setRef( ref );
    view.setComponentSpacing( 10 );
    view.setName( "Message" );
    view.setCaption( getCaption( "Application", "Message" ) );
    view.setIcon( "info" );
    ViewComponent c = view.createViewComponent( ComponentTypes.LABEL, "Label_Message", 1, 0, 4, 1 );
    ( (LabelComponent) c ).setFontSize( 2 );
    ( (LabelComponent) c ).setCaption( message.getMessage().toString( this ) );
    c = view.createViewComponent( ComponentTypes.BUTTON, "Button_OK", 1, 1, 4, 1 );
    ( (ButtonComponent) c ).setOnAction( "application.close( \"" + ref + "\" );" );
    ( (LabelComponent) c ).setCaption( "OK" );
    return view;
  }

  public void ajaxReply( LocalizeableObject message ) {
    ajaxReply( message, Severity.Info );
  }

  public void ajaxReply( LocalizeableObject message, Severity severity ) {
    ajaxReply( ReloadInfo.NoReload, message, severity );
  }

  /**
   * The reply is stored on the current transaction, so it applies to the request that is running;
   * none is created on its own.
   */
  public void ajaxReply( ReloadInfo reloadInfo, LocalizeableObject message, Severity severity ) {
    setActionReply( new ActionReply( reloadInfo, message.toString( this ), severity ) );
  }

  public String tooltip( String tooltip ) {
    return Loc.toolip( tooltip ).toString( this );
  }

  public String system( String messsage ) {
    return Loc.system( messsage ).toString( this );
  }

  public String error( String messsage ) {
    return Loc.error( messsage ).toString( this );
  }

  public String name( String name ) {
    return Loc.name( name ).toString( this );
  }

  public String getMeminfoString() {
    return MemoryUtils.getMeminfoString();
  }

  /**
   * Read once per session from system properties. Changing the properties later does not affect
   * existing sessions.
   */
  public boolean transactionProfiling = Value.toBoolean( System.getProperty( "bsm.develop.profiling", "0" ) );

  public boolean transactionProfilingDetail = Value.toBoolean( System.getProperty( "bsm.develop.profiling.detail", "0" ) );

  private LinkedList<String> profilingHistory;

  public void bubble( String message ) {
    bubble( Severity.Info, message );
  }

  public void bubble( LocalizeableObject message ) {
    bubble( Severity.Info, message );
  }

  public void bubble( Severity severity, String message ) {
    getCurrentView().show( new Message( severity, message, DisplayDuration.LONG ) );
  }

  public void bubble( Severity severity, LocalizeableObject message ) {
    getCurrentView().show( new Message( severity, message, DisplayDuration.LONG ) );
  }

  /**
   * The background session is a new UserApplication for the same user; it does not reuse this
   * session's transaction or caches.
   */
  public Application forkBackground() {
    return new UserApplication( user );
  }

  public static int getSupportBackgroundTasks() {
    // Read on each call; defaults are 0 here, priority 1 and a 5000 ms delay below.
    return Value.toInt( System.getProperty( "bsm.supportBackgroundTasks", "0" ) );
  }

  public static int getBackgroundPriority() {
    String value = System.getProperty( "bsm.backgroundPriority", "1" );
    return Value.toInt( value );
  }

  public long getBackgroundAfterMillis() {
    String value = System.getProperty( "bsm.backgroundAfterMillis", "5000" );
    return Value.toLong( value );
  }

  /**
   * Read from the user preference gui.theme once, with "gray" when unset. changeTheme updates the
   * cached value.
   */
  public String getTheme() {
    if( theme == null ) {
      UserPreferences userPreferences = getComponentOfType( UserPreferences.class );
      Value value = userPreferences.get( THEME_PREFERENCE );
      if( value != null ) {
        theme = value.stringValue();
      }
      if( theme == null ) {
        theme = "gray";
      }
    }
    return theme;
  }

  /**
   * The preference is written only when the new theme is non-null and differs from the cached one.
   * The theme is then applied to the visual config, which, as the message says, affects only new
   * views.
   */
  public void changeTheme( String theme ) {
    if( theme != null && !StringUtils.equal( theme, this.theme, true, true, true ) ) {
      UserPreferences userPreferences = getComponentOfType( UserPreferences.class );
      userPreferences.set( THEME_PREFERENCE, new Value( theme ) );
    }
    this.theme = theme;
    VisualConfig visualConfig = VisualConfig.getInstance( this );
    visualConfig.applyTheme( theme );
    showMessage( Loc.system( "New views will be shown in the changed theme, open ones are not affected" ) );
  }

  /**
   * The datastore comes from the link itself. An unknown datastore counts as not existing.
   */
  public boolean exists( DocumentLink documentLink ) {
    Datastore datastore = getDatastore( documentLink.getDatastore() );
    if( datastore != null ) {
      return datastore.exists( clientId, documentLink );
    }
    return false;
  }

  public int profilerEnter( ProfilePoint profilePoint, int customIndex ) {
    return profilerEnter( profilePoint, customIndex, null );
  }

  /**
   * Returns -1 when profiling is off. The returned level is passed back to profilerLeave.
   */
  @Override
  public int profilerEnter( ProfilePoint profilePoint, int customIndex, Object extra ) {
    if( liveProfiler != null ) {
      return liveProfiler.enter( profilePoint, customIndex, extra );
    }
    return -1;
  }

  @Override
  public void profilerLeave( int level ) {
    if( liveProfiler != null ) {
      liveProfiler.leave( level );
    }
  }

  public boolean isProfiling() {
    return liveProfiler != null;
  }

  /**
   * Each status returned is also pushed to a history holding the 10 newest, newest first. It
   * returns "" when profiling is off.
   */
  public String getProfilerStatus( String header, boolean leaveAll, boolean html ) {
    if( liveProfiler != null ) {
      String status = liveProfiler.getStatus( header, leaveAll, html );
      if( profilingHistory == null ) {
        profilingHistory  = new LinkedList<>();
      }
      profilingHistory.addFirst( status + "\n" );
      // Trims from the old end, so at most 10 entries remain.
      while( profilingHistory.size() > 10 ) {
        profilingHistory.removeLast();
      }
      return status;
    } 
    return "";
  }

  /**
   * Also records the running transaction's status, so asking for the history adds one entry to it.
   */
  public String getProfilerHistory() {
    String history = getProfilerStatus( "Running: " + currentTransaction().getName(), false, false );
    history += "\n" + ( profilingHistory == null ? "" : profilingHistory.toString() );
    return history;
  }

  /**
   * When profiling is off, the shared Dummy marker is returned so callers need no null check.
   */
  public Marker createMarker( String name ) {
    if( liveProfiler != null ) {
      return liveProfiler.createMarker( name );
    }
    return Marker.Dummy;
  }

  private LiveProfiler liveProfiler;
  
  public CollectionDocument perform( DocumentFinder query ) {
    return query.perform( this );
  }

  public CollectionDocument performQuery( DocumentFinder query ) {
    return perform( query );
  }

  private boolean lazyClientEvaluation = false;

  private UserAdapter userAdapter;

  private com.cyteto.v20.cache.DocumentPool documentPool;

  public boolean getLazyQueryEvaluation() {
    return lazyClientEvaluation;
  }

  public void setLazyQueryEvaluation( boolean lazyQueryEvaluation ) {
    this.lazyClientEvaluation = lazyQueryEvaluation;
  }

  /**
   * The view property named after the event, for example its enum name, holds the action text run
   * by performViewAction.
   */
  public void fireViewEvent( ViewEvent viewEvent, View view ) throws Exception {
    Value action = view.getProperty( viewEvent.name() );
    if( J.notNull( action ) ) {
      performViewAction( view, action.stringValue() );
    }
  }

  /**
   * The collection class name comes from ApplicationConfig and is instantiated through the
   * container. It is checked for updates before being returned.
   */
  public SimpleApplicationCollection getAvailableDocumentTypesForSearch() {
    ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );
    CurrentTemplates availableDocumentTypesSearch;
    try {
      availableDocumentTypesSearch = (CurrentTemplates) getComponentOfName( applicationConfig.getAvailableDocumentTypesSearch() );
    } catch( ClassNotFoundException ex ) {
      throw new RuntimeException( "Error loading available document types collection", ex );
    }
    availableDocumentTypesSearch.checkForUpdate();
    return availableDocumentTypesSearch;
  }

  /**
   * The fixed "Dialog" reference replaces any reference the view had, so dialogs share one slot.
   */
  public void showDialog( View view ) {
    view.setRef( new Gui5Ref( "Dialog" ) );
    showView( view );
  }

  public void close( String ref ) {
    close( new Gui5Ref( ref ) );
  }

  /**
   * Closes every open view whose reference equals the given one. A null reference does nothing.
   */
  public void close( Gui5Ref ref ) {
    if( J.notNull( ref ) ) {
      for( View view : getViews() ) {
        if( J.equal( ref,  view.getRef() ) ) {
          close( view );
        }
      }
    }
  }

  public void setActionReply( ActionReply actionReply ) {
    currentTransaction().setActionReply( actionReply );
  }

  public List<?> asList( Object[] array ) {
    return Arrays.asList( array );
  }

  public void test() {
    Application application = this;
    Document document = new Document( application );
    List views = new ArrayList<>();
    application.putData( "mem" + System.currentTimeMillis(), views );
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.out.println( "Memory at begin=" + MemoryUtils.getMeminfoString() );
    long t0 = System.currentTimeMillis();
    for( int i = 0; i < 100000; i++ ) {
      views.add( new Document( document ) );
    }
    System.out.println( "Time: " + ( System.currentTimeMillis() - t0 ) );
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.gc();
    System.out.println( "Memory at end=" + MemoryUtils.getMeminfoString() );
  }

  class InitialShowRequest {

    String clientId;

    DocumentLink link;

  }

  class UserAdapter {

    DocumentLink applicationUser;

  }

  /**
   * Shared by all sessions; each instance takes the next value, starting at 0, as its id.
   */
  static AtomicLong idGenerator = new AtomicLong();

  private long id = idGenerator.getAndIncrement();

  /**
   * Remaps the user through the DirectoryService once and caches the result. A null result is
   * cached too, so the link stays null until login or setUser resets userAdapter.
   */
  public DocumentLink getApplicationUser() {
    if( userAdapter == null ) {
      userAdapter = new UserAdapter();
      DirectoryService directoryService = getComponentOfType( DirectoryService.class );
      Document employeeDoc = directoryService.remapUser( getUser() );
      if( employeeDoc != null ) {
        userAdapter.applicationUser = employeeDoc.createDocumentLink();
      }
    }
    return userAdapter.applicationUser;
  }

  public String getLoggingName() {
    return name;
  }

  public AutoNumbers getAutoNumbers() {
    return getComponentOfType( AutoNumbers.class );
  }

  public DocumentPoolConfig getDocumentPoolConfig() {
    return getComponentOfType( DocumentPoolConfig.class );
  }

  public DatastoreEventManager getDatastoreEventManger() {
    return DatastoreEventManager.getInstance();
  }

  /**
   * The shared DocumentPool instance is fetched once and kept for this session.
   */
  public com.cyteto.v20.cache.DocumentPool getDocumentPool() {
    if( documentPool == null ) {
      documentPool = com.cyteto.v20.cache.DocumentPool.getInstance();
    }
    return documentPool;
  }

  public Datastore getSettingsDatastore() {
    return getDatastore( "Settings" );
  }

  public abstract void replace( View oldView, View newView );

  public long getId() {
    return id;
  }

  public String getUserImageURL() {
    return ProfileUtils.getUserProfileImageURL( getUserId() );
  }

}
