package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Stores each document type in one CSV file, always the first file matching the type; all row
 * handling is passed on to CSVDocument.
 */
public class CSVDatabase extends BasicTextDatabase {

	protected String stringQualifier;
	protected String itemSeperator;
	protected boolean headerline;
	protected Datastore datastore;
	protected Hashtable replacementList;

	private boolean encoded;
	private boolean stringForced;
	private boolean encodedHeaderLine;
	private boolean createMostLikely;


	public CSVDatabase(
		final Application application, 
		final Datastore datastore, 
		final String databaseDirectory, 
		final String stringQualifier, 
		final String itemSeperator, 
		final boolean headerline, 
		final boolean encoded, 
		final boolean stringForced, 
		final boolean encodedHeaderLine, 
		final ValueList replacementList, 
		final boolean createMostLikely ) {

		super( application, databaseDirectory, "CSV" );

		this.stringQualifier = stringQualifier;
		this.itemSeperator = itemSeperator;
		this.headerline = headerline;
		this.datastore = datastore;
		this.encoded = encoded;
		this.stringForced = stringForced;
		this.encodedHeaderLine = encodedHeaderLine;
		this.createMostLikely = createMostLikely;

		// replacementList put into a Hashtable
		this.replacementList = new Hashtable();
		if( replacementList != null ) {
			for( int i = 0; i < replacementList.size(); i++ ) {
				String replacement = replacementList.get( i ).stringValue();

				// search = and goto index
				int index = replacement.indexOf( "=", 1 );

				if( index != -1 ) {
					String key = replacement.substring( 0, index );
					String value = replacement.substring( index + 1 );
					// put key and value into a hashtable
					this.replacementList.put( key, value );
				}
			}
		}

	}


	@Override
	public CollectionDocument query(
		final Query query, 
		final QueryIterator iterator,
		final Datastore datastore ) {

		// open the directory
		File directory = new File( databaseDirectory );

		// check if database directory exists
		if( !directory.exists() ) {
			throw new NullPointerException( "Database directory: " + databaseDirectory + " does not exist" );
		}

		// create list of files matching document type (and case sensitivity)
		String[] filenames = directory.list( new TextDBFilenameFilter( query.getDocumentType(), query.getCaseSensitive() ) );

		// for all files
		CSVDocument csvDoc = null;
		CollectionDocument allOfType;
		for( int i = 0; i < filenames.length; i++ ) {
			csvDoc = null;
			// A file that fails to load is reported and skipped, and the query continues with the
			// next file.
			try {
				// create CSVDocument
				// Hilfsdokument, das genutzt wird, um mit Methoden auf die Daten aus zugreifen
				// sollte nur vor bergehend genutzt werden und nicht als Referenz in anderen Klassen gesetzt werden

				// der Dokumenttyp wird aus dem Dateinamen ermittelt
				if( datastore.getTemplateContainer() != null ) {
					String type = getDocumentTypeFromFilename( filenames[i] );
					csvDoc = new CSVDocument(
										application,
										datastore,
										databaseDirectory + filenames[i],
										query,
										Templates.getTemplate( application, datastore.getName(), type ),
										itemSeperator,
										stringQualifier,
										headerline,
										type,
										encoded, 
										stringForced, 
										encodedHeaderLine, 
										replacementList, 
										createMostLikely );
				} else {
					String type = getDocumentTypeFromFilename( filenames[i] );
					csvDoc = new CSVDocument(
										application, 
										datastore, 
										databaseDirectory + filenames[i], 
										query, 
										(DocumentTemplate) null, 
										itemSeperator, 
										stringQualifier, 
										headerline,
										type,
										encoded, 
										stringForced, 
										encodedHeaderLine, 
										replacementList, 
										createMostLikely );
				}
			} catch( Exception ex ) {
				ExceptionFormatter.handle( ex );
			}

			// Iteriere
			if( csvDoc != null ) {
				// Each document passes through the iterator together with the query's access
				// control.
				allOfType = csvDoc.getCollectionDocument();

				for( int a = 0; a < allOfType.getDocumentCount(); a++ ) {					
					iterator.iterate( allOfType.getDocument( a ), query.getAccessControl() );
				}
			}
		}

		// Sorts the collected data after all files have been read.
		if( query.getSorting() != null && iterator instanceof CollectedQueryResult ) {
			// Sortiere
			( (CollectedQueryResult) iterator ).getData().sort( query.getSorting().getComparator( application ) );
		}

		//return result
		if( iterator instanceof CollectedQueryResult ) {
			return ( (CollectedQueryResult) iterator ).getData();
		}

		// Only a CollectedQueryResult gives back a collection; any other iterator gets null.
		return null;
	}


