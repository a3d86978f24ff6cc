/*
 * Runs the shared persistence pipeline for a datastore. The public query, load, insert, update and
 * delete methods wrap abstract *Impl hooks that subclasses supply. Around each call they record
 * ThreadInfo and optional tracing, and route documents that the data view service handles to that
 * service instead of the hook. They also keep one of two caches in step: the DataCache plus the
 * static non-standard link cache when SqlDatastore2 is active, otherwise the DocumentPool. Finally
 * they feed the history and archive managers and notify datastore listeners and the GUI, with the
 * useCache, historyOn, archiveOn and listenersOn flags switching these side steps.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.data.DataCache;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.FindIteratorAdapter;
import com.cyteto.v20.datastore.migration.Migration;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.sql.util.LinkDefinitionCheck;
import com.cyteto.v20.sql.util.NonStandardLinkCache;
import com.cyteto.v20.trace.DatastoreTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>Base datastore implementing insert, update, delete and load operations with caching.</p>
 * 
 */
public abstract class AbstractDatastore implements Datastore, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so it is shared by every datastore instance. Keyed by client id and non-standard
	 * link, it holds either the primary key found for that link or the NOT_IN_DATABASE marker, and
	 * is filled by the load and delete paths when SqlDatastore2 is active.
	 */
	protected static NonStandardLinkCache nonStandardLinkCache = new NonStandardLinkCache();

	protected String name;

	/**
	 * Space- or comma-separated list that getClasspaths splits into entries; getDocumentActions
	 * hides it while actionsActivated is false.
	 */
	protected String documentActions;
	
	/**
	 * Switched off by stopEvents and autoFill, and back on by restartEvents, activateActions and
	 * setDocumentActions.
	 */
	protected boolean actionsActivated = true;
	
	protected boolean historyOn = false;
	
	/**
	 * When set, afterDelete hands each deleted document to the ArchiveManagerContainer under the
	 * given archive name.
	 */
	protected boolean archiveOn;
	
	/**
	 * Overwritten from the configuration by setConfig, so a value set earlier through setUseCache
	 * is lost when the config is replaced.
	 */
	protected boolean useCache = false;

	/**
	 * Kept by the constructor only when view services are globally active, and dropped by
	 * setConfig when the configuration does not support compound documents.
	 */
	protected DataViewService dataViewService;

	protected DatastoreConfiguration config;
	
	/**
	 * Cached client access; getDefaultClient discards it as soon as the application's current
	 * client access no longer matches.
	 */
	protected ClientAccess defaultClient;
	
	/**
	 * Refreshed from ClientManager each time getDefaultClient resolves a new default client while
	 * a server exists.
	 */
	protected boolean multiClientSystem = false;
	
	/**
	 * When false, load and update use client id "0" as the pool key for every document, whatever
	 * client the document carries.
	 */
	protected boolean multiClientDatastore = false;

	/**
	 * Transient, so it is not restored on deserialization; insert, update and delete call it
	 * whenever listenersOn is true.
	 */
	protected transient DatastoreEventManager datastoreEventManager;
	
	/**
	 * Gates the wasCreated, wasChanged and wasDeleted calls to the event manager; subclasses
	 * switch it through the protected accessors.
	 */
	private boolean listenersOn = true;
	
	protected DocumentPoolConfig documentPoolConfig;
	
	/**
	 * Handle of the trace entry for the operation now running. It stays null when tracing is
	 * inactive or the transaction has no trace, and each operation's finally block resets it to
	 * null.
	 */
	protected DatastoreTrace tracingId;
	
	protected LocalTime localTime;
	
	/**
	 * Obtained per datastore from DataCache.getInstance and used only on the paths where
	 * SqlDatastore2 is active.
	 */
	protected DataCache dataCache;
	
	private TemplateFactory templateFactory;
	
	protected Application application;
	
	/**
	 * Transient and resolved lazily by getDocumentPool, unless the pool-taking constructor injects
	 * it.
	 */
	private transient DocumentPool documentPool;
	
	/**
	 * Cached result of splitting documentActions; setDocumentActions resets it to null so the next
	 * getClasspaths call rebuilds it.
	 */
	private List<String> classpaths;
	
	protected Translator translator;

	
	/**
	 * Passes a null data view service, so this instance has none until setDataViewService supplies
	 * one.
	 */
	public AbstractDatastore( Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig, DatastoreEventManager datastoreEventManager, Translator translator, LocalTime localTime )
	{
		this( application, null, config, documentPoolConfig, datastoreEventManager, translator, localTime );
	}
	
	
	public AbstractDatastore( Application application, DataViewService dataViewService, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig, DatastoreEventManager datastoreEventManager,
			Translator translator, LocalTime localTime )
	{
		name = config.getName();
		this.application = application;
		this.documentPoolConfig = documentPoolConfig;
		this.datastoreEventManager = datastoreEventManager;
		this.translator = translator;
		this.localTime = localTime;
		templateFactory = new TemplateFactory( name );
		// Uses the template factory name from the configuration, falling back to the datastore
		// name when the configuration gives none.
		templateFactory = new TemplateFactory( config.getTemplateFactoryName() != null ? config.getTemplateFactoryName() : name );
		
		// The service argument is ignored unless view services are globally active.
		if ( DataViewServiceImpl.isGloballyActive() )
		{
			this.dataViewService = dataViewService;
		}

		// Has to run after the service is assigned, because setConfig clears the service again
		// when compound documents are unsupported.
		setConfig( config );
		multiClientDatastore = config.getMultiClientDatastore();
	
		dataCache = DataCache.getInstance( this );
		
		// Called for its side effect: it caches the default client and refreshes
		// multiClientSystem; the returned value is discarded.
		getDefaultClient();
	}

	
	/**
	 * Uses the given document pool instead of looking it up.
	 */
	public AbstractDatastore( Application application, DatastoreConfiguration config, DocumentPool documentPool, DatastoreEventManager datastoreEventManager, Translator translator, LocalTime localTime )
	{
		// The cast picks the DocumentPoolConfig overload, since both six-argument constructors
		// would otherwise accept a bare null. The pool is assigned afterwards so getDocumentPool
		// returns it without any lookup.
		this( application, config, (DocumentPoolConfig)null, datastoreEventManager, translator, localTime );
		this.documentPool = documentPool;
	}	
	
	
	/**
	 * Replacing the configuration also resets useCache from it and may drop the data view service;
	 * it does not change multiClientDatastore or the template factory.
	 */
	public void setConfig( DatastoreConfiguration config )
	{
		this.config = config;
		useCache = config.getUseCache();
		if ( ! config.getSupportCompoundDocuments() )
		{
			dataViewService = null;
		}
	}
	
	
	/**
	 * Only the name changes; the template factory built from the old name in the constructor stays
	 * as it is.
	 */
	public void setName( String name )
	{
		this.name = name;
	}
	
	
	public TemplateFactory getTemplateContainer()
	{
		return templateFactory;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	/**
	 * @param query
	 * @return A {@link com.cyteto.v20.document.CollectionDocument CollectionDocument} with all {@link Document}s matching the Query
	 */
	public final CollectionDocument query( Query query )
	{
		// Delegates with soft references off.
		return query( query, false );
	}
	
	private void checkExpressions( Query query )
	{
		// The Value acts as a mutable flag shared down the recursion, so the fatal message is
		// logged at most once per query even when several expressions are rewritten.
		Value log = new Value( true );
		checkExpressions( query.expressions, query.toString(), log );
	}
	
	/**
	 * Replaces string values in "Job" expressions by document links.
	 */
	private void checkExpressions( List<QueryExpression> expressions, String query, Value log )
	{
		// Walks the expression tree depth-first and rewrites each "Job" comparison (EQUAL,
		// NOT_EQUAL or LINKS_TO) whose value is a string into a document link value, recursing
		// into sub-expressions at every level.
		for ( QueryExpression expression : expressions )
		{
			String fieldName = expression.getFieldName();
			Value value = expression.getValue( null );
			if ( fieldName != null && fieldName.equals( "Job" ) && value != null )
			{
				if ( value.getType() == Value.STRING )
				{
					if ( expression.operator == Value.EQUAL || expression.operator == Value.NOT_EQUAL || expression.operator == Value.LINKS_TO )
					{
						if ( log.booleanValue() )
						{
							BSM.fatal( new RuntimeException( query ), "fixing TimeBit query with job reference of type string" );
							log.setValue( false );
						}
						// When the string already converts to a link that link is used; otherwise
						// the string becomes the key of a link to a Job in the Default datastore.
						DocumentLink link = value.documentLinkValue();
						expression.setValue( link != null ? new Value( link ) : new Value( new DocumentLink( "Default", "Job", value )) );
					}
				}
			}
			if ( expression.subExpressions.size() > 0 )
			{
				checkExpressions( expression.subExpressions, query, log );
			}
		}
	
	}
	
	/**
	 * Collects results into a CollectedQueryResult bound to this datastore. It lets the data view
	 * service rewrite the query beforehand and post-process the collection afterwards, and
	 * computes view fields for each returned document in between. TimeBit queries first have their
	 * Job expressions normalised by checkExpressions.
	 */
	public final CollectionDocument query( Query query, boolean softReferences )
	{
		if ( query.getType() != null && query.getType().equals( "TimeBit" ))
		{
			checkExpressions( query );
		}
		
		ThreadInfo.startQuery( query );
		CollectionDocument result = null;
		try
		{
			// The lookup cache is requested only when this instance is an SqlDatastore2 subclass,
			// not merely when SqlDatastore2 is globally active.
			boolean useLookupCache = this instanceof SqlDatastore2;
    		CollectedQueryResult iterator = new CollectedQueryResult( application, query, softReferences, useLookupCache );
    		iterator.getData().setDatastore( this );
    		Query modified = query;
    		if ( dataViewService != null )
    		{
    			// Only the rewritten query runs against the store; ThreadInfo and afterQuery still
    			// receive the caller's original query.
    			modified = dataViewService.beforeQuery( query );
    		}
    		
    		result = query( modified, iterator );
    		
    		// The inner query call has already ended its own ThreadInfo query, so the query is
    		// started again to cover post-processing; the finally block below ends it.
    		ThreadInfo.startQuery( query );
    		for ( int i = 0; i < result.getDocumentCount(); ++i )
    		{
    			Document document = result.getDocument( i );
    			if ( dataViewService != null && dataViewService.hasCalculatedFields( document ) )
    			{
    				// Passing Update means that documents whose view fields were actually computed
    				// are also put into the document pool, unless they are early loaded.
    				calculateViewFields( document, PersistenceAction.Update );
    			}
    		}

    		if ( dataViewService != null )
    		{
    			result = dataViewService.afterQuery( query, result );
    		}
		}
		finally
		{
			ThreadInfo.endQuery();
		}

		return result;
	}
	
	
	/**
	 * <p>Runs the query with the given iterator, with tracing.</p>
	 * @param query
	 * @param iterator
	 * @return the result of queryImpl
	 */
	public final CollectionDocument query( Query query, QueryIterator iterator )
	{		
		// Tracing and ThreadInfo are both closed in the finally block, so they end even when
		// queryImpl throws.
		traceStart( "QUERY " + query.getType(), query.toIdql() );
		ThreadInfo.startQuery( query );
		CollectionDocument result = null;
		try
		{
			result = queryImpl( query, iterator );
		}
		finally
		{
			ThreadInfo.endQuery();
			traceEnd();
		}
		return result;
	}
	
	
	protected void traceStart( String action, String detail )
	{
		// Reset first so that traceEnd does nothing when no trace entry is opened here.
		tracingId = null;
		if ( Tracing.active )
		{
			TransactionTrace tracingTransaction = application.currentTransaction().transactionTrace;
			if ( tracingTransaction != null )
			{
				tracingId = Tracing.startDatastore( tracingTransaction.currentComputation, action, detail, System.currentTimeMillis() );
			}
		}
	}
	
	
	protected void traceEnd()
	{
		if ( tracingId != null )
		{
			Tracing.endDatastore( tracingId, System.currentTimeMillis() );
			// Cleared so that a second traceEnd call does nothing.
			tracingId = null;
		}
	}
	
	
	/**
	 * Subclasses run the query and push each result through the given iterator, which decides what
	 * is collected or counted.
	 */
	protected abstract CollectionDocument queryImpl( Query query, QueryIterator iterator );

	
	public void load( Document document ) throws DataNotFoundException
	{
		load( document, false );
	}
	
	
	public void reload( Document document ) throws DataNotFoundException
	{
		load( document, true );
	}
	

	/**
	 * Fills the given document in place. The steps are: clear its view fields, settle the client
	 * id, try the cache, then load through the data view service or loadImpl, compute view fields
	 * and record the outcome in the cache. A DataNotFoundException is recorded in the cache as
	 * absence before it is rethrown.
	 */
	public void load( Document document, boolean reload ) throws DataNotFoundException
	{
		ThreadInfo.startDbOperation( "LOAD " + document );
		try
		{
			clearViewFields( document );
			
			// True only for SqlDatastore2 instances; this differs from SqlDatastore2.isActive(),
			// which decides which cache is used.
			boolean sql2 =  this instanceof SqlDatastore2;
			String clientId = document.getClientId();
			DocumentTemplate template = document.getTemplate();
			// Example: if the datastore is multi-client but the template is not, the key is "0".
			// If both are multi-client and the document has no client id, the default client's id
			// is used.
			if ( ! multiClientDatastore || ( template != null && ! document.getTemplate().getMultiClient() ) ) 
			{
				clientId = "0";
			}
			if ( clientId == null )
			{
				clientId = getDefaultClient().getClientId();
			}
	
			DocumentLink documentLink = new DocumentLink( document );
			if ( useCache )
			{
    			if ( SqlDatastore2.isActive() )
    			{
    			    // A true result means the cache has filled the document and the store is not
    			    // read.
    			    if ( dataCache.load( document, clientId, documentLink, supportPrimaryKey() ) )
    			    {
    			        return;
    			    }
    			}
    			else
    			{
        			DocumentLink cachedDocumentLink = getDocumentPool().get( clientId, this, documentLink, document );
        			if ( cachedDocumentLink != null )
        			{
        				// A pooled link whose document is null is a cached negative entry, so the
        				// load fails without touching the store.
        				Document fromCache = cachedDocumentLink.checkDocument();
        				if ( fromCache == null  )
        				{
        					throw new DataNotFoundException( documentLink );
        				}
        				else
    					{
    						// Pooled documents skip view field computation unless this emergency
    						// flag is on.
    						if ( EmergencyFlags.reactivateDataViewServiceAfterReadFromCache && dataViewService != null && dataViewService.handles( document ) )
    						{
    							dataViewService.calculateViewFields( document );
    						}
        				}
        				return;
        			}
    			}
			}
			try
			{
    			if ( dataViewService != null && dataViewService.handles( document ) )
    			{
    				dataViewService.load( document );
    			}
    			else
    			{
    				loadImpl( document );
    			}
    			// A null pooling action computes the view fields without putting the document into
    			// the pool; the cache update below does that.
    			calculateViewFields( document, null );
    			
				if ( useCache )
				{
					if ( SqlDatastore2.isActive() )
					{
						dataCache.update( document, sql2, null, supportPrimaryKey() );
						// Records the document's primary key under its non-standard link, so later
						// link-based loads can go straight to the key.
						nonStandardLinkCache.put( clientId, document.createNonStandardLink(), document.getPrimaryKey() );
					}
					else
					{
						getDocumentPool().put( clientId, documentLink, this, PersistenceAction.Update );
					}
				}
			}
			catch ( DataNotFoundException ex )
			{
				// Clearing the link's document turns the pool entry into a negative entry, so
				// repeated loads of a missing document fail from the cache.
				documentLink.setDocument( null );
				if ( useCache )
				{
					if ( SqlDatastore2.isActive() )
					{
						dataCache.delete( clientId, documentLink, supportPrimaryKey() );
					}
					else
					{
						getDocumentPool().put( clientId, documentLink, this, PersistenceAction.Delete );
					}
				}
				throw ex;
			}
		}
		finally
		{
			ThreadInfo.endDbOperation();
		}
	}
	
	
	public abstract void loadImpl( Document document ) throws DataNotFoundException;
		
		
	/**
	 * Loads by link and returns the document together with the link's access control. With
	 * SqlDatastore2 active, non-standard links are first resolved to a primary key through the
	 * static link cache. Either cache may answer before the store is read, and both successful and
	 * failed loads are written back to the cache in use.
	 */
	final public LoadedDocument load( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException
	{
		ThreadInfo.startDbOperation( "LOAD " + documentLink );
		LoadedDocument result = null;
		DocumentLink nonStandardLink = null;

			boolean sql2 = this instanceof SqlDatastore2;
			try
			{
				if ( useCache )
				{
					if ( SqlDatastore2.isActive() )
					{
						// Only non-standard links are translated, and only when the subclass
						// reports primary key support.
						if ( ! documentLink.isStandardLink() && supportPrimaryKey() )
						{
							nonStandardLink = documentLink;
							
							Long bsmid = nonStandardLinkCache.get( clientId, documentLink );
							if ( bsmid != null )
							{
								if ( bsmid == NonStandardLinkCache.NOT_IN_DATABASE )
								{
									// Thrown inside the try, so the DataNotFoundException handler
									// below also clears the cache entry and marks the link absent
									// again.
									throw new DataNotFoundException( documentLink );
								}
								else
								{
									// The non-standard link is replaced by a standard link on the
									// cached key, with the original link's access control carried
									// over.
									documentLink = new DocumentLink( documentLink.getDatastore(), documentLink.getDocumentType(), bsmid.longValue() );
									documentLink.setAccessControl( nonStandardLink.getAccessControl() );
								}
							}
						}
						
        			    // The answer has three states: null means unknown, and only true leads to
        			    // a cache load; false and null both fall through to the store.
        			    Boolean exists = dataCache.exists( clientId, documentLink, supportPrimaryKey() );
        			    if ( exists != null && exists )
        			    {
        			        DocumentTemplate template = Templates.getTemplate( application, getName(), documentLink.getType() );
        			        Document document = null;
        			        if ( template != null )
        			        {
        			            // A throwaway document is built from the template when there is
        			            // one, otherwise a bare document typed from the link, so that the
        			            // cache has a target to fill.
        			            document = template.createQuietly( application, this, clientId );
        			        }
        			        else
        			        {
        			            document = new Document( application );
        			            document.setType( documentLink.getType() );
        			            document.setDatastore( this );
        			        }
        			        // If the cache cannot fill the document, execution continues to the
        			        // store load below.
        			        if ( dataCache.load( document, clientId, documentLink, supportPrimaryKey() ) )
        			        {
        			            return new LoadedDocument( document, documentLink.getAccessControl() );                        
        			        }
        			    }
    				}
					else
					{
        				DocumentLink cachedDocumentLink = getDocumentPool().get( clientId, this, documentLink, null );
        				if ( cachedDocumentLink != null )
        				{
        					if ( cachedDocumentLink.checkDocument() == null )
        					{
        						throw new DataNotFoundException( documentLink );
        					}
        					else
        					{
        						Document cachedDocument = cachedDocumentLink.checkDocument();
        		    			if ( EmergencyFlags.reactivateDataViewServiceAfterReadFromCache && dataViewService != null && dataViewService.handles( documentLink ) )
        		    			{
        		    				dataViewService.calculateViewFields( cachedDocument );
        		    			}
        		    			return new LoadedDocument( cachedDocument, documentLink.getAccessControl() );
        					}
        				}
					}
				}
				if ( dataViewService != null && dataViewService.handles( documentLink ) )
				{
					result = dataViewService.load( documentLink );
				}
				else
				{
       				result = loadImpl( clientId, documentLink );
				}
				
				// The SqlDatastore2 path only refreshes the caches. The pool path computes view
				// fields and marks the document Saved unless the result came from the cache, then
				// pools it under a link built from the loaded document rather than the requested
				// link.
				if ( SqlDatastore2.isActive() )
				{
	    			if ( useCache )
	    			{
	    				dataCache.update( result.getDocument(), sql2, null, supportPrimaryKey() );
						if ( nonStandardLink != null )
						{
							nonStandardLinkCache.put( clientId, nonStandardLink, result.getDocument().getPrimaryKey() );
						}	    				
	    			}
				}
				else
				{
	    			if ( ! result.fromCache() )
	    			{
	    				calculateViewFields( result.getDocument(), PersistenceAction.Update );
	    				result.getDocument().setChangeState( ChangeState.Saved ); 
	    			}
	    			
					if ( useCache )
					{
						getDocumentPool().put( clientId, new DocumentLink( result.getDocument() ), this, PersistenceAction.Update );
					}
				}
			}
			catch ( AccessException ex )
			{
				// An access error can still carry the loaded document; it is cached, and its key
				// recorded, before the exception is rethrown.
				if ( useCache && SqlDatastore2.isActive() )
				{
					Document document = ex.getDocument();
					if ( document != null )
					{
						dataCache.update( document, sql2, null, supportPrimaryKey() );
					}
					if ( nonStandardLink != null && document != null )
					{
						// The key is taken from the loaded document carried by the exception, when
						// there is one.
						nonStandardLinkCache.put( clientId, nonStandardLink, document.getPrimaryKey() );
					}
				}
				throw ex;
			}
			catch ( DataNotFoundException ex )
			{
				// This link may be the standard link rewritten from a non-standard one earlier in
				// this method.
				documentLink.setDocument( null );
				if ( useCache )
				{
					if ( SqlDatastore2.isActive() )
					{
						dataCache.delete( clientId, documentLink, supportPrimaryKey() );
						if ( nonStandardLink != null )
						{
							// Later loads of the same non-standard link then fail at the
							// NOT_IN_DATABASE check without reading the store.
							nonStandardLinkCache.markNotInDatabase( clientId, nonStandardLink );
						}
					}
					else
					{
						getDocumentPool().put( clientId, documentLink, this, PersistenceAction.Delete );
					}
				}
				throw ex;
			}
			finally
			{
				ThreadInfo.endDbOperation();
			}

		return result;
	}
	
	
	public abstract LoadedDocument loadImpl( String clientId, DocumentLink documentLink  ) throws DataNotFoundException, AccessException;	
	
	
	/**
	 * Stamps the audit fields, then inserts through the data view service or insertImpl. After
	 * that it refreshes the cache, runs the history hook, marks the document unchanged and
	 * notifies listeners and the GUI. Tracing is opened inline here and closed in the finally
	 * block.
	 */
	final public boolean insert( Document document ) throws DuplicateKeyException, DatastoreException
	{
		boolean saved = false;
		ThreadInfo.startDbOperation( "INSERT " + document );

		tracingId = null;
		if ( Tracing.active )
		{
			TransactionTrace tracingTransaction = application.currentTransaction().transactionTrace;
			if ( tracingTransaction != null )
			{
				String action = "INSERT " + document.getType();
				tracingId = Tracing.startDatastore( tracingTransaction.currentComputation, action, new DocumentLink( document ).toString() , System.currentTimeMillis() );
			}
		}
	
		try
		{
    			
        	ChangeState state = document.getChangeState();
        	// Audit fields are stamped only for documents not yet Saved, all from the same clock
        	// reading.
        	if ( state != ChangeState.Saved )
        	{
        		DateTime now = localTime.now();
        		
        		// The template property holds the name of the field to stamp. Example: a "Created"
        		// property holding "CreatedOn" writes the current time into field CreatedOn.
        		Value lastUpdate = document.getProperty( "LastModified" );
        		if ( J.notNull( lastUpdate ) )
        		{
        			String field = lastUpdate.stringValue();
        			document.setValue( field, now );
        			// Restores the change state read before stamping, so writing the stamps does
        			// not leave it altered.
        			document.setChangeState( state );
        		}

                Value timestamp = document.getProperty( "Timestamp" );
                if ( J.notNull( timestamp ) )
                {
                    String field = timestamp.stringValue();
                    document.setValue( field, now.getTimeMillis() );
                    document.setChangeState( state );
                }

                Value created = document.getProperty( "Created" );
                if ( J.notNull( created ) )
        		{
        			String field = created.stringValue();
        			document.setValue( field, now );
        			document.setChangeState( state );
        		}
        		
        		Value lastUpdateBy = document.getProperty( "LastModifiedBy" );
        		if ( J.notNull( lastUpdateBy ) )
        		{
        			String field = lastUpdateBy.stringValue();
        			document.setValue( field, getApplicationUser( application ) );
        			document.setChangeState( state );
        		}
        		
        		Value createdBy = document.getProperty( "CreatedBy" );
        		if ( J.notNull( createdBy ) )
        		{
        			String field = createdBy.stringValue();
        			document.setValue( field, getApplicationUser( application ) );
        			document.setChangeState( state );
        		}
        	}
			
			if ( dataViewService != null && dataViewService.handles( document ) )
			{
				dataViewService.insert( document );
				// Inserts through the view service always count as saved.
				saved = true;
			}
			else
			{
				saved = insertImpl( document );
			}
			
			if ( useCache )
			{
				if ( SqlDatastore2.isActive() )
				{
				    dataCache.update( document, this instanceof SqlDatastore2, null, supportPrimaryKey() );
				}
				else
				{
			        // The pool receives a separate new Document filled by cloneFrom, with view
			        // fields computed on that copy, rather than the caller's document.
			        Document cachedCopy = new Document( application );
			        cachedCopy.cloneFrom( document, true, false, true );
					if ( dataViewService != null && dataViewService.hasCalculatedFields( cachedCopy ) )
					{
						calculateViewFields( cachedCopy, null );
					}
			    	getDocumentPool().put( document.getClientId(), new DocumentLink( cachedCopy ), this, PersistenceAction.Insert );
				}
			}
			// History is written before setUnchanged clears the document's change marks.
			afterInsert( document );
			document.setUnchanged();
			if ( listenersOn )
			{
				datastoreEventManager.wasCreated( document );
			}
			if ( application != null )
			{
    			if ( application.hasGui() )
    			{
    				if ( application.gui5() )
    				{
    					((Gui5Application)application).getCommitBuffer().wasCreated( document );
    				}
    				else
    				{
        				if ( application.getViewManager() != null )
        				{
        					application.getViewManager().wasCreated( document );
        				}
    				}
    			}
			}
		}
		finally
		{
			if ( tracingId != null )
			{
				Tracing.endDatastore( tracingId, System.currentTimeMillis() );
				tracingId = null;
			}
			ThreadInfo.endDbOperation();
		}
		return saved;
	}
	
	
	/**
	 * Writes a changed document. In order it computes view fields, opens a history entry, stamps
	 * the audit fields and writes through the view service or updateImpl. It then syncs the cache,
	 * confirms the history entry, marks the document Saved and notifies listeners. A
	 * DatastoreException from the write rolls the history entry back and is rethrown.
	 */
	public final boolean update( Document document, UpdateHints updateHints ) throws DataNotFoundException, DatastoreException
	{
		boolean saved = false;
		
		ThreadInfo.startDbOperation( "UPDATE " + document );

		tracingId = null;
		if ( Tracing.active )
		{
			TransactionTrace tracingTransaction = application.currentTransaction().transactionTrace;
			if ( tracingTransaction != null )
			{
				String action = "UPDATE " + document.getType();
				tracingId = Tracing.startDatastore( tracingTransaction.currentComputation, action, new DocumentLink( document ).toString() , System.currentTimeMillis() );
			}
		}
	
		try
		{
		
    			
            calculateViewFields( document, null );
    		// Taken before the audit stamps are written; the handle is -1 when history is off.
    		long historyHandle = historyBeforeUpdate( document );
    		
    		ChangeState state = document.getChangeState();
    		if ( state != ChangeState.Saved )
    		{
    			Value lastUpdate = document.getProperty( "LastModified" );
    			if ( J.notNull( lastUpdate ) )
    			{
    				String field = lastUpdate.stringValue();
    				document.setValue( field, localTime.now() );
    				document.setChangeState( state );
    			}
            
                Value timestamp = document.getProperty( "Timestamp" );
                if ( J.notNull( timestamp ) )
                {
                    String field = timestamp.stringValue();
                    document.setValue( field, localTime.now().getTimeMillis() );
                    document.setChangeState( state );
                }

                Value lastUpdateBy = document.getProperty( "LastModifiedBy");
    			if ( J.notNull( lastUpdateBy ) )
    			{
    				String field = lastUpdateBy.stringValue();
    				document.setValue( field, getApplicationUser( application ) );
    				document.setChangeState( state );
    			}
    		}
    			
    		Set<String> changedFields = null;
    		// Only CHANGED_ONLY passes a field set to the write; every other hint passes null.
    		if ( updateHints == UpdateHints.CHANGED_ONLY )
    		{
    			changedFields = document.getChangedFields();
    		}
    		
    		try
        	{
    			if ( dataViewService != null && dataViewService.handles( document ) )
    			{
    				dataViewService.update( document, changedFields );
    				saved = true;
    			}
    			else
    			{
    				saved = updateImpl( document, changedFields );
    			}
    			if ( useCache )
    			{
    				if ( SqlDatastore2.isActive() )
    				{
    					dataCache.update( document, this instanceof SqlDatastore2, changedFields, supportPrimaryKey() );
    				}
    				else
    				{
    					String clientId = document.getClientId();
    					DocumentTemplate template = document.getTemplate();
    					// Same client id rule as in load, so the pool entry found here is the one
    					// load created.
    					if ( ! multiClientDatastore || ( template != null && ! template.getMultiClient() ) ) 
    					{
    						clientId = "0";
    					}
    					if ( clientId == null )
    					{
    						clientId = getDefaultClient().getClientId();
    					}
    					DocumentLink documentLink = new DocumentLink( document );
    					DocumentLink cachedDocumentLink = getDocumentPool().get( clientId, this, documentLink, null );
    					Document cachedCopy = null;
    					// If a live pooled copy exists it is merged with the document in both
    					// directions; otherwise a fresh copy of the document replaces the entry.
    					if ( cachedDocumentLink != null && cachedDocumentLink.checkDocument() != null )
        				{
        					cachedCopy = cachedDocumentLink.checkDocument();
        					updateCacheAndOriginal( document, cachedCopy, updateHints );
        				}
        				else
        				{
        					cachedCopy = new Document( application );
        					cachedCopy.cloneFrom( document, true, false, true );
        				}
    					getDocumentPool().put( cachedCopy.getClientId(), new DocumentLink( cachedCopy ), this, PersistenceAction.Update );
    				}
    			}
    			historyConfirmUpdate( historyHandle );
    			document.setUnchanged();
    			document.setChangeState( ChangeState.Saved );
    			if ( listenersOn )
    			{
    				datastoreEventManager.wasChanged( document );
    			}
    			if ( application != null )
    			{
        			if ( application.hasGui() )
        			{
        				if ( application.gui5() )
        				{
        					((Gui5Application)application).getCommitBuffer().wasChanged( document );
        				}
        				else
        				{
            				if ( application.getViewManager() != null )
            				{
            					application.getViewManager().wasChanged( document );
            				}
        				}
        			}
    			}
        	}
        	catch ( DatastoreException ex )
        	{
        		historyRollbackUpdate( historyHandle );
        		throw ex;
        	}
		}
		finally
		{
			if ( tracingId != null )
			{
				Tracing.endDatastore( tracingId, System.currentTimeMillis() );
				tracingId = null;
			}
			ThreadInfo.endDbOperation();
		}
		return saved;
	}
	
	
	/**
	 * Synchronizes the updated document and its cached copy according to the update hints.
	 */
	private void updateCacheAndOriginal( Document document, Document cachedCopy, UpdateHints updateHints )
	{
		if ( document.getUseAccessRights() )
		{
			if ( updateHints == UpdateHints.ALL || updateHints == UpdateHints.RIGHTS_ONLY || ( updateHints == UpdateHints.CHANGED_ONLY && document.rightsHaveChanged() ) )
			{
				cachedCopy.setAccessRights( document.getAccessRights() );
			}
			else
			{
				document.setAccessRights( cachedCopy.getAccessRights() );
			}
		}
		
		for ( int i = 0; i < document.size(); ++i )
		{
			if ( ! document.isKey( i ) )
			{
				String name = document.getName( i );
				Value value = document.getValue( i );
				if ( updateHints == UpdateHints.ALL || ( updateHints == UpdateHints.CHANGED_ONLY && value.hasChanged() ) || ! cachedCopy.has( name ) )
				{
					boolean notify = cachedCopy.isNotifyOn();
					// Notifications on the cached copy are paused while it is written and restored
					// in the finally block, even if the write throws.
					cachedCopy.setNotifyOn( false );
					try
					{
						if ( ! cachedCopy.hasValue( name ) )
						{
							cachedCopy.addValue( name, value );
						}
						else
						{
							cachedCopy.setValue( name, value );
						}
					}
					finally
					{
						cachedCopy.setNotifyOn( notify );
					}
				}
				else
				{
					if ( document.isPersistent( i ))
					{
						document.setValue( i, cachedCopy.getValue( document.getName( i )) );  // Transfer any update that happened while this was copied
					}
				}
			}
		}
	}
		
	
	/**
	 * Deletes through the view service or deleteImpl. It marks the document New, records its
	 * absence in the cache in use, runs the archive and history hooks and notifies listeners and
	 * the GUI.
	 */
	public final void delete( Document document, String archiveName ) throws DataNotFoundException, DatastoreException
	{
		ThreadInfo.startDbOperation( "DELETE " + document );
		
		tracingId = null;
		if ( Tracing.active )
		{
			TransactionTrace tracingTransaction = application.currentTransaction().transactionTrace;
			if ( tracingTransaction != null )
			{
				String action = "DELETE " + document.getType();
				tracingId = Tracing.startDatastore( tracingTransaction.currentComputation, action, new DocumentLink( document ).toString(), System.currentTimeMillis() );
			}
		}

		DocumentLink nonStandardLink = null;
		if ( SqlDatastore2.isActive() )
		{
			// The non-standard link is captured before the delete and is only used to mark that
			// link absent in the static cache afterwards.
			nonStandardLink = document.createNonStandardLink();
		}
		try
		{
			if ( application != null )
			{
				// Tells the current transaction which document is being deleted before the store
				// is touched.
				application.currentTransaction().setDeleting( document );
			}
			
			if ( dataViewService != null && dataViewService.handles( document ) )
			{
				dataViewService.delete( document );
			}
			else
			{
				deleteImpl( document, archiveName );
			}
			
			if ( DataViewServiceImpl.isGloballyActive() && document.getType().equals( "Job" ) )
			{
				// When view services are globally active, deleting a Job also evicts its Process,
				// found through ProcessId in the Default datastore, from the pool, whether or not
				// useCache is set.
				DocumentLink processLink = new DocumentLink( "Default", "Process", document.get( "ProcessId" ) );
				getDocumentPool().uncache( document.getClientId(), processLink );
			}
			
			document.setChangeState( ChangeState.New );

			DocumentLink documentLink = new DocumentLink( document );
			// A link with no document is a negative entry, so later loads of this document fail
			// from the cache.
			documentLink.setDocument( null );
			String clientId = document.getClientId();
			if ( useCache )
			{
    			if ( SqlDatastore2.isActive() )
    			{
    			    dataCache.delete( clientId, documentLink, supportPrimaryKey() );
    			    if ( nonStandardLink != null )
    			    {
    			    	nonStandardLinkCache.markNotInDatabase( clientId, nonStandardLink );
    			    }
    			}
    			else
    			{
    				getDocumentPool().put( clientId, documentLink, this, PersistenceAction.Delete );
    			}
			}
			// Archiving and history run after the cache has recorded the deletion.
			afterDelete( document, archiveName );
			document.setChangeState( ChangeState.New );
			document.setUnchanged();
			if ( listenersOn )
			{
				datastoreEventManager.wasDeleted( document );
			}
			if ( application != null )
			{
    			if ( application.hasGui() )
    			{
    				if ( application.gui5() )
    				{
    					((Gui5Application)application).getCommitBuffer().wasDeleted( document );
    				}
    				else
    				{
        				if ( application.getViewManager() != null )
        				{
        					application.getViewManager().wasDeleted( document );
        				}
    				}
    			}
			}
		}
		finally
		{
			if ( tracingId != null )
			{
				Tracing.endDatastore( tracingId, System.currentTimeMillis() );
				tracingId = null;
			}
			ThreadInfo.endDbOperation();
		}
	}
	
	
	public final void remove( Document document ) throws DatastoreException, DataNotFoundException
	{
		// Equivalent to delete with no archive name.
		delete( document, null );
	}
	
	
	public final void remove( Document document, String archiveName ) throws DatastoreException, DataNotFoundException
	{
		delete( document, archiveName );
	}

	
	/**
	 * Returns whether the document was saved; insert passes this result on.
	 */
	public abstract boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException;
	
	
	/**
	 * changedFields is null unless the caller asked for CHANGED_ONLY.
	 */
	public abstract boolean updateImpl( Document document, Set<String> changedFields ) throws DataNotFoundException, ConstraintViolationException, DatastoreException;
	
	
	public abstract void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException;
	
	
	/**
	 * Makes the target datastore mirror this one. It first deletes every document the target
	 * returns for a fresh Query, using archive name "Shredder", then inserts a copy of each
	 * document this datastore returns. A failure part way leaves the target partly copied.
	 */
	public void createFullcopy( Datastore copyDatastore ) throws DatastoreException
	{
		Query queryAll = new Query();
		
		CollectionDocument all = copyDatastore.query( queryAll );
		
		for ( int i = 0; i < all.getDocumentCount(); ++i )
		{
			Document copyEntry = all.getDocument( i );
			copyDatastore.delete( copyEntry, "Shredder" ); 
		}
		
		all = query( queryAll );
		
		for ( int i = 0; i < all.getDocumentCount(); ++i )
		{
			Document document = new Document( all.getDocument( i ) );
			document.setDatastore( copyDatastore );
			copyDatastore.insert( document );
		}
	}
	
	
	public void setDocumentActions( String documentActions )
	{
		this.documentActions = documentActions;
		// Setting the actions also reactivates them and discards the cached class path list.
		actionsActivated = true;
		classpaths = null;
	}
	
	public String getDocumentActions()
	{
		return actionsActivated ? documentActions : null;
	}
	
	
	public void activateActions( boolean actionsActivated )
	{
		this.actionsActivated = actionsActivated;
	}
	
	
	public StopEvents stopEvents()
	{
		// Remembers whether actions were active and turns them off. Pair each call with
		// restartEvents on the returned object.
		StopEvents events = new StopEvents( this, actionsActivated );
		this.actionsActivated = false;
		return events;
	}
	
	
	/**
	 * Reactivates actions only if they were active when the matching stopEvents ran. Example:
	 * after nested stops, the inner restart leaves them off and the outer restart turns them back
	 * on.
	 */
	public boolean restartEvents( StopEvents stopEvents )
	{
		if ( stopEvents.wereActivatedBefore() )
		{
			actionsActivated = true;
		}
		return actionsActivated;
	}
	
	
	public boolean actionsActivated()
	{
		return actionsActivated;
	}
	
	
	public String toString()
	{
		return "Datastore " + name;
	}

	
	private void afterInsert( Document document ) throws DatastoreException
	{
		// Does nothing when history is off or no history manager exists.
		if ( ! historyOn ) return;
		
		HistoryManager historyManager = HistoryManager.getInstance();
		if ( historyManager == null ) return;
		
		historyManager.afterInsert( document );
	}
	
	
	private long historyBeforeUpdate( Document lastVersion ) throws DatastoreException
	{
		// Returns -1 when skipped; confirm and rollback are skipped under the same conditions, so
		// the handle is only used while history stays on.
		if ( ! historyOn ) return -1;
		
		HistoryManager historyManager = HistoryManager.getInstance();
		if ( historyManager == null ) return -1;
		
		return historyManager.beforeUpdate( lastVersion );
	}

	
	private void historyConfirmUpdate( long historyHandle ) throws DatastoreException
	{
		if ( ! historyOn ) return;
		
		HistoryManager historyManager = HistoryManager.getInstance();
		if ( historyManager == null ) return;
		
		historyManager.confirmUpdate( historyHandle );
	}

	
	private void historyRollbackUpdate( long historyHandle ) throws DatastoreException
	{
		if ( ! historyOn ) return;
		
		HistoryManager historyManager = HistoryManager.getInstance();
		if ( historyManager == null ) return;
		
		historyManager.rollbackUpdate( historyHandle );
	}

	
	private void afterDelete( Document document, String archiveName ) throws DatastoreException
	{
		// Archiving runs before history, and each one runs only when its own flag is set.
		if ( archiveOn )
		{
			ArchiveManagerContainer archives = application.getComponentOfType( ArchiveManagerContainer.class );
			if ( archives != null )
			{
				archives.store( archiveName, document );
			}
		}
		
		if ( historyOn )
		{
			HistoryManager historyManager = HistoryManager.getInstance();
			if ( historyManager != null )
			{
				historyManager.afterDelete( document, archiveName );
			}
		}
	}

	
	public void setHistoryOn( boolean historyOn )
	{
		this.historyOn = historyOn;
	}
	
	
	public boolean getHistoryOn()
	{
		return historyOn;
	}


	public boolean getArchiveOn()
	{
		return archiveOn;
	}


	public void setArchiveOn( boolean archiveOn )
	{
		this.archiveOn = archiveOn;
	}

	
	public void setUseCache( boolean useCache )
	{
		this.useCache = useCache;
	}	
	
	
	public boolean getUseCache()
	{
		return useCache;
	}

	
	/**
	 * Puts the document into the pool only when the service reports that it computed fields, a
	 * pooling action is given and the document is not early loaded.
	 */
	public void calculateViewFields( Document document, PersistenceAction poolingAction )
	{
		if ( dataViewService != null )
		{
			if ( dataViewService.calculateViewFields( document ) )
			{
				if ( poolingAction != null )
				{
					if ( document.getLoadStatus() != Document.EARLY_LOADED )
					{
						getDocumentPool().put( document.getClientId(), new DocumentLink( document ), this, poolingAction );
					}
				}
			}
		}
	}

	
	/**
	 * Resets view fields before a load, so values computed earlier do not survive it.
	 */
	public void clearViewFields( Document document )
	{
		if ( dataViewService != null )
		{
			dataViewService.clearViewFields( document );
		}
	}
	
	
	public DataViewService getDataViewService()
	{
		return dataViewService;
	}
	
	
	public void setDataViewService( DataViewService dataViewService )
	{
		// Ignored unless view services are globally active, so the service stays null otherwise.
		if ( DataViewServiceImpl.isGloballyActive() )
		{
			this.dataViewService = dataViewService;
		}
	}
	
	
	public Application getApplication()
	{
		return application;
	}

	
	public void setApplication( Application application )
	{
		this.application = application;
	}
	
	
	/**
	 * Compares by name only. This overloads rather than overrides Object.equals, so collections
	 * comparing datastores do not use it.
	 */
	public boolean equals( Datastore datastore )
	{
		return name.equals( datastore.getName() );
	}


	public DatastoreConfiguration getConfig()
	{
		return config;
	}
	
	
	/**
	 * Locks the server-wide set of checked datastore names, so each name is checked once unless
	 * force is set, and only when the configuration supports structure checks. A failed link
	 * definition check is logged, and stops the process with exit status 1 when SqlDatastore2 is
	 * active or the migration flag is set.
	 */
	public void checkStructure( boolean force, boolean addNewFields )
	{
		Set<String> checkedDatastores = Server.getCheckedDatastores();
		synchronized ( checkedDatastores )
		{
			if ( config.getSupportCheckStructure() && ( force || ! checkedDatastores.contains( getName() )))
			{
				checkStructureImpl( addNewFields );
				// The name is recorded before the link check, so a failure that does not stop the
				// server is not checked again without force.
				checkedDatastores.add( getName() );
				
				Log log = new Log4JLog( localTime, new BsmLogger(), translator );
				if ( ! LinkDefinitionCheck.check( getName(), log ))
				{
					BsmLogger.logger.fatal( "############################ Templates for Datastore " + getName() + " need fixing. See messages above." );
					if ( SqlDatastore2.isActive() || Migration.migrateFlag() )
					{
						BsmLogger.logger.fatal( "Stopping server." );
						System.exit( 1 );
					}
				}
			}
		}
	}
	

	public void checkStructure( boolean addNewFields )
	{
		checkStructure( false, addNewFields );
	}
	

    protected abstract void checkStructureImpl( boolean addNewFields );

    
	/**
	 * Discards the cached client when the application's client access has changed, then
	 * re-resolves it from the application. The result is null while there is no application and
	 * nothing is cached.
	 */
	public ClientAccess getDefaultClient()
	{
		if ( application != null && defaultClient != null && ! defaultClient.equalClientAccess( application.getClientAccess() ) )
		{
			defaultClient = null;
		}
		if ( defaultClient == null && application != null )
		{
			defaultClient = application.getClientAccess();
			if ( Server.getServer() != null )
			{
				multiClientSystem = ClientManager.getInstance().getMultiClientEnabled();
			}
		}
		return defaultClient;
	}
	

	public boolean getMultiClientSystem()
	{
		// Resolving the client first makes sure the flag has been refreshed from ClientManager at
		// least once.
		if ( defaultClient == null ) 
		{
			getDefaultClient();
		}
		return multiClientSystem;
	}


	public void setMultiClientSystem( boolean multiClientSystem )
	{
		this.multiClientSystem = multiClientSystem;

	}
	

	public boolean getMultiClientDatastore()
	{
		return multiClientDatastore;
	}
	
	
	/**
	 * Resolved once: from the application when there is one, otherwise from the server.
	 */
	public DocumentPool getDocumentPool()
	{
		if ( documentPool == null )
		{
			if ( application == null )
			{
				documentPool = Server.getServer().getDocumentPool();
			}
			else
			{
				documentPool = application.getDocumentPool();
			}
		}
		return documentPool;
	}
	
	
	/**
	 * Splits documentActions on spaces and commas and skips empty parts; example: "a.B, c.D" gives
	 * ["a.B", "c.D"]. A null value gives an empty list, and the result stays cached until
	 * setDocumentActions. The actionsActivated flag is not consulted here.
	 */
	public List<String> getClasspaths()
	{
		if ( classpaths == null )
		{
			classpaths = new ArrayList<>();
			if ( documentActions != null )
			{
        		StringTokenizer tokenizer = new StringTokenizer( documentActions, " ," );
        		while ( tokenizer.hasMoreTokens() )
        		{
        			String part = tokenizer.nextToken();
        			if ( ! StringUtils.isEmpty( part ))
        			{
        				classpaths.add( part );
        			}
        		}	
			}
		}
		return classpaths;
	}
	
	
	protected boolean getListenersOn()
	{
		return listenersOn;
	}
	
	
	protected void setListenersOn( boolean listenersOn )
	{
		this.listenersOn = listenersOn;
	}
	
	
	public boolean hasResult( Query query )
	{
		// Runs the query through a counting iterator instead of collecting documents, and reports
		// whether anything was counted.
		CountResultsIterator counter = new CountResultsIterator( 1 );
		query( query, counter );
		return counter.getCount() > 0;
	}
	
	
	public int countResults( Query query )
	{
		CountResultsIterator counter = new CountResultsIterator();
		query( query, counter );
		return counter.getCount();
	}
		
	
	public void find( SingleQuery query, FindFields fields, FindIterator iterator )
	{
		query( query, new FindIteratorAdapter( iterator ));
	}


	protected Translator getTranslator()
	{
		return translator;
	}
	

	public DocumentPoolConfig getDocumentPoolConfig()
	{
		return documentPoolConfig;
	}
	
	
	/**
	 * Answers from the cache when it can. DataCache answers unless it reports unknown, and a pool
	 * entry answers false for a negative entry and true otherwise. Otherwise it asks existsImpl.
	 * On the pool path only a negative answer from existsImpl is pooled here.
	 */
	public boolean exists( String clientId, DocumentLink documentLink )
	{
		if ( useCache )
		{
			if ( SqlDatastore2.isActive() )
			{
			    Boolean exists = dataCache.exists( clientId, documentLink, supportPrimaryKey() );
			    if ( exists != null )
			    {
			    	return exists;
			    }
			}
			else
			{
        		DocumentPool pool = getDocumentPool();
    			DocumentLink cachedDocumentLink = pool.get( clientId, this, documentLink, null );
    			if ( cachedDocumentLink != null )
    			{
    				if ( cachedDocumentLink.checkDocument() == null  )
    				{
    					return false;
    				}
    				else
    				{
    					return true;
    				}
    			}
			}
		}
		boolean exists = existsImpl( clientId, documentLink );
		if ( useCache && ! SqlDatastore2.isActive() )
		{
			if ( ! exists )
			{
				DocumentLink copyForCache = new DocumentLink( documentLink );
				copyForCache.setDocument( null );
				DocumentPool pool = getDocumentPool();
				pool.put( clientId, copyForCache, this, PersistenceAction.Delete );
			}
		}
		return exists;
	}
	
	
	/**
	 * Defaults to a full load; an AccessException counts as existing, because the document was
	 * found but may not be read.
	 */
	protected boolean existsImpl( String clientId, DocumentLink documentLink )
	{
		try
		{
			load( clientId, documentLink );
			return true;
		}
		catch ( DataNotFoundException ex )
		{
			return false;
		}
		catch ( AccessException e ) 
		{
			return true;
		}
	}
	
	
	/**
	 * Without an application, the default language, global captions and the JVM default locale are
	 * used.
	 */
	protected static Translator createTranslator( Application application )
	{
		if ( application == null )
		{
			return new SimpleTranslator( Language.DEFAULT_LANGUAGE, Captions.getInstance(), Locale.getDefault() );
		}
		return new SimpleTranslator( application.getLanguage(), application.getCaptions(), application.getLocale() );
	}
	
	
	protected static DocumentLink getApplicationUser( Application application )
	{
		return application == null ? null : application.getApplicationUser();
	}

	
	/**
	 * Without an application, a SimpleLocalTime is used.
	 */
	protected static LocalTime createLocalTime( Application application )
	{
		return application == null ? new SimpleLocalTime() : application.getLocalTime(); 
	}


	/**
	 * Copies every document of the template's type from the named datastore into this one. It
	 * queries without access control and with the SQL_LoadAll property, and keeps actions off
	 * during the copy. Each document that fails with an ApplicationException is logged and
	 * skipped. A null or unknown datastore name does nothing.
	 */
	public void autoFill( DocumentTemplate template, String autoFillDatastore ) throws DatastoreException
	{
		Datastore datastore = null;
		if ( autoFillDatastore != null )
		{
			datastore = application.getDatastore( autoFillDatastore );
		}
		if ( datastore != null )
		{
			boolean saveActionsActivated = this.actionsActivated();
			this.activateActions( false );
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( template.getType() );
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ));

			CollectionDocument documents = datastore.query( query );
			for ( int i = 0; i < documents.getDocumentCount(); ++i )
			{
				Document document = documents.getDocument( i );
				try
				{
					application.log( "copy = " + (i+1) + "/" + documents.getDocumentCount() + " : " + document );
					application.copyToDatastore( document, this );
					application.log( "OK" );
				}
				catch ( ApplicationException ex )
				{
					application.log( ex );
				}
			}
			this.activateActions( saveActionsActivated );
		}
	}
	
	
	/**
	 * Subclasses override this; while it is false, non-standard links are never translated through
	 * the static link cache.
	 */
	public boolean supportPrimaryKey()
	{
		return false;
	}

	
	public boolean getUnicode()
	{
		return config.getUnicode();
	}

}
