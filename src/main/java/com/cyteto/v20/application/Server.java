/*
 * Boots and runs the headless server side of the application. The static startServer checks the
 * installation, then builds a Server around a PicoContainer whose adapters can be re-instantiated
 * on reload, and starts it. In a table-check run it restarts once, then preloads server components
 * and loads open ballots. The instance start sequence installs logging, loads system
 * configuration, tests the database and office connections, then runs reload1 (system properties,
 * debug level) and reload2 (font list, daemons). A semaphore shared with background actions keeps
 * reloads apart from them. Running work is tracked as transaction entries keyed by id and matched
 * to threads by their toString text.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.Daemon;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.impl.BasicDaemon;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapterFactory;
import com.cyteto.v20.application.installation.Installation;
import com.cyteto.v20.application.installation.InstallationStatus;
import com.cyteto.v20.application.installation.LockFile;
import com.cyteto.v20.application.installation.StatusCode;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.cron.CronJob;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.migration.Alteration;
import com.cyteto.v20.datastore.migration.Migration;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.ldap.LdapServers;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.multiclient.ClientId;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.openoffice.util.DeploymentUtils;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.TimedActionPluginContainer;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileRegistryPersister;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.Registry;
import com.cyteto.v20.util.StopWatch;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.lang.DiskInfo;
import com.cyteto.v20.util.lang.MemoryInfo;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * The server application creates its context from a {@link ServerConfig}
 * object. Reloadable components implement the {@link Reloadable} interface
 * and are re-instantiated when the server is reloaded.
 */
public class Server extends Application {

	   /**
	    * Separator written around the startup banner, the ready message and the shutdown report.
	    */
	   private static final String HRULE =
		       "--------------------------------------------------------------";


	
	/**
	 * Process-wide instance, assigned by every constructor call, so the most recently built Server
	 * wins; setNull clears it.
	 */
	private static Server server;

	/**
	 * Config document "System"/"Default", read by reload1; start adds a TmpDir value when the
	 * document lacks one.
	 */
	protected Document systemProperties;
	protected Properties environment;

	/**
	 * Started at the top of startServer and stopped just before the ready message, so it spans the
	 * whole startup including any table-check restart.
	 */
	private static StopWatch startUpStart;
	
	/**
	 * Synchronized, so concurrent callers run one after another. A server is built only when none
	 * exists yet. Later calls skip straight to the config cleanup, the SystemConfig lookup and
	 * ballot loading. The result is false when the installation status is not OK, when no server
	 * could be created, or when startup threw. Otherwise it is true.
	 */
	public static synchronized boolean startServer() {
	      boolean success = true;
	      startUpStart = new StopWatch( "Server startup" );
	      // Marks the JVM as a background UI element, so AWT on macOS shows no dock icon for the
	      // server process.
	      System.setProperty( "apple.awt.UIElement", "true" );

	      if( server==null ) {
	         try {
	            Templates.init();
	            
	            InstallationStatus installationStatus = Installation.getStatus();
	            // A failed installation check returns at once; the finally block then finds server
	            // still null and also returns false, so nothing further runs.
	            if( installationStatus.getStatusCode() != StatusCode.OK ) {
	               System.err.println( "Cannot start server." );
	               System.err.println( "Reason: " + installationStatus );
	               System.err.println( "Working in service mode." );
	               return false;
	            }
	            
	            // The new instance is discarded; only its construction is needed here.
	            new BsmProperties();
	            
	            // SQL2 operation and SQL2 migration are mutually exclusive; with both flags set
	            // the JVM exits with status 0 before any server is built.
	            if (SqlDatastore2.isActive() && Migration.migrateFlag()) {
	                 System.out.println("PLEASE DEACTIVATE ONE OF bsm.datastore.sql2.migration OR bsm.datastore.sql2.active");
	                 System.out.println("STOPPING SERVER NOW");
	                 System.exit(0);
	            }
		         
	            // The constructor also assigns the static server field, which the finally block
	            // and installLogging rely on.
	            server = new Server( new ServerConfig(), new DefaultPicoContainer(new ReloadableComponentAdapterFactory()) );
                // Paired with endTransaction in the finally block, so the startup transaction is
                // closed even when start throws.
                server.startTransaction( "Server startup" );

	            server.start();

	            // A table-check run starts once to check the table structure, then shuts down
	            // without halting and starts a second, normal server. The checktables marker
	            // becomes checktables.done, or an empty checktables.done is created when the check
	            // was requested by property.
	            if( isTableCheck() ) {
	               // Forcing the cached flag to false makes the second start skip the table-check
	               // steps, such as deactivating the document pool and opening every datastore.
	               checkRun = false;
	               logger = getLogger();
	               // tableStructureTime was started inside start() when the table check was
	               // detected.
	               logger.log( tableStructureTime.stop() );
	               logger.log( "Stopping server" );
	               File checkTables = new File( Fullname.fullname("checktables") );
	               File checkTablesDone = new File( Fullname.fullname("checktables.done") );
	               // An old checktables.done is removed first so the move or create below does not
	               // meet an existing file.
	               if( checkTablesDone.exists() )
	                  checkTablesDone.delete();
	               if( checkTables.exists() )
	                  FileUtils.move( checkTables, checkTablesDone );
	               else
	                  checkTablesDone.createNewFile();

                   // halt=false stops and disposes the container and cleans the lock file, but
                   // starts no watchdog thread and leaves the VM running for the restart.
                   shutdown( false );
                   
				   logger.log( "Restarting server" );
				   logger.log( "" );
                   server = new Server( new ServerConfig(), new DefaultPicoContainer(new ReloadableComponentAdapterFactory()) );
	               server.start();

	            }
	         } catch( Throwable ex ) {
	            // The error is logged and success is cleared, but the finally block still
	            // completes startup for whatever server was created.
	            BsmLogger.logger.fatal( "Error starting server", ex );
	            success = false;
	         } finally {
	            // no server was created (e.g. service mode), nothing to finish
	            if( server == null )
	               return false;

	            // The returned value is discarded; the call only makes sure the instance exists
	            // for this server.
	            VisualConfig.getInstance( server );

	            // InfoMarket is instantiated ahead of the general preload, and only when its
	            // module is present.
	            if( server.hasModule( "InfoMarket" ) )
	               server.getComponentOfType( InfoMarket.class );
	            
	            StopWatch preloadComponents = new StopWatch( "Preloading components" );
	            logger.log( preloadComponents.start() );
	            MutablePicoContainer container = server.getContainer();
	            // The adapters are copied into a list so the loop walks a fixed snapshot, even if
	            // instantiating a component registers further adapters.
	            Iterator i=new ArrayList( container.getComponentAdapters() ).iterator();
	            while( i.hasNext() ) {
	               ComponentAdapter adapter = (ComponentAdapter)i.next();
	               try {
		               boolean ignored=true;
	            	   // Only adapters keyed by a Class are candidates; adapters with other keys
	            	   // are logged as ignored. A failure is caught per adapter, so one broken
	            	   // component does not stop the rest from preloading.
	            	   if( adapter.getComponentKey() instanceof Class ) {
	            		   Class<?> componentclass=(Class<?>)adapter.getComponentKey();
	            		   if( allowPreLoad( container, componentclass ) ) {
		                       ignored=false;
	            			   Object instance = container.getComponentInstance( adapter.getComponentKey() );
	            			   server.log( DEBUG, "Preloaded "+instance.getClass() );
	            		   }
	            	   }
	            	   if( ignored )
	            		   server.log( DEBUG, "Ignore for preload "+adapter.getComponentKey() );
	               } catch( Throwable ex ) {
	            	   BsmLogger.log("Error instantiating "+adapter.getComponentKey(), ex);
	               }
	            }
	            logger.log( preloadComponents.stop() );

	            // Flyer is instantiated after the preload loop, and only when its module is
	            // present.
	            if( server.hasModule( "Flyer" ) )
	               server.getComponentOfType( Flyer.class );
	
                server.endTransaction();
                // Set only after the preload; getCacheInfo reports nothing until this flag is
                // true.
                hasStarted = true;
                
	            StopWatch autoUpdateTime = new StopWatch( "Auto Update" );
	            logger.log( autoUpdateTime.start() );
                // The instance is discarded; only building it is timed as the auto update step.
                new ComponentApplication( "0" );

	            logger.log( autoUpdateTime.stop() );
	         }
	      }

          // Runs on every call, including calls that find a server already running.
          cleanupReloadActionsInConfigs( server );

	      server.getComponentOfType( SystemConfig.class );

	      StopWatch loadingBallots = new StopWatch( "Loading ballots" );
	      logger.log( loadingBallots.start() );
	      // Ballots are reached through an application for client "0". getOpenBallots is called
	      // only to load them; its result is discarded.
	      ComponentApplication application = new ComponentApplication( "0" );
		  BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
		  ballotManager.getOpenBallots();
	      logger.log( loadingBallots.stop() );

	      
	      logger.log( "" );
	      logger.log( startUpStart.stop() );
	      logger.log( "" );
	      logger.log( "BSM server ready to work" );
	      logger.log( HRULE );
	      logger.log( "" );
	      logger.log( "" );

	      return success;
	   }
	   
