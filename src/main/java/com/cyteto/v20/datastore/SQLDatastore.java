/*
 * Persists documents as rows of SQL tables and reads them back for queries, single loads,
 * existence checks and field-limited finds. Each operation asks the shared SqlMaker for statement
 * text plus an ordered list of bind values and selected columns. It runs that statement through a
 * fresh Recordset on the lazily created connection pool, and readRecord maps result columns back
 * onto a Document or FindRow through RowAdapter. Collection fields are kept as separate rows of a
 * collection table, shared or per document type when xref is on, keyed by the owning document's
 * link string; with fullFeatured set they are loaded after the main row and rewritten after insert
 * or update. Inserts, updates and deletes run between Atomicity.enter and Atomicity.leave on the
 * document key, and the admin methods create, check and migrate tables, columns, indexes and
 * unique constraints from the templates.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.FindIteratorAdapter;
import com.cyteto.v20.datastore.impl.FindRowImpl;
import com.cyteto.v20.datastore.sql.CollectionData;
import com.cyteto.v20.datastore.sql.CollectionDiff;
import com.cyteto.v20.datastore.sql.CollectionEntry;
import com.cyteto.v20.datastore.sql.ConnectionPool;
import com.cyteto.v20.datastore.sql.ConnectionPoolConfig;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.datastore.sql.DocumentCollectionData;
import com.cyteto.v20.datastore.sql.EarlyLoadField;
import com.cyteto.v20.datastore.sql.EarlyLoadTemplate;
import com.cyteto.v20.datastore.sql.FastCollectionUpdateConfig;
import com.cyteto.v20.datastore.sql.MapCollectionData;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.sql.SQL;
import com.cyteto.v20.datastore.sql.SqlMaker;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.datastore.sql.StatementCensor;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.sql.dialects.DialectContainer;
import com.cyteto.v20.datastore.util.SortedTemplates;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExtendedDocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.PrimaryKeyFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.sql.StructureService;
import com.cyteto.v20.sql.util.StructureServices;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StopWatch;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.thread.TransactionStoppedException;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A <code>Datastore</code> that stores documents in tables of an SQL database.
 * 
 */

