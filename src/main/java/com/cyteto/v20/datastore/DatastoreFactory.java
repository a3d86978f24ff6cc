/*
 * Builds Datastore instances of the kind named in a datastore configuration. create reads a named
 * definition document through ConfigDatastore, wraps it as a configuration and hands it to
 * createDatastore. createDatastore picks a private builder by DatastoreType, then applies the
 * common settings: document action package, history flag and archive flag. The SQL builders draw
 * on the JDBC configurations, encoding, connection pool and encryption settings held in the
 * fields, which are set once in the constructor; the other builders use only the application, the
 * configuration and the shared DocumentPoolConfig instance. createSQLDatastore builds an SQL
 * configuration from plain arguments instead of a definition document.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.DocumentBasedDatastoreConfig;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.ldap.LdapConfigurable;
import com.cyteto.v20.datastore.ldap.LdapConfiguration;
import com.cyteto.v20.datastore.ldap.LdapDatastore;
import com.cyteto.v20.datastore.sql.ConnectionPoolConfig;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.sql.StructureService;
import com.cyteto.v20.sql.util.StructureServices;

import java.io.Serializable;
import java.sql.SQLException;

public class DatastoreFactory implements Serializable, ServerComponent {


    private static final long serialVersionUID = 1; 


    /**
     * The newer SQL path looks up the configuration's JDBC name here; the legacy and
     * mapping-enabled SQL datastores receive the whole container.
     */
    private JdbcConfigurationContainer jdbcConfigurations;
    /**
     * Reaches only the legacy SQLDatastore and MappingEnabledSQLDatastore; SqlDatastore2 does not
     * receive it.
     */
    private EncodingManager encodingManager;
    /**
     * Like encodingManager, this is passed only to the legacy and mapping-enabled SQL datastores.
     */
    private ConnectionPoolConfig connectionPoolConfig;
    /**
     * Shared by every SQL path; SqlDatastore2 also gets it indirectly through its
     * StructureService.
     */
    private EncryptionManager encryptionManager;


    public DatastoreFactory( JdbcConfigurationContainer jdbcConfigurations,
                             final EncodingManager encodingManager,
                             ConnectionPoolConfig connectionPoolConfig,
                             EncryptionManager encryptionManager
    ) {

        this.jdbcConfigurations = jdbcConfigurations;
        this.encodingManager = encodingManager;
        this.connectionPoolConfig = connectionPoolConfig;
        this.encryptionManager = encryptionManager;

    }


    /**
     * Never throws. A missing definition and any other failure while reading or building are
     * logged against the application with the datastore name, and null is returned, so callers
     * must check for null. The RuntimeException for an unknown type also ends up here.
     */
    public Datastore create( Application application, String name ) {
        try {
            final Document config = ConfigDatastore.readConfigDocument( "Datastore", name, application );
            return createDatastore( DocumentBasedDatastoreConfig.create( config ), application );
        } catch ( DataNotFoundException ex ) {
            application.log( ex, "No definition found for datastore '" + name + "'" );
        } catch ( Exception ex ) {
            application.log( ex, "Error creating datastore '" + name + "'" );
        }
        return null;
    }


    /**
     * Dispatches on config.getType() by identity, which works because DatastoreType keeps one
     * instance per type, even after deserialization. Every builder except the pico: component
     * lookup uses new, so only that lookup can yield null, and a null result skips the common
     * settings below.
     */
    public Datastore createDatastore( DatastoreConfiguration config,
                                      Application         application )

        throws DatastoreException,
               IllegalAccessException,
               InstantiationException,
               IllegalAccessException,
               ClassNotFoundException,
               EncryptionException,
               SQLException

    {

        Datastore datastore = null;
        DatastoreType type = config.getType();
        // Only the MEMORY branch uses this instance; each other builder fetches it itself.
        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();

        if ( type == DatastoreType.SQL ) {

            // Mapping-enabled SQL definitions always get MappingEnabledSQLDatastore, whichever SQL
            // implementation is active.
            if( config.getMappingEnabled() ) {
                datastore = createSQLMappingEnabled( application, config );
            } else {
                datastore = createSQL( application, config );
            }

        } else if ( type == DatastoreType.XML ) {
            datastore = createXML( application, config );
        } else if ( type == DatastoreType.CSV ) {
            datastore = createCSV( application, config );
        } else if ( type == DatastoreType.LDAP ) {
            datastore = createLDAP( application, config );
        } else if ( type == DatastoreType.FIXEDLENGTH ) {
            datastore = createFixedLength( application, config );
        } else if ( type == DatastoreType.MEMORY ) {
            datastore = new MemoryDatastore( application, config, poolConfig );
        } else if ( type == DatastoreType.GENERIC ) {
            datastore = createGeneric( application, config );
        } else {
            // Unchecked, so create catches it as a general error, logs it and returns null.
            throw new RuntimeException( "Datastore type '" + type + "' unknkown." +
                                        " Check definition document " +
                                        config );
        }

        if ( datastore != null ) {

            // An explicit, non-blank action package wins; a whitespace-only value counts as unset.
            if( config.getDocumentActions() != null &&
                config.getDocumentActions().trim().length() >0 ) {

                datastore.setDocumentActions( config.getDocumentActions() );
            } else {
                // If not configured, default is to take the datastore name
                String actionPackage = "templates." + datastore.getName().toLowerCase();
                // The datastore name is lower-cased, so a datastore named Orders gets
                // templates.orders. The Default datastore would yield templates.default, so it is
                // redirected to templates.application instead.
                if( actionPackage.equals( "templates.default" ) ) {
                    actionPackage = "templates.application";
                }
                datastore.setDocumentActions( actionPackage );
            }

            // History is switched on only when the definition asks for it and a HistoryManager
            // exists, and even then the manager decides per datastore; otherwise the datastore's
            // history flag is left untouched.
            if( config.getSupportHistory() ) {
                HistoryManager historyManager = HistoryManager.getInstance();
                if( historyManager != null ) {
                    datastore.setHistoryOn( historyManager.isHistoryActive( datastore ) );
                }
            }
            // Unlike history, the archive flag is always copied from the configuration.
            datastore.setArchiveOn( config.getSupportArchive() );
        }

        return datastore;

    }


    /**
     * A class name starting with pico: is not instantiated; it is resolved as a registered
     * application component instead.
     */
    private Datastore createGeneric( Application application, DatastoreConfiguration config )

        throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        String classname = config.getClassname();

        if( classname.startsWith( "pico:" ) ) {
            classname = J.after( classname, "pico:" );
            return ( Datastore ) application.getComponentOfName( classname );
        }

        // Otherwise the class is loaded by name and created through its no-argument constructor.
        // It must be a GenericDatastore, and the configuration must be document based because its
        // definition document is handed over; otherwise the casts fail with ClassCastException.
        Class< ? > datastoreClass = Class.forName( classname );
        Datastore datastore = ( GenericDatastore ) datastoreClass.newInstance();
        (( GenericDatastore ) datastore).setApplication( application );
        (( GenericDatastore ) datastore).setDefinition((( DocumentBasedDatastoreConfig )config).getDocument() );
        ( ( GenericDatastore ) datastore ).setDataViewService(
                new com.cyteto.v20.datastore.views.DataViewServiceImpl
                    (   application,
                        new CompoundSpecFactory( application )
                ) );
        ((GenericDatastore)datastore).setConfig( config );
        return datastore;
    }


    private Datastore createFixedLength( Application application, DatastoreConfiguration config ) {

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new FixedLengthDatastore( application, config, poolConfig );

    }


    private Datastore createLDAP( Application         application,
                                  DatastoreConfiguration definition )
        throws DatastoreException
    {

        // Both paths from the definition are expanded with Fullname: the first builds the
        // LdapConfiguration, and the second goes to LdapDatastore as the mapping processor path.
        final String ldapPath = Fullname.fullname( definition.getLdapConfigPath() );
        final String procPath =  Fullname.fullname( definition.getMappingProcessorConfigPath() );

        LdapConfigurable config = null;
        config = new LdapConfiguration( ldapPath );

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new LdapDatastore(   definition.getName(),
                                    application,
                                    new com.cyteto.v20.datastore.views.DataViewServiceImpl
                                        (   application,
                                            new CompoundSpecFactory( application )
                                    ),
                                    config,
                                    procPath,
                                    definition,
                                    poolConfig );

    }


    private Datastore createCSV( Application application, DatastoreConfiguration config ) {

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new CSVDatastore( application, config, poolConfig );

    }


    private Datastore createXML( Application application, DatastoreConfiguration config ) {

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new XMLDatastore( application, config, poolConfig );

    }


    private Datastore createSQL( Application application, DatastoreConfiguration definition )

        throws ClassNotFoundException, EncryptionException, SQLException {

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();

        // SqlDatastore2.isActive() takes no arguments, so the choice between the newer
        // implementation and the legacy SQLDatastore does not depend on the definition.
        if( SqlDatastore2.isActive() ) {
            Translator translator = AbstractDatastore.createTranslator( application );
            LocalTime localTime = AbstractDatastore.createLocalTime( application );
            DatastoreEventManager datastoreEventManager = DatastoreEventManager.getInstance();
            // Resolves the named JDBC configuration and the structure service for the definition's
            // schema up front. It also builds the translator, local time and links for the
            // application's client, so SqlDatastore2 receives ready-made collaborators instead of
            // the containers the legacy class takes.
            JDBC jdbcConfig = jdbcConfigurations.get( definition.getJDBC() );
            StructureService structureService = StructureServices.getService( jdbcConfig, definition.getSchema(), encryptionManager );
            Links links = new Links( application, application.getClientId() );
            return new SqlDatastore2(   application,
                                        definition,
                                        jdbcConfig,
                                        poolConfig,
                                        datastoreEventManager,
                                        translator,
                                        localTime,
                                        encryptionManager,
                                        application.getClientId(),
                                        structureService,
                                        links );
        } else {
            return new SQLDatastore( application, definition, jdbcConfigurations,
                    encodingManager, poolConfig, connectionPoolConfig, encryptionManager, application, application );
        }

    }

    /**
     * Used for every SQL definition with mapping enabled; it takes the same settings as the legacy
     * SQL datastore and does not consult SqlDatastore2.isActive().
     */
    private Datastore createSQLMappingEnabled( Application application, DatastoreConfiguration definition )

            throws ClassNotFoundException {

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        return new MappingEnabledSQLDatastore( application, definition, jdbcConfigurations, encodingManager, poolConfig, connectionPoolConfig, encryptionManager );

    }


    /**
     * Builds an SQL datastore from explicit settings without a definition document: the snapshot
     * configuration is fixed to type SQL with structure checking on, and the classpath argument is
     * stored as its class name. It calls createSQL directly, so the mapping-enabled branch and the
     * action package, history and archive settings of createDatastore are not applied.
     */
    public Datastore createSQLDatastore( Application application,
                                    String name,
                                    String JDBC,
                                    String tablePrefix,
                                    String tablePrefix2,
                                    String multiClientTablePrefix,
                                    String columnPrefix,
                                    String systemPrefix,
                                    String multiClientSystemPrefix,
                                    boolean fullFeatured,
                                    boolean useCache,
                                    String autoFillDatastore,
                                    String templateDirectory,
                                    String classpath )

            throws ClassNotFoundException, EncryptionException, SQLException {

        final SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration();
        config.setType( DatastoreType.SQL );
        config.setName( name );
        config.setJDBC( JDBC );
        config.setTablePrefix( tablePrefix );
        config.setTablePrefix2( tablePrefix2 );
        config.setMultiClientTablePrefix( multiClientTablePrefix );
        config.setColumnPrefix( columnPrefix );
        config.setSystemPrefix( systemPrefix );
        config.setMultiClientSystemPrefix( multiClientSystemPrefix );
        config.setFullFeatured( fullFeatured );
        config.setUseCache( useCache );
        config.setAutoFillDatastore( autoFillDatastore );
        config.setTemplateDirectory( templateDirectory );
        config.setClassname( classpath );
        config.setSupportCheckStructure( true );
        return createSQL( application, config);
    }


    /**
     * Does nothing; the collaborators set in the constructor stay as they are.
     */
    @Override
    public void reload() {}


}
