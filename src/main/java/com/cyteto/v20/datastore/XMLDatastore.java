package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;

import java.io.File;
import java.util.Set;

/**
 * Datastore interface for XML files
 */
public class XMLDatastore extends AbstractDatastore {


  private static final long serialVersionUID = 1L;

  /**
   * Database for SAX XML saving
   */
  protected SaxXMLDatabase database;


  /**
   * Constructor
   * @param name						name of the datastore
   * @param useCache        whether to use a cache or not
   * @param configuration   configuration
   * @param documentPoolConfig      document pool configuration
   */
  public XMLDatastore( String name, Application application,
      String databaseDirectory, boolean useCache,
      DatastoreConfiguration configuration,
      DocumentPoolConfig documentPoolConfig ) {

    // The base class gets null for its second argument; every field it sets up must already be
    // usable, because the SaxXMLDatabase created below receives this datastore.
    super( application, null, configuration, documentPoolConfig,
      DatastoreEventManager.getInstance(),
      createTranslator( application ), createLocalTime( application ) );

    // The multi-client flags are read once here and passed to the database; a later change to the
    // ClientManager setting does not reach this instance.
    ClientManager clientManager = ClientManager.getInstance();
    boolean multiClientSystem = clientManager.getMultiClientEnabled();
    boolean multiClientDatastore = configuration.getMultiClientDatastore();
    ClientAccess defaultClient = application.getClientAccess();

    // The database directory comes from the argument as given, not from configuration.getPath(),
    // and the name comes from the configuration, not from the name parameter; name and useCache
    // are otherwise unused here.
    database = new SaxXMLDatabase( application, configuration.getName(),
      databaseDirectory,
      this, multiClientSystem, multiClientDatastore, defaultClient );

  } // XMLDatastore


  /**
  * Constructor
  * @param name						name of the datastore
  * @param useCache        whether to use a cache or not
  * @param documentPoolConfig      document pool configuration
  */
  public XMLDatastore(
      String name,
      Application application,
      String databaseDirectory,
      boolean useCache,
      DocumentPoolConfig documentPoolConfig ) {

    // The configuration built here carries the directory and cache flag, so copies made through
    // getConfig() point to the same directory.
    this( name, application, databaseDirectory, useCache,
      createConfig( name, databaseDirectory, useCache ),
      documentPoolConfig );

  } // XMLDatastore


  private static DatastoreConfiguration createConfig(
      String name, String databaseDirectory, boolean useCache ) {

    // A snapshot configuration holds only name, path and cache flag; every other setting keeps its
    // default.
    SnapshotDatastoreConfiguration config =
      new SnapshotDatastoreConfiguration( name );

    config.setPath( databaseDirectory );
    config.setUseCache( useCache );

    return config;

  } // createConfig


  /**
  * Constructor
  * @param application application
  * @param configuration configuration
  * @param documentPoolConfig the document pool configuration
  */
  public XMLDatastore(
      Application application,
      DatastoreConfiguration configuration,
      DocumentPoolConfig documentPoolConfig ) {

    // The application's own client access becomes the default client, and the event manager is the
    // shared singleton.
    this( application, configuration, documentPoolConfig,
        DatastoreEventManager.getInstance(),
        createTranslator( application ),
        application.getClientAccess() );

  } // XMLDatastore


  /**
   * Constructor
   * @param application application
   * @param configuration configuration
   * @param documentPoolConfig the document pool configuration
   * @param clientAccess the default "client"
   */
   public XMLDatastore(
       Application application,
       DatastoreConfiguration configuration,
       DocumentPoolConfig documentPoolConfig,
       ClientAccess clientAccess ) {

     this( application, configuration, documentPoolConfig,
         DatastoreEventManager.getInstance(),
         createTranslator( application ),
         clientAccess );

   } // XMLDatastore