	   /**
	    * Decides which class-keyed components are preloaded. The class must implement
	    * ServerComponent and must be neither a WorkflowClass nor an InstantiatingComponent. An
	    * InfoMarketImpl qualifies only when an InfoMarketConfig adapter is registered. Example: a
	    * ServerComponent that is also an InstantiatingComponent returns false and is logged as
	    * ignored.
	    */
	   private static boolean allowPreLoad( MutablePicoContainer container, Class<?> componentclass ) {
		   if( ServerComponent.class.isAssignableFrom( componentclass ) ) {
			   if( WorkflowClass.class.isAssignableFrom( componentclass ) )
				   return false;

			   if( InstantiatingComponent.class.isAssignableFrom( componentclass ) ) 
				  return false;
			   
			   if( InfoMarketImpl.class.isAssignableFrom( componentclass ) )
				   return container.getComponentAdapterOfType( InfoMarketConfig.class )!=null;
			   
			   return true;
		   }
		   return false; 
	   }

	   /**
	    * Walks every config document, using a Query with an empty string, and drops an AfterUpdate
	    * script that is exactly "factory.getServer().reload();". Any other AfterUpdate text is
	    * kept. Save failures are swallowed, so one unsaveable document does not stop the scan.
	    */
	   private static void cleanupReloadActionsInConfigs( Application application ) {
           ConfigDatastore datastore = new ConfigDatastore( application );
           CollectionDocument configs = datastore.query( new Query( "" ) );
           for( int i=0; i<configs.getDocumentCount(); i++ ) {
        	   Document config = configs.getDocument( i );
        	   // The null check comes first because stringValue is called on the property without
        	   // one.
        	   if( config.getProperty( "AfterUpdate" ) != null )
        		   if( config.getProperty( "AfterUpdate" ).stringValue().equals( "factory.getServer().reload();" ) ) {
        			   config.removeProperty( "AfterUpdate" );
        			   try {
                           config.saveQuietly();
        			   } catch( Exception ex ) {       		   
        			   } 
        		   }
           }
	   }
	   
	   /**
	    * Registered as reloadable in the constructor, so reloading the server container calls its
	    * reload and empties the cached manager references.
	    */
	   private ServerReloadableComponents serverReloadables = new ServerReloadableComponents();

	   /**
	    * Lazily filled by hasServerFeature; null means rebuild on the next query, which reloadImpl
	    * and reloadFeatures force.
	    */
	   private Set<String> serverFeatures;
	   /**
	    * Keyed by the id part of an application's toString. start assigns a fresh concurrent map,
	    * which discards entries from before a restart.
	    */
	   private Map<String,TransactionEntry> transactions;
	   /**
	    * Daemons by name; loadDaemons swaps in a new map on each run.
	    */
	   private Map<String,Daemon> daemons = new HashMap<String, Daemon>();
	   private FileManager fileManager;

	   /** That config setting makes it possible to override the default
	    * image size interpretation */
	   private boolean imageSizeFromImageName = true;
	   
	   /**
	    * Created in start and stopped in shutdown when halting, so the shutdown report shows how
	    * long this instance ran.
	    */
	   private StopWatch totalServerRuntime;
	   
	   /**
	    * The thread is kept as its toString text, so getThread, currentUser, list and stopOwn find
	    * it by comparing strings.
	    */
	   private class TransactionEntry {
	      String user;
	      String id;
	      long time;
	      String thread;
	      public String toString() {
	         return id+" "+user+" "+thread+" "+time;
	      }
	   }

	   /**
	    * When false, reload2 loads no daemons, at start or on reload.
	    */
	   private static boolean runDaemons = true;
	   /**
	    * Null until isTableCheck first decides; then cached until startServer forces false or
	    * setNull resets it.
	    */
	   private static Boolean checkRun; // null -> not yet determined
	   private static StopWatch tableStructureTime;
	   /**
	    * Static, so the logo and initialization banner appear once per JVM even across the
	    * table-check restart.
	    */
	   private static boolean initializationMessage = false;
	   /**
	    * Static, so the JDBC report and test run at most once per JVM, not on each start.
	    */
	   private static boolean jdbcTested = false;
	   /**
	    * Set only when the real office connection test runs; the restart after a table check then
	    * takes the config-only path.
	    */
	   private static boolean ooTested = false;
	   /**
	    * True from the start of shutdown until the next start() clears it.
	    */
	   private static boolean shutDown = false;
	   private static boolean hasStarted = false;
	   /**
	    * Shared across instances; cleared by setNull and exposed as the live set by
	    * getCheckedDatastores.
	    */
	   private static Set<String> checkedDatastores = new HashSet<String>();
	   
	   /**
	    * Permit count of backgroundAction; reload must obtain this many permits at once.
	    */
	   public static final int MAX_BACKGROUND_ACTIONS = 10;

	/**
	    * Permits for background actions.
	    * Server.reload acquires all permits, so it does not run
	    * at the same time as background actions.
	    */
	   public static Semaphore backgroundAction = new Semaphore( MAX_BACKGROUND_ACTIONS, false );
	   
	   /**
	    * Container per client id, created on first use by getComponentOfType(String, Class).
	    * reloadImpl stops and reloads each one. The map is guarded by its own monitor.
	    */
	   private Map<String,MutablePicoContainer> clientContainers = new HashMap<String,MutablePicoContainer>();
	   
	   /**
	    * Created lazily by getRegistry and persisted in data/registry.properties.
	    */
	   private Registry registry;
	   private TransactionManager transactionManager;
	   
	   /**
	    * Registers a component class in the server container.
	    */
	   public void registerServerComponentClass( Class<?> componentClass ) {
		   MutablePicoContainer container = getContainer();
		   // Locks the container, the same monitor reloadImpl holds while stopping and reloading
		   // it, so a registration never interleaves with a reload.
		   synchronized( container ) {
			   container.registerComponentImplementation( componentClass );
		   }
	   }

	   /**
	    * The ServerConfig is registered to ignore reloads, so the same configuration instance
	    * survives every reload. The reloadables cache is registered as reloadable so it is emptied
	    * on each reload. The static server field is set before any component can ask for it.
	    */
	   public Server( ServerConfig serverConfig, MutablePicoContainer serverContainer ) {
		   super( serverConfig, serverContainer, BsmVersion.getSystemGuiLevel() );
		   BsmAdmin.install();
		   server = this;
		   MutablePicoContainer container=getContainer();
		   container.registerComponent( PicoUtils.ignoreReload( ServerConfig.class, serverConfig ) );
		   container.registerComponent( PicoUtils.reloadable( serverReloadables ) );
		   
	   }

