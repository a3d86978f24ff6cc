/*
 * Datastore that keeps documents in a FixedLengthDatabase and forwards load, insert, update,
 * delete and query work to it, marking loaded documents as saved and unchanged. Directory, suffix,
 * header, tail, mask, intermediate and line mode come either from explicit constructor arguments
 * or from the DatastoreConfiguration. init must run before any data access, because it creates the
 * database from these settings. IOExceptions from the database are wrapped in a DatastoreException
 * whose localized message names the document, and the client hooks do nothing, with every client
 * counted as initialized.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.text.FixedLengthDatabase;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.io.IOException;
import java.util.Set;

public class FixedLengthDatastore extends AbstractDatastore {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until init runs; every load, insert, update, delete and getDatabaseDirectory call goes
	 * through it.
	 */
	protected FixedLengthDatabase database;
	
	protected String databaseDirectory, filenameSuffix, intermediate, header, tail, mask;
	
	protected boolean useLines;

	/**
	 * Starts true; insertWithoutCheck turns it off only for the length of one insert.
	 */
	private boolean checkDuplicates = true;
	
	
	public FixedLengthDatastore( String name, Application application,
			String databaseDirectory, String filenameSuffix, String header, String tail, String mask, String intermediate, boolean useLines,						 
			DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
		super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), createLocalTime( application )
		);
		
		this.databaseDirectory = databaseDirectory;
		this.filenameSuffix = filenameSuffix;
		this.intermediate = intermediate;
		this.header = header;
		this.tail = tail;
		this.mask = mask;
		this.useLines = useLines;
		
	}
	
	
	public FixedLengthDatastore( Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
		super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ),
				createLocalTime( application )
		);
		
		this.databaseDirectory = Fullname.fullname( config.getPath() );
		this.filenameSuffix = config.getFilenameSuffix();
		this.intermediate = config.getIntermediate();
		this.header = config.getHeader();
		this.tail = config.getTail();
		this.mask = config.getMask();
		this.useLines = config.getUseLines();
		
	}
	
	
	/**
	 * Passes this datastore to the database together with the stored layout settings, so it must
	 * be called after construction and again on each instance made by newInstance.
	 */
	public void init() {
		database = new FixedLengthDatabase( application,
				databaseDirectory, filenameSuffix, this,
				header, tail, mask, intermediate, useLines
		);
	}
	
	
	@Override
	public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
		// The whole query runs first; each result document is then handed, in order, to the
		// iterator together with the query's access control, and the complete collection is
		// returned.
		CollectionDocument result = query( query );
		for ( int i = 0; i < result.getDocumentCount(); i ++ ) {
			iterator.iterate( result.getDocument( i ), query.getAccessControl() );
		}
		return result;
	}
	

	@Override
	public void loadImpl( Document document ) throws DataNotFoundException {
		database.load( document );
    	document.setDatastore( this );
		document.setChangeState( ChangeState.Saved );
		document.getTemplate(); // test that exception is thrown if template cannot be loaded
		document.setUnchanged();
	}
	

	@Override
	public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
		// Here the database builds the document from the link; it is then attached to the link, so
		// the link and the returned LoadedDocument share that document.
		Document document = database.load( documentLink );
    	document.setDatastore( this );
		document.setChangeState( ChangeState.Saved );
		document.getTemplate(); // test that exception is thrown if template cannot be loaded
		documentLink.setDocument( document );
		document.setUnchanged();
		return new LoadedDocument( document, documentLink.getAccessControl() );
	}
	

	@Override
	public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {
		try {
			database.insert( document );
			return true;
		}
		catch ( IOException ex ) {
			throw new DatastoreException( ex, new LocalizedString( "Error", "Error inserting document '$0'", document.toString() ) );
		}
	}
	
	
	public synchronized void insertWithoutCheck( Document document ) throws DuplicateKeyException, DatastoreException {
		// The previous flag is saved and restored in finally, so it comes back even when insert
		// throws; synchronized keeps two calls on this instance from interleaving their save and
		// restore.
		boolean oldMode = getCheckDuplicates();
		setCheckDuplicates( false );
		try {
			insert( document );
		}
		finally {
			setCheckDuplicates( oldMode );
		}
	}


	@Override
	public boolean updateImpl( Document document, Set<String> updateHints ) throws DataNotFoundException, DatastoreException {
		try {
			database.update( document );
			return true;
		}
		catch ( IOException ex ) {
			throw new DatastoreException( ex, new LocalizedString( "Error", "Error updating document '$0'", document.toString() ) );
		}
	}


	@Override
	public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {
		try {
			database.delete( document );
		}
		catch ( IOException ex ) {
			throw new DatastoreException( ex, new LocalizedString( "Error", "Error deleting document '$0'", document.toString() ) );
		}
	}


	public String getDatabaseDirectory() {
		return database.getDatabaseDirectory();
	}


	@Override
	public void checkStructureImpl( boolean addNewFields ) {
		// NOP
	}


	@Override
	public boolean isInitializedForClient( Client client, boolean forLogin ) {
		return true;
	}


	@Override
	public void initialize( Client client, Client template, MemoryLog log ) {
	}
	

	@Override
	public void deleteClientData( Client client ) {
	}


	@Override
	public Datastore newInstance() {
		// The copy is built from getConfig() rather than from this instance's fields, and it has
		// no database until its own init runs.
		return new FixedLengthDatastore( application, getConfig(), getDocumentPoolConfig() );
	}


	public void setCheckDuplicates( boolean checkDuplicates ) {
		this.checkDuplicates = checkDuplicates;
	}


	public boolean getCheckDuplicates() {
		return this.checkDuplicates;
	}


}
