/*
 * Serves as a minimal application root for tests. The constructor takes settings from a
 * MiniApplicationConfig and fills any gaps with defaults: the JVM system properties, an in-memory
 * settings datastore, a new document pool config, a new server config and a new container. It then
 * registers AutoNumbers, SymbolicNames and the access manager config as components. View and
 * document methods return null or do nothing. Most managers are built lazily on first request, and
 * the transaction manager, document pool and datastore event manager are static, so every instance
 * in the JVM shares them.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.impl.FiguresConfigSnapshot;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.util.autonumber.AutoNumbers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 *
 *  This minimal version of Application is used as the application root for
 *  test purposes.
 *
 */
public class MiniApplication extends Application {



    /**
     * Static, so the first instance that asks creates it and every later instance reuses that same
     * manager.
     */
    private static TransactionManager transactionManager;
    /**
     * Keyed by datastore name; adding a second datastore with the same name replaces the first.
     */
    private Map<String,Datastore> datastores = new HashMap<String,Datastore>();
    private ClientManager clientManager;
    private ActionListenerManager actionListenerManager;
    private SystemConfig systemConfig;
    private FiguresManager figuresManager;
    private FigureType figureType;
    private FigureSource figureSource;
    private AutoNumbers autoNumbers;

    private Datastore settingsDatastore;
    private DocumentPoolConfig documentPoolConfig;


    /**
     * Both fields cache the lookup of "Default"; if no datastore by that name has been added, they
     * stay null and the lookup is repeated on the next call.
     */
    private Datastore currentDatastore;
    private Datastore defaultDatastore;


    /**
     * Built from the document pool config of whichever instance calls getDocumentPool first; later
     * instances keep that pool even if their config differs.
     */
    private static DocumentPool documentPool;
    private static DatastoreEventManager datastoreEventManager = new DatastoreEventManager();

    public MiniApplication( MiniApplicationConfig config ) {

        // Arguments to super must be computed before any instance code runs, which is why the
        // defaults come from static helpers.
        super( createServerConfig( config ), createContainer( config ), config.guiLevel );

        // These properties are only used to build a SystemConfig when the config does not supply
        // one.
        Properties systemProperties = config.properties == null
            ? System.getProperties()
            : config.properties;

        systemConfig = config.systemConfig == null
                ? new SystemConfig( new SystemProperties( systemProperties ) )
                : config.systemConfig;

        figureType = config.figureType;
        figureSource = config.figureSource;


        /*
           Pick up or instantiate the datastore in which to save settings. By
           default it will not be persistant.

         */
        if ( config.settingsDatastore != null ) {
            settingsDatastore = config.settingsDatastore;
        } else {
            // The default settings datastore is named "Settings" and lives in memory only.
            settingsDatastore = new MemoryDatastore( "Settings", this,
                getDocumentPoolConfig(), datastoreEventManager, this );
        }
        // Registered under its own name, so getDatastore returns it only for that name.
        addDatastore( settingsDatastore );


        /*
           Create document pool config if not already available.

         */
        if ( config.documentPoolConfig != null ) {
            documentPoolConfig = config.documentPoolConfig;
        } else {
            documentPoolConfig = new DocumentPoolConfig( true );
        }


        autoNumbers = new AutoNumbers( this );

        try {
            // Any AutoNumbers already registered, for example in a supplied container, is removed
            // first so the registration below does not clash with an existing key; failures of the
            // removal are ignored.
            container1.unregisterComponent( AutoNumbers.class );
        } catch ( Exception ignore ) {}
        registerComponentInstance( AutoNumbers.class, autoNumbers );


        registerComponentInstance( SymbolicNames.class, new SymbolicNames() );


        new AccessManagerConfig().registerInstance( this );

    }


    private static ServerConfig createServerConfig( MiniApplicationConfig config ) {
        return config.serverConfig != null
                ? config.serverConfig : new ServerConfig();
    }

    private static PicoContainer createContainer( MiniApplicationConfig config ) {
        return config.serverContainer != null
                ? config.serverContainer : new DefaultPicoContainer();
    }


    @Override
    public Document getCurrentDocument() {
        return null;
    }


    @Override
    public List<Document> getOpenDocuments() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }


    @Override
    public List<View> getViews() {
        return null;
    }


    @Override
    public void showNavigator( Document document ) {
    }


    @Override
    public View getCurrentView() {
        return null;
    }


    @Override
    public void showView( View view, boolean force ) {
    }


    @Override
    public String getCaption( String category, String name ) {
        // No caption lookup is done; the name itself is used as the caption.
        return name;
    }


    public void addDatastore( Datastore datastore ) {
        datastores.put( datastore.getName(), datastore );
    }


    @Override
    public Datastore getDatastore( String name ) {
        return datastores.get( name );
    }


    public ClientManager getClientManager() {
        if ( clientManager == null ) {
            // The factory returns this same application for every client, so all clients share it.
            clientManager = new ClientManager( new TestApplicationFactory( this ) );
            clientManager.setConfig( new ClientManagerConfig( false ) );
        }
        return clientManager;
    }


    @Override
    public TransactionManager getTransactionManager() {
        if (transactionManager==null) {
            transactionManager = new TransactionManager();
            // Transaction support is switched on for the shared manager.
            transactionManager.setTransactionsSupported( true );
        }
        return transactionManager;
    }


    @Override
    public ActionListenerManager getActionListenerManager() {
        if ( actionListenerManager == null ) {
            // Depends on the system config set in the constructor.
            actionListenerManager = new ActionListenerManager( getSystemConfig() );
        }
        return actionListenerManager;
    }


    @Override
    public SystemConfig getSystemConfig() {
        return systemConfig;
    }


    @Override
    public FiguresManager getFiguresManager() {
        if ( figuresManager == null ) {
            // Uses the figure type and source from the config exactly as given, including null
            // when the config left them unset.
            FigureIdManager idManager = new BasicIdManager( figureType, figureSource );
            MemoryFigureCache cache = new MemoryFigureCache( null );
            FiguresConfig config = new FiguresConfigSnapshot();
            figuresManager = new FiguresManager( idManager, cache, config );
        }
        return figuresManager;
    }


    @Override
    public void replace( View view, View newView ) {
    }


    @Override
    public AutoNumbers getAutoNumbers() {
        return autoNumbers;
    }


    @Override
    public Datastore getSettingsDatastore() {
        return settingsDatastore;
    }


    @Override
    public DocumentPoolConfig getDocumentPoolConfig() {
        return documentPoolConfig;
    }


    @Override
    public DatastoreEventManager getDatastoreEventManger() {
        return datastoreEventManager;
    }


    @Override
    public DocumentPool getDocumentPool() {
        if ( documentPool == null ) {
            documentPool = new DocumentPool( getDocumentPoolConfig() );
        }
        return documentPool;
    }


    @Override
    public AccessManager getAccessManager() {
        // Returns null even though an access manager config is registered during construction.
        return null;
    }


    @Override
    public boolean hasFeature( String featureName ) {
        // Every feature test is logged and answered with false.
        log( "MiniApplication test for feature: " + featureName );
        return false;
    }


    @Override
    public Datastore getCurrentDatastore() {
        if ( currentDatastore == null ) {
            currentDatastore = getDatastore( "Default" );
        }
        return currentDatastore;
    }


    @Override
    public Datastore getDefaultDatastore() {
        if ( defaultDatastore == null ) {
            defaultDatastore = getDatastore( "Default" );
        }
        return defaultDatastore;
    }


}