	   /**
	    * Full startup of one instance; startServer calls it once, or twice in a table-check run.
	    * Order matters: logging first, then system components and connection tests. reload1 must
	    * precede the TmpDir handling that reads systemProperties. super.start and application
	    * component registration come before reload2 loads daemons.
	    */
	   public void start() {
		   totalServerRuntime=new StopWatch( "Server stop" );
		   shutDown = false;
		   // Logging is configured before any other step so later log calls reach the configured
		   // appenders.
		   installLogging();		   
         	   
		   transactions = new ConcurrentHashMap<String,TransactionEntry>();
           
		   // In a table-check run the document pool is switched off; reload1 repeats this on each
		   // reload.
		   if( isTableCheck() )
			   getDocumentPool().activate( false );

		   // Sets the JVM-wide default locale to German/Germany for everything formatted
		   // afterwards.
		   Locale.setDefault( new Locale( "de", "DE" ) );
		   
           // Both lookups only make sure the components exist before the banner reads SystemConfig
           // and version data.
           getComponentOfType( SystemConfig.class );
           getComponentOfType( BsmVersion.class );
           
           if( !initializationMessage ) {
               initializationMessage = true;
               logger.log( "" );
               logger.log( HRULE );
               showLogo();
               logger.log( "" );
               logger.log( "BSM Initialization" );
           }

			logger.log( "Starting BSM server" );
			
		   startSystemComponents();
		   testJdbcConnection();
		   testOOConnection();

		   if( isTableCheck() ) {
			   tableStructureTime = new StopWatch( "Checking table structure" );
			   logger.log( tableStructureTime.start() );
		   } 
			   
		   reload1();

		   // A missing TmpDir defaults to "tmp". The default is stored in the system document and
		   // as a system property. A failure is reported through ExceptionFormatter and startup
		   // continues.
		   if( !systemProperties.hasValue( "TmpDir" ) ) {
				try {
					systemProperties.addValue( "TmpDir", new Value( "tmp" ), false );
					systemProperties.save( true );
					setSystemProperty( "TmpDir", Value.create( "tmp" ) );
				} catch( Exception ex ) {
					ExceptionFormatter.handle( this, ex );
				}
		   }

		   // The path is resolved under the application path, and the whole directory is removed
		   // and recreated, so nothing in TmpDir survives a server start.
		   File tmpDir = new File( Fullname.fullname( systemProperties.getValue( "TmpDir" ).stringValue() ) );
		   if( tmpDir.exists() ) {
			   try {
					FileUtils.rmdir( tmpDir );
			   } catch( Throwable ex ) {
					BsmLogger.logger.fatal( "Error deleting '"+tmpDir.getAbsolutePath()+"'", ex );
				}
		   }
		   tmpDir.mkdirs();

		   super.start();
		   
		   getComponentOfType( DocumentPoolConfig.class );

		   // Application components are registered before reload2, whose daemons may depend on
		   // them.
		   registerApplicationComponents();
		   
		   reload2();
		   
		   // The result is discarded; the call opens the Default datastore during startup rather
		   // than on first use.
		   getDatastore( "Default" );

		   logger.info( "Deleting temp files (TmpDir="+getSystemProperty( "TmpDir" )+")" );
		   loginAsSuperuser();
		   
		   // Timed actions are resolved from the server container through the plugin container.
		   // The manager only starts running them when the StartTimeServer system property is
		   // true.
		   getComponentOfType( TimedActionManager.class ).setTimedActions( new TimedActionPluginContainer( getContainer() ) );
		   if( getSystemProperty( "StartTimeServer" ).booleanValue() ) {
		       logger.info( "Start time services" );
			   TimedActionManager timedActionManager = getComponentOfType( TimedActionManager.class );
			   timedActionManager.start();
		   }
		   // FileManagerDir comes from the JVM properties. When it is unset the create overload
		   // yields a STRING-typed Value, and a null or blank result falls back to
		   // data/filemanager under the application path.
		   String dir = null;
		   if( hasServerProperty( "FileManagerDir" ) )
			   dir = getServerProperty( "FileManagerDir" ).stringValue();
		   if( dir==null || dir.trim().length()==0 )
			   dir = "data/filemanager";
		   logger.info(  "Starting file manager" );
		   fileManager = new FileManager( new File( Fullname.fullname( dir ) ) );
		   
		   // The result is discarded; the call creates the authentication manager during startup.
		   getAuthenticationManager();

		   // A table-check run opens every configured datastore, so each one gets checked before
		   // the restart.
		   if( isTableCheck() ) {
			 for( String datastoreName : DatastoreConfigs.getNames() ) {
				getDatastore( datastoreName );
			 }
		   }
		 
		  // In migration mode the timed actions and the Mailer daemon (stop with 500) are halted,
		  // then Migration.perform runs. The JVM always exits with status 0 afterwards, whether
		  // the migration succeeded, failed or threw. Errors stopping the mailer are ignored.
		  if(Migration.migrateFlag()){
			  getTimedActionManager().stop();
			  try {
				  Daemon mailer=getDaemon( "Mailer" );
				  if( mailer != null )
					  mailer.stop( 500 );
			  } catch (Exception e) {}
			  logger.log("");
			  logger.log("Starting SQL2 Migration");
			  try {
				logger.log("Creating new database and migrating documents");
				boolean ok = Migration.perform();
				if(ok) logger.log("Migration was successful");
				else {
					logger.log("Migration was not successful");
				}
			} catch (Throwable ex) {
				logger.log("Migration was not successful");
				BsmLogger.log(ex);
			}
        logger.log("Stopping server now");
        System.exit(0);
    }
		
		// Reached only when no migration is requested; alterations run on every normal start,
		// after all components are up.
		Alteration.perform( logger );

		AllLikes.getInstance();

 	}

	/**
	 * Loads datastore configs before templates, then the datastore event manager and LDAP servers,
	 * timing the templates separately.
	 */
	private void startSystemComponents() {
		StopWatch systemComponents = new StopWatch( "Starting system components" );
		logger.log( systemComponents.start() );
		
		DatastoreConfigs.reload();

		StopWatch templates = new StopWatch( "Loading templates" );
		logger.log( templates.start() );
		Templates.reload();
		logger.log( templates.stop() );
		
		getComponentOfType( DatastoreEventManager.class );
		LdapServers.reload();

		logger.log( systemComponents.stop() );
	}
	
	/**
	 * Writes the startup banner: version, title, URL, process, paths, time, heap, disk, OS and JVM
	 * details. The full JVM property list goes to logs/properties.log.
	 */
	private void showLogo() {
		SystemConfig systemConfig = SystemConfig.getInstance();
		
        logger.log( "                                                              " );
        logger.log( "    _____ _____ _____                                         ");
        logger.log( "   | __  |   __|     |                                        ");
        logger.log( "   | __ -|__   | | | |                                        ");
        logger.log( "   |_____|_____|_|_|_|                                        ");
        logger.log( "     business software modeller - www.vendor.example          ");
        logger.log( "                                                              ");
        logger.log( "                                                              ");
        logger.log( "> Version                :    " + BsmVersion.getName() );
        logger.log( "> Title                  :    " + getApplicationTitle() );
        logger.log( "> Application URL        :    " + systemConfig.getApplicationURL() );
        logger.log( "> Build times            :    " + BsmVersion.getJarTimestampText() );
        logger.log( "> Server process         :    Process-Id: "+OsUtils.getProcessId()+" ProcessName: "+OsUtils.getProcessName() );
        logger.log( "> Application path       :    "+new File( Fullname.getApplicationPath() ).getAbsolutePath() );
        logger.log( "> Server time            :    " + new DateTime() );
        logger.log( "> Max heap size          :    " + MemoryUtils.humanReadable( Runtime.getRuntime().maxMemory() ) );
        logger.log( "> Disk space             :    " + OsUtils.diskUsage() );
        logger.log( "> System Information     :" );
        for( String line : OsUtils.getOSInfo() ) {
        	logger.log( "                              "+line );
        }
        logger.log( "> JVM Information        :" );
        for( String line : OsUtils.getJVMInfo() ) {
        	logger.log( "                              "+line );
        }
        logger.log( "                              (more properties in logs/properties.log)" );	
        logProperties();
	}

	/**
	 * Overwrites logs/properties.log with every JVM system property, sorted by key. A key shorter
	 * than 50 characters is padded to 50 columns; a longer key is written in full. Example:
	 * "java.version" (12 characters) gets 38 spaces before ": ". Any error is logged, not thrown.
	 */
	private void logProperties() {
		try {
			PrintWriter log = new PrintWriter( new File( Fullname.fullname( "logs/properties.log" ) ) );
			Properties properties = System.getProperties();
			SortedSet sorted = new TreeSet( properties.keySet() );
			int len=0;
			for( Object key : sorted ) {
				int keyLen = ( (String)key ).length();
				len = Math.max( len, keyLen );
			}
			if( len>50 ) len=50;
			
			for( Object key : sorted ) { 
				String keyString = ""+key;
				// Appending 50 spaces and cutting back to 50 characters pads without computing the
				// exact count.
				if( keyString.length()<50 ) {
					keyString += StringUtils.repeat( " ", 50 );
					keyString = keyString.substring( 0, 50 );
				}
				log.println( keyString+": "+properties.get( key ) );
			}
			log.close();

		} catch( Exception ex ) {
			BsmLogger.log( ex );
		}
	}
	
