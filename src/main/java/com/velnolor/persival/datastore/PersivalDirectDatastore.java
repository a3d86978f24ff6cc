/*
 * Persists documents through a PersivalDirectStorage engine and ties that engine to the
 * application's current transaction. A constructor or setDefinition calls init, which builds the
 * storage from the database URL, class base and driver name. init also wires the storage to the
 * server's document pool and back to this datastore. Queries, loads and writes are forwarded to
 * the storage. Before each write, transactionManagement binds the storage to a write connection,
 * and afterCompletion closes that connection when the transaction ends.
 */
package com.velnolor.persival.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.GenericDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.transaction.Transaction;
import com.cyteto.v20.transaction.TransactionManager;
import com.velnolor.persival.Peril;

import java.sql.Connection;
import java.util.Set;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

public class PersivalDirectDatastore extends GenericDatastore implements Synchronization{
	
	/****************************************************************************
	*																			*
	*	AUSPRAEGUNGEN															*
	*																			*
	****************************************************************************/

	/**
	 * the documents of this datastore
	 */
	protected ValueList documents;

	/**
	 * the storage engine for saving and loading the data
	 */
	protected PersivalDirectStorage storage;
	
	/**
	 * the url of the database where to persist the data to
	 */
	protected String dbURL;

	/**
	 * the name of the driver that handles the db connection
	 */
	protected String driverName;

	// document pool reference
	private DocumentPool documentPool;
	
	/**
	 * Base-Name for the deserialization of the documents
	 */
	protected String classBase;

	
	
	
	
	/****************************************************************************
	*																			*
	*	KONSTRUKTOREN															*
	*																			*
	****************************************************************************/
	
	public PersivalDirectDatastore() {
		// init is not called here, so storage, documents and the pool stay unset until
		// setDefinition runs; that call must come before any data access.
		super((String)null,null,null,new SnapshotDatastoreConfiguration(),DocumentPoolConfig.getInstance());
	}
	
	public PersivalDirectDatastore(String name, Application application,DataViewService viewService,DatastoreConfiguration config,DocumentPoolConfig poolConfig) {
		super(config.getName(),application,viewService,config,poolConfig);
		// The name argument replaces the configuration name that super just stored, because init
		// assigns this.name last.
		init(name,config.getURL(),config.getClassname(),config.getDriver());
	}
	
	/**
	 * Each call builds a new document list and a new storage, so calling setDefinition again drops
	 * any connection the previous storage held.
	 */
	private void init(String name,String dbURL,String classBase,String driverName) {
		this.name = name;
		this.dbURL = dbURL;
		this.classBase = classBase;
		this.driverName = driverName;
		this.documents = new ValueList(application);
		this.storage = new PersivalDirectStorage(application,classBase,dbURL,driverName);
		// The pool comes from the global server, not from the DocumentPoolConfig passed to the
		// constructor.
		this.documentPool = Server.getServer().getDocumentPool();
		this.storage.setDocumentPool(this.documentPool);
		this.storage.setDatastore(this);
	}
	
	@Override
	public void setDefinition(Document definition) {
		// A datastore made with the no-argument constructor has no application, and init needs one
		// for the ValueList and the storage; an application that is already set is kept.
		if (this.application==null) {
			this.application = definition.getApplication();
		}
		// Reads the definition fields Name, DBURL, ClassBase and DBDriver in that order, matching
		// init's parameters.
		this.init(definition.stringValue("Name"),
			definition.stringValue("DBURL"),
			definition.stringValue("ClassBase"),
			definition.stringValue("DBDriver"));
	}
	
	/****************************************************************************
	*																			*
	*	OEFFENTLICHE METHODEN													*
	*																			*
	****************************************************************************/
	
	public CollectionDocument queryImpl(Query query) {
		CollectedQueryResult iterator = new CollectedQueryResult(application, query, false, false);
		// Pointing the result collection at this datastore makes the documents it gathers resolve
		// back here.
		iterator.getData().setDatastore(this);
		return query(query,iterator);		
	}

	@Override
	public CollectionDocument queryImpl(Query query,QueryIterator iterator) {
		try {
			// Storage failures are only logged, so the caller receives whatever the iterator
			// collected before the error, possibly nothing.
			storage.query(this,query,iterator);
		} catch (DatastoreException ex){
			application.log(ex);
		}
		// Only a collecting iterator yields a document; any other iterator gets null and must
		// deliver its results itself.
		if (iterator instanceof CollectedQueryResult) {
			return ((CollectedQueryResult)iterator).getData();
		}
		return null;
	}
	
	@Override
	public void loadImpl(Document document) throws DataNotFoundException {
		try {
			// A refused access is silently ignored here, while DataNotFoundException still
			// propagates to the caller.
			this.load(document.getClientId(), new DocumentLink(document));
		} catch (AccessException ignored) {
		}
	}

