package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains all datastores of an application.
 *
 */
public class DatastoreContainer implements OrderedReloadable, ApplicationComponent, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Not synchronized. Concurrent get() calls can create and add the same datastore twice.
   */
  protected Map<String, Datastore> datastores = new HashMap<String, Datastore>();

  protected DatastoreFactory datastoreFactory;

  protected Application application;

  private String currentDatastoreName;
  private Datastore currentDatastore;
  private Datastore defaultDatastore;

  public DatastoreContainer( Application application, DatastoreFactory datastoreFactory ) {
    this.datastoreFactory = datastoreFactory;
    this.application = application;
  }


  /**
   * A datastore with the same name replaces the existing entry. The structure check runs only when
   * a server exists and table checking is on.
   */
  public void add( Datastore datastore ) {

    datastores.put( datastore.getName(), datastore );

    if ( Server.getServer() != null ) {
      if ( Server.isTableCheck() ) {
        datastore.checkStructure( Server.isTableCheck() );
      }
    }
  }


  /**
   * Returns datastore with given name.
   *
   * @param name Name of datastore
   * @return Datastore or <code>null</code>
   */
  public Datastore get( String name ) {

    Datastore datastore = datastores.get( name );

    // The containsKey check lets an explicit null entry count as present, which stops repeated
    // creation attempts.
    if ( datastore != null || datastores.containsKey( name ) ) {
      return datastore;
    }

    // On a cache miss, the datastore is created lazily from the static configuration registry.
    DatastoreConfiguration config = DatastoreConfigs.get( name );

    if ( config != null && application != null ) {

      try {

        datastore = datastoreFactory.createDatastore( config, application );

        add( datastore );

      }
      catch ( Exception ex ) {

        // On failure, null is returned and nothing is cached, so the next get() tries again.
        BsmLogger.logger.fatal( "Cannot create datastore '" + name + "'", ex );

      }

    }

    return datastore;

  }


  /**
   * Creates and adds a XML datastore.
   *
   * @param application     Application using datastore
   * @param name            Datastore name
   * @param directory       Datastore directory
   * @param templateDirectory Template directory
   * @param classpath       Classpath to document actions for datastore (or <code>null</code>)
   */
  public void addXMLDatastore( Application application, String name, String directory, String templateDirectory, String classpath ) {

    // The templates store is registered first, under "<name> Templates", matching the naming in
    // DatastoreConfigs.
    addXMLDatastore( application, name + " Templates", templateDirectory, classpath );
    addXMLDatastore( application, name, directory, classpath );

  }


  /**
   * Creates and adds a XML datastore.
   *
   * @param application Application using datastore
   * @param name        Datastore name
   * @param directory   Datastore directory
   * @param classpath   Classpath to document actions for datastore (or <code>null</code>)
   */
  public void addXMLDatastore( Application application, String name, String directory, String classpath ) {

    // An existing name wins. Because get() can also create one from DatastoreConfigs, a configured
    // store stops this call from adding a new one.
    if ( get( name ) != null ) {
      return;
    }

    directory = Fullname.fullname( directory );

    SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( name );
    config.setPath( directory );
    config.setUseCache( true );

    DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
    Datastore datastore = new XMLDatastore( application, config, poolConfig );

    add( datastore );

    if ( classpath != null ) {
      // Document actions are set only after add(), so any structure check during add() runs
      // without them.
      datastore.setDocumentActions( classpath );
    }

  }


  /**
   * Creates and adds a SQL datastore.
   *
   * @param application       Application using datastore
   * @param name              Datastore name
   * @param JDBC              JDBC connection string
   * @param tablePrefix       Table prefix (or <code>null</code>)
   * @param tablePrefix2      Another table prefix (or <code>null</code>)
   * @param columnPrefix      Column prefix (or <code>null</code>)
   * @param systemPrefix      System prefix (or <code>null</code>)
   * @param fullFeatured      If <code>true</code>, datastore will be full featured
   * @param cached            If <code>true</code>, datastore will be cached
   * @param autoFillDatastore Name of auto fill datastore (or <code>null</code>)
   * @param templateDirectory Template directory
   * @param classpath         Classpath to document actions for datastore (or <code>null</code>)
   */
  public void addSQLDatastore( Application application, String name, String JDBC, String tablePrefix, String tablePrefix2, String columnPrefix, String systemPrefix, String multiClientTablePrefix, String multiClientSystemPrefix, boolean fullFeatured, boolean cached, String autoFillDatastore, String templateDirectory, String classpath ) {
    try {
      Datastore datastore = datastoreFactory.createSQLDatastore( application, name, JDBC, tablePrefix, tablePrefix2, multiClientTablePrefix, columnPrefix, systemPrefix, multiClientSystemPrefix, fullFeatured, cached, autoFillDatastore, templateDirectory, classpath );
      add( datastore );
    }
    catch ( ClassNotFoundException ex ) {
      // Checked creation failures are rethrown unchecked, and nothing is added.
      throw new RuntimeException( "Cannot create datastore '" + name + "'", ex );
    }
    catch ( EncryptionException ex ) {
      throw new RuntimeException( "Cannot create datastore '" + name + "'", ex );
    }
    catch ( SQLException ex ) {
      throw new RuntimeException( "Cannot create datastore '" + name + "'", ex );
    }
  }


  /**
   * Returns the names of all datastores in this container.
   *
   * @return Unmodifiable collection with names
   */
  public Collection<String> getNames() {
    // A live view: it reflects later adds and reload. Iterating it while the map changes can
    // throw.
    return Collections.unmodifiableCollection( datastores.keySet() );
  }


  /**
   * Returns a specified ordering index for reloading.
   *
   * @return The ordering index.
   */
  @Override
  public int getOrder() {
    // Reload ranking among OrderedReloadables.
    return 2000;
  }


  /**
   * Removes all datastores from this container.
   */
  @Override
  public void reload() {
    // Cached datastores are dropped and recreated lazily by get(). currentDatastoreName is kept,
    // so the current choice survives a reload.
    datastores.clear();
    currentDatastore = null;
    defaultDatastore = null;
  }


  /**
   * @return current datastore of this container
   */
  public Datastore getCurrentDatastore() {

    // The first call falls back to "Default" when no name is set. A null result is not cached, so
    // it is looked up again next time.
    if ( currentDatastore == null ) {
      if ( currentDatastoreName == null ) {
        currentDatastoreName = "Default";
      }
      currentDatastore = get( currentDatastoreName );
    }

    return currentDatastore;

  }


  /**
   * Sets current datastore in this container.
   *
   * @param datastore Datastore to be set as current
   */
  public void setCurrentDatastore( Datastore datastore ) {

    // Only the name is stored. The instance is re-resolved through get(), so a store outside this
    // container resolves to that name's entry here.
    currentDatastore = null;
    currentDatastoreName = null;

    if ( datastore != null ) {
      currentDatastoreName = datastore.getName();
    }

  }


  /**
   * @return default datastore of this container
   */
  public Datastore getDefaultDatastore() {

    if ( defaultDatastore == null ) {

      String defaultName = "Default";

      // A missing or blank "DefaultDatastore" server property falls back to "Default". A non-blank
      // value is used untrimmed.
      Value defaultNameValue = Server.getServerProperty( "DefaultDatastore" );

      if ( defaultNameValue != null &&
              defaultNameValue.stringValue() != null &&
              defaultNameValue.stringValue().trim().length() > 0 ) {
        defaultName = defaultNameValue.stringValue();
      }

      defaultDatastore = get( defaultName );

    }

    return defaultDatastore;

  }


  /**
   * @return Collection containing all datastores of this container
   */
  public Collection<Datastore> getAll() {
    // A live unmodifiable view, with the same caveat as getNames().
    return Collections.unmodifiableCollection( datastores.values() );
  }

}