	/**
	 * Runs once per JVM, while bsm.sql.testDefaultConnectionOnStartup (default "1") is true. It
	 * reports the Default JDBC config, with the password hidden in the URL, and the SQL layer
	 * level. It then tests the connection. Any exception, including the deliberate
	 * RuntimeException below, is caught at the end and logged as fatal, so startup goes on.
	 */
	private void testJdbcConnection() {
		if( !jdbcTested && Value.toBoolean( System.getProperty( "bsm.sql.testDefaultConnectionOnStartup", "1" ) ) ) {
			jdbcTested = true;
			try {

				// Level 2 when SqlDatastore2 is active, otherwise 1.
				int sqlLayerLevel = SqlDatastore2.isActive() ? 2 : 1;
				Document jdbcDefault = ConfigDatastore.readConfigDocument( "JDBC", "Default" );
				logger.log( "> Database URL           :    "+StringUtils.hidePassword( jdbcDefault.stringValue( "URL" ) ) );
				logger.log( "> Driver class           :    "+jdbcDefault.stringValue( "Driver" ) );
				logger.log( "> Dialect                :    "+jdbcDefault.stringValue( "DBMS" ) );

				logger.log( "> SQL Layer Level        :    "+sqlLayerLevel );
				
				boolean multiClient = false;
				// At level 1 the multi-client flag comes from ClientManagerConfig. The table-name
				// case is shown only for single-client setups whose config has
				// TableNamesLowerCase.
				if( sqlLayerLevel == 1 ) {				
					logger.log( "> Legacy DataViewService :    "+(DataViewServiceImpl.isGloballyActive() ? "yes (Use the 'MigrateProcesses' script to migrate the data from legacy to new style)" : "no" ) );
					multiClient = ClientManagerConfig.getInstance().getMultiClientEnabled();				
					if( ! multiClient )
						if( jdbcDefault.has( "TableNamesLowerCase" ) )
							logger.log( "> Table names case       :    "+( jdbcDefault.booleanValue( "TableNamesLowerCase" ) ? "Lower" : "Upper" ) );
				} else {
					// Level 2 cannot run with the legacy DataViewService. After printing the
					// settings to change, the VM is halted with status 1, which skips shutdown
					// hooks and the normal shutdown.
					if( DataViewServiceImpl.isGloballyActive() ) {
						logger.log( "> Legacy DataViewService :    "+true );
						logger.log( "" );
						logger.log( "### Configuration problem:" );
						logger.log( "SQL Layer Level 2 cannot work with DataViewService activated." );
						logger.log( "Set SQL level to 1 and use the 'MigrateProcesses' script to migrate the data from legacy to new style." );
						logger.log( "" );
						logger.log( "If processes have been migrated, the DataViewService can be manually deactivated by setting:" );
						logger.log( "bsm.datastore.DataViewService.active to false. (In config/System_Default.xml)." );
						logger.log( "" );
						logger.log( "To manually set Sql Layer level to 1, set:" );
						logger.log( "bsm.datastore.sql2.active=false in config/bsm.properties" );
						
						logger.log( "" );
						logger.log( HRULE );
						logger.log( "Stopping server now ..." );
						Runtime.getRuntime().halt( 1 );
					}
					// Level 2 always counts as multi-client.
					multiClient = true;
				}
				if( sqlLayerLevel > 1 )
                    logger.log( "> Multi client           :    always "+(multiClient?"yes":"no")+" for SQL2+" );
				else
					logger.log( "> Multi client           :    "+(multiClient?"yes":"no") );
				
				
				if( Value.toBoolean( System.getProperty( "bsm.sql.testDefaultConnectionOnStartup", "1" ) ) ) {
					boolean jdbcOk = false;
					logger.log( "" );
					logger.log( "Testing default JDBC connection (because bsm.sql.testDefaultConnectionOnStartup is true)" );
					EncryptionManager encryptionManager = StandardEncryptionManager.getInstance();
					// The default JDBC document is tested through SqlUtils with the standard
					// encryption manager; the outcome decides between continuing, halting and
					// throwing.
					jdbcOk = SqlUtils.testConnection( new JDBC( null, jdbcDefault ), encryptionManager, logger );

					if( jdbcOk )
						logger.log( "JDBC connection OK." );
					else {
						logger.log( " JDBC connection test failed." );
						
						// A failed test halts the VM with status 1 unless
						// bsm.sql.stopIfDefaultConnectionFails is false (default "1"). Only then
						// is bsm.sql.throwIfDefaultConnectionFails (default "0") consulted. Its
						// exception is caught by this method's own catch and logged.
						if( Value.toBoolean( System.getProperty( "bsm.sql.stopIfDefaultConnectionFails", "1" ) ) ) {
							logger.log( "Stopping server" );
							logger.log( "(To prevent this stop set system property: bsm.sql.stopIfDefaultConnectionFails=false)" );
							Runtime.getRuntime().halt( 1 );				
						}
						
						if( Value.toBoolean( System.getProperty( "bsm.sql.throwIfDefaultConnectionFails", "0" ) ) ) {
							throw new RuntimeException( "JDBC connection test failed." );
						}
					}
				}
				
			} catch( Exception ex ) {
				logger.fatal( ex );
			}
			
			
		}
	}
	/**
	 * The real connection test runs only on the first attempt, during a table check, and while
	 * bsm.openoffice.test is true (default "1"). Otherwise only the executable location is logged.
	 * bsm.openoffice.testDetail (default "0") adds stack traces to failure logs.
	 */
	private void testOOConnection() {
		logger.log( "> OpenOffice/LibreOffice" );
		logger.log( "  > openoffice.home      :    "+System.getProperty( "openoffice.home", "(undefined)" ) );
		boolean test = Value.toBoolean( System.getProperty( "bsm.openoffice.test", "1" ) );
		boolean testDetail = Value.toBoolean( System.getProperty( "bsm.openoffice.testDetail", "0" ) );
		// Example: a normal start with no checktables marker takes this branch, because
		// isTableCheck is false.
		if( ooTested || !isTableCheck() || !test ) {
			try {
				File exe = DeploymentUtils.findOOExecutableFile();
				logger.log( "  > executable           :    "+(exe==null ? "(not found)" : exe.getAbsolutePath() ) );
				logger.log( "> Office installation is correctly configured but no connection test was performed now because bsm.openoffice.test is false or this is not a check run" );
			} catch( Throwable ex ) {
				String message = "  > Problem testing office config: "+ex;
				logger.fatal( message );
			}
		} else {
			ooTested = true;
			logger.log( "  > Testing OpenOffice/LibreOffice connection (because bsm.openoffice.test is true and tablecheck is active)" );
			File exe = null;
			try {
				exe = DeploymentUtils.findOOExecutableFile();
			} catch( Throwable ex ) {
				String message = "  > Problem testing office connection: "+ex;
				// will be handled by next step
				if( testDetail ) logger.fatal( message, ex );
				else logger.fatal( message );
			}

			// A lookup failure above leaves exe null, which is reported here as not configured.
			// Otherwise testConnection collects messages, joined with newlines, and they are
			// logged before the success line.
			if( exe==null ) {
				logger.log( "  > OpenOffice/LibreOffice not configured or no executable found." );
			} else {
				StringList messages = new StringList( "\n" ); 
				try {
					DeploymentUtils.testConnection( messages );
					if( !messages.isEmpty() )
						logger.log( messages.toString() );
					logger.log( "> Office connection test was successful" );
				} catch( Throwable ex ) {
					String message = "  > Problem testing office connection: "+ex;
					if( testDetail ) logger.fatal( message, ex );
					else logger.fatal( message );
				}
			}
		}
	}

	private void installLogging() {
		
		if( System.getProperty( "bsm.logs.dir" ) == null ) {
			System.setProperty( "bsm.logs.dir", Fullname.fullname( "logs" ) );
		}
		new File( System.getProperty( "bsm.logs.dir" ) ).mkdirs();
				
		String[] files = FileUtils.dir( Fullname.fullname( "config/*.log4j.properties" ) );
		for( int i=0; i<files.length; i++ ) 
			PropertyConfigurator.configure( Fullname.fullname( "config/"+files[ i ] ) );

		if( files.length==0 ) {
			// The static server field is already set, because the constructor assigns it before
			// start calls this.
			URL defaultConfig = server.getClass().getResource( "/bsm.log4j.properties" );
			if( defaultConfig == null )
				BasicConfigurator.configure();
			else
				PropertyConfigurator.configure( defaultConfig );
		}
		UsageLog.ensureStatusLoggerIsRunning();
	}

	/**
	 * Null before the first construction and after setNull.
	 */
	public static Server getServer() {
		return server;
	}
	
	public static boolean isUp() {
		// True as soon as a Server has been constructed, even if its start later failed.
		return server!=null;
	}
	
	public static boolean hasServerProperty( String name ) {
		return getServerProperty( name )!=null;
	}
	
