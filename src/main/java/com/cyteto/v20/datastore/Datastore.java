package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.List;

/**
 * Provides database access
 */

public interface Datastore {

    static final String CHECK_STRUCTURE = "com.cyteto.sql.checkTables";

    void setName(String name);
    
    TemplateFactory getTemplateContainer(); 
    
    String getName();
    
    /**
     * Executes a query and returns a collection document with the results.
     */
    CollectionDocument query( Query query );

    CollectionDocument query(Query query, boolean distinct);

    /**
     * Executes a query and returns the results in the QueryIterator.
     * When using unsaved documents in queries, documents might have been saved
     * to the database while processing the iterator.
     * */
    CollectionDocument query( Query query, QueryIterator iterator );

    /**
     * Reloads the contents of given document (doc must have an id).
     * @throws DataNotFoundException, if document is no longer in datastore
     */
    void load( Document document ) throws DataNotFoundException ;
    
    void reload( Document doc ) throws DataNotFoundException ;
    
    /**
     * Takes a datastore name and a link instead of a document, and may also fail with
     * AccessException.
     */
    LoadedDocument load( String datastore, DocumentLink docLink ) throws DataNotFoundException, AccessException ;

    /**
     * Insert new document to data-store. The document gets persistent.
     * 
     * The document gets saved without modification to datastore, even if it
     * contains view-blocks (such blocks are being used in view 
     * implementations and must not be saved to the database).
     * 
     * Returns true if the an duplicate-key-violation has occurred. False 
     * if insert has worked.
     */
    boolean insert(Document document) throws DuplicateKeyException,DatastoreException;
    
    boolean update(Document document, UpdateHints hints) throws DataNotFoundException, DatastoreException ;

    /**
     * "Deletes" document by moving a copy of it to the archive and then 
     * deleting the original. 
     * The ArchiveCallback is also invoked when archiving is not configured 
     * for the datastore.
     * 
     * The document-version is increased before saving it to the archive.
     * 
     * If there is no archive defined, then the archive-callback is still
     * triggered - but the actual deletion does still happen.
     * 
     */
    void delete(Document document,String description) throws DataNotFoundException, DatastoreException;
        
    /**
     * Deletes the document without creating an archive entry.
     */
    void remove(Document document) throws DatastoreException, DataNotFoundException;
 

    /**
     * Create full copy (including archive) database in target-database.
     * The document-ids don't have to match.
     * 
     * Creation-date is copied as well as the "unchanged since"-value.
     * The current date is set as "modified-since".
     * 
     */
  	void createFullcopy( Datastore target ) throws DatastoreException;

  	void activateActions( boolean active );

  	/**
  	 * The StopEvents value returned here is what restartEvents takes back; keep the two paired so
  	 * events resume.
  	 */
  	StopEvents stopEvents();
  	
  	boolean restartEvents( StopEvents stopEvents );

  	boolean actionsActivated();
  	
  	Application getApplication();
  	
    void setHistoryOn(boolean value);

    boolean getHistoryOn();
    
    boolean getArchiveOn();
    void setArchiveOn(boolean value);
    void setUseCache(boolean useCache);
    boolean getUseCache();
    
    void clearViewFields( Document d );
    
  	DataViewService getDataViewService();
    
    /**
     * Returns true if both datastores are connected to the same database.
     */
    boolean equals(Datastore ds2);
    
    void setDocumentActions(String documentActions);
    
    
    String getDocumentActions();
    
    DatastoreConfiguration getConfig();
    
		/**
		 * The two-argument form adds the justAccess switch; this form leaves it out.
		 */
		void checkStructure(boolean verbose);

		void checkStructure( boolean verbose, boolean justAccess);

		boolean getMultiClientSystem();
		boolean getMultiClientDatastore();
		
		/**
		 * For single client datastores use this method to get the client all data 
		 * is associated with.
		 */
		ClientAccess getDefaultClient();
		
		boolean isInitializedForClient( Client client, boolean logProgress );

		void initialize( Client client, Client sourceClient, MemoryLog log );

		/**
		 * Removes only the data of the given client; failures are reported as DatastoreException.
		 */
		void deleteClientData(Client client) throws DatastoreException;

		List<String> getClasspaths();

		boolean hasResult(Query query);

		int countResults(Query query);

		Datastore newInstance();
		
		/**
		 * Results go to the iterator rather than being returned; a query this datastore cannot
		 * handle fails with QueryTooComplexException.
		 */
		void find( SingleQuery query, FindFields fields, 
				FindIterator iterator ) throws QueryTooComplexException;

		/**
		 * Answers presence as a boolean, where load(String, DocumentLink) would throw
		 * DataNotFoundException.
		 */
		boolean exists(String datastore, DocumentLink link );
		
		boolean supportPrimaryKey();
		
		boolean getUnicode();
		
		void setConfig( DatastoreConfiguration config );
}