  /**
   * Constructor
   * @param application						application
   * @param configuration   configuration
   * @param documentPoolConfig      the document pool configuration
   * @param defaultClient   the default "client"
   */
  public XMLDatastore( Application application,
      DatastoreConfiguration configuration,
      DocumentPoolConfig documentPoolConfig,
      DatastoreEventManager datastoreEventManager,
      Translator translator,
      ClientAccess defaultClient ) {

    super( application, null, configuration, documentPoolConfig,
        datastoreEventManager,
        translator, createLocalTime( application ) );

    ClientManager clientManager = ClientManager.getInstance();
    // These assign the multi-client fields inherited from the base class, unlike the first
    // constructor, which uses local variables.
    multiClientSystem = clientManager.getMultiClientEnabled();
    multiClientDatastore = configuration.getMultiClientDatastore();

    // The configured path goes through Fullname.fullname before use, so relative paths are
    // resolved the same way in every constructor that reads the path from configuration.
    database = new SaxXMLDatabase( application, configuration.getName(),
      Fullname.fullname( configuration.getPath() ), this,
      multiClientSystem, multiClientDatastore, defaultClient );

  } // XMLDatastore


  /**
   * Constructor
   * @param application						application
   * @param configuration   configuration
   * @param documentPoolConfig      document pool configuration
   * @param defaultClient   the default "client"
   * @param multiClientSystem is it truly a multi client system?
   * @param multiClientDatastore is it truly a multi client datastore?
   */
  public XMLDatastore( Application application,
      DatastoreConfiguration configuration,
      DocumentPoolConfig documentPoolConfig,
      DatastoreEventManager datastoreEventManager,
      Translator translator,
      ClientAccess defaultClient,
      boolean multiClientSystem,
      boolean multiClientDatastore ) {

    // This constructor leaves the ClientManager unread, so the caller's flags decide multi-client
    // behaviour and may differ from the system setting.
    super( application, null, configuration, documentPoolConfig,
      datastoreEventManager,
      translator, createLocalTime( application ) );

    database = new SaxXMLDatabase( application, configuration.getName(),
      Fullname.fullname( configuration.getPath() ),
      this, multiClientSystem, multiClientDatastore, defaultClient );

  } // XMLDatastore


  public XMLDatastore createCopy(
      Application application, DocumentPoolConfig documentPoolConfig ) {

    // The copy shares this instance's configuration object and therefore its database directory,
    // but gets a new SaxXMLDatabase.
    return new XMLDatastore( application, getConfig(), documentPoolConfig );

  } // createCopy


  @Override
  public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {

    return database.query( query, iterator, this );

  } // queryImpl


  @Override
  public void loadImpl( Document document ) throws DataNotFoundException {

    // Notification is off while fields are filled from storage, so loading is not reported as a
    // series of edits; the previous setting is restored afterwards.
    boolean oldNotifyOn = document.isNotifyOn();
    document.setNotifyOn( false );

    try {
      database.load( document );
      setUpLoaded( document );
    } finally {
      document.setNotifyOn( oldNotifyOn );
    } // try..finally

    document.setUnchanged();

  } // loadImpl


  @Override
  public LoadedDocument loadImpl(
      String clientId, DocumentLink documentLink )
        throws DataNotFoundException, AccessException {

    // Unlike the other loadImpl, notification is not switched off here, so setting template and
    // datastore can raise change events.
    LoadedDocument loadedDocument = database.load( clientId, documentLink );
    Document document = loadedDocument.getDocument();
    setUpLoaded( document );
    // The link is pointed at the loaded document so later lookups through it reuse the instance.
    documentLink.setDocument( document );

    document.setUnchanged();

    return new LoadedDocument( document, documentLink.getAccessControl() );

  } // loadImpl


  /** Sets the template, the datastore and the Saved state of a document just read. */
  private void setUpLoaded( Document document ) {

    // set up template
    if( document.getTemplate() == null ) {
      // A missing UseTemplate property counts as true; only an explicit false keeps the document
      // without a template.
      Value useTemplateProperty =
        document.getProperty( "UseTemplate" );
      if( useTemplateProperty == null ||
          useTemplateProperty.booleanValue() ) {
        document.setTemplate(
          Templates.getTemplate(
            application, getName(), document.getType() ) );
      }; // if
    } // if

    document.setDatastore( this );
    // The state is set to Saved and setUnchanged is called last by the callers, so nothing done
    // during loading makes a freshly read document look modified.
    document.setChangeState( ChangeState.Saved );

  } // setUpLoaded


