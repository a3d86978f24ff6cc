/*
 * Datastore that keeps documents in CSV text files inside a directory and hands querying, loading,
 * inserting, updating and deleting to a CSVDatabase built in the constructor. Both full
 * constructors set up the shared AbstractDatastore parts (view service, event manager, translator,
 * local time) before creating the database. One takes explicit format parameters and the other
 * takes a DatastoreConfiguration. After each load the document is bound to this datastore and
 * marked saved and unchanged. Static readFile and writeFile helpers parse or write a single CSV
 * file without a datastore instance, while client setup, structure checks and client deletion do
 * nothing.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.text.CSVDatabase;
import com.cyteto.v20.datastore.text.CSVDocument;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

public class CSVDatastore extends AbstractDatastore {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set once in each full constructor; every *Impl method goes through it.
	 */
	protected CSVDatabase database;
	/**
	 * Starts true; insertWithoutCheck turns it off only for the length of one insert.
	 */
	private boolean checkDuplicates = true;

	public CSVDatastore( String name, Application application,
			String databaseDirectory, String stringIndicator, String itemSeperator, boolean headerline, boolean encoded, boolean stringForced, boolean encodedHeaderLine,
			ValueList replacementList, DatastoreConfiguration config,
			DocumentPoolConfig documentPoolConfig )
	{
		// Delegates with createMostLikely set to true.
		this( name, application, databaseDirectory, stringIndicator, itemSeperator, headerline, encoded,
				stringForced, encodedHeaderLine, replacementList, true, config, documentPoolConfig );
	}

	public CSVDatastore( 
			String name, Application application,
			String databaseDirectory, String stringIndicator, String itemSeperator, boolean headerline,
			boolean encoded, boolean stringForced, boolean encodedHeaderLine, ValueList replacementList,
			boolean createMostLikely,
			DatastoreConfiguration config,
			DocumentPoolConfig documentPoolConfig )
	{
		super( 
				application, 
				new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ),
				createLocalTime( application ) );
		
		// The directory is resolved through Fullname before it is handed to the database.
		database = new CSVDatabase( 
				application, this, Fullname.fullname( databaseDirectory ), stringIndicator, itemSeperator, headerline, encoded, 
				stringForced, encodedHeaderLine, replacementList, createMostLikely );
	}
	public CSVDatastore( 
			Application application, DatastoreConfiguration config,
			DocumentPoolConfig documentPoolConfig ) {
		
		super( 
				application, 
				new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), 
				createLocalTime( application ) );
		
		// Every CSV format setting comes from config here; newInstance relies on this constructor.
		database = new CSVDatabase( 
				application, this, Fullname.fullname( config.getPath() ), 
				config.getStringDelimiter(), config.getItemSeparator(), config.getHeaderLine(), 
				config.getEncoded(), config.getStringForced(), config.getEncodedHeaderLine(), config.getReplacements(), config.getCreateMostLikely());
	}

	public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
		return database.query( query, iterator, this );
	}

	public void loadImpl( Document document ) throws DataNotFoundException {

		// read document
		database.load( document );

		// The steps after reading bind the document to this store and mark it saved. getTemplate
		// is called only for its effect, and its result is dropped.
		document.setDatastore( this );
		document.setChangeState( ChangeState.Saved );
		document.getTemplate();
		// Called after the setters above so the document ends in the unchanged state.
		document.setUnchanged();
	}

	public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {

		// read document
		Document document = database.load( documentLink );

		document.setDatastore( this );
		document.setChangeState( ChangeState.Saved );
		document.getTemplate();
		// The link receives the loaded document before a LoadedDocument pairs the document with
		// the link's access control.
		documentLink.setDocument( document );

		// set document state unchanged
		document.setUnchanged();
		return new LoadedDocument( document, documentLink.getAccessControl() );
	}

	public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException  {

		try {
			database.insert( document );
			return true;
		} catch ( IOException ex ) {
			// An IOException is reported as false rather than thrown, unlike updateImpl and
			// deleteImpl, which wrap it in a DatastoreException.
			return false;
		}
	}
	
	/**
	 * Synchronized on the datastore so that concurrent insertWithoutCheck calls cannot interleave
	 * their saving and restoring of the flag.
	 */
	public synchronized void insertWithoutCheck( Document document )
			throws DuplicateKeyException, DatastoreException {
		boolean oldMode = getCheckDuplicates();
		setCheckDuplicates( false );
		try {
			insert( document );
		} finally {
			// Restores the saved value rather than true, so a flag that was already off stays off,
			// and the finally block runs even when insert throws.
			setCheckDuplicates( oldMode );
		}
	}

	public boolean updateImpl( Document document, Set<String> touchedFields )  throws DatastoreException {

		try {
			database.update( document );
			return true;
		} catch ( IOException ex ) {
			throw new DatastoreException( ex );
		}
	}

	public void deleteImpl( Document document, String archiveName )  throws DatastoreException, DataNotFoundException {

		try {
			database.delete( document );
		} catch ( IOException ex ) {
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Reads a CSV file into a CollectionDocument without involving a database.
	 * 
	 * @param fileName Name of file (must lie in the local filesystem).
	 * 
	 * @param itemSeparator Character or string to separate items.
	 * @param stringDelimeter Character or string that delimits strings in items.
	 * @param application
	 * @param headerline Will the first line be interpreted as header line with field specifications?
	 * @param createMostLikely
	 * 
	 * @return The collection document read from the file.
	 */
	public static CollectionDocument readFile( 
			String fileName, String itemSeparator, String stringDelimeter, Application application,
			boolean headerline, boolean createMostLikely, boolean stringForced ) 
					throws FileNotFoundException, IOException {

		// A fresh empty Query and a new Hashtable are created only for this one read.
		Query q = new Query();
		// Passes null for the datastore, so the file is parsed on its own; the remaining literal
		// arguments are the same for every readFile call.
		CSVDocument csvDocument = new CSVDocument(
				application, null, fileName, q, null, 
				itemSeparator, stringDelimeter, 
				headerline, "undefined", false, 
				stringForced, false, new Hashtable(), createMostLikely );
		return csvDocument.getCollectionDocument();
	}
	
	
	/**
	 * Same as the String overload, but it takes a File.
	 */
	public static CollectionDocument readFile(
			File file, String itemSeparator, String stringDelimeter, Application application,
			boolean headerline, boolean createMostLikely, boolean stringForced )
					throws FileNotFoundException, IOException {

		Query q = new Query();
		CSVDocument csvDocument = new CSVDocument(
				application, null, file, q, null, 
				itemSeparator, stringDelimeter, 
				headerline, "undefined", false, 
				stringForced, false, new Hashtable(), createMostLikely );
		return csvDocument.getCollectionDocument();
	}
	
	
	public static void writeFile(
			Application application, String fileName, DocumentTemplate template, CollectionDocument data,
			String itemSeparator, String stringDelimeter, boolean headerLine )
					throws FileNotFoundException, IOException, DuplicateKeyException {
		
		// Delegates to CSVDocument.createCSV with fixed trailing flags and a null last argument.
		CSVDocument.createCSV( 
				application, 
				fileName, template, data, 
				itemSeparator, stringDelimeter, headerLine, true, false, true, null );
	}
	
	
	/**
	 * Returns the directory as the database reports it.
	 */
	public String getDatabaseDirectory() { return database.getDatabaseDirectory(); }
	
	public void setCheckDuplicates( boolean checkDuplicates ) {
		this.checkDuplicates = checkDuplicates;
	}
	
	public boolean getCheckDuplicates() {
		return checkDuplicates;
	}

	/**
	 * Nothing is checked, so addNewFields has no effect for this store.
	 */
	public void checkStructureImpl( boolean addNewFields ) {
		// no checks
	}

	/**
	 * Reports every client as ready for any login, in line with initialize and deleteClientData
	 * doing nothing.
	 */
	public boolean isInitializedForClient( Client client, boolean forLogin ) {
		return true;
	}

	public void initialize( Client client, Client template, MemoryLog log )  {
	}

	public void deleteClientData( Client client ) {
	}


	/**
	 * Builds a fresh store from the same configuration and pool settings. The database is rebuilt
	 * from config, so a store made with explicit format parameters gets config's settings here.
	 */
	public Datastore newInstance() {
		return new CSVDatastore( application, getConfig(), getDocumentPoolConfig() );
	}
}
