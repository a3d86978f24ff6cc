/*
 * Keeps a process-wide registry of datastore configurations keyed by name. A static block
 * registers built-in configurations as fixed entries. reload() rebuilds the live map from the
 * "Datastore" configuration documents plus derived template configurations, then swaps the map's
 * contents in one locked step. Readers look up or copy entries under the same lock on the live
 * map.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMasterDatastoreConfiguration;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.action.ActionDatastoreConfiguration;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ConfigDatastoreConfiguration;
import com.cyteto.v20.application.components.SettingsDatastoreConfiguration;
import com.cyteto.v20.application.config.ClientsDatastoreConfiguration;
import com.cyteto.v20.condition.config.ConditionsDatastoreConfiguration;
import com.cyteto.v20.datastore.collections.CollectionsDatastoreConfiguration;
import com.cyteto.v20.datastore.idql.QueriesDatastoreConfiguration;
import com.cyteto.v20.datastore.impl.DocumentBasedDatastoreConfig;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.cache.FiguresDatastoreConfiguration;
import com.cyteto.v20.flyer.FlyerDatastoreConfiguration;
import com.cyteto.v20.format.block.BlocksDatastoreConfiguration;
import com.cyteto.v20.forum.ForumDatastoreConfiguration;
import com.cyteto.v20.history.HistoryDatastoreConfiguration;
import com.cyteto.v20.cyteto.CytetoDatastoreConfiguration;
import com.cyteto.v20.infomarket.persistence.StandardInfoMarketDatastoreConfiguration;
import com.cyteto.v20.likes.LikesDatastoreConfiguration;
import com.cyteto.v20.mail.MailerDatastoreConfiguration;
import com.cyteto.v20.report.base.ReportDatastoreConfiguration;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastoreConfiguration;
import com.cyteto.v20.sync.SyncDatastoreConfiguration;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacadeConfig;
import com.cyteto.v20.userpref.impl.PreferenceDatastoreConfiguration;
import com.cyteto.v20.workflow.ballot.persistence.BallotDatastoreConfiguration;
import com.cyteto.v20.workflow.base.WorkflowConfigDatastoreConfiguration;
import com.cyteto.v20.workflow.eventlog.EventLogDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.PropertySetDatastoreConfiguration;
import com.cyteto.v20.workflow.osworkflow.persistence.WorkflowDatastoreConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds datastore configurations.
 *
 */
public class DatastoreConfigs {

  /**
   * Live name-to-configuration map that lookups read; guarded by synchronizing on the map itself
   * in get, reload, all and getNames.
   */
  private static Map<String,DatastoreConfiguration> configs = new HashMap<String,DatastoreConfiguration>();

  /**
   * Configurations registered through addFixed; reload copies them back into the live map, so they
   * survive every reload.
   */
  private static Map<String,DatastoreConfiguration> fixed = new HashMap<String,DatastoreConfiguration>();
  
  static {
    // Runs once at class initialization; each entry is stored under its own getName(), so two
    // configurations with the same name would leave only the later one.
    addFixed( new ActionDatastoreConfiguration() );
    addFixed( new BallotDatastoreConfiguration() );
    addFixed( new BlocksDatastoreConfiguration() );
    addFixed( new ClientsDatastoreConfiguration() );
    addFixed( new CollectionsDatastoreConfiguration() );
    addFixed( new ConditionsDatastoreConfiguration() );
    addFixed( new ConfigDatastoreConfiguration() );
    addFixed( new EventLogDatastoreConfiguration() );
    addFixed( new FiguresDatastoreConfiguration() );
    addFixed( new ForumDatastoreConfiguration() );
    addFixed( new FlyerDatastoreConfiguration() );
    addFixed( new HistoryDatastoreConfiguration() );
    addFixed( new LikesDatastoreConfiguration() );
    addFixed( new MailerDatastoreConfiguration() );
    addFixed( new CytetoDatastoreConfiguration() );
    addFixed( new PreferenceDatastoreConfiguration() );
    addFixed( new PropertySetDatastoreConfiguration() );
    addFixed( new QueriesDatastoreConfiguration() );
    addFixed( new ReportDatastoreConfiguration() );
    addFixed( new ReportDefinitionDatastoreConfiguration() );
    addFixed( new SettingsDatastoreConfiguration() );
    addFixed( new StandardInfoMarketDatastoreConfiguration() );
    addFixed( new SyncDatastoreConfiguration() );
    // Decided once when the class initializes; the ticket configuration is never added later even
    // if isActive() changes.
    if ( TicketMasterDatastoreConfiguration.isActive() ) {
      addFixed( new TicketMasterDatastoreConfiguration() );
    }
    addFixed( new WorkflowConfigDatastoreConfiguration() );
    addFixed( new WorkflowDatastoreConfiguration() );

    addFixed( new UserPrefDatastoreFacadeConfig() );
    
  }