  @Override
  public boolean insertImpl( Document document )
      throws DuplicateKeyException, DatastoreException {

    database.insert( document );
    return true;

  } // insertImpl


  @Override
  public boolean updateImpl( Document document, Set<String> updateHints )
      throws DataNotFoundException, DatastoreException {

    // updateHints is ignored; the whole document is written.
    database.update( document );
    return true;

  } // updateImpl


  @Override
  public void deleteImpl( Document document, String archiveName )
      throws DataNotFoundException, DatastoreException {

    // archiveName is ignored; deletion does not archive.
    database.delete( document );

  } // deleteImpl


  @Override
  public void checkStructureImpl( boolean addNewFields ) {

    // Without addNewFields, the structure check does nothing at all.
    if( addNewFields ) {

      try {

        TemplateFactory templates = getTemplateContainer();
        if( templates != null ) {

          for( DocumentTemplate template :
              Templates.getGlobalTemplates( getName() ) ) {

            Query query = Query.create( false, template.getType() );
            // The query runs with client "0" and access "*", so documents of all clients are
            // checked regardless of the caller's access.
            query.setClientAccess( new SimpleClientAccess( "0", "*" ) );

            CollectionDocument documents = query( query );

            for( int i = 0; i < documents.getDocumentCount(); i++ ) {

              Document document = documents.getDocument( i );

              if( document.checkStructure( true, true, true ) ) {
                try {
                  // Actions are turned off only around the save that writes the new structure, and
                  // the finally block turns them back on even when that save fails, so one bad
                  // document does not leave actions disabled.
                  document.getDatastore().activateActions( false );
                  document.save( true );
                } catch( Exception ex ) {
                  BsmLogger.logger.error(
                    "Error while checking structure of document " + document,
                    ex );
                } finally {
                  document.getDatastore().activateActions( true );
                } // try..finally
              } // if

            } // for i

          } // for DocumentTemplate

        } // if

      } catch( Throwable ex ) {
        // Any failure, including errors, is logged and swallowed, so a structure check never
        // aborts startup; documents processed before the failure stay saved.
        BsmLogger.logger.error(
          "Error while checking structure of document in datastore " +
            getName(), ex );
      } // try..catch

    } // if

  } // checkStructureImpl


  @Override
  public boolean isInitializedForClient( Client client, boolean forLogin ) {
    return database.isInitializedForClient( client, forLogin );
  } // isInitializedForClient


  @Override
  public void initialize(
    Client client, Client template, MemoryLog log ) {

    // The current settings are captured first so they are restored exactly, not just switched back
    // on, after initialisation.
    boolean actions = actionsActivated();
    boolean historyOn = getHistoryOn();
    boolean listenersOn = getListenersOn();

    try {
      // Actions, history and listeners are off while client data is created, so bulk writes from
      // the template client fire no side effects.
      activateActions( false );
      setHistoryOn( false );
      setListenersOn( false );

      database.initialize( client, template, log );
    } finally {
      activateActions( actions );
      setHistoryOn( historyOn );
      setListenersOn( listenersOn );
    } // try..finally

  } // initialize


  @Override
  public void deleteClientData( Client client ) {

    // The same save, disable and restore pattern keeps bulk deletion free of actions, history and
    // listener calls, even when it throws.
    boolean actions = actionsActivated();
    boolean historyOn = getHistoryOn();
    boolean listenersOn = getListenersOn();

    try {
      activateActions( false );
      setHistoryOn( false );
      setListenersOn( false );

      database.deleteClientData( client );

    } finally {
      activateActions( actions );
      setHistoryOn( historyOn );
      setListenersOn( listenersOn );
    } // try..finally

  } // deleteClientData


  @Override
  public Datastore newInstance() {

    return new XMLDatastore(
        application, getConfig(), getDocumentPoolConfig() );

  } // newInstance


  /**
   * Get the data directory of a client
   */
  public File getDataDir( String clientId ) {
    // The false argument is passed straight to the database; what it controls is decided there.
    return database.getDataDir( clientId, false );
  } // getDataDir


  @Override
  protected boolean existsImpl( String clientId, DocumentLink documentLink ) {
    return database.exists( clientId, documentLink);
  } // existsImpl

}