public class SQLDatastore
	extends AbstractDatastore {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Special query property that caps the rows read per matching template in queryImpl. When
	 * absent, or for any value below -1, there is no cap, and 0 reads nothing;
	 * isInitializedForClient sets it to 1 to probe for a single document.
	 */
	public static final String MAX_RESULT_SIZE = "MaxResultSize";

	/**
	 * If special property is found in query, all fields are selected. Usually,
	 * only fields with Load = true are selected in order to improve
	 * performance.
	 */
	public static final String LOAD_ALL = "SQL_LoadAll";

	/**
	 * Marks Document fields, which must be loaded during early load for what
	 * special property Load = true. Usually, only fields with Load = true are
	 * selected in order to improve performance.
	 * 
	 * Special property contains the fieldname of a mandatory load field as value.
	 */
	public static final String FIELD_REQUIRED = "SQL_FieldRequired";

	private static Logger logger = Logger.getLogger( "bsm.datastore.sql" );

	/**
	 * Current access rights column, read first by readRecord when rights are used. checkTable adds
	 * it to existing tables and, only when it was just added and the older column exists, copies
	 * the rights over with accessOld2New; the older name is still added where it is absent.
	 */
	private static final String ACCESS_COLUMN = "sysAccess";
	private static final String ACCESS_COLUMN_OLD = "sysAccessRights";
	
	/**
	 * Column added to MySQL tables after their timestamp columns were
	 * converted to datetime columns.
	 */
	private static final String NO_TIMSTAMP_COLUMN = "sysNoTs";
	
	/**
	 * Server property that, when present, overrides useUpdateHints; a false value makes updateImpl
	 * pass null hints to SqlMaker.update.
	 */
	private static final String USE_UPDATE_HINTS_PROPERTYNAME = "bsm.datastore.sql.useUpdateHints";

	/**
	 * Client id column: a key column of the multi-client collection table template and, with
	 * fullFeatured, a column added to document tables of a multi-client system.
	 */
	private static final String CLIENT_COLUMN = "sysClientId";

	private static final boolean SINGLE_CLIENT = false;

	/**
	 * Read from the configuration. When false, inserts and updates write no collection rows,
	 * deletes leave them, readRecord expects no access or client columns ahead of the field
	 * columns, and checkTable skips the MySQL timestamp step, the client column and the caption
	 * column update.
	 */
	private boolean fullFeatured;

	private StatementCensor statementCensor;

	/**
	 * Datastore name handed to autoFill for tables that checkTable reports as newly created.
	 */
	private String autoFillDatastore;

	/**
	 * Datastore name that owner links of collection rows are switched to before they are bound or
	 * matched, in loadCollectionData and in the bulk collection load.
	 */
	private String externalDatastoreName;
	
	/**
	 * Enables the rewrite pass of checkDocumentLinks; set from a system property in the first
	 * constructor or through the setter.
	 */
	private boolean needDocumentLinkCheck = false;
	
	private transient DocumentLinkFormatPool documentLinkFormatPool;

	private Dialect dialect;

	/**
	 * Starts true; only the server property read in the first constructor turns it off.
	 */
	private boolean useUpdateHints = true;
	
	private SqlMaker sqlMaker;

	/**
	 * The pool registry and the pool are fetched lazily and are not serialized; getConnectionPool
	 * fills connectionPoolCached on first use and may also build jdbc from the datastore
	 * configuration.
	 */
	private transient ConnectionPools connectionPoolsCached;
	private JdbcConfigurationContainer jdbcConfigurations;
	private transient ConnectionPool connectionPoolCached;
	private JDBC jdbc;
	
	private SQL sql;

	/**
	 * Minimum bucket size at which queryImpl loads the collections of collected results with one
	 * bulk statement; 0 or a negative value disables the bulk path.
	 */
	private int bulkLimit = 1000;

	/**
	 * Global switch; per-type collection tables are only considered while it is on.
	 */
	private boolean xref = false;

	/**
	 * Caches, per document type, whether that type's own collection table exists, so getXref
	 * probes the database once per type.
	 */
	private Map<String, Boolean> xrefsByType = new HashMap<>();

	private EncodingManager encodingManager;

	private ConnectionPoolConfig connectionPoolConfig;

	private EncryptionManager encryptionManager;

	private TemplateResolver templateResolver;

	/**
	 * Unicode flag from system properties; getUnicode also ORs in the configuration flag.
	 */
	private boolean isUnicode = false;

	/**
	 * Fetched on first use by getSortedTemplates and gives the order in which queryImpl visits
	 * templates.
	 */
	private SortedTemplates sortedTemplates;

	/**
	 * Creates an instance of SQLDatastore
	 * 
	 * @param application
	 *            Application to which this datastore belongs
	 * @throws ClassNotFoundException
	 *             If no SQL dialect implementation is found
	 */
	public SQLDatastore( Application application, DatastoreConfiguration config, 
			JdbcConfigurationContainer jdbcConfigurations,
			EncodingManager encodingManager,
			DocumentPoolConfig documentPoolConfig, ConnectionPoolConfig connectionPoolConfig,
			EncryptionManager encryptionManager, Translator translator,
			TemplateResolver templateResolver )
		throws ClassNotFoundException {
		// The data view service, event manager, translator and local time are handed to the
		// superclass first; the fields that getConnectionPool reads are set right after, because
		// the dialect lookup below needs a pool.
		super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application, config.getName() ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), createLocalTime( application) );

		this.encodingManager = encodingManager;
		this.jdbcConfigurations = jdbcConfigurations;
		this.connectionPoolConfig = connectionPoolConfig;
		this.encryptionManager = encryptionManager;

		fullFeatured = config.getFullFeatured();
		useCache = config.getUseCache();
		
		autoFillDatastore = config.getAutoFillDatastore();

		this.templateResolver = templateResolver;

		// Any value of the xref property other than "1" leaves xref off.
		xref = System.getProperty( "xref", "0" ).equals( "1" );
		
		// With the default "1000", buckets of 1000 or more documents take the bulk collection
		// path.
		bulkLimit = Value.toInt( System.getProperty( "bsm.sql.loadCollectionsInBulkIfMoreThan", "1000" ) );
		
		// Unicode is on if either the global property or the one suffixed with name is true.
		this.isUnicode = 
				Value.toBoolean( System.getProperty( "bsm.sql.unicode", "false" ) )
				|| Value.toBoolean( System.getProperty( "bsm.sql.unicode." + name, "false" ) );
		
		// Without a named JDBC configuration jdbc stays null here, and getConnectionPool builds
		// one from the datastore configuration.
		String jdbcConfigurationName = config.getJDBC();
		if( jdbcConfigurationName != null ) {
			jdbc = jdbcConfigurations.get( jdbcConfigurationName );
		}

		// getConnectionPool runs during construction because the dialect comes from the DBMS of
		// the pool's JDBC configuration; a DBMS without a dialect aborts with
		// ClassNotFoundException.
		SqlDialect sqlDialect = SqlDialect.forName( getConnectionPool().getJdbcConfiguration().getDBMS() );
		dialect = DialectContainer.get( sqlDialect );
		if( dialect == null ) {
			throw new ClassNotFoundException( "No SQL dialect implementation found for " + sqlDialect );
		}
		sql = SQL.getSQL( dialect.getType() );
		
		if( Server.hasServerProperty(USE_UPDATE_HINTS_PROPERTYNAME) ) {
			Value useUpdateHintsValue = Server.getServerProperty(USE_UPDATE_HINTS_PROPERTYNAME);
			useUpdateHints = useUpdateHintsValue.booleanValue();
		}
		
		setExternalDatastoreName( config.getExternalDatastoreName() );

		// One censor per dialect is kept in application data under a dialect-specific name, so
		// every datastore on that dialect reuses the first one created.
		String censorName = "SQLStatementCensor_" + sql.getDialect().getName();
		statementCensor = (StatementCensor) application.getData( censorName );
		
		if( statementCensor == null ) {
			ConfigDatastore configDatastore = application.getComponentOfType( ConfigDatastore.class );
			
			statementCensor = new StatementCensor( application, sql, configDatastore );
			application.putData( censorName, statementCensor );
		}
		
		// The field keeps its false default unless the system property is set.
		if ( System.getProperty( "com.cyteto.sql.needDocumentLinkCheck" ) != null ) {
			needDocumentLinkCheck  = Value.toBoolean( System.getProperty( "com.cyteto.sql.needDocumentLinkCheck" ) );			
		}

		documentLinkFormatPool = new DocumentLinkFormatPool( this, application );

		// Table name case: the datastore configuration wins, then the JDBC configuration,
		// otherwise lower case.
		boolean tableNamesLowerCase = true;
		if( config.getTableNamesLowerCase() != null ) {
			tableNamesLowerCase = config.getTableNamesLowerCase();
		} else if (jdbc != null) {
			tableNamesLowerCase = jdbc.getTableNamesLowerCase();
		}

		// SqlMaker is built last because it needs the dialect, SQL, censor, link format pool and
		// unicode setting computed above.
		sqlMaker = new SqlMaker( getMultiClientSystem(), getName(), sql, dialect, tableNamesLowerCase,
				getDefaultClient(), statementCensor, config, application, documentLinkFormatPool, application, 
				getUnicode() );
		
		// Optional connection test, off unless the system property is true; any failure aborts
		// construction as a RuntimeException.
		if (jdbc != null && Value.toBoolean(System.getProperty("bsm.sql.testConnectionOnDatastoreCreation", "0"))) {
			try {
				SqlUtils.testConnection(jdbc, encryptionManager);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}			
		}
	}
	
	/**
	 * Builds a datastore on a ready connection pool and explicit collaborators without reading
	 * JDBC configurations or server properties. The censor is created per instance, table names
	 * are lower case and a default EncodingManager is used.
	 */
	public SQLDatastore( Application application, DatastoreConfiguration config, 
			ConnectionPool connectionPool,
			DocumentPool documentPool,
			DatastoreEventManager datastoreEventManager,
			Translator translator, LocalTime localTime,
			SqlDialect sqlDialect,
			TemplateResolver templateResolver,
			ClientAccess defaultClient ) {
		
		super( application, config, documentPool, datastoreEventManager, translator, localTime );

		this.connectionPoolCached = connectionPool;
		this.templateResolver = templateResolver;
		this.translator = translator;
		this.defaultClient = defaultClient;

		statementCensor = new StatementCensor( sqlDialect );
		
		fullFeatured = config.getFullFeatured();

		sql = SQL.getSQL( sqlDialect );
		dialect = DialectContainer.get( sqlDialect );

		documentLinkFormatPool = new DocumentLinkFormatPool( this, application );
		
		encodingManager = new EncodingManager( false );

		this.isUnicode = 
				Value.toBoolean( System.getProperty( "bsm.sql.unicode", "false" ) )
				|| Value.toBoolean( System.getProperty( "bsm.sql.unicode." + name, "false" ) );
		
		sqlMaker = new SqlMaker( getMultiClientSystem(), getName(), sql, dialect, true,
				getDefaultClient(), statementCensor, config, translator, documentLinkFormatPool, 
				templateResolver, getUnicode() );

		if (jdbc != null && Value.toBoolean(System.getProperty("bsm.sql.testConnectionOnDatastoreCreation", "0"))) {
			try {
				SqlUtils.testConnection(jdbc, encryptionManager);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}			
		}
	}

	/**
	 * True if the system properties or the datastore configuration ask for unicode.
	 */
	@Override
	public boolean getUnicode() {
		return isUnicode  || config.getUnicode();
	}
	
	/**
	 * Returns the cached pool, creating it on first use. A named jdbc is looked up in the pool
	 * registry, and a missing pool or driver class raises a RuntimeException. Without jdbc, a
	 * configuration named AutoCreate_ plus the configured name is built from the datastore's
	 * driver, URL, user, password and DBMS, registered, then fetched by name. Errors on that
	 * second path are only logged and leave the cache null, so the next call tries again.
	 */
	private ConnectionPool getConnectionPool() {
		if( connectionPoolCached == null) {
			if ( jdbc != null ) {
				try {
					connectionPoolCached = getConnectionPools().get( jdbc );
				} catch( ClassNotFoundException ex ) {
					throw new RuntimeException( "Cannot create jdbc driver of class '" + 
							jdbc.getDriver() + 
							"' for datastore '" + 
							config.getName() + "'" );
				}

				if( connectionPoolCached == null ) {
					String jdbcConfigurationName = config.getJDBC();
					throw new RuntimeException( "Misconfiguration: No jdbc connection named '" + 
							jdbcConfigurationName + 
							"' found for datastore '" + 
							config.getName() + "'" );
				}
			} else {
				try {
				    jdbc = new JDBC( null, new SimpleNamedDataSupport( new HashMap() ) );
				    jdbc.setName( "AutoCreate_" + config.getName() );
				    jdbc.setDriver( config.getDriver() );
				    jdbc.setURL( config.getURL() );
				    jdbc.setUser( config.getUser() );
				    jdbc.setPassword( config.getPassword() );
				    jdbc.setDBMS( config.getDBMS().getName() );
				    jdbc.setTableNamesLowerCase( config.getTableNamesLowerCase() );
				    
				    getConnectionPools().add( jdbc );
				    
				    connectionPoolCached = getConnectionPools().get(jdbc.getName());
				} catch (ClassNotFoundException ex) {
					application.log(ex);
				} catch (UnsupportedValueTypeException ex) {
					application.log(ex);
				}				
			}
		}
		
		return connectionPoolCached;
	}
	
	/**
	 * Runs one SELECT per persistent, type-matching template in sorted order and feeds each row to
	 * the iterator. Parts SqlMaker can't express are post-evaluated per document with
	 * query.evaluateDocument, which needs fully loaded documents. A CollectedQueryResult iterator
	 * has documents buffered per template, gets their collections loaded afterwards and its
	 * collected result returned; any other iterator receives each row at once and null is
	 * returned.
	 */
	@Override
	public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
		// E.g. MaxResultSize 5 stops after five rows of a template, and -7 is clamped to -1,
		// meaning no cap.
		int maxResultSize = -1;
		if( query.getSpecialProperty(  MAX_RESULT_SIZE ) != null ) {
			maxResultSize = query.getSpecialProperty( MAX_RESULT_SIZE ).intValue();
			if( maxResultSize < -1 ) {
				maxResultSize = -1;
			}
		}
		
		Recordset recordset = createRecordset();
		// When lazy client evaluation is on, application-wide or per query, the client filter is
		// left out of SQL and readRecord checks each row's client instead.
		boolean applicationLazyClientEvaluation = false;
		if( application != null ) {
			applicationLazyClientEvaluation = application.getLazyQueryEvaluation();
		}

		String statement = null;
		int profilerLevelQuery = -1;
		try {
			profilerLevelQuery = profilerEnter( ProfilePoint.SQL_QUERY, 0, query);
			
			if ( BSM.deactivateTimeTracking() ) {
				if ( J.equal( "Default", this.name ) && J.equal( "TimeTracking", query.getType() ) ) {
					// This datastore is no longer in use
					throw new RuntimeException( "TimeTracking document is no longer available" );
				}
			}
			
	        for ( DocumentTemplate template : getSortedTemplates().getSortedTemplates( getName() ) ) {	
	        	
				if ( BSM.deactivateTimeTracking() ) {
					if ( J.equal( "Default", this.name ) && J.equal( "TimeTracking", template.getType() ) ) {
						// This datastore is no longer in use
						continue;
					}
				}
				
				boolean earlyLoad = true;
				// Buffer used only for CollectedQueryResult iterators.
				List<Document> bucket = new Vector<Document>( 100, 1000 );

				// Mutable flag; when set, rows are fully loaded and each document is tested with
				// query.evaluateDocument before reaching the iterator.
				Value postEvaluate = new Value( false );
				
				if ( !template.isPersistent() ) {
					continue;
				}

				if ( !query.typeMatch( template.getType() ) ) {
					continue;
				}

				// Types the data view service serves through a compound spec are not read from
				// tables here.
				if ( getDataViewService() != null 
						&& ( getDataViewService() != null 
							&& ( getDataViewService().getCompoundSpec( template.getType() ) != null ) ) ) {
					continue;
				}
				
				DocumentTemplate loadTemplate = template;

				// SqlMaker appends bind values and extra FROM tables to these lists as it builds
				// each clause; setValues later binds the values in list order.
				List<ColumnValue> values = new ArrayList<ColumnValue>();
				
				Map<String, String> fromTables = new HashMap<String, String>();

				ClientAccess clientAccess = getClientAccess( query );
				
				Value property = query.getSpecialProperty( "LazyQueryEvaluation" );
				boolean lazyClientEvaluation = property == null ? false : property.booleanValue();
				
				String clientWhereClause = null;
				
				// The client clause is built only without lazy client evaluation.
				if( !applicationLazyClientEvaluation && !lazyClientEvaluation ) {
					clientWhereClause = sqlMaker.clientWhereClause( getMultiClientSystem(),
							multiClientDatastore, clientAccess, template, values, query,
							fromTables );
				}

				String unflaggedWhereClause = null;
				if( !query.getShowMarkedDocuments() ) {
					unflaggedWhereClause = sqlMaker.unflaggedWhereClause( template, getMultiClientSystem(), 
							multiClientDatastore, fromTables );
				}
				
				String whereClause = sqlMaker.whereClause( getMultiClientSystem(), multiClientDatastore,
						clientAccess, template, values, query, fromTables, getUnicode() );

				// Joins the collected FROM tables with ", ", e.g. two entries A and B give "A, B";
				// with none the clause stays null.
				String fromClause = null;
				Iterator<String> fromTableIterator = fromTables.values().iterator();
				while( fromTableIterator.hasNext() ) {
					if( fromClause == null ) {
						fromClause = "";
					} else {
						fromClause += ", ";
					}

					fromClause += fromTableIterator.next();
				}

				DocumentPool pool = getDocumentPool();				
														
				// Equivalent to whereClause != null || query.size() > 0. A null clause for a query
				// with expressions means all rows are read and post-evaluated, while a null clause
				// for an empty query selects nothing for this template.
				if( whereClause != null || (whereClause == null && query.size() > 0 ) ) {
					// only load whole list, if query could be reduced to SQL completely
					if(whereClause == null) {
						whereClause  = "";
						postEvaluate.setValue(true);
					}
					
					// A clause containing " 1 = 1 " is post-evaluated as well; find() rejects the
					// same marker as too complex.
					if ( whereClause != null && whereClause.indexOf( " 1 = 1 " ) != -1 ) {
						postEvaluate.setValue(true);
					}

					if(    !postEvaluate.booleanValue() ) {
						// Conditions on persistent collection fields can't be answered from the
						// main table, so they are post-evaluated too.
						if( queryCollection( template, query ) ) {
							postEvaluate.setValue(true);
						}							
					}

					// Post-evaluation forces a full load; otherwise LOAD_ALL true loads fully,
					// false loads early, and without it earlyLoad keeps its default true.
					Value sqlLoadAll = query.getSpecialProperty( LOAD_ALL );
					if( postEvaluate.booleanValue() ) {
						// postEvalution of query expressions need to have all fields of document selected
						earlyLoad = false;
					} else if( sqlLoadAll != null ) {
						earlyLoad = !sqlLoadAll.booleanValue();
					}

					// Process query specific early load fields
					Iterator<String> specialProperties = query.getSpecialPropertyNames();
					while( specialProperties.hasNext() ) {
						String name = specialProperties.next();
						if( name.startsWith( FIELD_REQUIRED ) ) {
							if( loadTemplate == template ) {
								loadTemplate = new EarlyLoadTemplate( template );
							}

							String fieldName = query.getSpecialProperty( name ).stringValue();
							if( loadTemplate.has( fieldName ) ) {
								EarlyLoadField earlyLoadField = (EarlyLoadField)loadTemplate.getField( fieldName );
								if( earlyLoadField.getType() == Value.COLLECTION ) {
									BSM.fatal( "Early load must not be used on collection fields. Ignoring early load on field: '" + earlyLoadField.getName() + "'" );
									continue;
								}
								
								earlyLoadField.setEarlyLoad( true );
							}
						}
					}

					// selectQuery fills columns in SELECT order, and readRecord reads them back in
					// that order.
					List<Column> columns = new ArrayList<Column>();
					statement = sqlMaker.selectQuery( getMultiClientSystem(), multiClientDatastore, query, earlyLoad, loadTemplate,
							columns, fromClause, clientWhereClause, whereClause, unflaggedWhereClause, null);

					recordset.prepareSQL( statement );
					setValues( recordset, values );

					int profilerLevelExecute = profilerEnter( ProfilePoint.SQL_QUERY_EXECUTE, 0, query );
					recordset.executeSQL( false, tracingId );
					profilerLeave( profilerLevelExecute );
					
					// Declared inside the template loop, so the cap applies per template: with
					// MaxResultSize 10 and two matching templates, up to 20 rows can be read.
					int resultSize = 0;
					
					String applicationClientId = application == null ? "0" : application.getClientId();
					
					boolean iteratorContinue = true;

					// nextResultRow() runs before the size test, so once the cap is reached one
					// more row is fetched but not read.
					while(    iteratorContinue 
							&& recordset.nextResultRow()
							&& ( maxResultSize == -1 || resultSize < maxResultSize ) ) {
						resultSize++;
						
						// createEarly for an early load, otherwise createQuietly stamped with the
						// application's client id, which is "0" without an application.
						Document document = earlyLoad ? loadTemplate.createEarly( application, this )
								: loadTemplate.createQuietly( application, this, applicationClientId );
						
						// readRecord returns false only when lazy client evaluation finds no
						// access to the row's client; the row is skipped but still counted in
						// resultSize.
						if (!readRecord(recordset, new RowAdapter(document), columns,
								!applicationLazyClientEvaluation && !lazyClientEvaluation ? null : clientAccess)) {
							continue;
						}
						boolean fromCache = false;
						
						// Client id used as the pool key: "0" for single-client datastores or
						// templates, otherwise the row's client, falling back to the default
						// client and then to "0".
						String clientId = document.getClientId();
						if( !multiClientDatastore || !template.getMultiClient() ) {
							// Documents from single client need not to contain client id.
							// But we need client id in cache
							clientId = "0";
						}
						if( clientId == null ) {
							ClientAccess defaultClient = getDefaultClient();
							clientId = defaultClient == null ? "0" : defaultClient.getClientId();
						}
						
						document.setChangeState(ChangeState.Saved);

						// Collected results defer collection loading until after the loop; for
						// other iterators, fully loaded documents get their collections now and
						// are put into the document pool before reaching the iterator.
						if( iterator instanceof CollectedQueryResult ) {
							bucket.add( document );
						} else {
							if( !earlyLoad && !fromCache ) {
								loadCollections( document );
								pool.put( clientId, new DocumentLink(document), this,
										PersistenceAction.Update );
							}

							// Without post-evaluation every row goes to the iterator, with it only
							// documents that satisfy the query; the iterator's return value can
							// end the loop.
							if( !postEvaluate.booleanValue() ) {
			                	int profilerLevelIterate = application.profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
			                	iteratorContinue = iterator.iterate( document, query.getAccessControl() );
			                	profilerLeave( profilerLevelIterate );
							} else if( query.evaluateDocument( document ) ) {
			                	int profilerLevelIterate = application.profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
			                	iteratorContinue = iterator.iterate( document, query.getAccessControl() );
			                	profilerLeave( profilerLevelIterate );
							}
						}
					}
				}

				// Closing after each template frees the statement, so the same recordset serves
				// the next template.
				recordset.closeSQL();

				// Fully loaded buffers get their collections before the iterator sees them: one
				// bulk statement once the bucket reaches bulkLimit, e.g. 1000 documents with the
				// default, otherwise one statement per document, e.g. 999 statements for 999
				// documents.
				if( iterator instanceof CollectedQueryResult ) {
					if( !earlyLoad ) {
						// Optimize collection loading
						if( bulkLimit > 0 && bucket.size() >= bulkLimit ) {												
							loadCollections (getMultiClientSystem(), clientAccess, template.getType(), bucket );
						} else {
							for( int d = 0; d < bucket.size(); d++ ) {
								Document document = bucket.get( d );
								loadCollections( document );
							}
						}
					}

					// Post-evaluation runs here after collections are loaded, so conditions on
					// collection fields see their entries; the iterator's return value is not
					// consulted on this path.
					for( int b = 0; b < bucket.size(); b++ ) {
						Document document = bucket.get( b );
						if( !postEvaluate.booleanValue() ) {
		                	int profilerLevelIterate = profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
		                	iterator.iterate( document, query.getAccessControl() );
		                	profilerLeave( profilerLevelIterate );
						} else if( query.evaluateDocument( document ) ) {
		                	int profilerLevelIterate = profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
		                	iterator.iterate( document, query.getAccessControl() );
		                	profilerLeave( profilerLevelIterate );
						}
					}
				}
	        }

		} catch (DatastoreException ex ) {
			// Every catch closes the recordset first; TransactionStoppedException is rethrown
			// unchanged, and the other failures are logged and rethrown unchecked.
			recordset.closeSQL();
			log( ex );
			throw new RuntimeException( ex );
		} catch( SQLException ex ) {
			recordset.closeSQL();
			application.log( ex, statement );
			throw new RuntimeException( ex );
		} catch (TransactionStoppedException ex ) {
			recordset.closeSQL();
			throw ex;
		} catch( Exception ex ) {
			recordset.closeSQL();
			log( ex );
			throw new NullPointerException( "Data could not be loaded due to the following system error:\n" + ex );
		} finally {
		    // The query's profiler level is released on every exit path.
		    if( application != null ) {
		        profilerLeave( profilerLevelQuery );
		    }
		}

		// Logs a fatal usage entry when Recordset.logIfSqlLoadsMoreDocumentsThan is positive and
		// exceeded, e.g. a limit of 5000 and 6000 loaded documents.
		if( iterator instanceof CollectedQueryResult ) {
			CollectionDocument result = ((CollectedQueryResult)iterator).getData();
			
			int documentCount = result.getDocumentCount();
			if ( 	Recordset.logIfSqlLoadsMoreDocumentsThan > 0 
					&& documentCount > Recordset.logIfSqlLoadsMoreDocumentsThan ) {
				UsageLog.logger.fatal( 	"SQL query \"" + query 
									   + "\" loads " + documentCount 
									   + " documents into memory"
									   );
			}
			
			return result;
		}

		// Non-collecting iterators have already received the rows, so there is no result to
		// return.
		return null;
	}

	/**
	 * Created on first use and kept for this instance.
	 */
	private SortedTemplates getSortedTemplates() {
		if ( sortedTemplates == null ) {
			sortedTemplates =  SortedTemplates.getInstance( application );
		}
		return sortedTemplates;
	}

	/**
	 * The profiler helpers tolerate a missing application: enter returns -1 and leave does
	 * nothing.
	 */
	private void profilerLeave( int profilerLevelQuery ) {
		if( application != null ) {
			application.profilerLeave( profilerLevelQuery );
		}
	}

	private int profilerEnter( ProfilePoint profilePoint, int option, Query query) {
		if( application != null ) {
			return application.profilerEnter( profilePoint, option, query );
		} else {
		    return -1;
		}
	}

	/**
	 * Logs through the application when there is one, otherwise through BsmLogger.
	 */
	private void log( Exception ex ) {
		if( application != null ) {
			application.log( ex );
		} else {
			BsmLogger.log( ex );
		}
	}
	
	private void log( String message  ) {
		if( application != null ) {
			application.log( message );
		} else {
			BsmLogger.logger.fatal( message );
		}
	}

	/**
	 * Each call makes a new Recordset over the shared pool, which getConnectionPool may create on
	 * the very first call, and attaches the statement censor.
	 */
	private Recordset createRecordset() {
		Recordset recordset = new Recordset( application, getConnectionPool(), sql, encodingManager );
		recordset.setStatementCensor( statementCensor );
		return recordset;
	}

	/**
	 * Null outside multi-client systems; otherwise the query's client access or, without one, the
	 * default client.
	 */
	private ClientAccess getClientAccess( Query query ) {
		ClientAccess clientAccess = null;
		if( getMultiClientSystem() ) {
			clientAccess = query.getClientAccess();
			if( clientAccess == null ) {
				clientAccess = getDefaultClient();
			}
		}
		
		return clientAccess;
	}

	/**
	 * Loads one document by link. The link's keys are copied into a new document, which must
	 * rebuild an equal link, and the row is then read with loadImpl. An ExtendedDocumentLink
	 * carrying LOAD_ALL chooses the load mode: false gives an early load, true or absent a full
	 * one.
	 */
	@Override
	public LoadedDocument loadImpl( String clientId, DocumentLink documentLink )
		throws DataNotFoundException, AccessException {

		DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentLink.getDocumentType() );
		if( template == null ) {
			throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "Unknown document type '$0' (Template wrong or missing?)", documentLink.getDocumentType() ) );
		}

		// Single-client storage reads under client "0"; a null client in multi-client mode falls
		// back to the default client.
		if( !multiClientDatastore || !template.getMultiClient() ) {
			// Documents from single client need not to contain client id
			clientId = "0";
		}
		
		if( clientId == null ) {
			clientId = getDefaultClient().getClientId();
		}
		
		boolean earlyLoad = false;
		if ( documentLink instanceof ExtendedDocumentLink ) {
			if (( (ExtendedDocumentLink) documentLink ).getSpecialProperty( LOAD_ALL ) != null ) {
				earlyLoad = !((ExtendedDocumentLink) documentLink).getSpecialProperty( LOAD_ALL ).booleanValue();
			}
		}

		Document document = createDocument( clientId, documentLink, template, earlyLoad );
		// Rejects a link that doesn't reproduce itself once its keys sit in the template's key
		// fields.
		if( !document.createDocumentLink().equals( documentLink ) ) {
			throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "Invalid document link '$0'", documentLink ) );
		}

		loadImpl( document, template, earlyLoad );
		// Notification resumes and the values are marked unchanged, so the loaded state does not
		// count as edits.
		document.setNotifyOn( true );
		document.setUnchanged();

		return new LoadedDocument( document, documentLink.getAccessControl() );
	}

	/**
	 * Creates an empty document for the template with notifications off and copies the link's
	 * keys, in order, into its key fields; e.g. key fields at positions 0 and 3 receive link keys
	 * 0 and 1.
	 */
	private Document createDocument( String clientId, DocumentLink documentLink, DocumentTemplate template,
			boolean earlyLoad ) {
		Document document = earlyLoad ? 
				template.createEarly( application, this ) : template
				.createQuietly( application, this, clientId );

		document.setClientId( clientId );

		document.setNotifyOn( false );

		int keyIndex = 0;
		for( int i = 0; i < document.size(); i++ ) {
			if( document.isKey( i ) ) {
				byte type = document.getType( i );
				// Type-8 key fields first try to read their key as a nested link. If it is
				// malformed, the raw key is used instead. keyIndex advances exactly once in either
				// branch; the failed call's increment has already taken effect, so the catch rereads
				// that same key.
				if(  type == Value.DOCUMENT_LINK ) {
					try {
						document.setValue( i, new DocumentLink( documentLink.getKey(keyIndex++, true) ) );
					} catch(MalformedDocumentLinkException ex) {
						document.setValue( i, documentLink.getKey(keyIndex - 1) );
					}
				} else {
					document.setValue( i, documentLink.getKey( keyIndex++ ) );					
				}
			}
		}
		return document;
	}

	/**
	 * Reloads a document fully with its own template.
	 */
	@Override
	public void loadImpl( Document document ) throws DataNotFoundException {
		loadImpl( document, document.getTemplate(), false );
	}
	
	/**
	 * Reads the document's row by its keys, overwrites its field values, then loads collections
	 * unless earlyLoad. Notification is off during the read and restored on each exit; a missing
	 * row raises DataNotFoundException, and an SQL failure is logged with its statement and
	 * wrapped in one.
	 */
	public void loadImpl( Document document, DocumentTemplate template, boolean earlyLoad ) throws DataNotFoundException {
		boolean oldNotifyOn = document.isNotifyOn();
		document.setNotifyOn( false );
		
		Recordset recordset = createRecordset();
		String statement = null;
		int profilerLevel = profilerEnter( ProfilePoint.SQL_LOAD, 0 );
		
		try {
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();
			statement = sqlMaker.selectDocument( getMultiClientSystem(), multiClientDatastore,
					document, template, earlyLoad, values, columns );

			
			recordset.prepareSQL( statement );
			setValues( recordset, values );

			recordset.executeSQL( false, tracingId );
			
			// Closing and restoring notification here is needed because the exception skips the
			// code after the try block.
			if( !recordset.nextResultRow() ) {
				recordset.closeSQL();
				document.setNotifyOn( oldNotifyOn );
				throw new DataNotFoundException( document );
			}
			
			// A null ClientAccess disables the client check, so readRecord's result needs no test
			// here.
			readRecord( recordset, new RowAdapter( document ), columns, null );

			recordset.closeSQL();

			document.setDatastore( this );
			
			if( !earlyLoad ) {
				loadCollections( document );
				document.setChangeState( ChangeState.Saved );
			} else {
				document.setChangeState( ChangeState.Saved );
			}
		} catch( SQLException ex ) {
			recordset.closeSQL();
			document.setNotifyOn( oldNotifyOn );
			application.log( ex, statement );
			throw new DataNotFoundException( null, document, null, ex );
		} finally {
			profilerLeave( profilerLevel );
		}

		document.setNotifyOn( oldNotifyOn );
		document.setUnchanged();
	}

	/**
	 * Inserts the main row and, with fullFeatured, all persistent collection entries, inside
	 * Atomicity for the document's client and key. Each catch calls Atomicity.leave before
	 * throwing and the success path calls it after the try, so enter and leave stay paired.
	 */
	@Override
	public boolean insertImpl( Document document )
		throws DuplicateKeyException, DatastoreException {

		MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );
		DocumentTemplate template = document.getTemplate();

		Recordset recordset = createRecordset();

		try {
			Atomicity.enter(documentKey);

			String statement = null;			
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();
			statement = sqlMaker.insert( getMultiClientSystem(), multiClientDatastore, document, template,
					values, columns );

			recordset.prepareSQL( statement );
			setValues( recordset, values );

			// Passes true as executeSQL's first argument, as collection entry inserts do; loads,
			// updates and deletes pass false.
			recordset.executeSQL( true, tracingId );

			recordset.closeSQL();
			
			if( fullFeatured ) {
				saveCollections( document, true );
			}

			document.setChangeState( ChangeState.Saved );
		} catch( SQLException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			if (application != null ) {
				if( application.debug() >= Application.INFO ) {
					application.handleException( ex );
				}				
			}

			// SQLSTATE 22001 becomes DataTooLongForColumnException; every other SQL error on
			// insert is reported as DuplicateKeyException.
			if ("22001".equals(ex.getSQLState())) {
				throw new DataTooLongForColumnException(document,ex);
			} else {
				throw new DuplicateKeyException( document, ex );				
			}
		} catch( TimeoutException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			application.log( ex );
			throw new DatastoreException( ex );
		} catch( Exception ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();
			
			application.log( ex );
			throw new RuntimeException( ex );
		}

		Atomicity.leave(documentKey);

		return true;
	}

	/**
	 * Updates the main row and collections within Atomicity, pairing enter and leave as insertImpl
	 * does. When SqlMaker.update produces no bind values, e.g. when only collections changed, no
	 * statement runs. SQL errors map to ConstraintViolationException when the exception or its SQL
	 * cause is a constraint violation, to DataTooLongForColumnException for SQLSTATE 22001, and
	 * otherwise to DataNotFoundException.
	 */
	@Override
	public boolean updateImpl( Document document, Set<String> updateHints )
		throws DataNotFoundException, ConstraintViolationException, DatastoreException {

		MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );
		DocumentTemplate template = document.getTemplate();
		
		if (!useUpdateHints) {
			updateHints = null;
		}

		Recordset recordset = createRecordset();

		try {
			Atomicity.enter(documentKey);

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			String statement = sqlMaker.update( getMultiClientSystem(), multiClientDatastore, document,
					template, values, updateHints );

			if(values.size() > 0 ) {
				recordset.prepareSQL( statement );
				setValues( recordset, values );

				recordset.executeSQL( false, tracingId );
				recordset.closeSQL();
			}

			// Update mode rewrites only collections whose value reports a change, or takes the
			// fast diff path.
			if( fullFeatured ) {
				saveCollections( document, false /* update mode */);	
			}

			document.setChangeState( ChangeState.Saved );
		} catch( SQLException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			if( SqlUtils.isConstraintViolation( ex ) || ( ex.getCause() != null 
					&& ex.getCause() instanceof SQLException
					&& SqlUtils.isConstraintViolation( (SQLException)ex.getCause() ) ) ) {
				throw new ConstraintViolationException( document, ex );
			}

			if ("22001".equals(ex.getSQLState())) {
				throw new DataTooLongForColumnException(document,ex);
			}

			throw new DataNotFoundException( null, null, new LocalizedString( "Error", "Error updating document '$0'", document.toString() ), ex );
		} catch( TimeoutException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			application.log( ex );
			throw new DatastoreException( ex );
		} catch( Exception ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			application.log( ex );
			throw new RuntimeException( ex );
		}

		Atomicity.leave(documentKey);

		return true;
	}

	/**
	 * Deletes the row and, with fullFeatured, every collection row of the document. A document
	 * that is not fully loaded is loaded first, before Atomicity is entered.
	 */
	@Override
	public void deleteImpl( Document document, String archiveName )
		throws DataNotFoundException, DatastoreException {

		// Valuelists and bundle-values not complete!
		boolean loadFully = document.getLoadStatus() != Document.FULLY_LOADED;
		if (loadFully) {
			document.loadFully();
		}

		MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );
		DocumentTemplate template = document.getTemplate();

		Recordset recordset = createRecordset();

		try {
			Atomicity.enter(documentKey);

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			String statement = sqlMaker.delete( getMultiClientSystem(), multiClientDatastore,
					document, template, values );
			recordset.prepareSQL( statement );
			setValues( recordset, values );

			recordset.executeSQL( false, tracingId );
			recordset.closeSQL();

			// Collection rows are removed from the table that getXref selects for the type,
			// matched by the document's link.
			if( fullFeatured ) {
				boolean thisXref = getXref( template );
				String collectionTableName = getCollectionTableName( template, getMultiClientSystem(), thisXref );
				deleteCollections( new DocumentLink( document ), false, collectionTableName, thisXref );
			}
		} catch( SQLException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			throw new DataNotFoundException( null, null, new LocalizedString( "Error", "Error deleting document '$0'", document.toString() ), ex );
		} catch( TimeoutException ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			application.log( ex );
			throw new DatastoreException( ex );
		} catch( Exception ex ) {
			Atomicity.leave(documentKey);
			recordset.closeSQL();

			application.log( ex );
			throw new RuntimeException( ex );
		}

		Atomicity.leave(documentKey);
	}

	/**
	 * Binds values to JDBC parameters, which count from 1: values.get(0) goes to parameter 1, each
	 * with its own link format.
	 */
	private void setValues( Recordset rs, List<ColumnValue> values )
		throws SQLException {
		for( int i = 0; i < values.size(); i++ ) {
			ColumnValue columnValue = values.get( i );
			rs.setSQLValue( i + 1, columnValue, columnValue.getDocumentLinkFormat(), this );
		}
	}

	/**
	 * Copies one result row into row and returns false when lazy client evaluation rejects the
	 * row's client. With fullFeatured the row starts with the access string, if the row uses
	 * access rights, then the client id in multi-client systems; the field columns follow. E.g.
	 * with both prefixes and three columns, access is read at 1, the client at 2 and fields at 3
	 * to 5.
	 */
	private boolean readRecord( Recordset rs, RowAdapter row, List<Column> columns, ClientAccess clientAccess )
		throws SQLException {

		boolean oldNotifyOn = row.isNotifyOn();
		row.setNotifyOn(false);

		String accessParseError = null;
		Exception accessParseException = null;

		int index = 1;
		if( fullFeatured ) {
		    if( row.getUseAccessRights() ) {
				// Unparseable rights are retried with parseWithTolerance; a result is applied with
				// a warning, otherwise the rights stay unset and the ParseException is logged.
				// Warnings go out only after the row is filled.
				String accessString = rs.getSimpleString( index++ );

				if ( accessString != null && accessString.length() > 0 ) {
					IndividualAccessRights accessRights = null;
					try {
						accessRights = new IndividualAccessRights(accessString);
					} catch (ParseException ex) {
						accessRights = IndividualAccessRights.parseWithTolerance(accessString);
						if (accessRights != null) {
							accessParseError = "Temporary fix of access rights " + accessString + " -> " + accessRights.toString();
						} else {
							accessParseError = "Invalid access rights";
							accessParseException = ex;
						}
					}
					
					if (accessRights != null) {
						row.setInitialAccessRights(accessRights);						
					}
				}
		    }

			if( getMultiClientSystem() ) {
				String clientId = rs.getSimpleString( index++ );
			    // A non-null clientAccess is passed only under lazy client evaluation, which makes
			    // this the client filter.
			    if( clientAccess != null ) {
			    	if( !clientAccess.hasAccessTo( clientId ) ) {
			    		return false;
			    	}
			    }
			    
				// An empty or null client id is stored as "0".
				if( clientId != null && clientId.length() > 0 ) {
				    row.setClientId( clientId );
				} else {
					// Datastore is in multi client mode, but database was not
				    row.setClientId( "0" );
				}
			}
		}

		for( int i = 0; i < columns.size(); i++ ) {
			Column column = columns.get( i );

			int fieldIndex = column.getFieldIndex();

			Value valueRead = null;            			
			
			try {
				valueRead = rs.get( index++, column.getDatatype(), column.getSqlType(), column.getDocumentLinkFormat(),
						this, !column.isUnicode() );
			} catch( SQLException ex ) {
				// Only document rows can name the failing field; find rows just rethrow.
				if( row.document != null ) {
					application.log( "SQL-Exception while reading a record at field '"
							+ row.document.getName( fieldIndex ) + "'" );					
				}
				throw ex;
			}
			
			// String columns go in as plain strings, while other types replace the field's Value.
			if( column.getDatatype() == Value.STRING ) {
				String value = valueRead == null ? null : valueRead.stringValue();
				
				row.add( fieldIndex, value );
			} else {
				row.add( fieldIndex, valueRead );	
			}
			
			// Marks each read field unchanged so loading does not register as edits; find rows
			// ignore it.
			row.setUnchanged( fieldIndex );
		}
		
		row.setNotifyOn( oldNotifyOn );

		if (accessParseError != null) {
			if (accessParseException != null) {
				logger.warn(accessParseError,accessParseException);
			} else {
				logger.warn(accessParseError);
			}
		}
		
		return true;
	}

	/**
	 * Empties each persistent collection and marks it unchanged, then refills them from the
	 * collection table through a DocumentCollectionData target, so entries are appended to empty
	 * lists.
	 */
	private void loadCollections( Document document ) throws SQLException {
		for( int i = 0; i < document.size(); i++ ) {
			if( document.isPersistent( i ) && document.getType( i ) == Value.COLLECTION ) {
				ValueList collection = document.getValue( i ).collectionValue();
				if( collection != null ) {
					collection.clear();
					collection.setUnchanged();
				}
			}
		}
		
		loadCollectionData( document , new DocumentCollectionData( document ) );
	}

	/**
	 * Reads every collection row of one document with a single statement and hands each row to
	 * target; loadCollections and saveCollectionsFast share it with different targets.
	 * Notification is off while reading.
	 */
	private void loadCollectionData( Document document, CollectionData target ) throws SQLException {

		boolean oldNotifyOn = document.isNotifyOn();
		
		Recordset recordset = createRecordset();

		int profilerLevel = profilerEnter( ProfilePoint.SQL_LOAD_COLLECTIONS, 0 );
				
		try {
			DocumentLink documentLink = new DocumentLink( document );
	
			document.setNotifyOn( false );
	
			// Returning here skips the query. The finally block still closes the recordset and
			// restores notification and the profiler.
			boolean anyCollections = false;
			for( int i = 0; i < document.size(); i++ ) {
				if( document.isPersistent( i ) && document.getType( i ) == Value.COLLECTION ) {
					anyCollections = true;
					break;
				}
			}
			if( !anyCollections ) {
				return;
			}
	
			if( J.notEmpty( externalDatastoreName ) ) {
				documentLink.setDatastore( externalDatastoreName );
			}
			
			DocumentTemplate template = document.getTemplate();
			boolean thisXref = getXref( template );

			String collectionTableName = getCollectionTableName( template, getMultiClientSystem(), thisXref );
	
			String statement = sqlMaker.loadCollections( getMultiClientSystem(), document, collectionTableName );
	
			// In link transfer mode both the current and the OLD_STYLE link string are bound, so
			// rows stored in either format match.
			if( sqlMaker.getDocumentLinkTransferMode() ) {
				recordset.prepareSQL( statement );
				 
				String documentLinkString = documentLink.toString();
				// For dialects that can't take a caret in LIKE, the first character is replaced by
				// '_', the single-character LIKE wildcard; e.g. "xAB" is bound as "_AB".
				if ( !dialect.canHandleCaretInLike() ) {
					if ( documentLinkString.length() > 0 ) {
						documentLinkString = '_' + documentLinkString.substring( 1 );
					}
				}
				
				recordset.setSQLValue( 1, new ColumnValue( new Value( documentLinkString ), false ), null, this );
				
				recordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString( DocumentLink.OLD_STYLE ) ), false ), null, this );
			} else {
				String documentLinkString = documentLink.toString();
				if ( !dialect.canHandleCaretInLike() ) {
					if ( documentLinkString.length() > 0 ) {
						documentLinkString = '_' + documentLinkString.substring( 1 );
					}
				}
				
				recordset.prepareSQL( statement );
				recordset.setSQLValue( 1, new ColumnValue( new Value( documentLinkString ), false ), null, this );
			}
	
			recordset.executeSQL( false, tracingId );
			while( recordset.nextResultRow() ) {
				// sysType
				byte type = (byte) recordset.getSimpleInt( 1 ).intValue();
	
				// sysValue
				String valueString = recordset.get( 2, Value.STRING, null, null, this, true ).stringValue();
				
				// sysCollection
				String collectionName = recordset.getSimpleString( 3 );
				
				// sysIndex
				int sortIndex = recordset.getSimpleInt( 4 );

				// Link entries are parsed, and a malformed one is logged and kept as an empty
				// link; other types are rebuilt from the string with the stored type code.
				Value value = null;
				if( type == Value.DOCUMENT_LINK ) {
					if( valueString != null ) {
						try {
							DocumentLink documentLinkValue = new DocumentLink( valueString );
							value = Value.create( documentLinkValue );
						} catch( MalformedDocumentLinkException ex ) {
							application.log( ex );
							value = Value.create( Value.DOCUMENT_LINK );
						}
					} else {
						value = Value.create( Value.DOCUMENT_LINK );
					}
				} else {
					value = new Value( valueString, type );
				}
	
				// Rows whose collection name isn't a collection field of the document are ignored.
				if( document.hasValue( collectionName ) ) {					
					if( document.getType( collectionName ) == Value.COLLECTION ) {
						target.addEntry( collectionName, sortIndex, value );
					}
				}
			}
	
			recordset.closeSQL();
			
		} finally {			
			recordset.closeSQL();
			profilerLeave( profilerLevel );
			document.setNotifyOn( oldNotifyOn );
		}
	}

	/**
	 * Two-argument variant with the same -1 fallback when there is no application.
	 */
	private int profilerEnter(ProfilePoint profilePoint, int option) {
	    if( application != null ) {
	        return application.profilerEnter( profilePoint, option );
	    } else {
	        return -1;
	    }
	}

	/**
	 * Looks up xref for the type before choosing the table.
	 */
	private String getCollectionTableName(DocumentTemplate type, boolean multiClientMode) {
		return getCollectionTableName (type, multiClientMode, getXref ( type ));
	}

	/**
	 * The type's own table when thisXref, otherwise the shared table for the client mode.
	 */
	private String getCollectionTableName(DocumentTemplate type, boolean multiClientMode, boolean thisXref) {
		if ( thisXref ) {
			return sqlMaker.collectionTableName( type );
		} else {	
			return sqlMaker.collectionTableName(multiClientMode);
		}
	}

	/**
	 * False while the global switch is off; otherwise the first call per type checks whether the
	 * type's own collection table exists and caches the answer for this instance.
	 */
	private boolean getXref(DocumentTemplate type) {
		if ( !xref ) {
			return false;
		}
		Boolean hasXref = xrefsByType.get(type.getType());
		if ( hasXref == null ) {
			String collectionTableName = sqlMaker.collectionTableName( type );
			hasXref = tableExists(collectionTableName);
			xrefsByType.put(type.getType(), hasXref);
		}
		return hasXref;
	}
	
	/**
	 * Loads the collections of all documents in bucket with one statement for the type and client
	 * access. Documents are indexed by client id and link, and each result row names its owner,
	 * value type, value and collection and goes to the matching collection field. Rows for owners
	 * outside the bucket are skipped.
	 */
	private void loadCollections ( boolean multiClient, ClientAccess clientAccess, String documentType, 
			List<Document> bucket ) throws SQLException {
		DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentType );

		// Maps persistent collection field names to their index; a template without any runs no
		// statement.
		Map<String, Integer> indexes = new HashMap<String, Integer>( template.size() );

		boolean anyCollections = false;
		for( int i = 0; i < template.size(); i++ ) {
			DocumentField field = template.getField( i );
			if( field.isPersistent() && field.getType() == Value.COLLECTION ) {
				anyCollections = true;
				indexes.put( field.getName(), new Integer( i ) );
			}
		}
		if( !anyCollections ) {
			return;
		}
	
		StrictMap<BucketKey, Document> documents = new StrictHashMap<BucketKey, Document>();
		for( int i = 0; i < bucket.size(); i++ ) {
			Document document = bucket.get( i );
			DocumentLink link = document.createDocumentLink();
			// Links get externalDatastoreName so they match the owner links stored in collection
			// rows.
			if( J.notEmpty( externalDatastoreName ) ) {
				link.setDatastore( externalDatastoreName );
			}			
			documents.put( new BucketKey(document.getClientId(), link), document );
		}

		Recordset recordset = createRecordset();
		
		boolean thisXref = getXref( template );
		String collectionTableName = getCollectionTableName( template, multiClient, thisXref );

		String statement = sqlMaker.bulkLoadCollections( multiClient, clientAccess, documentType, externalDatastoreName, collectionTableName, thisXref );
		try {
		recordset.executeSQL( statement, tracingId );

		DocumentLink lastLink = null;
		String lastClientId = null;
		Document lastDocument = null;

		while( recordset.nextResultRow() ) {            
			int col = 1;
			// Single-client statements return no client column, and rows are keyed with "0".
			String clientId = "0"; // to emulate single client mode
			if( multiClient ) {
				clientId = recordset.getSimpleString( col++ );
			}

			Value linkValue = recordset.get( col++, Value.DOCUMENT_LINK, null, null, this, true );
			DocumentLink link = linkValue.documentLinkValue();
			byte type = (byte) recordset.getSimpleInt( col++ ).intValue();
			// The value text is read as a string and converted to the stored type code.
			Value value = recordset.get( col++, Value.STRING, null, null, this, true );
			value.convertTo( type );
			String collectionName = recordset.getSimpleString( col++ );

			Document document = null;
			boolean oldNotifyOn = false;
			// Consecutive rows of the same owner reuse the last document; the first row of an
			// owner clears its persistent collections before entries are added.
			if( lastLink != null
					&& lastLink.equals( link, false ) 
					&& lastClientId.equals(clientId) ) {
				document = lastDocument;
				oldNotifyOn = document.isNotifyOn();
				document.setNotifyOn(false);
			} else {
				document = documents.get( new BucketKey( clientId, link) );
				if( document != null ) {
					lastDocument = document;
					lastLink = link;
					lastClientId = clientId;
					oldNotifyOn = document.isNotifyOn();
					document.setNotifyOn( false );
					for( int i = 0; i < document.size(); i++ ) {
						if( !document.isPersistent( i ) ) {
							continue;
						}
						if( document.getType( i ) == Value.COLLECTION ) {
							if( document.getValue( i ).collectionValue() != null ) {
								document.getValue( i ).collectionValue().clear();								
							}
						}
					}
				}
			}
			
            if( document == null ) {
            	continue;
            }

            // Null values and links without a document type are dropped; a null ValueList is
            // created and set before appending, and each appended list is marked unchanged.
            if( value.getType() == Value.DOCUMENT_LINK && !value.isNull() ) {
            	if ( value.documentLinkValue().getDocumentType() != null ) {
	                Integer index = indexes.get( collectionName );
	                if( index != null ) {
	                	ValueList collection = document.getValue( index.intValue() ).collectionValue();
			            if (collection == null) {
			            	collection = new ValueList(document);
			            	document.setValue(collectionName, collection);
			            }
	                    collection.add( value );
	                    collection.setUnchanged ();
	                }
            	}
            } else if( !value.isNull() ) {
                Integer index = indexes.get( collectionName );
                if( index != null ) {
                	ValueList collection = document.getValue( index.intValue() ).collectionValue();
		            if (collection == null) {
		            	collection = new ValueList(document);
		            	document.setValue(collectionName, collection);
		            }
                    collection.add( value );
                    collection.setUnchanged ();
                }
            }
            // Notification is restored after each row.
            document.setNotifyOn( oldNotifyOn );
		}
		} finally {
			recordset.closeSQL();
		}
	}
	
	/**
	 * Rewrites a document's collection rows. Updates take saveCollectionsFast when
	 * FastCollectionUpdateConfig allows it. Otherwise rows are deleted, all of them on insert or
	 * those of changed collections on update, and each element of the affected collections is
	 * inserted with its list position, e.g. [a, b, c] as indexes 0, 1 and 2.
	 */
	private void saveCollections( Document document, boolean insert ) throws SQLException {
		if ( !insert && FastCollectionUpdateConfig.enableFastCollectionsFor( document ) ) {
			saveCollectionsFast( document );
			return;
		}
		
		boolean anyCollections = false;
		
		boolean dataViewServiceActive = getDataViewService() != null;
		
		// A collection counts as persistent when its field is, or, without a data view service,
		// when DataViewServiceImpl.isPersistentWithoutDataViewService says so; the same test picks
		// the collections written below.
		for( int i = 0; i < document.size(); i++ ) {
			if( document.getType( i ) == Value.COLLECTION ) {
				boolean persistent = document.isPersistent( i );
				if ( !persistent && !dataViewServiceActive ) {
					persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( document, i );
				}
				if ( persistent ) {
					anyCollections = true;
					break;
				}
			}
		}
		
		if( !anyCollections ) {
			return;
		}
		
		DocumentLink documentLink = new DocumentLink( document );
	
		// Insert writes every persistent collection; update writes only changed ones.
		boolean saveChangedCollections = !insert;
	
		DocumentTemplate template = document.getTemplate();
		
		boolean thisXref = getXref( template );
		String collectionTableName = getCollectionTableName( template, getMultiClientSystem() );
		
		deleteCollections( documentLink, saveChangedCollections, collectionTableName, thisXref );
	
		Recordset recordset = createRecordset();
		
		for( int i = 0; i < document.size(); i++ ) {
			if( document.getType( i ) == Value.COLLECTION ) {
				boolean persistent = document.isPersistent( i );
				if ( !persistent && !dataViewServiceActive ) {
					persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( document, i );
				}
				if ( persistent ) {
					if( !saveChangedCollections || document.getValue( i ).hasChanged() ) {
						ValueList collection = document.getValue( i ).collectionValue();
	
						String collectionName = document.getName( i );
	
						// A null collection writes no rows.
						for( int j = 0; collection != null && j < collection.size(); j++ ) {						
							Value v = collection.get( j );
							
							insertCollectionEntry(v, j, document, recordset, collectionName, collectionTableName, documentLink);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Prepares and runs one insert per entry with five parameters: owner link, collection name,
	 * index, type code and value. Link values are bound with the key flag set.
	 */
	private void insertCollectionEntry(Value entry, int index, Document document, Recordset recordset, 
			String collectionName, String collectionTableName, DocumentLink sourceLink) throws SQLException {
		String statement = sqlMaker.insertCollections( getMultiClientSystem(), document, collectionTableName );
						
		recordset.prepareSQL( statement );
		
		recordset.setSQLValue( 1, new ColumnValue( new Value( sourceLink.toString() ), false ), null, this );
		recordset.setSQLValue( 2, new ColumnValue( new Value( collectionName ), false ), null, this );
		recordset.setSQLValue( 3, new ColumnValue( new Value( index ), false ), null, this );
		recordset.setSQLValue( 4, new ColumnValue( new Value( (int) entry.getType() ), false ),
				null, this );
		ColumnValue columnValue = new ColumnValue( entry, false );
		if( entry.getType() == Value.DOCUMENT_LINK ) {
			columnValue.setIsKey( true );
		}
		recordset.setSQLValue( 5, columnValue, null, this );
		recordset.executeSQL( true, tracingId );

		recordset.closeSQL();
	}

	/**
	 * Deletes collection rows of the linked document, either all of them or, for each changed
	 * persistent collection, that collection's rows. The bound owner key depends on the mode:
	 * transfer mode binds the OLD_STYLE and current link strings, per-type xref tables take the
	 * PrimaryKeyFormat form, and the shared table takes the link string.
	 */
	private void deleteCollections( DocumentLink documentLink,
			boolean deleteOnlyChangedCollections, String collectionTableName, boolean thisXref ) throws SQLException {
		Document document = documentLink.checkDocument();
	
		Recordset recordset = createRecordset();
	
		if( !deleteOnlyChangedCollections ) {
			String statement = sqlMaker.deleteCollections( getMultiClientSystem(), document, collectionTableName );
			recordset.prepareSQL( statement );
	
			if( sqlMaker.getDocumentLinkTransferMode() ) {
				recordset.setSQLValue( 1, new ColumnValue( new Value( documentLink.toString( DocumentLink.OLD_STYLE ) ),
						false ), null, this );
				recordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString() ), false ), null, this );
			} else {
				String sysDocument = null; 
				if (thisXref) { 
					sysDocument = new PrimaryKeyFormat(documentLink).format();
				} else {
					sysDocument = documentLink.toString();
				}
				recordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null,
						this );
			}
	
			recordset.executeSQL( false, tracingId );
	
			recordset.closeSQL();
		} else {
			boolean dataViewServiceActive = getDataViewService() != null;
			
			for( int i = 0; i < document.size(); i++ ) {
				if( document.getType( i ) == Value.COLLECTION ) {
					boolean persistent = document.isPersistent( i );
					if ( !persistent && !dataViewServiceActive )	{
						persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( document, i );
					}
					if ( persistent && document.getValue( i ).hasChanged() ) {
						String statement = sqlMaker.deleteCollection( getMultiClientSystem(), document );
						recordset.prepareSQL( statement );
	
						if( sqlMaker.getDocumentLinkTransferMode() ) {
							recordset.setSQLValue( 1, new ColumnValue( new Value( documentLink
									.toString( DocumentLink.OLD_STYLE ) ), false ), null, this );
							recordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString() ), false ),
									null, this );
							recordset.setSQLValue( 3, new ColumnValue( new Value( document.getName( i ) ), false ),
									null, this );
						} else {
							String sysDocument = null; 
							if (thisXref) { 
								sysDocument = new PrimaryKeyFormat(documentLink).format();
							} else {
								sysDocument = documentLink.toString();
							}
							recordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null,
									this );
							recordset.setSQLValue( 2,
									new ColumnValue( new Value( document.getName( i ) ), false ), null, this );
						}
						recordset.executeSQL( false, tracingId );
						recordset.closeSQL();
					}
				}
			}
		}
	}

	// ---------------------- Admin Functions ------------------------

	public void createTable( DocumentTemplate document, boolean updateTemplates ) throws DatastoreException {
		createTable(document);
	}

    public void createTable( DocumentTemplate document ) throws DatastoreException {
		createTableImpl( document, false /* isCollectionTable */ );
	}

	/**
	 * Builds CREATE TABLE for a document or collection table; a failure is logged and rethrown as
	 * DatastoreException.
	 */
	private void createTableImpl( DocumentTemplate document, boolean isCollectionTable ) throws DatastoreException {
		String statement = sqlMaker.createTable( getMultiClientSystem(), multiClientDatastore, document, isCollectionTable );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			if( application != null ) {
    			application.log( ex );				
			} else {
				BsmLogger.log( ex );
			}
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Adds the column, then, when the template has a field of that name, fills existing rows with
	 * its InitializeExistingDocuments property, or with false for a boolean field without one, so
	 * a new boolean column does not stay null in old rows.
	 */
	public void addColumn( DocumentTemplate document, String field, boolean isCaptionColumn )
		throws DatastoreException {

		String statement = sqlMaker.alterTableAddColumn( getMultiClientSystem(), multiClientDatastore, document,
				field, isCaptionColumn );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}

		if ( document.hasValue( field ) ) {
			Value initializeExistingDocuments = document.getField(field).getProperty( "InitializeExistingDocuments" );
			if ( initializeExistingDocuments == null && document.getType( field ) == Value.BOOLEAN ) {
				initializeExistingDocuments = new Value( false );
			}
			
			if ( initializeExistingDocuments != null ) {
				Map<String,Value> values = new HashMap<String, Value>();
				values.put( field, initializeExistingDocuments );

				List<ColumnValue> columnValues = new ArrayList<ColumnValue>();
				statement = sqlMaker.updateAllRows( getMultiClientSystem(), multiClientDatastore, document, values, columnValues );
				
				try {
					recordset.prepareSQL( statement );
					
					setValues( recordset, columnValues );
	
					recordset.executeSQL( false, tracingId ) ;
					recordset.closeSQL();
				} catch( SQLException ex ) {
					recordset.closeSQL();
					throw new DatastoreException( ex );
				}
			}
		}
	}

	/**
	 * Drops each listed column, then checkTable with update set adds the missing columns again
	 * from the template.
	 */
	public void recreateColumns( DocumentTemplate document, Set<String> fields ) throws DatastoreException {
		for( String field : fields ) {
			dropColumn( document, field );
		}
		checkTable( document, true /* update */, false /* isCreateOnly */, null /* xrefOk */, null /* xrefNotOk */ );
	}

	public void dropColumn( DocumentTemplate document, String field ) throws DatastoreException {
		String statement = sqlMaker.alterTableDropColumn( getMultiClientSystem(), multiClientDatastore, document, field );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	public void dropTable( DocumentTemplate document ) throws DatastoreException {
		dropTable( document, getMultiClientSystem() );
	}

	/**
	 * Drops the table named for the template in the given client mode; called with false for
	 * single-client tables after migration.
	 */
	public void dropTable( DocumentTemplate document, boolean multiClientMode ) throws DatastoreException {
		String statement = sqlMaker.dropTable( document, multiClientMode, multiClientDatastore );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Both this and createSystemTables() create the collection table only when it does not exist.
	 */
	public void checkSystemTables()
		throws DatastoreException {
		createSystemTables( false /* drop */ );
	}

	public void createSystemTables()
		throws DatastoreException {
		createSystemTables( false /* drop */ );
	}

	/**
	 * Creates the shared collection table for the current mode, dropping it first when drop is
	 * set; creation errors are logged only with drop. A multi-client table made new under
	 * ClientManager.AUTO_MIGRATION takes over the rows of an existing single-client table, and if
	 * that fails the new table is dropped and the error rethrown. In the Rights datastore rows are
	 * also moved from the txref to the axref prefix.
	 */
	public void createSystemTables( boolean drop )
		throws DatastoreException {

		boolean tableExists = tableExists( sqlMaker.collectionTableName( getMultiClientSystem() ) );
		if( tableExists && !drop ) {
			return;
		}

		DocumentTemplate template = collectionTemplate( getMultiClientSystem() );

		if ( tableExists ) {
			try {
				if (drop) {
					dropTable( template );
				}
			} catch ( Exception ex ) {
				application.log( ex );
			}
		}
		
		try {
			createTableImpl( template, true /* isCollectionTable */ );
		} catch( Exception ex ) {
			if (drop) {
				application.log( ex );
			}
		}

		// Migrate rows of the single client collection table into the new multi client collection table
		if( ClientManager.AUTO_MIGRATION && getMultiClientSystem() && !tableExists ) {
			if( tableExists( sqlMaker.collectionTableName( false ) ) ) {
				try {
					DocumentTemplate oldTemplate = collectionTemplate( false /* single client */);
					migrateRowsToMultiClient( oldTemplate, true /* isCollectionTable */);
				} catch( Throwable ex ) {
					logger.fatal( ex );
					dropTable( template );
					throw new RuntimeException( ex );
				}
			}

			if( getName().equals( "Rights" ) ) {
				DocumentTemplate oldTemplate = collectionTemplate( false /* single client */);

				migrateRowsBetweenMultiClient( oldTemplate, "txref", "axref", "^.|Rights|" );
			}
		}
	}

	/**
	 * Describes the collection table as an in-memory template: the client id column (multi-client
	 * only), sysDocument, sysCollection and sysIndex added with true; sysType, sysValue and
	 * sysCaption added with false. Sizes are 10 for the client column, 120 for sysDocument, 50 for
	 * sysCollection and 255 for sysValue and sysCaption, and each SQL name equals its field name.
	 */
	private DocumentTemplate collectionTemplate( boolean multiClientMode ) {
		Document document = new Document( application );

		document.setType( sqlMaker.collectionTableName( multiClientMode ) );
		document.setProperty( "SQLName", new Value( sqlMaker.collectionTableName( multiClientMode ) ) );

		if( multiClientMode ) {
			document.addValue( CLIENT_COLUMN, new Value( Value.STRING ), true );
			document.setProperty( CLIENT_COLUMN, "SQLName", new Value( CLIENT_COLUMN ) );
			document.setProperty( CLIENT_COLUMN, "Size", new Value( 10 ) );
		}
		document.addValue( "sysDocument", new Value( Value.STRING ), true );
		document.setProperty( "sysDocument", "SQLName", new Value( "sysDocument" ) );
		document.setProperty( "sysDocument", "Size", new Value( 120 ) );

		document.addValue( "sysCollection", new Value( "" ), true );
		document.setProperty( "sysCollection", "SQLName", new Value( "sysCollection" ) );
		document.setProperty( "sysCollection", "Size", new Value(50)  );

		document.addValue( "sysIndex", new Value( 0 ), true );
		document.setProperty( "sysIndex", "SQLName", new Value( "sysIndex" ) );

		document.addValue( "sysType", new Value( 0 ), false );
		document.setProperty( "sysType", "SQLName", new Value( "sysType" ) );

		document.addValue( "sysValue", new Value( "" ), false );
		document.setProperty( "sysValue", "SQLName", new Value( "sysValue" ) );
		document.setProperty( "sysValue", "Size", new Value( 255 ) );
		
		document.addValue( "sysCaption", new Value( "" ), false );
		document.setProperty( "sysCaption", "SQLName", new Value( "sysCaption" ) );
		document.setProperty( "sysCaption", "Size", new Value( 255 ) );

		return new DocumentBasedTemplate( document, name, false );
	}

	/**
	 * Errors are only logged.
	 */
	public void dropSystemTables()
		throws DatastoreException {

		try {
			DocumentTemplate template = collectionTemplate( getMultiClientSystem() );
			dropTable( template );
		} catch( Exception ex ) {
			application.log( 0, "Could not drop " + sqlMaker.collectionTableName( getMultiClientSystem() ) + ". Reason: "
					+ ex.toString() );
		}
	}

	/**
	 * Deletes the rows visible to the default client.
	 */
	public void deleteAll( DocumentTemplate document )
		throws DatastoreException {
		deleteAll( getDefaultClient(), document );
	}

	public void deleteAll( ClientAccess clientAccess, DocumentTemplate document )
		throws DatastoreException {
		Recordset recordset = createRecordset();

		try {
			String statement = sqlMaker.deleteAll( getMultiClientSystem(), multiClientDatastore, clientAccess, document );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * With delete, the target is emptied first for the default client; then SqlMaker copies the
	 * rows in one statement.
	 */
	public void copyAll( DocumentTemplate fromDocument, DocumentTemplate toDocument, boolean delete )
		throws DatastoreException {

		if( delete ) {
			deleteAll( toDocument );
		}
		Recordset recordset = createRecordset();

		try {
			String statement = sqlMaker.copyAll( getMultiClientSystem(), multiClientDatastore, fromDocument, toDocument );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Copies rows into the multi-client table and then drops the single-client table; a failed
	 * copy leaves that table in place.
	 */
	public void migrateRowsToMultiClient( DocumentTemplate document, boolean collectionTable )
		throws DatastoreException {
		Recordset recordset = createRecordset();

		try {
			String statement = sqlMaker.migrate2MultiClient( multiClientDatastore, document, collectionTable );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();

			dropTable( document , false);
		} catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Copies matching rows from the source prefix to the target prefix, then deletes them at the
	 * source.
	 */
	private void migrateRowsBetweenMultiClient( DocumentTemplate template, String sourcePrefix,
		String targetPrefix, String dataPrefix )
		throws DatastoreException {

		Recordset recordset = createRecordset();

		try {
			String statement = sqlMaker.copyBetweenMultiClient( multiClientDatastore, template,
					sourcePrefix, targetPrefix, dataPrefix );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();

			statement = sqlMaker.deleteFromMultiClient( template, sourcePrefix, dataPrefix );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Collection fields have no column of their own, so they count as present; other fields are
	 * checked by their column name.
	 */
	public boolean fieldExists( DocumentTemplate document, String fieldname ) {
		if( document.getType( fieldname ) == Value.COLLECTION ) {
			return true;
		}

		int index = document.getIndex( fieldname );
		String columnName = sqlMaker.columnName( document, index );

		return columnExists( document, columnName );
	}

	public boolean columnExists( Document template, String columnName ) {
		String tableName = sqlMaker.tableName( new DocumentBasedTemplate( template, name, false ),
				getMultiClientSystem(), multiClientDatastore );
		
		return columnExists( tableName, columnName );
	}

	private boolean columnExists( DocumentTemplate document, String columnName ) {
		String tableName = sqlMaker.tableName( document, getMultiClientSystem(), multiClientDatastore );
		return columnExists( tableName, columnName );
	}

	/**
	 * Probes with SqlMaker's statement: success means present without reading any row, and any
	 * SQLException means absent.
	 */
	public boolean columnExists( String tableName, String columnName ) {
		String statement = sqlMaker.columnExists( tableName, columnName );

		Recordset recordset = createRecordset();

		try {
			recordset.prepareSQL( statement );
			recordset.executeSQL( false, tracingId );
		} catch( SQLException ex ) {
			logger.info( "Column '" + columnName + "' could not be found. Reason: " + ex );
			recordset.closeSQL();
			return false;
		}

		recordset.closeSQL();
		return true;
	}

	/**
	 * Uses the document's template, or wraps the document when it has none.
	 */
	public boolean tableExists( Document document ) {
		DocumentTemplate template = document.getTemplate();
		if (template == null) {
			template = new DocumentBasedTemplate( document, name, false );
		}
		return tableExists( template );
	}

	public boolean tableExists( DocumentTemplate template ) {
		String tableName = sqlMaker.tableName( template, getMultiClientSystem(), multiClientDatastore );
		return tableExists( tableName );
	}

	/**
	 * Any SQLException from the probe counts as a missing table and is logged at info level.
	 */
	public boolean tableExists( String tableName ) {
		String statement = sqlMaker.tableExists( tableName );

		Recordset recordset = createRecordset();

		try {
			recordset.prepareSQL( statement );
			recordset.executeSQL( false, tracingId );
			recordset.closeSQL();

			return true;
		} catch( SQLException ex ) {
			logger.info( "Exception while testing if table exist", ex );
			recordset.closeSQL();
			return false;
		}
	}

	/**
	 * Tells queryImpl whether the query needs collection data. True only if the template has a
	 * persistent collection and some flattened subexpression, other than LINKS_TO and typed for
	 * this template or untyped, either names no field or names a persistent collection field. E.g.
	 * a condition on a collection field Tags returns true and forces post-evaluation.
	 */
	private boolean queryCollection( DocumentTemplate template, Query query ) {
		// Test 1: Has template collections?
		boolean hasPersistentCollection = false;
		for( int i = 0; i < template.size(); i++ ) {
			DocumentField field = template.getField( i );
			if( field.getType() == Value.COLLECTION && field.isPersistent() ) {
				hasPersistentCollection = true;
			}
		}

		if( !hasPersistentCollection ) {
			return false;
		}

		for( int i = 0; i < query.size(); i++ ) {
			QueryExpression queryExpression = query.get( i );
			
			List<QueryExpressionToken> expressions = queryExpression.flatten( false, query.size() == 1 );
			for( int j = 0; j < expressions.size(); j++ ) {
				QueryExpressionToken token = expressions.get( j );

				if ( token.type == QueryExpressionToken.EXPRESSION ) {
					QueryExpression expression = token.queryExpression;
					if ( expression.operator != Value.LINKS_TO ) {
						if ( expression.getDocumentType() == null 
								|| expression.getDocumentType().equals( template.getType() ) ) {
							// found (non root) subexpression.
							if ( !expression.hasField() ) {
								if ( hasPersistentCollection ) {
									return true;
								}
							} else {
								if ( template.hasValue( expression.getFieldName() ) ) {
									DocumentField field = template.getField( expression.getFieldName() );
									if ( field.isPersistent() && field.getType() == Value.COLLECTION ) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Checks the table and autofills it only when checkTable created it.
	 */
	public void checkTable( Document template )
		throws DatastoreException {
		if( checkTable( new DocumentBasedTemplate( template, name, false ), true, false, null, null ) ) {
			autoFill( template.getTemplate(), autoFillDatastore );
		}
	}

	/**
	 * Brings the template's table in line with the template and returns true when a new table was
	 * created with no rows migrated. With xref in multi-client mode, the type's own collection
	 * table is checked first and the type recorded in xrefOk or xrefNotOk. Data view templates are
	 * skipped. A missing table is created if update is set; an existing one, unless createOnly,
	 * gains missing field, caption, access and system columns. Link fields are then converted to
	 * simple links, caption columns updated, and indexes and constraints applied.
	 */
	public boolean checkTable( DocumentTemplate template, boolean update, boolean createOnly, 
			Set<String> xrefOk, Set<String> xrefNotOk ) throws DatastoreException {

		if ( getMultiClientSystem() && xref ) {
			boolean ok = checkXrefTable( template );
			if ( ok ) {
				if ( xrefOk!= null ) {
					xrefOk.add( template.getType() );
				}
			} else {
				if ( xrefNotOk!= null ) {
					xrefNotOk.add( template.getType() );
				}				
			}
		}

		Recordset recordset = createRecordset();
		
		if( getDataViewService() != null 
				&& ( template.getProperty( "DataViewType" ) != null ) ) {
			//Cannot create data view tables, not enough information in template
			//Emulated datastore only.
			return false;
		}
				
		boolean result = false;
		if( !tableExists( template ) ) {
			BsmLogger.logger.fatal( "No table found for template '" + template + "'" );
			if( update == true ) {
				createTable( template );
				result = true;
				
				// Legacy case under AUTO_MIGRATION: a table for the template under single-client
				// naming exists. Multi-client mode is switched off to bring that table up to date,
				// restored in finally, and its rows are migrated; result becomes false so no
				// autoFill follows, and a failed migration drops the new table.
				if( ClientManager.AUTO_MIGRATION && getMultiClientSystem() && J.isEmpty( template.getSQLName() )
					&& tableExists( sqlMaker.tableName( template, false, multiClientDatastore) ) ) {
					// legacy data, actually multi client mode, but documents not marked as multi client
					setMultiClientSystem( false );
					try {
						checkTable( template, true, false, null, null);							
					} finally {
						setMultiClientSystem( true );
					}
					
					try {
						result = false;
						migrateRowsToMultiClient( template, false );
					} catch( Throwable ex ) {
						logger.fatal( ex );
						dropTable( template );
						throw new RuntimeException( ex );
					}

				}
			}
		} else if( createOnly == false ) {

			// Nulls in the access columns get default values before the columns are compared.
			if ( template.getUseAccessRights() ) {
				replaceNulls( template, ACCESS_COLUMN, "0:0:0:5555" );
				replaceNulls( template, ACCESS_COLUMN_OLD, "no" );
			}
			
			// Match each template-field agains corresponding table column
			for( int i = 0; i < template.size(); i++ ) {
				DocumentField field = template.getField( i );
				if( field.isPersistent() && !fieldExists( template, template.getName( i ) ) ) {
					log( "No column found for field '" + template.getName( i ) + "' in template '" + template
							+ "'" );
					if( update == true ) {
						addColumn( template, template.getName( i ), false );
					}
				}
				
				// Persistent link fields also need the caption column named by Column.
				if ( field.getType() == Value.DOCUMENT_LINK ) {
					if ( field.isPersistent() ) {
						Column column = new Column( template, i, documentLinkFormatPool, sqlMaker, getTemplateResolver(), getUnicode() );
						String captionColumn = column.getCaptionColumn();
						if ( captionColumn != null ) {
							if( !columnExists( template, captionColumn ) ) {
								log( new StringBuilder()
										.append("No column '")
										.append( captionColumn )
										.append( "' found." )
										.append( " in template '" )
										.append( template )
										.append("'").toString() );
								if( update == true ) {
									addColumn( template, captionColumn, true );
								}
							}
						}						
					}
				}
			}
	
			// MySQL only: timestamp columns are converted to datetime, and NO_TIMSTAMP_COLUMN is
			// added afterwards as the marker that the conversion ran.
			if( fullFeatured && recordset.getSQL().isMySql() && !columnExists( template, NO_TIMSTAMP_COLUMN ) ) {
				// Assure timestamp columns not automatically 
				// generated with current timestamp (only for MySQL)
				convertTimestamp2Datetime( template );
				addColumn( template, NO_TIMSTAMP_COLUMN, false );
			}
	
			// Old rights are copied only when the new access column is added now.
			if( !columnExists( template, ACCESS_COLUMN ) ) {
				addColumn( template, ACCESS_COLUMN, false );

				if( columnExists( template, ACCESS_COLUMN_OLD ) ) {
					accessOld2New( template );
				}
			}
	
			if( !columnExists( template, ACCESS_COLUMN_OLD ) ) {
				// This column always exists for upward compatibility
				addColumn( template, ACCESS_COLUMN_OLD, false );
			}

			if( !columnExists( template, "sysUnique" ) ) {
				addColumn( template, "sysUnique", false );
			}
	
			if( !columnExists( template, "sysCreated" ) ) {
				addColumn( template, "sysCreated", false );
			}
	
			if( !columnExists( template, "sysCreatedBy" ) ) {
				addColumn( template, "sysCreatedBy", false );
			}
	
			if( !columnExists( template, "sysChanged" ) ) {
				addColumn( template, "sysChanged", false );
			}
	
			if( !columnExists( template, "sysChangedBy" ) ) {
				addColumn( template, "sysChangedBy", false );
			}
	
			if( fullFeatured ) {
				if( getMultiClientSystem() && !columnExists( template, CLIENT_COLUMN ) ) {
					addColumn( template, CLIENT_COLUMN, false );
				}
			}
		}
		
		// Migrate document link columns to simple format and fix caption columns
		for( int i = 0; i < template.size(); i++ ) {
			// Runs for new and existing tables; an SQL failure in either conversion logs and
			// returns false, skipping the index and constraint step.
			DocumentField field = template.getField( i );
			if( field.isPersistent() && field.getType() == Value.DOCUMENT_LINK ) {
				DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate(
						getTemplateResolver(), field, getName() );

				if( targetTemplate != null ) {
					// Only fields with a resolved link format are converted; the logged count is
					// the number of rows changed.
					DocumentLinkFormat documentLinkFormat = getLinkFormat ( template, field, targetTemplate, documentLinkFormatPool);
					
					if ( documentLinkFormat != null ) {
						String statement = sqlMaker.makeSimpleLinks( template, targetTemplate, field,
								getMultiClientSystem(), multiClientDatastore );
									recordset = createRecordset();
									int count = 0;
								try {
									count = recordset.executeSQL( statement, tracingId );
									recordset.closeSQL();
								} catch( SQLException ex ) {
									recordset.closeSQL();
									application.log( ex, statement );
									return false;
								}
							if( count > 0 ) {
								application.log( "Successfully migrated links in " + template.getType() + "." + field.getName() + " to simple format" );
							}
					}
				}
				// The caption column update needs fullFeatured and is skipped for the History
				// datastore.
				if ( fullFeatured && !J.equal( "History", getName() ) ) {			
					Column column = new Column( template, i, documentLinkFormatPool, sqlMaker, getTemplateResolver(), getUnicode() );
					String captionColumn = column.getCaptionColumn();
					if ( captionColumn != null ) {		
						
						String statement = sqlMaker.fixNotEmptyCapColumns( template, getMultiClientSystem(), multiClientDatastore, captionColumn, field );
									
							recordset = createRecordset();
							int count = 0;
							
							try {
								count = recordset.executeSQL( statement, tracingId );
								recordset.closeSQL();
							} catch( SQLException ex ) {
								recordset.closeSQL();
								application.log( ex );
								return false;
							}	
					
							if( count > 0 ) {
								application.log( "Successfully fixed non empty cap-Columns for " 
										+ template.getType() 
										+ "." 
										+ field.getName()
										+ " to simple format. Fixed rows: "
										+ count );
								
							}
					}
				}
			}
		} 
		
		// Index and constraint properties are applied on every check; their per-name results are
		// not returned.
		updateIndexesAndConstraints( template );

		return result;
	}

	/**
	 * @param templateResolver the templateResolver to set
	 */
	public void setTemplateResolver(TemplateResolver templateResolver) {
		this.templateResolver = templateResolver;
	}

	/**
	 * @return the templateResolver, or the application if none is set
	 */
	private TemplateResolver getTemplateResolver() {
		if (templateResolver != null) {
			return templateResolver;
		}
		return application;
	}

	/**
	 * Ensures the type's own collection table exists; an existing one is taken as correct.
	 * Otherwise it is created from the multi-client collection template and filled from the shared
	 * table. On any failure the finally block drops whatever was created and false is returned.
	 */
	private boolean checkXrefTable(DocumentTemplate parentTemplate) {
		String tableName = sqlMaker.collectionTableName( parentTemplate );
		boolean tableExists = tableExists( tableName );		
		if ( tableExists ) {
			// Assume, that the table is ok
			return true;
		}
		
		boolean success = false;
		DocumentTemplate template = collectionTemplate( true /* multiClientMode */);
		try {
			String statement = sqlMaker.createTable( getMultiClientSystem(), multiClientDatastore, template,
					tableName, true /* isCollectionTable */  );

			Recordset recordset = createRecordset();
			
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			} catch( SQLException ex ) {
				recordset.closeSQL();
				application.log( ex );
				return false;
			}
			
			statement = sqlMaker.copyToXref( template, tableName, parentTemplate );

			recordset = createRecordset();
			
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			} catch( SQLException ex ) {
				recordset.closeSQL();
				application.log( ex );
				return false;
			}

			application.log( "Successfully created and filled xref table '" + tableName + "'" );
			success = true;
		} catch( Exception ex ) {
			application.log( ex );
		} finally {
			if ( !success ) {
				String statement = sqlMaker.dropTable( tableName );
				Recordset recordset = createRecordset();
				try {
					recordset.executeSQL( statement, tracingId );
					recordset.closeSQL();
				} catch( SQLException ex ) {
					recordset.closeSQL();
				}
			}
		}
		return success;
	}	

	/**
	 * Drops the type's own collection table if it exists; drop errors are ignored.
	 */
	private void deleteXrefTable(DocumentTemplate parentTemplate) {
		String tableName = sqlMaker.collectionTableName( parentTemplate );
		boolean tableExists = tableExists( tableName );		
		if ( !tableExists ) {
			return;
		}
		String statement = sqlMaker.dropTable( tableName );
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
		}
	}

	/**
	 * Removes the type's rows from the shared collection table once its own table holds them;
	 * errors are only logged.
	 */
	private void deleteOldXrefs(DocumentTemplate parentTemplate) {
		try {
			String statement = sqlMaker.deleteFromSysCollections(parentTemplate);

			Recordset recordset = createRecordset();
			
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			} catch( SQLException ex ) {
				recordset.closeSQL();
				application.log( ex );
			}
		} catch( Exception ex ) {
			application.log( ex );
		} 
	}	

	/**
	 * Fills nulls in columnName with replacement, running only when ACCESS_COLUMN exists; a
	 * failure carries the statement in the DatastoreException.
	 */
	private void replaceNulls( DocumentTemplate template, String columnName, String replacement )
			throws DatastoreException {
		if( columnExists( template, ACCESS_COLUMN ) ) {
			String statement = sqlMaker.replaceNulls( getMultiClientSystem(),
					multiClientDatastore, template, columnName, replacement );
			Recordset recordset = createRecordset();
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			} catch( SQLException ex ) {
				recordset.closeSQL();
				throw new DatastoreException( ex, new LocalizedString( "Error", "Error in sql statement '$0'",
						statement ) );
			}
		}
	}
	
	/**
	 * Checks all tables of this datastore in order: system tables, then each template with xref
	 * outcomes collected, logging checks that take over 5000 ms. With update, newly created tables
	 * are autofilled. If any xref table failed, every per-type table is dropped and the shared
	 * rows kept; otherwise shared rows of types with a good xref table are deleted. E.g. with
	 * three types and one failure, all three xref tables are dropped.
	 */
	public void checkTables( boolean update, boolean createOnly ) {
		try {
			checkSystemTables();
		} catch( DatastoreException ex ) {
			application.log( ex, "Error while checking system tables" );
		}
		
		Set<DocumentTemplate> createdTables = new HashSet<DocumentTemplate>();
		Set<String> xrefOk = new HashSet<String>();
		Set<String> xrefNotOk = new HashSet<String>();
		
		for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
			try {
				StopWatch watch = new StopWatch( "Check table " + template );
				if( checkTable( template, update, createOnly, xrefOk, xrefNotOk ) ) {
					createdTables.add( template );
				}
				String message = watch.stop();
				if ( watch.getDuration() > 5000 ) {
					application.log( 0, message );
				}
			} catch( DatastoreException ex ) {
				application.log( ex, "Error while checking table for template '" + template + "'" );
			}
		} 
		
		if( update ) {
			for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
				try {
			        if( createdTables.contains( template ) ) {
						autoFill( template, autoFillDatastore );
					}
				} catch( DatastoreException ex ) {
					application.log( ex, "Error while checking table for template '" + template + "'" );
				} catch( Throwable ex ) {
					application.log( ex, "Error while checking table for template '" + template + "'" );
				}
			} 
		}
		
		if ( xrefNotOk.size() > 0 ) {
			application.log("Error creating xref tables for templates: " + xrefNotOk);
			// delete tables in case they have been created
			for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
				deleteXrefTable(template);
			}
		} else {
			if ( xrefOk.size() > 0 ) {
				for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
					if ( xrefOk.contains( template.getType() ) ) {
						deleteOldXrefs( template );
					} 
				}
			}
		}
	}

	/**
	 * Drops the collection table and every template table that exists, logging failures and
	 * continuing.
	 */
	public void dropTables() {
		try {
			dropSystemTables();
		} catch( DatastoreException ex ) {
			application.log( ex, "Error while dropping system tables" );
		}
		
		for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
			if( tableExists( template ) ) {
				try {
					dropTable( template );
				} catch( DatastoreException ex ) {
					application.log( ex, "Error while dropping table for template '" + template + "'" );
				}
			}
		} 
	}

	/**
	 * Returns false when the legacy link check statement returns any row, and warns in the log and
	 * on standard output unless the rewrite is enabled.
	 */
	private boolean documentLinksOK() throws DatastoreException {
		Recordset recordset = createRecordset();
		
		try {
			String statement = sqlMaker.checkLegacyDocumentLinks( getMultiClientSystem() );
			recordset.executeSQL( statement, tracingId );
			
			boolean ok = true;
			if ( recordset.nextResultRow() ) {
				ok = false;
			}
			recordset.closeSQL();
			if ( !ok && !needDocumentLinkCheck ) {
				String warning = new StringBuilder()
				.append( "There seem to be old-style document links in the " )
				.append( sqlMaker.collectionTableName( getMultiClientSystem() ) )
				.append( " table. If you think, they need be" )
				.append (" transformed into new style links, set the property: ")
				.append( " com.cyteto.sql.needDocumentLinkCheck=1" ).toString();
				
				application.log( warning );
				System.out.println( warning );
			}
			return ok;
		} catch( SQLException ex ) {
			recordset.closeSQL();
			application.log( ex );
			throw new DatastoreException( ex );
		}		
	}
	
	/**
	 * Rewrites stored document links when documentLinksOK finds legacy ones and
	 * needDocumentLinkCheck is set; link transfer mode is on and actions are off during the pass.
	 * Each template with persistent link or collection fields is handled, only the type named by
	 * com.cyteto.sql.checkDocumentTypesFor when that property is set. All its documents are loaded
	 * fully without access control, each link is replaced by one built from the loaded target, and
	 * collections are marked changed.
	 */
	public void checkDocumentLinks() {		
		application.startTransaction( "Check Document Links" );
		
		try {
			if ( documentLinksOK() ) {
				return;
			}
		} catch (DatastoreException ex) {
			application.log( ex );				
		}
	
		if ( !needDocumentLinkCheck ) {
			return;
		}

		sqlMaker.setDocumentLinkTransferMode( true );
		
		boolean actionsActivatedSaved = actionsActivated();
		
		activateActions( false );
		
		for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
			if (System.getProperty("com.cyteto.sql.checkDocumentTypesFor") != null) {
				if (! template.getType().equals(System.getProperty("com.cyteto.sql.checkDocumentTypesFor")) ) {
					continue;
				}
			}
				
			boolean containsDocumentLinks = false;
			boolean keysAreDocumentLinks = false;
			
			// The scan stops at the first link or collection key field, and keysAreDocumentLinks
			// then says the document's key holds links.
			for( int i = 0; i < template.size(); i++ ) {
				DocumentField field = template.getField( i );
				if( field.isPersistent() ) {
					if( template.getType(i) == Value.DOCUMENT_LINK 
							|| template.getType(i) == Value.COLLECTION) {
						containsDocumentLinks = true;
						
					    if( template.isKey(i)) {
						    keysAreDocumentLinks = true;
						    break;
					    }
					}
				}
		    }
		    
			if( containsDocumentLinks ) {
				application.log( template.getType() );
				Query query = new Query();
				
				query.setAccessControl(false );
				query.setSpecialProperty(LOAD_ALL, new Value(true) );
				query.setDocumentType(template.getType());
				CollectionDocument documents = query( query );				
				for( int d = 0; d < documents.getDocumentCount(); d++ ) {
					Document document = documents.getDocument(d);
					application.log ("  d(" + (d+1) + "/" + documents.getDocumentCount() +")=" + document);					
					for( int di = 0; di < document.size(); di++ ) {
						if( document.isPersistent( di ) && document.getType(di) == Value.DOCUMENT_LINK ) {
							DocumentLink link = document.documentLinkValue( di );
							if ( link != null ) {
							    try {
							    	link.setAccessControl(false);
									Document linkedDocument = application.getDocument( link );
									// A target that is not found keeps the old link.
									document.setValue( di, new DocumentLink( linkedDocument ) );

									application.log( "    l=" + linkedDocument );
							    } catch( DataNotFoundException ex ) {
									// ignore
							    } catch( Exception ex ) {
							    	application.log( ex );
							    }
							}
						} else if (document.getType(di) == Value.COLLECTION) {
							
							// Marking the collection changed makes the update rewrite its rows.
							document.getValue( di ).setChanged();
							
							application.log( "    c=" + document.getName( di ) + " " + document.collectionValue( di ) );
						}
					}	
					
					// Documents with link keys are deleted and inserted again, since rewriting may
					// change their key; others are updated with changed fields only. Errors are
					// logged per document.
					if( keysAreDocumentLinks ) {
					    try {
							delete( document , "Shredder");
					    } catch( Exception ex ) {
							application.log( ex );
					    }
						
					    try {
							insert( document );
					    } catch( Exception ex ) {
							application.log( ex );
					    }
					} else {
						try {
							update( document , UpdateHints.CHANGED_ONLY );
						} catch( Exception ex ) {
							application.log( ex );
						}
					}
					
				}
			}
		}
		
		activateActions( actionsActivatedSaved );
		
		sqlMaker.setDocumentLinkTransferMode( false );
	}

	public boolean getTableNamesLowerCase() {
		return sqlMaker.getTableNamesLowerCase( getMultiClientSystem() );
	}

	/**
	 * @return the externalDatastore
	 */
	public String getExternalDatastoreName() {
		return externalDatastoreName;
	}

	/**
	 * @param externalDatastoreName the externalDatastore to set
	 */
	public void setExternalDatastoreName(String externalDatastoreName) {
		if ( J.equal( externalDatastoreName, getName() ) ) {
			// No external datastore
		} else {
			this.externalDatastoreName = externalDatastoreName;
		}
	}
	
	public boolean getNeedDocumentLinkCheck () {
		return needDocumentLinkCheck;
	}

	public void setNeedDocumentLinkCheck ( boolean needDocumentLinkCheck ) {
		this.needDocumentLinkCheck = needDocumentLinkCheck;
	}

	/**
	 * Describes one selected field column: its field index and type, the SQLType property, whether
	 * it is unicode per UnicodeColumns and, for link fields, the link format and caption column
	 * name.
	 */
	public static class Column {
		private int fieldIndex;
		private byte datatype;
		private String sqlType;
		private DocumentLinkFormat documentLinkFormat;
		private String captionColumn;

		private boolean unicode;
		
		public Column(DocumentTemplate template, int index, DocumentLinkFormatPool documentLinkFormatPool, SqlMaker sqlMaker,
				TemplateResolver templateResolver, boolean datastoreUnicode) {
			this.fieldIndex = index;
			
			DocumentField field = template.getField( index );
			toString = template.getType() + "." + field.getName();
			
			datatype = field.getType();
			
			Value property = null;
			
			property = field.getProperty( "SQLType" );
			if( property != null ) {
				sqlType = property.stringValue();
			}
			
			this.unicode = UnicodeColumns.isUnicode(datastoreUnicode, template, field.getName());
			
			// The caption column is on unless UseCaptionColumn is false; its name is the
			// CaptionColumn property or "cap" plus the field name, e.g. capCustomer for Customer,
			// passed through censorColumn.
			if( field.getType() == Value.DOCUMENT_LINK ) {
				DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate(templateResolver, field,
						sqlMaker.getDatastoreName());
					
				documentLinkFormat = getLinkFormat ( template, field, targetTemplate, documentLinkFormatPool );
				
				boolean useCaptionColumn = true;
				
				property = field.getProperty( "UseCaptionColumn" );
				if ( property != null ) {
					useCaptionColumn = property.booleanValue();
				}
				
				if ( useCaptionColumn ) {

					property = field.getProperty( "CaptionColumn" );
					if ( property != null ) {
						captionColumn = sqlMaker.censorColumn( property.stringValue() );
					} else {
						captionColumn = sqlMaker.censorColumn( "cap" + template.getName( fieldIndex ) );
					}
				}
			}
		}
		
		public boolean isUnicode() {
			return unicode;
		}

		public int getFieldIndex() {
			return fieldIndex;
		}
		public void setFieldIndex(int index) {
			fieldIndex = index;
		}
		public byte getDatatype() {
			return datatype;
		}
		public void setDatatype(byte datatype) {
			this.datatype = datatype;
		}
		public String getSqlType() {
			return sqlType;
		}
		public void setSqlType(String sqlType) {
			this.sqlType = sqlType;
		}
		public DocumentLinkFormat getDocumentLinkFormat() {
			return documentLinkFormat;
		}
		public void setDocumentLinkFormat(DocumentLinkFormat documentLinkFormat) {
			this.documentLinkFormat = documentLinkFormat;
		}
		public String getCaptionColumn() {
			return captionColumn;
		}
		public void setCaptionColumn(String captionColumn) {
			this.captionColumn = captionColumn;
		}
		
		@Override
		public String toString() {
			return toString;
		}
		private String toString;
	}

	/**
	 * One bind value with its link format and unicode flag; the template constructor takes the key
	 * flag from the template and the format and unicode flag from Column.
	 */
	public static class ColumnValue {
		
		private Value value;
		private DocumentLinkFormat documentLinkFormat;
		private boolean isKey = false;
		private boolean unicode;

		public ColumnValue( Value value, boolean unicode) {
			this( value, null, unicode );
		}
		public ColumnValue( Value value, DocumentLinkFormat documentLinkFormat, boolean unicode) {
			this.value = value;
			this.documentLinkFormat = documentLinkFormat;
			this.unicode = unicode;
		}
		
		public ColumnValue( DocumentTemplate template, int index, Value value, DocumentLinkFormatPool documentLinkFormatPool,
				SqlMaker sqlMaker, TemplateResolver templateResolver, boolean datastoreUnicode) {
			this.value = value;
			this.isKey = template.isKey( index );
			Column column = new Column(template, index, documentLinkFormatPool, sqlMaker, templateResolver,
					datastoreUnicode);
			
			this.documentLinkFormat = column.getDocumentLinkFormat();
			this.unicode = column.isUnicode();
		}
		
		public Value getValue() {
			return value;
		}
		public void setValue(Value value) {
			this.value = value;
		}
		public DocumentLinkFormat getDocumentLinkFormat() {
			return documentLinkFormat;
		}
		public void setDocumentLinkFormat(DocumentLinkFormat documentLinkFormat) {
			this.documentLinkFormat = documentLinkFormat;
		}
		public boolean isKey() {
			return isKey;
		}
		public void setIsKey( boolean isKey ) {
			this.isKey = isKey;
		}
		
		public boolean getUnicode() {
			return unicode;
		}
	}

	/**
	 * Sends the fixed statement SHUTDOWN COMPACT on a pooled connection.
	 */
	public void shutDownServer() throws SQLException {
		Recordset recordset = createRecordset();
		recordset.executeSQL( "SHUTDOWN COMPACT", tracingId );
		recordset.closeSQL();
	}

	public boolean isFullFeatured() {
		return fullFeatured;
	}

	public String getAutoFillDatastore() {
		return autoFillDatastore;
	}
	
	/**
	 * Copies access rights from the old column into the new one for all rows of the table.
	 */
	public void accessOld2New( DocumentTemplate document )
	throws DatastoreException {
	String statement = sqlMaker.updateAccessColumn( getMultiClientSystem(), multiClientDatastore, document );

	Recordset recordset = createRecordset();

	try {
		recordset.executeSQL( statement, tracingId );
		recordset.closeSQL();
	} catch( SQLException ex ) {
		recordset.closeSQL();
		application.log( ex );
		throw new DatastoreException( ex );
	}
}
	
	/**
	 * One statement per persistent DATETIME field; the first failure stops the rest and is thrown.
	 */
	private void convertTimestamp2Datetime( DocumentTemplate template )
			throws DatastoreException {
		Recordset recordset = createRecordset();
		
		for( int i = 0; i < template.size(); i++ ) {
			DocumentField field = template.getField( i );
			if( field.isPersistent() && field.getType() == Value.DATETIME ) {
				String statement = sqlMaker.convertTimestamp2Datetime( getMultiClientSystem(), multiClientDatastore, template, field );
				
				try {
					recordset.executeSQL( statement, tracingId );
					recordset.closeSQL();
				} catch( SQLException ex ) {
					recordset.closeSQL();
					application.log( ex );
					throw new DatastoreException( ex );
				}
			}
		}
	}

	/**
	 * Acts only on MySQL and for persistent fields; other cases do nothing.
	 */
	public void fixTimestamp( DocumentTemplate template, String fieldName, String newType )
			throws DatastoreException {
		if( sql.isMySql() ) {
			DocumentField field = template.getField( fieldName );
			if( field.isPersistent() ) {
				String statement = sqlMaker.fixTimestamp( getMultiClientSystem(), multiClientDatastore, template, field, newType );
				Recordset recordset = createRecordset();
				try {
					recordset.executeSQL( statement, tracingId );
					recordset.closeSQL();
				} catch( SQLException ex ) {
					recordset.closeSQL();
					application.log( ex );
					throw new DatastoreException( ex );
				}
			}
		}
	}

	
	/**
	 * addNewFields false runs in create-only mode: missing tables are created, but existing ones
	 * gain no columns.
	 */
	@Override
	public void checkStructureImpl( boolean addNewFields ) {
		checkTables( true /* update */, !addNewFields /* create only? */);
	}

	public SqlMaker getSqlMaker() {
		return sqlMaker;
	}

	/**
	 * Without the InitClient configuration every client counts as initialized. Otherwise a client
	 * counts as initialized when any multi-client InitClient template other than TimeTracking
	 * holds a document for it, each probe reading at most one row. With no such template the
	 * answer is false.
	 */
	@Override
	public boolean isInitializedForClient( Client client, boolean forLogin ) {
		if ( !getConfig().getInitClient() ) {
			return true;
		}
			
		for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
			if( template.getInitClient() && 
			    template.getMultiClient() && 
			    !template.getType().equals( "TimeTracking" ) ) {
				
				Query query = Query.create( false , template.getType() );
				query.setSpecialProperty( MAX_RESULT_SIZE , new Value(1) );
				query.setClientAccess( new SimpleClientAccess(client.getId() ) );
				if ( query( query ).getDocumentCount() > 0 ) {
					return true;
				}
			}
				
		}
		return false;
	}

	/**
	 * Copies every document of each persistent multi-client InitClient template, except
	 * TimeTracking, from templateClient to client, skipping documents the client already has.
	 * Actions, history and listeners are switched off and restored in finally, and save errors go
	 * to log per document.
	 */
	@Override
	public void initialize(Client client, Client templateClient, MemoryLog log) {
		boolean actions = actionsActivated();
		boolean historyOn = getHistoryOn();
		boolean listenersOn = getListenersOn();
		
		try {
			activateActions( false );
			setHistoryOn( false );	
			setListenersOn( false );
			
			for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
				if( !template.isPersistent() ) {
					continue;
				}
				
				if( template.getMultiClient() 
						&& template.getInitClient() 
						&& !template.getType().equals( "TimeTracking" ) ) {
			
					Query query = Query.create( false , template.getType() );
					query.setSpecialProperty( LOAD_ALL , new Value( true ) );
					query.setClientAccess( new SimpleClientAccess( templateClient.getId() ) );
					CollectionDocument allDocuments = query(query);  
				
					String clientId = client.getId();
					Iterator<Document> i = allDocuments.iterator();
					while ( i.hasNext() ) {
						Document original = i.next();
						if ( existsImpl( clientId , new DocumentLink( original ) )) {
							continue;
						}
						
						Document document = new Document( original, true, false );
						document.setClientId( clientId );
						try {
							document.save( true /* create mode */);
						} catch( Exception ex ) {
							log.log( LogLevel.ERROR ,
									new LocalizedString( "MultiClient", "Error while copying '$0'", "" + document ),
									ex ); 
						}
					}
				}
			}
		} finally {
			activateActions( actions );
			setHistoryOn( historyOn );
			setListenersOn( listenersOn );

		}
	}

	/**
	 * Deletes the client's rows from each persistent template without DataViewType, with actions,
	 * history and listeners off and restored in finally.
	 */
	@Override
	public void deleteClientData( Client client ) throws DatastoreException {
		boolean actions = actionsActivated();
		boolean historyOn = getHistoryOn();
		boolean listenersOn = getListenersOn();
		
		try {
			activateActions( false );
			setHistoryOn( false );
			setListenersOn( false );
		
			Iterator<DocumentTemplate> i = Templates.getGlobalTemplates( getName() ).iterator();
			
			ClientAccess clientAccess = new SimpleClientAccess( client );
			
			while ( i.hasNext() ) {
				DocumentTemplate template = i.next();
				if ( template.isPersistent() ) {
					if (    template.getProperty( "DataViewType" ) == null ) {
						deleteClientData( clientAccess, template );
					}	
				}
			}
		} finally {
			activateActions( actions );
			setHistoryOn( historyOn );
			setListenersOn( listenersOn );
		}
	}

	private void deleteClientData( ClientAccess clientAccess, DocumentTemplate template ) throws DatastoreException {
		deleteAll( clientAccess, template );
	}
	
	/**
	 * Key of client id and link that finds bucket documents for bulk collection rows.
	 */
	private class BucketKey extends SimpleCompoundKey {

		public BucketKey( String clientId, DocumentLink link ) {
			super( clientId, link );
		}
	}

	/**
	 * Marks the query for a full load of all fields.
	 */
	public static void loadAll ( Query query ) {
		query.setSpecialProperty( SQLDatastore.LOAD_ALL , new Value(true) );
	}

	/**
	 * Adds field under the first free FIELD_REQUIRED_<n> name unless it is already requested; e.g.
	 * with _0 and _1 set it uses _2.
	 */
	public static void earlyLoad ( Query query, String field ) {
		if ( !isEarlyLoad ( query, field ) ) {
			for( int i = 0;; i++ ) {
				String name = SQLDatastore.FIELD_REQUIRED + "_" + i;
				if( query.getSpecialProperty( name ) == null ) {
					query.setSpecialProperty( name, new Value( field ) );
					break;
				}
			}
		}
	}

	/**
	 * True when any FIELD_REQUIRED property value matches field by StringUtils.equal.
	 */
	public static boolean isEarlyLoad ( Query query, String field ) {
		for( Map.Entry<String, Value> entry : query.getSpecialProperties().entrySet() ) {
			if ( entry.getKey().startsWith( SQLDatastore.FIELD_REQUIRED ) ) {
				if ( StringUtils.equal( field, entry.getValue().stringValue(), true, true, false ) ) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Builds a fresh datastore from the same configuration and collaborators; returns null after
	 * logging when no dialect is found.
	 */
	@Override
	public Datastore newInstance() {
		SQLDatastore newInstance;
		try {
			newInstance = new SQLDatastore( application, getConfig(), jdbcConfigurations, 
					encodingManager, getDocumentPoolConfig(), connectionPoolConfig,
					encryptionManager,
					translator, templateResolver );
			return newInstance;
		} catch (ClassNotFoundException ex) {
			application.log(ex);
			return null;
		}
	}

	/**
	 * Shared registry fetched on first use.
	 */
	private ConnectionPools getConnectionPools() {
		if ( connectionPoolsCached == null ) {
			connectionPoolsCached = ConnectionPools.getInstance( connectionPoolConfig,
					jdbcConfigurations, encryptionManager );
		}
		return connectionPoolsCached;
	}
	
	/**
	 * Streams rows with only the requested fields plus primary keys to iterator, without building
	 * documents. Unlike queryImpl it refuses anything SQL can't fully express: a null where clause
	 * with expressions, the " 1 = 1 " marker, or conditions on collections raise
	 * QueryTooComplexException. When DataViewServiceImpl is globally active, Process queries go
	 * through query() with an adapter instead.
	 */
	@Override
	public void find( SingleQuery query, FindFields fields, FindIterator iterator ) throws QueryTooComplexException {
		if ( DataViewServiceImpl.isGloballyActive() ) {
			if ( query.getType().equals( "Process" ) ) {
				query( query, new FindIteratorAdapter( iterator ) );
				return;
			}
		}

		Recordset recordset = createRecordset();
		String statement = null;
        try {
    		DocumentTemplate template = Templates.getGlobalTemplate( getName(), query.getDocumentType() );

            // Primary keys are added so FindRowImpl gets the key fields of every row.
            for ( DocumentField field : template.getPrimaryKeys() ) {
				if ( !fields.contains( field.getName() ) ) {
					fields.add( field.getType(), field.getName() );
				}
			}
			
			// A template that is not persistent produces no rows.
			if ( !template.isPersistent() ) {
				return;
			}
			
			DocumentTemplate loadTemplate = template;

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			
			Map<String, String> fromTables = new HashMap<String, String>();

			ClientAccess clientAccess = getClientAccess( query );

			String whereClause = sqlMaker.whereClause( getMultiClientSystem(), multiClientDatastore,
					clientAccess, template, values, query, fromTables, getUnicode() );

			Value property = query.getSpecialProperty( "LazyQueryEvaluation" );
			boolean lazyClientEvaluation = property == null ? false : property.booleanValue();
			String clientWhereClause = null;
			if( !application.getLazyQueryEvaluation() && !lazyClientEvaluation ) {
				clientWhereClause = sqlMaker.clientWhereClause( getMultiClientSystem(),
						multiClientDatastore, clientAccess, template, values, query,
						fromTables );
			}

			String unflaggedWhereClause = null;
			if( !query.getShowMarkedDocuments() ) {
				unflaggedWhereClause = sqlMaker.unflaggedWhereClause( template, getMultiClientSystem(), 
						multiClientDatastore, fromTables );
			}

			String fromClause = null;
			Iterator<String> fromTableIterator = fromTables.values().iterator();
			while( fromTableIterator.hasNext() ) {
				if( fromClause == null ) {
					fromClause = "";
				} else {
					fromClause += ", ";
				}

				fromClause += fromTableIterator.next();
			}

			if( whereClause != null || (whereClause == null && query.size() > 0 ) ) {
				// only load whole list, if query could be reduced to SQL completely
				if(whereClause == null) {
					throw new QueryTooComplexException( query );
				}
				
				if ( whereClause != null && whereClause.indexOf( " 1 = 1 " ) != -1 ) {
					throw new QueryTooComplexException( query );
				}
				
				if( queryCollection( template, query ) ) {
					throw new QueryTooComplexException( query );
				}
				
				List<Column> columns = new ArrayList<Column>();

				statement = sqlMaker.selectQuery( getMultiClientSystem(), multiClientDatastore, query, false, loadTemplate,
						columns, fromClause, clientWhereClause, whereClause, unflaggedWhereClause, fields);

				recordset.prepareSQL( statement );
				setValues( recordset, values );
	
				recordset.executeSQL( false, tracingId );
				
				List<DocumentField> keyFields = template.getPrimaryKeys();
				while( recordset.nextResultRow() ) {
					FindRow row = new FindRowImpl( fields, 
							getName(), template.getType(), keyFields );
					
					// The adapter takes the access rights flag from the template, since find rows
					// carry none of their own.
					RowAdapter rowAdapter = new RowAdapter( row, template.getUseAccessRights() );
					
					
					if ( !readRecord(recordset, rowAdapter, columns,
							!application.getLazyQueryEvaluation() && !lazyClientEvaluation ? null : clientAccess)) {
						continue;
					}
					

					// Same client id normalization as in queryImpl, stored on the adapter.
					String clientId = rowAdapter.getClientId();
					if( !multiClientDatastore || !template.getMultiClient() ) {
						// Documents from single client need not to contain client id.
						// But we need client id in cache
						clientId = "0";
					}
					if( clientId == null ) {
						clientId = getDefaultClient().getClientId();
					}
					
					rowAdapter.setClientId( clientId );
					
					// A stop result ends the scan; finally still closes the recordset.
					if( iterator.iterate( row ).stop() ) {
						return;
					}
				}
			}
		} catch( SQLException ex ) {
			application.log( ex, statement );
			throw new RuntimeException( ex );
		} catch( Exception ex ) {
			application.log( ex );
			throw new RuntimeException( "Data could not be loaded due to the following system error:\n" + ex );
		} finally {
			recordset.closeSQL();
		}
	} 
	
	/**
	 * Lets readRecord fill either a Document or a FindRow. For find rows, notification, unchanged
	 * marks and access rights are no-ops, isNotifyOn returns false, and the client id is held
	 * here.
	 */
	class RowAdapter {
		private Document document;
		private String clientId;
		private FindRow row;
		private boolean useAccessRights;

		public RowAdapter( Document document ) {
			this.document = document;
		}

		public RowAdapter( FindRow row, boolean useAccessRights ) {
			this.row = row;
			this.useAccessRights = useAccessRights;
		}
		
		public String getClientId() {
			  if (document != null) {
					return document.getClientId();
				  } else {
					  return clientId;
				  }		
		}
		
		public byte getType(int fieldIndex, int columnIndex) {
			  if (document != null) {
					return document.getType(fieldIndex);
				  } else {
					  return row.getType(fieldIndex,columnIndex);
				  }				
		}

		public void setUnchanged(int i) {
			  if (document != null) {
					document.getValue(i).setUnchanged();
				  }		
		}

		public boolean isNotifyOn() {
			  if (document != null) {
					return document.isNotifyOn();
				  } else {
					  return false;
				  }		
		}

		public void add(int i, String string) {
			  if (document != null) {
				  	document.setValue(i, string);
				  } else {
					  row.add( i, string );
				  }		
		}

		public void add(int i, Value value) {
			  if (document != null) {
					document.getValue(i).replaceWith( value );
					
				  } else {
					  row.add( i, value );
				  }		
		}

		public void setClientId(String id) {
			  if (document != null) {
				  document.setClientId(id);
			  } else {
				  clientId = id;
			  }		
		}

		public void setInitialAccessRights( IndividualAccessRights accessRights ) {
			if ( document != null ) {
				document.setInitialAccessRights( accessRights );
			}			
		}
		
		public boolean getUseAccessRights() {
			if ( document != null ) {
				return document.getUseAccessRights();
			} else {
				return useAccessRights;
			}
		}

		public void setNotifyOn(boolean notifyOn) {
			if ( document != null ) {
				document.setNotifyOn( notifyOn );
			}
		}
	}

	/**
	 * Chooses a link's storage format: the pool format named by the DocumentLinkFormat property,
	 * else, unless PreventPlainForeignKey is set or there is no target, a
	 * SimpleKeyDocumentLinkFormat with the target's datastore, type and key count, e.g. 2 for a
	 * two-key target; otherwise null.
	 */
	private static DocumentLinkFormat getLinkFormat( DocumentTemplate template, DocumentField field,
			DocumentTemplate targetTemplpate, DocumentLinkFormatPool documentLinkFormatPool ) {
		DocumentLinkFormat linkFormat = null;
		
		boolean preventPlainForeignKey = field.getProperty( "PreventPlainForeignKey", new Value(false) ).booleanValue();

		Value property = field.getProperty( "DocumentLinkFormat" );
		if( property != null ) {
			linkFormat = documentLinkFormatPool.get( property.stringValue() );
		}
		if( linkFormat == null && !preventPlainForeignKey && targetTemplpate != null ) {
			String datastoreName = targetTemplpate.getDatastore();
			linkFormat = new SimpleKeyDocumentLinkFormat( datastoreName, targetTemplpate.getType(), targetTemplpate.getPrimaryKeys().size() );
		}
		return linkFormat;
	}

	public Dialect getDialect() {
		return dialect;
	}
	
	/**
	 * Checks for a row with the link's keys through an early-load select; SQL errors are logged
	 * and answered with false.
	 */
	@Override
	protected boolean existsImpl(String clientId, DocumentLink documentLink) {
		Recordset recordset = createRecordset();
		String statement = null;
		try {
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();					
			
			DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentLink.getDocumentType() );
			
			boolean earlyLoad = true;
			
			Document document = createDocument( clientId, documentLink, template, earlyLoad );
			
			statement = sqlMaker.selectDocument( getMultiClientSystem(), multiClientDatastore, document,
					template, earlyLoad, values, columns );
			
			recordset.prepareSQL( statement );
			setValues( recordset, values );
	
			recordset.executeSQL( false, tracingId );
			if( !recordset.nextResultRow() ) {
				return false;
			}
			return true;			
			
		} catch(SQLException ex) {
			application.log( ex, statement );
		} finally {
			recordset.closeSQL();
		}
		
		return false;
	}

	/**
	 * Drops run before creates, and results merge by name, so a create result replaces a drop
	 * result of the same name; e.g. RemoveIndex_ix true and CreateIndex_ix false give ix false.
	 */
	public Map<String, Boolean> updateIndexesAndConstraints(DocumentTemplate template) {
		Map<String, Boolean> success = new HashMap<String,Boolean>();
		success.putAll( dropIndexes( template ) );
		success.putAll( dropUniqueConstraints( template ) );
		success.putAll( createIndexes( template ) );
		success.putAll( createUniqueConstraint( template ) );
		return success;		
	}

	/**
	 * One drop per RemoveIndex_ template property, recording true on success and false on failure.
	 */
	public Map<String, Boolean> dropIndexes(DocumentTemplate template) {
		Map<String,Boolean> success = new HashMap<String,Boolean>();
		for ( String propertyName : template.getProperties().keySet() ) {
			if ( propertyName.startsWith( "RemoveIndex_" ) ) {
				String indexName = J.after( propertyName, "RemoveIndex_" );
				
				try {
					dropIndex( template, indexName );
					success.put(indexName, true);
				} catch (DatastoreException ex) {
					success.put(indexName, false);
				}
			}
		}
		return success;
	}
		
	/**
	 * CreateIndex_ property values are comma-separated field lists with each name trimmed, e.g.
	 * "a, b" gives [a, b].
	 */
	public Map<String, Boolean> createIndexes(DocumentTemplate template) {
		Map<String,Boolean> success = new HashMap<String,Boolean>();
		for ( String propertyName : template.getProperties().keySet() ) {
			if ( propertyName.startsWith( "CreateIndex_" ) ) {
				String indexName = J.after( propertyName, "CreateIndex_" );
				
				Value propertyValue = template.getProperty( propertyName );
				
				List<String> fieldNames = new ArrayList<String>();
				for ( String fieldName : propertyValue.stringValue()
						.split( "," ) ) {
					fieldName = fieldName.trim();
					fieldNames.add( fieldName );
				}
				
				try {
					createIndex( template, indexName, fieldNames );		
					success.put(indexName, true);
				} catch (DatastoreException ex) {
					success.put(indexName, false);
				}
			}
		}
		return success;
	}

	/**
	 * Same pattern as dropIndexes for RemoveUniqueConstraint_ properties.
	 */
	public Map<String, Boolean> dropUniqueConstraints(DocumentTemplate template) {
		Map<String,Boolean> success = new HashMap<String,Boolean>();
		for ( String propertyName : template.getProperties().keySet() ) {
			if ( propertyName.startsWith( "RemoveUniqueConstraint_" ) ) {
				String constraintName = J.after( propertyName, "RemoveUniqueConstraint_" );
				
				try {
					dropUniqueConstraint( template, constraintName );					
					success.put(constraintName, true);
				} catch (DatastoreException ex) {
					success.put(constraintName, false);
				}
			}
		}
		return success;
	}

		
	/**
	 * Same parsing as createIndexes for CreateUniqueConstraint_ properties.
	 */
	public Map<String, Boolean> createUniqueConstraint(DocumentTemplate template) {
		Map<String,Boolean> success = new HashMap<String,Boolean>();
		for ( String propertyName : template.getProperties().keySet() ) {
			if ( propertyName.startsWith( "CreateUniqueConstraint_" ) ) {
				String constraintName = J.after( propertyName, "CreateUniqueConstraint_" );
				
				Value propertyValue = template.getProperty( propertyName );
				
				List<String> fieldNames = new ArrayList<String>();
				for ( String fieldName : propertyValue.stringValue()
						.split( "," ) ) {
					fieldName = fieldName.trim();
					fieldNames.add( fieldName );
				}
				
				try {
					createUniqueConstraint( template, constraintName, fieldNames );		
					success.put(constraintName, true);
				} catch (DatastoreException ex) {
					success.put(constraintName, false);
				}
			}
		}
		return success;
	}

	/**
	 * At debug level WARN only the statement is logged, above WARN the exception with it; the
	 * DatastoreException carries the statement either way.
	 */
	public void dropIndex(DocumentTemplate template, String indexName) throws DatastoreException {
		String statement = sqlMaker.dropIndex( getMultiClientSystem(), multiClientDatastore, template, indexName );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			if (application.debug() == Application.WARN) {
				application.log("Failed trying to remove index using statement: " + statement);
			} else if (application.debug() >= Application.WARN) {
				application.log(ex, "Failed trying to remove index using statement: " + statement);
			}
			throw new DatastoreException( ex, Loc.untranslated("Trying to create index using statement: " + statement) );
		}		
	}

	/**
	 * At debug level WARN only the statement is logged; otherwise levels at or above INFO log the
	 * exception with it.
	 */
	public void createIndex(DocumentTemplate template, String indexName, List<String> fieldNames) throws DatastoreException {
		String statement = sqlMaker.createIndex( getMultiClientSystem(), multiClientDatastore, template, indexName, fieldNames );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			if (application.debug() == Application.WARN) {
				application.log("Failed trying to create index using statement: " + statement);
			} else if (application.debug() >= Application.INFO) {
				application.log(ex, "Failed trying to create index using statement: " + statement);
			}
			throw new DatastoreException( ex, Loc.untranslated("Trying to create index using statement: " + statement) );
		}		
	}
	
	public void dropUniqueConstraint(DocumentTemplate template, String constraintName) throws DatastoreException {
		String statement = sqlMaker.dropUniqueConstraint( getMultiClientSystem(), multiClientDatastore, template, constraintName );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			if (application.debug() == Application.WARN) {
				application.log("Failed trying to remove unique constraint using statement: " + statement);
			} else if (application.debug() >= Application.WARN) {
				application.log(ex, "Failed trying to remove unique constraint using statement: " + statement);
			}
			throw new DatastoreException( ex, Loc.untranslated("Trying to create unique constraint using statement: " + statement) );
		}		
	}

	public void createUniqueConstraint(DocumentTemplate template, String constraintName, List<String> fieldNames) throws DatastoreException {
		String statement = sqlMaker.createUniqueConstraint( getMultiClientSystem(), multiClientDatastore, template, constraintName, fieldNames );

		Recordset recordset = createRecordset();

		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} catch( SQLException ex ) {
			recordset.closeSQL();
			if (application.debug() == Application.WARN) {
				application.log("Failed trying to create unique constraint using statement: " + statement);
			} else if (application.debug() >= Application.INFO) {
				application.log(ex, "Failed trying to create unique constraint using statement: " + statement);
			}
			throw new DatastoreException( ex, Loc.untranslated("Trying to create unique constraint using statement: " + statement) );
		}		
	}

	public void removeDataViewService() {
		dataViewService = null;		
	}

	/**
	 * Builds a SqlDatastore2 on this datastore's configuration, jdbc and collaborators with a
	 * StructureService for the configured schema; checked errors become BsmRuntimeException.
	 */
	public SqlDatastore2 createSqlDatastore2() {

        StructureService structureService;
        try {
           structureService = StructureServices.getService(jdbc, config.getSchema(), encryptionManager);
        } catch( EncryptionException ex ) {
            throw new BsmRuntimeException( ex );
        } catch( ClassNotFoundException ex ) {
            throw new BsmRuntimeException( ex );
        } catch( SQLException ex ) {
            throw new BsmRuntimeException( ex );
        }

        Links links = new Links( application, application.getClientId() );
		return new SqlDatastore2( 
	            application, 
	            config, 
	            jdbc,
	            documentPoolConfig, 
	            datastoreEventManager, 
	            translator, 
	            localTime, 
	            encryptionManager,
	            application.getClientId(),
				structureService,
				links
				);
	}

	
	/**
	 * Update path that touches only differing rows. Stored entries are read into
	 * MapCollectionData, and each changed persistent collection is diffed against them. Removed
	 * entries are deleted by their stored index and added ones inserted at the index
	 * MapCollectionData reports as next free, while kept entries stay at their stored indexes.
	 * E.g. stored a@0, b@1, c@2 against current [a, c, d] deletes b@1 and inserts d.
	 */
	private void saveCollectionsFast( Document document ) throws SQLException {
		boolean anyCollections = false;
		
		boolean dataViewServiceActive = getDataViewService() != null;
		
		for( int i = 0; i < document.size(); i++ ) {
			if( document.getType( i ) == Value.COLLECTION ) {
				boolean persistent = document.isPersistent( i );
				if ( !persistent && !dataViewServiceActive ) {
					persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( document, i );
				}
				if ( persistent ) {
					anyCollections = true;
					break;
				}
			}
		}
		
		if( !anyCollections ) {
			return;
		}
 
		MapCollectionData storedCollections = new MapCollectionData(); 
		loadCollectionData( document, storedCollections );
		 
		DocumentLink documentLink = new DocumentLink( document );
	
		DocumentTemplate template = document.getTemplate();
		
		String collectionTableName = getCollectionTableName( template, getMultiClientSystem() );	
		boolean thisXref = getXref( template );
		
		Recordset recordset = createRecordset();
		
		for( int i = 0; i < document.size(); i++ ) {
			if( document.getType( i ) == Value.COLLECTION ) {
				boolean persistent = document.isPersistent( i );
				if ( !persistent && !dataViewServiceActive ) {
					persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( document, i );
				}
				if ( persistent ) {
					if( document.getValue( i ).hasChanged() ) {						 
						ValueList collection = document.getValue( i ).collectionValue();
	
						String collectionName = document.getName( i );
	
						CollectionDiff diff = storedCollections.getDiff( collectionName, collection );
						
						for ( CollectionEntry entry : J.iterable( diff.getRemoved() ) ) {
							deleteCollectionEntry(	entry.getValue(), 
													entry.getIndex(), 
													document, 
													recordset, 
													collectionName, 
													collectionTableName, 
													documentLink, 
													thisXref );							
						}
						
						for ( CollectionEntry entry : J.iterable( diff.getAdded() ) ) {
							insertCollectionEntry(	entry.getValue(), 
													storedCollections.getNextFreeIndex( collectionName ),
													document, 
													recordset, 
													collectionName, 
													collectionTableName, 
													documentLink );
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes one entry by owner key, collection name and index; the owner key uses
	 * PrimaryKeyFormat for per-type tables and the link string otherwise.
	 */
	private void deleteCollectionEntry( Value entry, 
			int index, 
			Document document, 
			Recordset recordset, 
			String collectionName, 
			String collectionTableName,
			DocumentLink documentLink,
			boolean thisXref ) throws SQLException {	
		
		String statement = sqlMaker.deleteCollectionEntry( getMultiClientSystem(), document );
		
		recordset.prepareSQL( statement );
		
		String sysDocument = null; 
		if (thisXref) { 
			sysDocument = new PrimaryKeyFormat(documentLink).format();
		} else {
			sysDocument = documentLink.toString();
		}
		recordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null, this );

		// sysCollection		
		recordset.setSQLValue( 2, new ColumnValue( new Value( collectionName ), false ), null, this );

		// sysIndex
		recordset.setSQLValue( 3, new ColumnValue( new Value( index ), false ), null, this );

		recordset.executeSQL( false, tracingId );		
		recordset.closeSQL();
	}

}