  /**
   * Returns the datastore configuration with the given name.
   * @param name Datastore name
   * @return The configuration
   */
  public static DatastoreConfiguration get( String name ) {
    // Returns null for a name that is neither fixed, loaded nor a derived template name.
    synchronized( configs ) {
      return configs.get( name );
    }
  }


  /**
   * Adds a fixed configuration which won't be removed on reload.
   * @param configuration The configuration
   */
  public static void addFixed( DatastoreConfiguration configuration ) {

    // Writes to both maps without taking the configs lock, unlike the readers.
    String name = configuration.getName();
    fixed.put( name, configuration );
    configs.put( name, configuration );

  }


  /**
   * Initializes the configuration map.
   */
  public static void reload() {

    // New entries are collected in local maps first, so the lock is held only for the final swap
    // and readers never see a half-built registry.
    Map<String,DatastoreConfiguration> loaded = new HashMap<String,DatastoreConfiguration>();
    Map<String,DatastoreConfiguration> templateConfigs = new HashMap<String,DatastoreConfiguration>();

    String documentType = "Datastore";

    for ( String name : ConfigDatastore.findAll( documentType ) ) {

      // A document that cannot be read or turned into a configuration is logged and skipped; the
      // remaining documents still load.
      try {

        Document document = ConfigDatastore.readConfigDocument( documentType, name );
        DatastoreConfiguration config = DocumentBasedDatastoreConfig.create( document );

        loaded.put( config.getName(), config );

      }
      catch ( Exception ex ) {
        BsmLogger.log( ex );
      }

    }

    // Loaded configurations are scanned before fixed ones, so when both yield the same template
    // name the fixed one's template entry is the one kept.
    for ( DatastoreConfiguration configuration : loaded.values() ) {

      addTemplatesFor( configuration, templateConfigs );
      
    }

    for ( DatastoreConfiguration configuration : fixed.values() ) {
      addTemplatesFor( configuration, templateConfigs );
    }
    
    synchronized( configs ) {

      // Order of the putAll calls decides precedence on name clashes: a loaded configuration
      // replaces a fixed one of the same name, and a derived template entry replaces either.
      configs.clear();
      configs.putAll( fixed );
      configs.putAll( loaded );
      configs.putAll( templateConfigs );

    }

  }


  /**
   * Derives an XML snapshot configuration for a configuration whose template directory exists, and
   * stores it in templateConfigs under the derived name.
   */
  private static void addTemplatesFor( DatastoreConfiguration configuration, Map<String,DatastoreConfiguration> templateConfigs ) {

    String templateDirectory = configuration.getTemplateDirectory();
    
    // Configurations whose template directory does not pass J.notNull get no template entry.
    if ( J.notNull( templateDirectory ) ) {
      
      File dir = new File( Fullname.fullname( templateDirectory ) );
      // The check runs on the path resolved by Fullname.fullname; a missing path or a plain file
      // adds nothing.
      if ( dir.exists() && dir.isDirectory() ) {
        
        // Add templates when directory found
        SnapshotDatastoreConfiguration templateConfiguration =
          new SnapshotDatastoreConfiguration();

        // For example, a configuration named "Forum" yields a template entry named "Forum
        // Templates", which get() can then look up like any other name.
        templateConfiguration.setName( configuration.getName() + " Templates" );
        templateConfiguration.setType( DatastoreType.XML );
        // Stores the directory as configured, not the resolved path used in the existence check
        // above.
        templateConfiguration.setPath( templateDirectory );
        // Template datastores are flagged not to be initialized for a specific client.
        templateConfiguration.setInitClient( false );

        templateConfigs.put( templateConfiguration.getName(), templateConfiguration );
      }
    }
    
  }


  /**
   * Returns all configurations.
   * @return Collection with all configurations
   */
  public static Collection<DatastoreConfiguration> all() {
    
    ArrayList<DatastoreConfiguration> list;
    
    synchronized( configs ) {
      // Copies the values while holding the lock, so callers can iterate the result freely and a
      // later reload does not change it.
      list = new ArrayList( configs.values() );
    }
    
    return list;
    
  }


  /**
   * Returns the names of all configurations.
   * @return Collection with all configuration names
   */
  public static Collection<String> getNames() {
    
    ArrayList<String> list;
    
    synchronized( configs ) {
      // Same snapshot approach as all(): the returned names reflect the registry at the moment of
      // the call.
      list = new ArrayList( configs.keySet() );
    }
    
    return list;
    
  }


}
