package com.cyteto.v20.history;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Find;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DocumentIncludeExclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HistoryManager implements History, HistoryManagerGuiFacade {

	private static HistoryManager instance;

	//maps ids to beforeUpdate changes
	private Map<String, List<HistoryEntry>> queue = new HashMap<String, List<HistoryEntry>>();

	private DocumentIncludeExclude acceptRules;

	// important for initialization
	private EncodingManager encodingManager;

	private AtomicLong ids = new AtomicLong();

	private HistoryConfig config;

	public HistoryManager() {

		encodingManager = EncodingManager.getInstance();

		this.config = HistoryConfig.getInstance();

		Document configDocument;

		try {
			configDocument = ConfigDatastore.readConfigDocument( "Module", "History" );
		} catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}

		acceptRules
			= new DocumentIncludeExclude( configDocument.collectionValue( "HistoryFor" ),
				configDocument.collectionValue( "HistoryNotFor" ) );

		Server server = Server.getServer();

		//never log history for the History datastore
		server.getDocumentPool().exclude( HistoryTemplates.DATASTORE_NAME, "*" );
		acceptRules.exclude( HistoryTemplates.DATASTORE_NAME, "*" );

		// never log history for the Attic
		server.getDocumentPool().exclude( "Attic", "*" );
		acceptRules.exclude( "Attic", "*" );

	}

	/**
	 * Must be called by Application before a document is updated in the datastore. The actual updates are stored in a queue and must be confirmed or rolled back
	 * by confirmUpdate() or rollbackUpdate() using the handle which the method call here returns.
	 */
	public long beforeUpdate( Document document ) throws DataNotFoundException {

		// Returning -1 means nothing to confirm or roll back. Both confirmUpdate and
		// rollbackUpdate ignore -1.
		if ( ! acceptRules.accept( document ) )
			return -1;

		Application documentApplication = document.getApplication();

		//read and cache old version
		DocumentLink link = new DocumentLink( document );
		// The link is cut loose from the live document and has access control turned off, so the
		// stored old version is read, not the edited one.
		link.setDocument( null );
		link.setAccessControl( false );

		Document lastDocument = null;

		// If the old version cannot be read for access reasons, lastDocument stays null and
		// entries are built without a previous value.
		try {
			lastDocument = documentApplication.getDocument( document.getClientId(), link, false );
		} catch ( AccessException ex ) {
			// ignore
		}

		List<HistoryEntry> later = null;

		for ( int i = 0; i < document.size(); i++ ) {

			Value value = document.getValue( i );

			if ( document.isKey( i ) )
				continue;
			if ( !value.hasChanged() )
				continue;

			Value saveInHistory = document.getProperty( i, "History" );

			// A field is recorded unless its "History" property is explicitly false. A missing
			// property counts as true.
			if ( saveInHistory == null || saveInHistory.booleanValue() ) {

				if ( later == null )
					later = new ArrayList<HistoryEntry>();

				Transaction transaction = documentApplication.currentTransaction();

				HistoryEntry entry = new HistoryEntry( documentApplication, CHANGED, document, lastDocument, i, transaction, this, encodingManager );

				later.add( entry );
			}

		}

		if ( later != null ) {
			// Handles start at 1 and only grow, so they never clash with -1, which means nothing
			// was queued.
			long handle = ids.incrementAndGet();
			synchronized ( queue ) {
				queue.put( handle + "", later );
			}

			return handle;

		} else {
			return -1;
		}

	}

	/**
	 * must be called if document was updated successfully
	 */
	public void confirmUpdate( long handle ) throws DatastoreException {

		if ( handle == -1 )
			return;

		List<HistoryEntry> butNow = null;
		int i;

		synchronized ( queue ) {

			butNow = queue.remove( handle + "" );

			i = 0;
		}

		// A handle that is unknown or already removed gives null, and the loop does nothing.
		for ( ; butNow != null && i < butNow.size(); i++ ) {

			HistoryEntry entry = butNow.get( i );

			// If saving one entry fails, it is logged and the remaining entries of the same update
			// are still saved.
			try {

				//synchronized, otherwise the id may not be increasing, because of another thread may
				// overtake
				synchronized ( this ) {
					entry.getDocument().save( true );
				}

			} catch ( ApplicationException ex ) {

				BsmLogger.logger.fatal( "Errror while confirming an update in the history log", ex );

			}

		}

	}

	/**
	 * must be called if document could not be updated in datastore
	 */
	public void rollbackUpdate( long handle ) {

		if ( handle == -1 )
			return;

		// A rolled-back handle has its queued entries dropped unsaved. A later confirmUpdate on
		// the same handle then does nothing.
		synchronized ( queue ) {
			queue.remove( handle + "" );
		}

	}

	public void afterInsert( Document document ) throws DatastoreException {

		if ( !acceptRules.accept( document ) )
			return;
		Application documentApplication = document.getApplication();

		Transaction transaction = documentApplication.currentTransaction();

		HistoryEntry entry = new HistoryEntry( documentApplication, CREATED, document, null, 0, transaction, this, encodingManager );

		try {

			//synchronized needed so that actions inside the same transaction come in the correct order
			synchronized ( this ) {
				entry.getDocument().save( true );
			}

		} catch ( ApplicationException ex ) {
			BsmLogger.logger.fatal( "Errror while confirming an insert in the history log", ex );
		}

	}

	public void afterDelete( Document document, String archiveName ) throws DatastoreException {

		if ( !acceptRules.accept( document ) )
			return;

		DocumentLink documentLink = new DocumentLink( document );

		//if there is an active cleanup thread, let it delete history entries for this document
		if ( HistoryCleanup.getActive() ) {

			HistoryCleanup.getInstance().deleteHistory( document.getClientId(), documentLink );

		} else {

			deleteHistory( document.getApplication(), document.getClientId(), documentLink, archiveName );

		}

	}

	/**
	 * Deletes the history for a document.
	 */
	protected void deleteHistory( Application application, String clientId, DocumentLink documentLink, String archiveName ) {

		CollectionDocument entries = findAll( application, clientId, documentLink );

		// A failure on one entry is logged and the loop goes on with the next, so the history may
		// be only partly removed.
		for ( int i = 0; i < entries.getDocumentCount(); i++ ) {

			try {

				synchronized ( this ) {
					entries.getDocument( i ).delete( archiveName );
				}

			} catch ( Exception ex ) {
				BsmLogger.logger.fatal( "Error while deleting history", ex );
			}

		}

	}

	/**
	 * Finds the last HistoryEntry associated with a SingleDocument.
	 */
	@Override
	public HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink ) {
		
		return findLast( sessionApplication, documentLink, null );
		
	}

	/**
	 * Finds the last HistoryEntry associated with a SingleDocument.
	 */
	@Override
	public HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink, HistoryEvent currentEvent ) {
		
		Query query = new Query();
		query.setClientId( sessionApplication.getClientId() );
		query.setType( "Entry" );
		query.setAccessControl( false ); //no access control
		query.setSpecialProperty( "MaxResultSize", new Value( 1 ) ); //only from SQL...
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) ); //only using SQL...
		
		query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
		
		if ( currentEvent != null ) {

			// Ordering runs Timestamp, then Millis, then Type, so equal Timestamp and Millis need
			// the Type test to break the tie.
			QueryExpression sameTime = Query.and(
					Query.exp( "Timestamp", "=", new Value( new DateTime( currentEvent.getTimestamp() ) ) ),
					Query.exp( "Millis", "=", new Value( currentEvent.getMillis() ) ) );
			
			// Without currentEvent the query returns the newest entry; with it, the query returns
			// the newest one strictly before it.
			QueryExpression lowerType = Query.exp( "Type", "<", new Value( ( int ) currentEvent.getType() ) );
			
			QueryExpression sameSecondOlder = Query.and(
					Query.exp( "Timestamp", "=", new Value( new DateTime( currentEvent.getTimestamp() ) ) ),
					Query.exp( "Millis", "<", new Value( currentEvent.getMillis() ) ) );
			
			QueryExpression olderSecond = Query.exp( "Timestamp", "<", new Value( new DateTime( currentEvent.getTimestamp() ) ) );
			
			QueryExpression older = Query.or( sameSecondOlder, olderSecond );
			
			query.add( Query.or(
					Query.and( sameTime, lowerType ),
					older  ) );
		
		} 
		
		// The sort keys must match the tie-break order above (Timestamp, Millis, Type, all
		// descending), or the first row is not the predecessor.
		query.descend( "Timestamp" ); 
		query.descend( "Millis" ); 
		query.descend( "Type" );
		
		
		CollectionDocument entries = null;
		
		Datastore datastore = sessionApplication.getDatastore( HistoryTemplates.DATASTORE_NAME );
		
		entries = datastore.query( query );

		if ( entries.getDocumentCount() == 0 )
			return null;

		// An event can span several entries, one per changed field. The first query only locates
		// the key of the newest event.
		Document entryFound = entries.getDocument( 0 );
		
		//load list
		query = new Query();
		query.setClientId( sessionApplication.getClientId() );
		query.setType( "Entry" );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) ); //only using SQL...
		query.setAccessControl( false ); //no access control
		query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
		query.add( Query.exp( "Timestamp", "=", entryFound.getValue( "Timestamp" ) ) );
		query.add( Query.exp( "Millis", "=", entryFound.getValue( "Millis" ) ) );
		query.add( Query.exp( "Type", "=", entryFound.getValue( "Type" ) ) );

		entries = null;
		entries = datastore.query( query );

		if ( entries.getDocumentCount() == 0 )
			return null;

		return new HistoryEvent( entries, encodingManager );
	}

	/**
	 * Finds the full history associated with a SingleDocument.
	 */
	private CollectionDocument findAll( Application application, String clientId, DocumentLink documentLink ) {
		Query query = new Query();
		query.setType( "Entry" );
		query.setAccessControl( false ); //no access control
		query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
		query.setClientId( clientId );

		CollectionDocument result = null;
		Datastore datastore = application.getDatastore( HistoryTemplates.DATASTORE_NAME );

		result = datastore.query( query );

		return result;
	}

	/**
	 * Type codes match the byte passed to HistoryEntry: 1 for insert, 2 for update. Any other code
	 * gives null.
	 */
	public static String typeName( byte type ) {

		if ( type == CREATED )
			return "CREATED";
		if ( type == CHANGED )
			return "CHANGED";
		if ( type == DELETED )
			return "DELETED";

		return null;
	}

	/**
	 * determines whether a document should be processed
	 */
	public boolean accept( Document document ) {
		return acceptRules.accept( document );
	}

	/**
	 * determines whether logging of history is active for a given datastore
	 */
	public boolean isHistoryActive( Datastore datastore ) {
		return acceptRules.acceptDatastore( datastore );
	}

	protected DocumentIncludeExclude getAcceptRules() {
		return this.acceptRules;
	}

	public HistoryManagerGuiFacade getGuiFacade() {
		return this;
	}

	/**
	 * Takes a documentTemplate as argument and sets for each document the "Created" date read from the history document.<br> This date is taken from the first history entry found in
	 * the "History" Datastore. If no history entries are found (for a single document) do not update the "Created" date.<br>
	 */
	public void recoverCreationDateFromHistory( Application sessionApplication, DocumentTemplate template ) {

		if ( sessionApplication == null || template == null ) {

			BsmLogger.log( "HistoryManager.recoverCreationDateFromHistory null arguments: session:" + sessionApplication + " template: " + template, null );

			return;
		}
		
		if ( template.hasValue( "Created" ) ) {

			BsmLogger.logger.info( "recoverCreationDateFromHistory: " + template.getType() );

			Query q = new Query();
			q.setAccessControl( false ); //no access control
			q.setType( template.getType() );
			// compare against an empty date-time value
			q.add( Query.exp( "Created", "=", new Value( Value.DATETIME ) ) );
			
			DocumentIterator docIterator = new DocumentIterator( sessionApplication );

			// The query uses a new datastore instance. DocumentIterator saves each document while
			// iterating.
			Datastore datastore = sessionApplication.getDefaultDatastore().newInstance();
			datastore.query( q, docIterator );

		} else {

			BsmLogger.logger.debug( "recoverCreationDateFromHistory: no \"Created\" attribute found: " + template.getType() );

		}
	}

	/**
	 * Finds the HistoryEvent for the document, and sets the timestamp for the "Created" field.<br>
	 */
	private void setCreatedTimestamp( Application application, Document document ) throws DatastoreException, ApplicationException {

		// Documents that already have a "Created" value, or that lack the field, are left alone.
		if ( document == null || !document.hasValue( "Created" ) || !J.isNull( document.getValue( "Created" ) ) )
			return;

		DateTime timeStamp = null;

		Document histEntry = findFirstHistoryEntry( application, document );

		if ( histEntry != null && histEntry.getValue( "Timestamp" ) != null )
			timeStamp = histEntry.dateTimeValue( "Timestamp" );

		if ( timeStamp != null ) {

			BsmLogger.logger.debug( "setCreatedTimestamp: " + document.getCaption() + " " + timeStamp );

			//if "DocumentCreator" attribute exists, we can try to get the user
			if ( document.hasValue( "DocumentCreator" ) && J.isNull( document.getValue( "DocumentCreator" ) ) ) {

				Integer userId = new Integer( histEntry.intValue( "User" ) );

				User user = AccessManager.getInstance().getUserById( application.getClientId(), userId );

				if ( user != null ) {

					DocumentLink link2Employee = new DocumentLink( application.getDefaultDatastore().getName(), "Employee", Value.create( user.getName() ) );
					document.setValue( "DocumentCreator", link2Employee );

					BsmLogger.logger.debug( "setCreatedTimestamp: " + document.getCaption() + " user=" + user.getName() );
				}

			}

			document.setValue( "Created", new Value( timeStamp ) );
			document.save( true );
		}
	}

	/**
	 * Finds the first HistoryEntry associated with a Document.
	 */
	private Document findFirstHistoryEntry( Application application, Document document ) throws DataNotFoundException {

		if ( document == null )
			return null;

		SingleQuery query = new SingleQuery( "Entry" );

		query.setAccessControl( false ); //no access control
		query.add( Query.exp( "Document", "=", new Value( document.createDocumentLink() ) ) );
		query.setClientId( document.getClientId() );
		// Ascending by Timestamp makes the first match the oldest entry. Millis is not sorted, so
		// entries within the same second are in no set order.
		query.ascend( "Timestamp" ); //this way, we always preserve the oldest one

		Datastore datastore = application.getDatastore( HistoryTemplates.DATASTORE_NAME );

		//we get the very first history point of the document
		DocumentLink found = null;
		found = Find.findFirst( datastore, query );

		Document histEntry = null;

		if ( found != null ) {

			found.setAccessControl( false );
			histEntry = application.load( found );

		}

		return histEntry;
	}

	/**
	 * this implementation contains the code for processing a scanned document
	 */
	private class DocumentIterator implements QueryIterator {

		//the session application associated with this iterator
		private Application application;

		public DocumentIterator( Application sessionApplication ) {
			application = sessionApplication;
		}

		//get document and call setCreatedTimestamp
		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {

			try {
				setCreatedTimestamp( application, document );
			} catch ( DatastoreException e ) {
				BsmLogger.log( e );
			} catch ( ApplicationException e ) {
				BsmLogger.log( e );
			}

			// Returning true keeps the scan going even when one document fails.
			return true;
		}

	}

	/**
	 * Lazy creation under the class lock, so threads arriving first at the same time share one
	 * instance.
	 */
	public static synchronized HistoryManager getInstance() {
		if ( instance == null )
			instance = new HistoryManager();
		return instance;
	}

	protected HistoryConfig getConfig() {
		return this.config;
	}

}