	/**
	 * True when the com.cyteto.sql.checkTables property is true or a checktables file exists under
	 * the application path. The answer is computed once and cached in checkRun. Example: with the
	 * marker file present the first call caches TRUE, and later deleting the file changes nothing
	 * until setNull.
	 */
	public static boolean isTableCheck() {
		if( checkRun == null ) {
			if( hasServerProperty( "com.cyteto.sql.checkTables" )
				&& getServerProperty( "com.cyteto.sql.checkTables" ).booleanValue() )
				checkRun = true;
			else if( new File( Fullname.fullname( "checktables" ) ).exists() )
				checkRun = Boolean.TRUE;
			else
				checkRun = Boolean.FALSE;
		}
		return checkRun.booleanValue();
	}

	/**
	 * Uses the non-creating overload, so the default is returned only when the JVM property is
	 * unset. The two path names always resolve to the application path.
	 */
	public static Value getServerProperty( String name, Value defaultValue ) {
		Value result = getServerProperty( name, false );
		if( result == null )
			return defaultValue;
		return result;
	}
	
	public static Value getServerProperty( String name ) {
		return getServerProperty( name, true );
	}

	/**
	 * Server properties are JVM system properties, except ApplicationPath and application.path,
	 * which map to Fullname. With create true a missing property returns Value(Value.STRING) instead of
	 * null, so hasServerProperty is always true through this overload.
	 */
	public static Value getServerProperty( String name, boolean create ) {
	    // The two path names never touch JVM system properties; they always read the application
	    // path from Fullname.
	    if( !name.equals( "ApplicationPath" ) && !name.equals( "application.path" ) ) {
	        String value = System.getProperty( name );
	        if( value == null ) {
	            if( create )
	               return new Value( Value.STRING );
	            else
	               return null;
	        } else
	            return new Value( System.getProperty( name ) );
	    } else {
	         return new Value( Fullname.getApplicationPath() );
	    }
	}

	/**
	 * Mirrors getServerProperty: the two path names set the application path in Fullname, and
	 * every other name sets a JVM system property.
	 */
	public static void setServerProperty( String name, Value value ) {
	    if( !name.equals( "ApplicationPath" ) && !name.equals( "application.path" ) )
	        System.setProperty( name, value.stringValue() );
	    else
	        Fullname.setApplicationPath( ""+value );
	}

	/**
	 * Served from the reloadables cache, so the first call after a reload looks the manager up
	 * again.
	 */
	public TimedActionManager getTimedActionManager() {
        return serverReloadables.getTimedActionManager();
	}
	
	public Document getSystemProperties() {
		return systemProperties;
	}
	
	public AccessManager getAccessManager() {
        return serverReloadables.getAccessManager();
	}
	
	public void reload() {
		// Waits up to 60000 ms for all background-action permits.
		reload( 60000 );
	}
	
	/**
	 * Takes all MAX_BACKGROUND_ACTIONS permits within the timeout, so no background action runs
	 * during the reload and new ones wait. It returns false on timeout or interruption without
	 * reloading. Permits are released in finally, even when reloadImpl throws. Example: if one
	 * action holds a permit longer than the timeout, the result is false.
	 */
	public boolean reload( long millisTimeout ) {
    	boolean reloaded = false;
    	boolean hasAllSemaphores = false;
		try {
			if( backgroundAction.tryAcquire( MAX_BACKGROUND_ACTIONS, millisTimeout, TimeUnit.MILLISECONDS ) ) {
				hasAllSemaphores = true;
		    	reloaded = true;
	        	reloadImpl();
			}
		} catch( InterruptedException ex ) {
	    	return reloaded;
		} finally {
			if( hasAllSemaphores )
		    	backgroundAction.release( MAX_BACKGROUND_ACTIONS );
		}
    	return reloaded;
	}
	
	/**
	 * Does not take the semaphore itself; reload(long) wraps it with the permits. The server
	 * container and each client container are stopped and reloaded under their own monitors. Then
	 * modules, system properties, fonts and daemons are reloaded and components restarted, in that
	 * order.
	 */
	public void reloadImpl() {
		serverFeatures = null;
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			PicoUtils.stop( container );
			PicoUtils.reload( container );
		}
		synchronized( clientContainers ) {
			for( MutablePicoContainer clientContainer : clientContainers.values() ) {
				synchronized( clientContainer ) {
					PicoUtils.stop( clientContainer );
					PicoUtils.reload( clientContainer );
				}
			}
		}
		
