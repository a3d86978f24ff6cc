package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.mini.MiniApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of AutoNumber definitions by name, filled lazily from the Settings datastore and
 * cleared on reload.
 */
public class AutoNumbers implements ApplicationComponent, Reloadable {

	/**
	 * The default number to be used, if no auto number name is given.
	 */
	private static AutoNumber defaultNumber;
	
	/**
	 * Cache of auto numbers by name.
	 */
	private Map<String,AutoNumber> autoNumbers = new HashMap<String, AutoNumber>();

	private Application application;

	private AutoNumber uidAutoNumber = new UidAutoNumber();

	private AutoNumber niceUidAutoNumber = new NiceUidAutoNumber();
	
	private Datastore settingsDatastore;
		
	/** Constructor. */
	public AutoNumbers( Application application ) {
		this.application = application;
	}

	/** Constructor. */
	public AutoNumbers( MiniApplication miniApplication ) {
		this.application = miniApplication;
		settingsDatastore = miniApplication.getSettingsDatastore();
	}
	
	/**
	 * Sets an AutoNumber within this collection
	 * 
	 * @param autoNumberDocument the document containing the autoNumber definition
	 */
	public void setAutoNumber( Document autoNumberDocument ) throws FormatException {
			
		AutoNumber autoNumber = new AutoNumber( autoNumberDocument );
		add( autoNumber );
	}
	
	public void add( AutoNumber autoNumber ) {
		autoNumbers.put( autoNumber.getName(), autoNumber );
	}
	
	/**
	 * Generates a new id for the autoNumber
	 * <p>
	 * The resulting number is written to the document 
	 * in the field referenced by <code>autoNumberField</code>
	 * 
	 * @param document Document which will receive the autoNumber		 
	 * @param autoNumberString name of the autoNumber to use
	 * @param autoNumberField field within the document to which the autoNumber is written
	 * @param generateNext 
	 * @param lastNumber 
	 * @throws NumberExceededException if the autoNumber cannot be increased
	 * @throws AutoNumberException if increasing the number failed. 
	 *         Details can be found in the thrown exception.
	 * @throws DatastoreException 
	 */
	public void generateNumber( Document document, String autoNumberString, String autoNumberField, 
			boolean generateNext, String lastNumber ) throws NumberExceededException, AutoNumberException, DatastoreException { 

		// When auto numbers are switched off, this returns without writing anything to the
		// document.
		if ( !application.getAutoNumbersActive() ) return;
		
		AutoNumber autoNumber = null;
			
		// check, whether there is a autoNumber name given. If not, take the default
		if ( autoNumberString == null ) { 
			// The Exception is created only so the log shows a stack trace of the caller; nothing
			// is thrown.
			application.log( new Exception ( "AutoNumber: use Default Number at " + document.getType() + " field " + autoNumberField ) );
			autoNumber = getDefault();
		} else if ( autoNumberString.toLowerCase().equals( "$uid" ) || autoNumberString.toLowerCase().equals( "${uid}" ) ) {
			autoNumber = uidAutoNumber;
		} else if ( autoNumberString.toLowerCase().equals( "$nice_uid" ) || autoNumberString.toLowerCase().equals( "${nice_uid}" )  ) {
			autoNumber = niceUidAutoNumber;
		} else {

			try {
				autoNumber = get( document.getClientId(), autoNumberString );
				if ( autoNumber == null ) {
					// The field gets a readable error caption before the throw, so the document
					// shows why no number was set.
					document.setValue( autoNumberField, new Value( application.getCaption( "Application", "AutoNumberException: no such AutoNumber definition" ) ) );
					throw new AutoNumberException ( "No Such AutoNumber:\"" + autoNumberString + "\"" );
				}
			} catch ( FormatException ex ) { 
				application.log( ex );  
				throw new AutoNumberException ( "Incorrect auto number definition for '" + autoNumberString + "'" ) ; 
			}
			
		}
		
		autoNumber.generateID( document, autoNumberField, generateNext, lastNumber, true );

	}
	
	/**
	 * Get an auto number by name
	 * 
	 * @param clientId client used to load the definition
	 * @param id name of the auto number
	 * @return the auto number or null if there is no such definition
	 * @throws FormatException 
	 */
	public AutoNumber get( String clientId, String id ) throws FormatException {
		
		// Unlike generateNumber, the braced ${uid} forms are not matched here.
		if ( id.toLowerCase().equals( "$uid" )  ) {
			return uidAutoNumber;
		} else if ( id.toLowerCase().equals( "$nice_uid" )  ) {
			// $nice_uid returns niceUidAutoNumber here.
			return niceUidAutoNumber;
		} else {
			if ( !autoNumbers.containsKey( id ) ) {
				AutoNumber autoNumber = null;
				if ( id.startsWith( "bshclass:" ) ) {
					autoNumber = new BshAutoNumber( J.after( id, "bshclass:" ) );
				} else {
					Document document = load( clientId, id );
					if ( document != null )
						autoNumber = new AutoNumber( document );
				}
				// A null result is cached as well, so a missing definition is looked up in the
				// datastore only once until reload(). containsKey, not get, tells cached misses
				// apart from unseen names.
				autoNumbers.put( id, autoNumber );
				return autoNumber;
			} else {
				return autoNumbers.get( id );
			}
	
		}
		
	}
	