	/**
	 * Returns the requested document, reusing the given one.
	 */
	@Override
	public Document load( final DocumentLink documentLink ) throws DataNotFoundException {
		// A document already attached to the link is reused; otherwise one is built from the
		// template with the link's keys in key-field order.
		Document temp = documentLink.getDocument();
		if( temp == null ) {
			// create new Document
			DocumentTemplate template = Templates.getTemplate( application, datastore.getName(), documentLink.getDocumentType() );
			if( template == null ) {
				throw new DataNotFoundException( documentLink );
			}
			temp = template.createQuietly( application, datastore );
			// Notifications stay off while keys and loaded values are set, and are switched back
			// on only after setUnchanged.
			temp.setNotifyOn( false );

			// fill the key fields in order with the link's keys
			int index = 0;
			for( int i = 0; i < documentLink.getKeyCount(); i++ ) {

				// find next key field in document
				while( !temp.isKey( index ) && index < temp.size() ) {
					index++;
				}

				if( !temp.isKey( index ) ) {
					// uh-oh: no keyfield left, but there are keys!
					throw new DataNotFoundException( 
															documentLink,
															new LocalizedString( "Error", 
																				 "Invalid number of keys " +
																				 "for documentType '$0'. " +
																				 "Requires $1, " +
																				 "found $2 keys in '$3'.",
																				 documentLink.getDocumentType(), 
																				 "" + i,
																				 "" + documentLink.getKeyCount(), 
																				 documentLink.toString() ) );
				}

				// set key value
				temp.setValue( index, documentLink.getKey( i ) );

				// proceed from last field
				index++;
			}
		}

		// call load with document
		load( temp );

		// set document to unchanged
		temp.setUnchanged();
		temp.setNotifyOn( true );
		return temp;

	}


	@Override
	public void load( final Document document ) throws DataNotFoundException {
		// open the directory
		File directory = new File( databaseDirectory );

		// check if database directory exists
		if( !directory.exists() ) {
			throw new DataNotFoundException( 
											  document,
											  new LocalizedString( "Error", 
											 		  			   "Directory '$0' does not exist",
											 		  			   databaseDirectory ) );
		}

		// create list of files matching document type
		String[] filenames = directory.list( new TextDBFilenameFilter( document.getType(), true ) );

		if( filenames.length == 0 ) {
			// no matching file, document not found
			throw new DataNotFoundException( 
											 document, 
											 new LocalizedString( "Error", 
											 		 			  "File '$0' does not exist",
											 		 			  document.getType() + "_*.csv" ) );
		}

		// get document
		Document temp = null;
		// An IOException leaves temp null and is reported below as DataNotFoundException.
		try {
			temp = CSVDocument.load(
								application, 
								datastore, 
								databaseDirectory + filenames[0], 
								document,
								Templates.getTemplate( application, 
													   datastore.getName(), 
													   getDocumentTypeFromFilename( filenames[0] ) ),
								itemSeperator, 
								stringQualifier, 
								headerline, 
								encoded, 
								stringForced, 
								encodedHeaderLine, 
								replacementList, 
								createMostLikely );
		} catch( IOException e ) {
		}

		if( temp == null ) {
			throw new DataNotFoundException( document );
		}

		// update document
		for( int i = 0; i < temp.size(); i++ ) {

			// If value is already in document, update it
			String name = temp.getName( i );
			// Values from the file overwrite existing fields; new fields are added, and a
			// duplicate name is silently ignored.
			if( document.hasValue( name ) ) {
				document.setValue( name, temp.getValue( i ) );
			} else {
				// add value to document
				try {
					document.addValue( name, temp.getValue( i ), temp.isKey( i ) );
				} catch( DuplicateValueException exception ) {
				}
			}
		}

		// set document to unchanged
		document.setUnchanged();
	}


	@Override
	public void insert( final Document document ) throws DuplicateKeyException, IOException {

		// Verzeichnis oeffnen
		File directory = new File( databaseDirectory );

		// Testen ob es existiert
		if( !directory.exists() ) {
			throw new NullPointerException( "Database directory: " + databaseDirectory + " does not exist" );
		}

		// Liste der passenden Dateien erzeugen
		String[] filenames = directory.list( new TextDBFilenameFilter( document.getType(), true ) );

		// wenn das Dokument neu ankommt und noch keine Datei da ist
		if( filenames.length == 0 ) {
			// Generiere Namen
			filenames = new String[ 1 ];
			filenames[ 0 ] = StringUtils.purifyFileName( document.getType() + "_." + filenameSuffix );

			// fuer die neue Datei die HeaderLine schreiben
			if( headerline ) {
				CSVDocument.writeHeaderLine( databaseDirectory + filenames[ 0 ], document, itemSeperator, stringQualifier, encodedHeaderLine );
			}
		}

		// Neuen Eintrag generieren
		CSVDocument.insert(
						application, 
						datastore, 
						databaseDirectory + filenames[ 0 ], 
						Templates.getTemplate(
							application, 
							datastore.getName(), 
							getDocumentTypeFromFilename( filenames[ 0 ] )
						),
						document,
						itemSeperator, 
						stringQualifier, 
						headerline, 
						encoded, 
						stringForced, 
						encodedHeaderLine, 
						replacementList );

		
	}