	@Override
	public LoadedDocument loadImpl(String clientId,DocumentLink documentLink) throws DataNotFoundException,AccessException {
		try { 
			Document document = storage.getDocument(documentLink);
			// Attaching the datastore lets later saves of this document route back through this
			// class.
			document.setDatastore(this);
			// mark the document as loaded
			document.setState(Document.SAVED);
			return new LoadedDocument(document,documentLink.getAccessControl());
		} catch ( DatastoreException e ) { 
			// Every storage failure is reported as not-found for this link, with the original
			// exception kept as the cause.
			throw new DataNotFoundException(documentLink,null,null,e);  
		}
	}

	@Override
	public boolean insertImpl(Document document) throws DuplicateKeyException,DatastoreException {
		// Binding runs before every write so the storage uses the transaction's shared connection;
		// the result is always true, and failures surface only as exceptions.
		this.transactionManagement();
		this.storage.insert(document);
		return true;
	}
	
	@Override
	public boolean updateImpl(Document document,Set<String> updateHints) throws DataNotFoundException,DatastoreException {
		this.transactionManagement();
		this.storage.update(document);
		return true;
	}
	
	@Override
	public void deleteImpl(Document document,String archiveName) throws DataNotFoundException,DatastoreException {
		this.transactionManagement();
		this.storage.delete(document);
	}
	
	@Override
	public void checkStructureImpl(boolean addNewFields) {
	}
	
	@Override
	public void deleteClientData(Client client) throws DatastoreException {
	}
	
	@Override
	public boolean isInitializedForClient(Client client,boolean forLogin) {
		// Always reports uninitialized, for every client.
		return false;
	}
	
	@Override
	public void initialize(Client client,Client template,MemoryLog log) {
	}

	@Override
	public Datastore newInstance() {
		return null;
	}
	
	@Override
	public void setName(String name) {
		super.setName(name);
	}
	
	public void setClassBase(String classBase) {
		// These setters only change the field; the storage built by init keeps its old values
		// until init runs again.
		this.classBase = classBase;
	}

	public void setDBURL(String dbURL) {
		this.dbURL = dbURL;
	}

	public void setDBDriver(String driverName) {
		this.driverName = driverName;
	}

	/****************************************************************************
	*																			*
	*	transaction scope														*
	*																			*
	****************************************************************************/

	public void startTransaction(Connection iTrans) {
		// Lets callers bind a connection directly, bypassing transactionManagement; endTransaction
		// releases it through the storage.
		this.storage.startTransaction(iTrans);
	}

	public void endTransaction() {
		this.storage.endTransaction();
	}

	public void check(Document iDoc) throws Exception {
		this.storage.check(iDoc);
	}
	
	/****************************************************************************
	*																			*
	*	management of transactions												*
	*																			*
	****************************************************************************/
	
	/**
	 * Binds the storage to the current transaction, opening a write connection
	 * and registering for completion if the transaction has none yet.
	 */
	private void transactionManagement() {
		try {
			// get current transaction
			TransactionManager transactionManager = this.application.getTransactionManager();
			Transaction transaction = (Transaction)transactionManager.getTransaction();
			// if there is no transaction started, start a light transaction
			if (null==transaction) {
				// With no transaction, the storage gets a null connection and writes outside any
				// shared connection.
				this.storage.startTransaction(null);
			} else {
				// use (or check) transaction stored in context
				Connection connection = transaction.getConnection();
				if (null==connection) {
					connection = Peril.openWriteConnection(this);
					this.storage.startTransaction(connection);
					// Storing the connection on the transaction means a later write in the same
					// transaction takes the branch at 272 and reuses it instead of opening
					// another.
					transaction.setConnection(connection);
					try {
						// Registration makes afterCompletion run when the transaction ends, which
						// is the only place this connection is closed on the normal path.
						transaction.registerSynchronization(this);
					} catch (RollbackException ex) {
						// no completion callback will run, so the connection is released here
						transaction.setConnection(null);
						Peril.closeWriteConnection(this,connection);
					}
				} else {
					this.storage.startTransaction(connection);
				}
			}
		} catch (SystemException ex) {
			// The write still proceeds after this, using whatever connection the storage was bound
			// to before.
			application.log(ex,"Fatal error: TransactionManager failed");
		}
	}
	
	@Override
	public void beforeCompletion() {
	}

	@Override
	public void afterCompletion(int status) {
		// Closes the connection the storage is currently bound to, then resets the storage so a
		// later write outside a transaction cannot reuse the closed connection.
		Peril.closeWriteConnection(this,this.storage.getTransaction());
		this.storage.startTransaction(null);
	}
}