	/**
	 * Loads the autonumber document from the settings Datastore
	 * 
	 * @param id name of the auto number
	 * @return the document or null if it cannot be loaded
	 */
	private Document load( String clientId, String id ) {
		
		// Falls back to the application's "Settings" datastore when no mini-application store was
		// given.
		Datastore datastore = settingsDatastore != null ? settingsDatastore : application.getDatastore( "Settings" );
		DocumentLink link = new DocumentLink( datastore.getName(), "AutoNumber", new Value( id ) );
		// Access control is turned off, so definitions load no matter which user triggers the
		// number.
		link.setAccessControl( false );
		try {
			return datastore.load( clientId, link ).getDocument();
		} catch ( DataNotFoundException e ) {
			return null;
		} catch ( AccessException e ) {
			return null;
		}
		
	}
	
	/**
	 * Stores the current number of the autoNumber for the document
	 * 
	 * @param document
	 * @param autoNumberId
	 * @param autoNumberField
	 * @throws DatastoreException
	 * @throws ApplicationException
	 */
	public void saveNumber( Document document , String autoNumberId , String autoNumberField ) throws DatastoreException, ApplicationException {

		if ( !application.getAutoNumbersActive() ) return;
		
		// save the generated code
		if ( autoNumberId != null ) {
			try {
				AutoNumber autoNumber = get( document.getClientId(), autoNumberId );
				if ( autoNumber != null ) {
					autoNumber.saveID( document, autoNumberField );
				} else { 
					application.log( new Exception ( "AutoNumber: no autonumber for " + document.getType() + " field " + autoNumberField ) );
				}
			} catch ( FormatException ex ) { 
				application.log( ex, "Incorrect auto number definition for '" + autoNumberId + "'" ) ; 
			}
			
		}
		
	}
	
	/**
	 * Get the default number. 
	 * 
	 * @return the default number, built on first use
	 */
	public AutoNumber getDefault() {
		
		// already known?
		if ( defaultNumber == null ) {
			
			try {
	
				Document definition = new Document( application );
				definition.setType( "AutoNumber" );
				definition.addValue( "Name", new Value( "Default" ), true );
				definition.addValue( "ParentField", new Value( (String)null ), true );
				definition.addValue( "CurrentNumber", new Value( "" ), true );
				definition.addValue( "UseCurrentNumber", new Value( false ), true );
				definition.addValue( "NumberFormat", new Value( "${AUTO}" ), true );
				definition.addValue( "ChildNumberFormat", new Value( (String)null ), true );
				definition.addValue( "AutoCheckExistence", new Value( true ), true );
				
				
				defaultNumber = new AutoNumber( definition );
			}
			
			catch ( Exception ex ) {
				application.log( ex );
			}
			
		}

		return defaultNumber;

	}

	public boolean hasAutoNumber( String clientId, String autoNumber ) {
		return contains( clientId, autoNumber );
	}

	public boolean contains( String clientId, String autoNumber ) { 
		try { 
			return get( clientId, autoNumber ) != null ; 
		} catch( FormatException ex ) { 
			application.log( ex, "Incorrect auto number definition for '" + autoNumber + "'" ) ;
			// A definition that exists but fails to parse still counts as present.
			return true; 
		}
	}
	
	public void selfTest() {

		// Replaces the map; it still accepts the null entries that get() caches for unknown
		// names.
		autoNumbers = new HashMap<String, AutoNumber>();
		
		// first make sure default number is correctly instantiated
		getDefault();
		
		Query q = Query.create( false, "AutoNumber" );
		CollectionDocument allNumbers = application.perform( q, "Settings" );
		for ( int i = 0 ; i < allNumbers.getDocumentCount() ; i++ ) {
			
			try {
				AutoNumber autoNumber = new AutoNumber( allNumbers.getDocument( i ) );
				add( autoNumber );
			} catch ( FormatException ex ) {
				application.log( ex );
			}

		}
		
	}

	@Override
	public void reload() {
		// Only the per-name cache is dropped; the static default number stays.
		autoNumbers.clear();
	}

}