		loadModules();
		reload1();
		reload2();
		startComponents();
	}	

	/**
	 * Rereads the System/Default document; on failure the error is logged and the previous
	 * systemProperties stay in place. ImageSizeFromImageName changes the flag only when present.
	 * The Debug value sets the log level. At DEBUG level or above, all JVM properties are logged,
	 * numbered in sorted order.
	 */
	private void reload1() {
	    try {
            systemProperties = ConfigDatastore.readConfigDocument( "System", "Default", this );
	    } catch( Exception ex ) {
	        logger.log( "Error loading config/System_Default.xml", ex );
	    }

		if( hasSystemProperty( "ImageSizeFromImageName" ) )
			imageSizeFromImageName = getSystemProperty( "ImageSizeFromImageName" ).booleanValue();
		setDebug( getSystemProperty( "Debug" ).stringValue() );
		
		if( isTableCheck() )
			getDocumentPool().activate( false );

		if( debug >= DEBUG ) {
		    int index = 1;
			TreeMap<Object,Object> properties=new TreeMap(  System.getProperties() );
			Iterator i=properties.keySet().iterator();
			while( i.hasNext() ) {
			    String name=(String)i.next();
			    logger.debug( index+"\t"+name+"="+properties.get( name ) );
			    index++;
			}
		}
	}
	
	private void reload2() {


      // Font enumeration runs as a task that ThreadUtils waits on for up to 3000 ms. The task also
      // publishes the list as the server collection AvailableGraphicsFontFamilies. A result that
      // J.isNull rejects is logged as fatal and startup continues.
      ValueList fonts = ThreadUtils.waitForTask( 3000, new Callable<ValueList>() {
    	  public ValueList call() {
	    	  ValueList collection=new ValueList();
	          try {
	       	     GraphicsEnvironment graphicsEnvironment=GraphicsEnvironment.getLocalGraphicsEnvironment();
	       	     String[] fontFamilies=graphicsEnvironment.getAvailableFontFamilyNames();
	       	     for( int i=0; i<fontFamilies.length; i++ ) 
	       	        collection.add( new Value( fontFamilies[ i ] ) );
	     	     ServerCollectionManager serverCollectionManager=Server.getServerCollectionManager();
	      	     serverCollectionManager.setCollection( "AvailableGraphicsFontFamilies", collection );
	          } catch( Exception ex ) {
	  		    BsmLogger.log( ex );
	          }
	          return collection;
    	  	}
      });
      
      if( J.isNull( fonts ) ) 
		    BsmLogger.logger.fatal( "No fonts found." );
      
      	// Daemons are not loaded during a table check or while runDaemons is false.
      	if( !isTableCheck() ) {
      		if(runDaemons) loadDaemons();
      	}
	      	
 	}

   public Captions getCaptions() {
      return Captions.getInstance();
   }

    /**
     * The captions lookup takes the code before the language, the reverse of this method's
     * parameters.
     */
    public String getServerCaption( String language, String code ) {
        return getCaptions().get( code, language );
    }

    public String getServerCaption( String language, String type, String code ) {
        return getCaptions().get( type, code, language );
    }

    public String getServerCaptionBack( String language, String captionCategory, String code ) {
        return getCaptions().getBack( captionCategory, code, language );
    }

	/**
	 * The server has no GUI: requests to show, close or navigate views are logged as errors and
	 * otherwise ignored.
	 */
	public void showView( String documentId ) {
		logger.error( "Request 'showView( "+documentId+" )' was ignored by server" );
	}

	public void showView( View view, boolean hideAllOthers ) {
		logger.error( "Request 'showView( "+view.getDocument()+" )' was ignored by server" );
	}

	public void showNavigator( com.cyteto.v20.document.Document document ) {
		logger.error( "Request 'showNavigator( "+document+" )' was ignored by server" );
	}
	
	public void hideView( View view ) {
	}

	public void closeImpl( View view ) {
		logger.error( "Request 'close( "+view.getDocument()+" )' was ignored by server" );
	}

	/**
	 * The view and document getters throw NullPointerException on the server; getOpenDocuments
	 * instead returns a new empty list.
	 */
	public View getCurrentView() {
		throw new NullPointerException( "getCurrentView was ignored by server" );
	}

	public com.cyteto.v20.document.Document getCurrentDocument() {
		throw new NullPointerException( "getCurrentDocument was ignored by server" );
	}

	public List<View> getViews() {
		throw new NullPointerException( "getViews was ignored by server" );
	}

	public List<com.cyteto.v20.document.Document> getOpenDocuments() {
		return new ArrayList<com.cyteto.v20.document.Document>();
	}
	
	public static ServerCollectionManager getServerCollectionManager() {
        return ServerCollectionManager.getInstance();
	}
	
	public com.cyteto.v20.cache.DocumentPool getDocumentPool() {
		return getComponentOfType( com.cyteto.v20.cache.DocumentPool.class );
	}
	
	public QueryManager getQueryManager() {
		return serverReloadables.getQueryManager();
	}

	public void gc() {
	}

	/**
	 * Used heap at the previous getProfile call, shared by every caller, so each report's diff is
	 * relative to the last report from anywhere.
	 */
	private static long lastUsed=0;
	
	
	/**
	 * @param message to print at the beginning of the line 
	 * @return String with formatted info about the memory situation
	 */
	public static String getProfile( String message ) {
		
	    long max = Runtime.getRuntime().maxMemory();
	    long total = Runtime.getRuntime().totalMemory();
	    long free = Runtime.getRuntime().freeMemory();
	    long used = total - free;
	    
	    // The first call compares against zero, so its diff equals the whole used heap.
	    long diff = used - lastUsed;
	    lastUsed = used;

	    File baseDir = new File( Fullname.fullname( "." ) );
		long t = baseDir.getTotalSpace();
		double diskTotal = MemoryUtils.gigaBytes( t );
		double diskUsed=MemoryUtils.gigaBytes( t-baseDir.getUsableSpace() );
	    // Disk share is the percentage of the application directory's partition in use. Example:
	    // 100 GB total with 40 GB usable gives 60 GB used and 60%.
	    int diskShare = (int)(diskUsed/diskTotal*100);
	    
	    StringWriter sout=new StringWriter();
	    PrintWriter out=new PrintWriter( sout );
	    
	    out.print( message+" MB " );
	    // Integer division truncates toward zero, so a change under 1 MB shows as "+-0". Positive
	    // values get "+"; negative values carry their own minus sign.
	    int diffMB=(int)(diff/(1024*1024));
	    String diffSign=diffMB==0 ? "+-" : diffMB>0 ? "+" : "";
	    int share=(int)(1f*used/max*100);
	    out.println( "used diff share total max: "+used/(1024*1024)+"\t"+diffSign+diffMB+"\t"+share+"%\t"+total/(1024*1024)+"\t"+max/(1024*1024)+" \t disk used "+diskShare+"% "+diskUsed+" of "+diskTotal+" GB" );
	    
	    return sout.toString();
	}

	public static String getProfile() {
	    return getProfile( "" );
	}

	public void profile( String message ) {
	    logger.log( getProfile( message ) );
	}

	public void profile() {
	    logger.log( getProfile( "" ) );
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	/**
	 * Splits application.toString() at its last space: the text before it is the user, the text
	 * after it is the id. Example: "admin 17" records user "admin" under id "17". The string must
	 * contain a space, or the user substring fails. The entry also remembers the current thread
	 * and the start time.
	 */
	public void startTransaction( Application application ) {
        String fullId=application.toString();
        TransactionEntry entry=new TransactionEntry();
        entry.id=fullId.substring( fullId.lastIndexOf( ' ' )+1 );
        entry.user=fullId.substring( 0, fullId.lastIndexOf( ' ' ) );
        entry.time=System.currentTimeMillis();
        entry.thread=Thread.currentThread().toString();
        
        transactions.put( entry.id, entry );
	}
	
	/**
	 * Uses the same last-space split as startTransaction, so only the id part is needed to remove
	 * the entry.
	 */
	public void endTransaction( Application application ) {
        String fullId=application.toString();
        transactions.remove( fullId.substring( fullId.lastIndexOf( ' ' )+1 ) );
	}
	
	public Map<String,TransactionEntry> getTransactions() {
		return transactions;
	}

	/**
	 * Null when the id is unknown or no live thread has the recorded toString text, for example
	 * once it has ended. All threads are collected from the topmost thread group down.
	 */
	public Thread getThread( String id ) {
		TransactionEntry entry = transactions.get( id );
		if( entry == null )
		   return null;
		List<Thread> threads = new ArrayList<Thread>();
        addThreads( getTopThreadGroup(), threads );
        for( int i=0; i<threads.size(); i++ ) {
           Thread thread = threads.get( i );
           if( thread.toString().equals( entry.thread ) )
              return thread;
        }
        return null;
	}
	
	/**
	 * Climbs from the current group's parent to the root group, whose parent is null.
	 */
	public ThreadGroup getTopThreadGroup() {
        ThreadGroup parent = Thread.currentThread().getThreadGroup().getParent();
        while( parent.getParent() != null )
           parent = parent.getParent();
        return parent;
	}
	
	public void addThreads( ThreadGroup group, List<Thread> threads ) {
        // activeCount is only an estimate, so 10 spare slots leave room for threads started
        // meanwhile; unfilled slots stay null and are skipped.
        Thread[] list = new Thread[ group.activeCount()+10 ];
        group.enumerate( list );
        for( int i=0; i<list.length; i++ )
           if( list[ i ] != null )
              threads.add( list[ i ] );
        ThreadGroup[] groupList = new ThreadGroup[ group.activeGroupCount()+10 ];
        group.enumerate( groupList );
        for( int i=0; i<groupList.length; i++ )
           if( groupList[ i ] != null )
              addThreads( groupList[ i ], threads );
	}
	
	public String list() {
	   return list( true );
	}
	
	/**
	 * Builds an "id / user / running" report with running time in whole seconds. With all false it
	 * lists only entries of the current user that run on other threads. "(self)" marks the
	 * caller's own entry and "(zombie)" an entry without a live thread. If the caller has no
	 * entry, currentUser is null and a filtered list is empty.
	 */
	public String list( boolean all ) {
        StringBuffer list = new StringBuffer();
        String currentUser = currentUser();
        long time = System.currentTimeMillis();
        list.append( "id / user / running\n" );
        Iterator<TransactionEntry> i=transactions.values().iterator();
        while( i.hasNext() ) {
           TransactionEntry entry = i.next();
           boolean self = Thread.currentThread().toString().equals( entry.thread );
           if( all || ( entry.user.equals( currentUser ) && !self ) ) {
              list.append( entry.id+" / "+entry.user+" / "+( time-entry.time )/1000+"s" );
              if( self )
                 list.append( " (self)" );
              if( getThread( entry.id ) == null )
                 list.append( " (zombie)" );
              list.append( '\n' );
           }
        }
        return list.toString();
	}

	/**
	 * Stops the thread found for the id, then drops the entry either way, so an entry without a
	 * live thread is simply removed.
	 */
	public void stop( String id ) {
        Thread t = getThread( id );
        if( t != null ) {
	          t.stop();
	          transactions.remove( id );
        } else {
	          transactions.remove( id );
        }
	}
	
	/**
	 * The caller's own thread is skipped so it is not stopped. Matching entries are gathered first
	 * and stopped afterwards, which keeps removals out of the iteration.
	 */
	public void stopOwn() {
        String currentUser = currentUser();
        List<TransactionEntry> entries = new ArrayList<TransactionEntry>();
        Iterator<TransactionEntry> i=transactions.values().iterator();
        while( i.hasNext() ) {
           TransactionEntry entry = i.next();
           if( Thread.currentThread().toString().equals( entry.thread ) )
              continue;
           if( entry.user.equals( currentUser ) )
              entries.add( entry );
        }
        for( int i1=0; i1<entries.size(); i1++ ) {
           TransactionEntry entry = entries.get( i1 );
           stop( entry.id );
        }
	}
	
	/**
	 * Returns the user of the first entry whose thread text matches the current thread, or null
	 * when the thread has none.
	 */
	public String currentUser() {
        String currentThread = Thread.currentThread().toString();
        Iterator i=transactions.values().iterator();
        while( i.hasNext() ) {
           TransactionEntry entry = (TransactionEntry)i.next();
           if( entry.thread.equals( currentThread ) )
              return entry.user;
        }
        return null;
	}
	
	/**
	 * Maps a known size suffix to a width:height pair, for example "icon_22.gif" gives "22:22".
	 * Any other name, a null name, or a disabled ImageSizeFromImageName flag gives null. It reads
	 * the flag from the static server, which must exist.
	 */
	public static String getImageSize( String name ) {
	   if( name != null && getServer().imageSizeFromImageName ) {
	      if( name.endsWith( "_16.gif" ) )
	         return "16:16";
	      else if( name.endsWith( "_22.gif" ) )
		     return "22:22";
	      else if( name.endsWith( "_32.gif" ) )
		     return "32:32";
	      else if( name.endsWith( "_12.gif" ) )
			 return "12:12";
	      else if( name.endsWith( "_48.gif" ) )
			 return "48:48";
	      else
	         return null;
	   } else {
          return null;
	   }
	}	
	
	public void registerDaemon( Daemon daemon ) {
		// A daemon with the same name replaces the earlier entry.
		daemons.put( daemon.getName(), daemon );
	}
	
	public Daemon getDaemon( String name ) {
		return daemons.get( name );
	}

	protected Registry getRegistry() {
		if( registry == null )
			registry = new Registry( new FileRegistryPersister( new File( Fullname.fullname( "data/registry.properties" ) ) ) );
		return registry;
	}
	
	public void show( Throwable ex, String message ) {
		logger.log( message, ex );
	}

	/**
	 * Created once. The TransactionsSupported system property is applied only when it is present,
	 * and later changes to it are not picked up.
	 */
	public TransactionManager getTransactionManager() {
        if( transactionManager==null ) {
           transactionManager = new TransactionManager();

           Value v = getSystemProperty( "TransactionsSupported" );
           if( v != null )
              transactionManager.setTransactionsSupported( v.booleanValue() );
        }
        return transactionManager;
	}

    /**
     * Caches lookups of managers from the server container. Because it is registered as
     * reloadable, reload() clears the cache, including conditionManager.
     */
    private class ServerReloadableComponents implements Reloadable {

        private AccessManager accessManager;
        private TimedActionManager timedActionManager;
        private ConditionManager conditionManager;
        private QueryManager queryManager;
        private LocalTime localTime;
        
        public void reload() {
            accessManager = null;
            timedActionManager = null;
            conditionManager = null;
            queryManager = null;
            localTime = null;
        }
    	
    	/**
    	 * A null lookup result is not cached, so the container is queried again on the next call;
    	 * this holds for every getter here.
    	 */
    	public QueryManager getQueryManager() {
    	    if( queryManager == null )
    	        queryManager = (QueryManager)getContainer().getComponentInstanceOfType( QueryManager.class );
    	    return queryManager;
    	}

    	public AccessManager getAccessManager() {
    		if( accessManager==null ) 
    			accessManager = (AccessManager)getContainer().getComponentInstanceOfType( AccessManager.class );
    		return accessManager;
    	}

    	public TimedActionManager getTimedActionManager() {
    		if( timedActionManager==null ) 
    			timedActionManager = (TimedActionManager)getContainer().getComponentInstanceOfType( TimedActionManager.class );
    		return timedActionManager;
    	}
        
    	public ConditionManager getConditionManager() {
    		if( conditionManager==null ) 
    			conditionManager = (ConditionManager)getContainer().getComponentInstanceOfType( ConditionManager.class );
    		return conditionManager;
    	}

    	public LocalTime getLocalTime() {
    		if( localTime==null ) 
    			localTime = (LocalTime)getContainer().getComponentInstanceOfType( LocalTime.class );
    		return localTime;
    	}
    }
    
	/**
	 * Stops all known daemons, then rebuilds the map from the Daemon config documents. Configs
	 * named Usage or Memory are deleted instead of loaded, and CronJob classes are skipped. An
	 * existing daemon of the same name is reused after it stops or is killed; otherwise a new one
	 * is created. Only Active ones are started. Timing goes out at fatal level, which log4j writes
	 * at any threshold.
	 */
	private void loadDaemons() {
		StopWatch loadingDaemons = new StopWatch( "Loading Daemons" );
		logger.fatal( loadingDaemons.start() );
		Iterator<Daemon> i = daemons.values().iterator(); 
		while( i.hasNext() )
			i.next().stop();

		Set<String> deprecatedDaemons=new HashSet<String>();
		deprecatedDaemons.add( "Usage" );
		deprecatedDaemons.add( "Memory" );
		// The old map is kept aside so running instances can be reused by name. Old daemons
		// without a config are left out of the new map.
		Map<String,Daemon> oldDaemons = daemons; daemons = new HashMap<String,Daemon>();
		
		CollectionDocument daemonConfigs=perform(Query.create(false,"Daemon"),"Config");
		for( int i1=0; i1<daemonConfigs.getDocumentCount(); i1++ ) {
			try {
				Document daemonConfig=daemonConfigs.getDocument( i1 );
				String name=daemonConfig.stringValue( "Name" );
				if(deprecatedDaemons.contains( name ) ){
				   removeDaemon( daemonConfig );
				   continue;
				}
				boolean active=daemonConfig.booleanValue( "Active" );

				String classname=daemonConfig.stringValue( "Classname" );
				// A "pico:" prefix is stripped before the class is loaded by name.
				if(classname.startsWith("pico:"))classname=classname.substring(5);
				Class<?> daemonClass=Class.forName( classname );
				if( CronJob.class.isAssignableFrom( daemonClass ) ) continue;
				
				StopWatch loadingDaemon = new StopWatch( "Loading "+name );
				logger.fatal( loadingDaemon.start() );
		
				Daemon daemon=null;
				if( oldDaemons!=null ) daemon=oldDaemons.remove( name );
				if( daemon!=null ) {
					// When stop(20) reports failure the daemon is killed; a ThreadDeath raised by
					// kill is caught so the loop continues.
					if( !daemon.stop( 20 ) ) {
						try {
							daemon.kill();
						} catch( ThreadDeath death ) {} 
						logger.warn( "Damon '"+daemon.getName()+"' has not stopped after 20s. Daemon will be killed." );
					}
				} else {
					Application daemonApplication=new ComponentApplication( "0" );
					daemon=BasicDaemon.create( daemonApplication, daemonConfig );
				}
				// A failure for one config is caught at the end of the iteration and logged, so
				// the remaining daemons still load.
				if( daemon!=null ) registerDaemon( daemon );
				if( active ) {
					logger.info( "Starting daemon '"+name+"'" );
					daemon.start();
					logger.info( "Daemon '"+name+"' is running" );
				}
				logger.fatal( loadingDaemon.stop() );
				
			} catch( Exception ex ) {
				logger.log( ex );
			}
		}
		logger.fatal( loadingDaemons.stop() );
	}

	/**
	 * Deletes the daemon's config document; a failure is only logged.
	 */
	private void removeDaemon(Document ds) {
		try {
            ConfigDatastore.getInstance(this).delete( ds,"Shredder" );
        } catch (Exception ex) {
            BsmLogger.log( ex );
        }
	}

	
	public static void shutdown() {
	    shutdown( true );
	}

	/**
	 * Without a server it reports the failed start and halts only when asked. With halt, a
	 * watchdog thread starts. Nothing here interrupts it, so unless the process ends earlier it
	 * cleans the lock file and halts the VM 60 s after shutdown began. halt=false skips the
	 * watchdog, the timing and the final report.
	 */
	public static void shutdown( boolean halt ) {
		if( server==null ) {
			System.err.println( "" );
			System.err.println( "Ending a server which has not been started correctly." );
			if( halt ) Runtime.getRuntime().halt( 0 );
			return;
		}
		
		StopWatch serverShutDown = null;
		if( halt ) {
			serverShutDown = new StopWatch( "Server shutdown" ); 
			if( logger==null ) {
				System.err.println( "" );
				System.err.println( HRULE );
				System.err.println( serverShutDown.start() );
			} else {
				logger.fatal( "" );
				logger.fatal( HRULE );
				logger.fatal( serverShutDown.start() );
			}
			
			// halts the VM if shutting down takes longer than a minute
			Thread timeout=new Thread() {
                public void run() {
                	try {
                		sleep( 1000*60 );
						LockFile.cleanup();
	               		Runtime.getRuntime().halt( 0 );
                	} catch( InterruptedException ex ) {
                	}
                }
			};
		    timeout.start();
 		}

		// Set before components stop, so isShutDown is already true while they shut down.
		shutDown = true;
		
		// get the timed action manager out of the way
		try {
			// Timed actions are shut down before the container stops; any failure is swallowed so
			// shutdown always continues.
			TimedActionManager timedActionManager = server.getComponentOfType( TimedActionManager.class );
			timedActionManager.shutDown();
		} catch( Throwable th ) {} // must never fail when shutting down server

		// The container is stopped, then disposed, and only afterwards is the lock file released.
		MutablePicoContainer container = server.getContainer();
		PicoUtils.stop( container );
		container.dispose();
		
		LockFile.cleanup();
		
		if( halt ) {
			if( logger==null ) {
				System.err.println( serverShutDown.stop() );
				System.err.println( server.totalServerRuntime.stop() );
				System.err.println( "Server stopped successfully" );
				System.err.println( HRULE );
				System.err.println( "" );
			} else {
				logger.fatal( serverShutDown.stop() );
				logger.fatal( server.totalServerRuntime.stop() );
				logger.fatal( "Server stopped successfully" );
				logger.fatal( HRULE );
				logger.fatal( "" );
			}
		}
	}

	public ConditionManager getConditionManager() {
        return serverReloadables.getConditionManager();
	}
	
	private static ChangeValueEventManager changeValueEventManager;
	   
	/**
	 * Cached statically after the first successful lookup; while no server exists it stays null
	 * and is looked up again later. setNull clears it.
	 */
	public static ChangeValueEventManager getChangeValueEventManager() {
        if( changeValueEventManager==null ) {
           Server server = getServer();
           if( server != null )
              changeValueEventManager = getServer().getComponentOfType( ChangeValueEventManager.class );
        }
        return changeValueEventManager;
     }
	public static boolean isShutDown() {
		return shutDown;
	}
	
	public static boolean hasStarted() {
		return hasStarted;
	}

	/**
	 * Built lazily from Feature config documents whose Available is true, added by Name. Old-style
	 * definitions come from all config documents, queried with access control off, and are added
	 * by document type. The set is cached until reloadImpl or reloadFeatures nulls it. Example: a
	 * Feature "Export" with Available false counts only if an old-style definition adds it.
	 */
	public boolean hasServerFeature( String featureName ) {
		if( serverFeatures == null ) {
			serverFeatures=new HashSet<String>();
			CollectionDocument featureDocuments=perform( Query.create( false, "Feature" ), "Config" );
			for( Document featureDocument : featureDocuments ) {
				if( featureDocument.get( "Available" ).booleanValue() )
					serverFeatures.add( featureDocument.stringValue( "Name" ) );
			}
			
			// old style feature definitions
			Query query=new Query();
			query.setAccessControl( false );
			featureDocuments=perform( query, "Config" );
			for( Document document : featureDocuments ) {
				if( Application.isActiveOldStyleFeatureDefinition( document ) )
					serverFeatures.add( document.getType() );
			}
		}
		return serverFeatures.contains( featureName );
	}
	
	public static void reloadFeatures() {
		// Only clears the cache; the set is rebuilt on the next hasServerFeature call.
		if( server != null )
			server.serverFeatures = null;
	}

	public int debug() {
		return debug;
	}

	/**
	 * Null or blank means ERROR. Otherwise the first whitespace-separated token is converted with
	 * Value.toInt. Example: "3 verbose" sets level 3.
	 */
	public void setDebug( String debugString ) {
		int debug = ERROR;
		if( debugString != null && debugString.trim().length() > 0 ) {
			debugString = new StringTokenizer( debugString ).nextToken();
			debug = Value.toInt( debugString );
		}
		setDebug( debug );
	}

	public void setDebug( int debug ) {
		// The level drives the log4j logger "bsm" through Application.debug2level as well as this
		// field.
		this.debug = debug;
		Logger.getLogger( "bsm" ).setLevel( Application.debug2level( debug ) );
	}
	
	public LocalTime getLocalTime() {
		return serverReloadables.getLocalTime();
	}

	public DateTime now() {
		return getLocalTime().now();
	}
	/**
	 * Both hooks throw, so the server cannot be written or read by Java serialization.
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException {
        throw new NotSerializableException( "Server is not serializable" );
     }

     private void readObject( ObjectInputStream in ) throws IOException {
        throw new NotSerializableException( "Server is not serializable" );
     }
     
     private static Captions serverCaptions;
     
     static {
    	 // Runs at class load, so log4j has a console configuration before installLogging
    	 // configures it from files.
    	 BasicConfigurator.configure();
     }
     
 	/**
 	 * Cached after the first lookup, which needs a running server; setServerCaptions can replace
 	 * the cached value.
 	 */
 	public static Captions getServerCaptions() {
 		if( serverCaptions==null )
 			serverCaptions = getServer().getComponentOfType( Captions.class );
 		return serverCaptions;
 	}

 	public static void setServerCaptions( Captions value ) {
 	   serverCaptions = value;
 	}
 	
 	/**
 	 * Creates the client's container on first use. It holds a ClientId that survives reloads plus
 	 * the client components from the server config. The lookup holds the container's monitor, the
 	 * same one reloadImpl takes. Example: the first call with "0" builds the container for client
 	 * "0", and later calls reuse it. A missing type yields null.
 	 */
 	public <T> T getComponentOfType( String clientId, Class<T> type ) {
 		MutablePicoContainer clientContainer = null;
 		synchronized( clientContainers ) {
 	 		clientContainer = clientContainers.get( clientId );
 	 		if( clientContainer == null ) {
 				clientContainer = new DefaultPicoContainer( new ReloadableComponentAdapterFactory() );
 				clientContainer.registerComponent( PicoUtils.ignoreReload( ClientId.class, new ClientId( clientId ) ) );
 				serverConfig.getClientComponents().registerAll( clientContainer );
 				
 				clientContainers.put( clientId, clientContainer );
 	 		}
 		}
 		Object componentInstanceOfType;
 		synchronized( clientContainer ) {
 			componentInstanceOfType = clientContainer.getComponentInstanceOfType( type );
 		}
 		return (T)componentInstanceOfType;
 	}

 	public void replace( View currentView, View newView ) {
 		// The current view is closed before the new one is shown.
 		close( currentView, true );
 		show( newView );
 	}

 	private static MemoryInfo memoryInfo;
 	
 	public static MemoryInfo getMemoryInfo() {
 		return getMemoryInfo( 10000 );
 	}

 	/**
 	 * Reuses the cached snapshot until it is older than maxAge milliseconds. Example: with maxAge
 	 * 10000, a snapshot taken at 0 is reused at 9000 and replaced at 12000.
 	 */
 	public static MemoryInfo getMemoryInfo( long maxAge ) {
 		
 		// reuse the cached info while it is younger than maxAge
		long timestamp = System.currentTimeMillis();
		if( memoryInfo == null || timestamp - memoryInfo.getTimestamp() > maxAge ) {
			memoryInfo = new MemoryInfo( timestamp );
		}
		
		return memoryInfo;
 	}

 	
 	private static DiskInfo diskInfo;

 	public static DiskInfo getDiskInfo() {
 		return getDiskInfo( 60*1000 );
 	}

 	/**
 	 * Same caching as getMemoryInfo, with a default maximum age of 60 s.
 	 */
 	public static DiskInfo getDiskInfo( long maxAge ) {
 		
 		// reuse the cached info while it is younger than maxAge
		long timestamp = System.currentTimeMillis();
		if( diskInfo == null || timestamp - diskInfo.getTimestamp() > maxAge ) {
			diskInfo = new DiskInfo( timestamp );
		}
		
		return diskInfo;
 	}
 	
 	public static void getCacheInfo( PrintWriter out ) {
 		// Prints nothing until startup has finished, because hasStarted is set only after
 		// preloading.
 		if( hasStarted() ) {
	 		Server server = getServer();
	 		out.println( "Document pool                      : "+server.getDocumentPool().size() );
	 		out.println( "Memory figure cache                : "+MemoryFigureCache.getInstance( server ).size() );
	 		AccessManager accessManager = AccessManager.getInstance();
	 		out.println( "Access manager data (users/groups) : "+accessManager.getUsersInMemory()+"/"+accessManager.getGropsInMemory() );
	 		out.println( "Captions                           : "+Captions.getInstance().size() );
	 	}
 	}
 	 	
 	/**
 	 * Resets only these four statics; flags such as hasStarted, shutDown, jdbcTested and the
 	 * cached captions keep their values.
 	 */
 	public static void setNull() {
 		server = null;
 		changeValueEventManager = null;
 		checkRun = null;
 		checkedDatastores.clear();
 	}

 	public static Set<String> getCheckedDatastores() {
 		return checkedDatastores;
 	}
 	
 	public static boolean isRunDaemons() {
 		return runDaemons;
 	}

 	/**
 	 * Takes effect the next time reload2 runs, at start or reload.
 	 */
 	public static void setRunDaemons(boolean run) {
 		runDaemons = run;
 	}

}