	/**
	 * Same flow as insert but uses CSVDocument.insertWithoutCheck for the row.
	 */
	public void insertWithoutCheck( final Document document ) throws DuplicateKeyException, IOException {

		// Verzeichnis oeffnen
		File directory = new File( databaseDirectory );

		// Testen ob es existiert
		if( !directory.exists() ) {
			throw new NullPointerException( "Database directory: " + databaseDirectory + " does not exist" );
		}

		// Liste der passenden Dateien erzeugen
		String[] filenames = directory.list( new TextDBFilenameFilter( document.getType(), true ) );

		// wenn das Dokument neu ankommt und noch keine Datei da ist
		if( filenames.length == 0 ) {
			// Generiere Namen
			filenames = new String[ 1 ];
			filenames[ 0 ] = StringUtils.purifyFileName( document.getType() + "_." + filenameSuffix );

			// fuer die neue Datei die HeaderLine schreiben
			if( headerline ) {
				CSVDocument.writeHeaderLine( databaseDirectory + filenames[ 0 ], document, itemSeperator, stringQualifier, encodedHeaderLine );
			}
		}

		// Neuen Eintrag generieren
		CSVDocument.insertWithoutCheck(
											application, 
											datastore, 
											databaseDirectory + filenames[ 0 ], 
											Templates.getTemplate(
												application, 
												datastore.getName(), 
												getDocumentTypeFromFilename( filenames[ 0 ] )
											),
											document,
											itemSeperator, 
											stringQualifier, 
											headerline, 
											encoded, 
											stringForced, 
											encodedHeaderLine, 
											replacementList );

		
	}


	/**
	 * Replaces exisiting document in database.
	 * @param document The document to be stored should be the same as the read one.
	 */
	@Override
	public void update( final Document document ) throws DataNotFoundException, IOException {

		// open the directory
		File directory = new File( databaseDirectory );

		// check if exists
		if( !directory.exists() ) {
			throw new NullPointerException( "Database directory: " + databaseDirectory + " does not exist" );
		}

		// get the filename
		String[] filenames = directory.list( new TextDBFilenameFilter( document.getType(), true ) );

		// check if filename is ok
		if( filenames.length == 0 ) {
			// With no file for the type, the document cannot exist.
			throw new DataNotFoundException( 
											 document, 
											 new LocalizedString( "Error", 
											 		 			  "File '$0' does not exist",
											 		 			  document.getType() + "_*.csv" ) );
		}

		try {
			// write field in file
			CSVDocument.update( 
							application, 
							datastore, 
							databaseDirectory + filenames[0], 
							Templates.getTemplate(
												application, 
												datastore.getName(), 
												getDocumentTypeFromFilename( filenames[0] ) 
							),
							document, 
							itemSeperator, 
							stringQualifier, 
							headerline, 
							encoded, 
							stringForced, 
							encodedHeaderLine, 
							replacementList,
							createMostLikely );

		} catch( DuplicateKeyException exception ) {
			if( application != null ) {
				application.handleException( exception );
			} else {
				ExceptionFormatter.handle( exception );
			}
		}
	}


	@Override
	public void delete( Document document ) throws DataNotFoundException, IOException {

		// open the directory
		File directory = new File( databaseDirectory );

		// check if exists
		if( !directory.exists() ) {
			throw new NullPointerException( "Database directory: " + databaseDirectory + " does not exist" );
		}

		// get the filename
		String[] filenames = directory.list( new TextDBFilenameFilter( document.getType(), true ) );

		// check if filename is ok
		if( filenames.length == 0 ) {
			// file does not exist, nothing to delete
			return;
		}

		CSVDocument.delete( 
						application, 
						datastore, 
						databaseDirectory + filenames[0], 
						Templates.getTemplate(
											application, 
											datastore.getName(), 
											getDocumentTypeFromFilename( filenames[0] ) ),
						document, 
						itemSeperator, 
						stringQualifier, 
						headerline, 
						encoded, 
						stringForced, 
						encodedHeaderLine, 
						replacementList,
						createMostLikely );
	}

}
