package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Base for file-per-type text stores, where file names are built from the document type and keys
 * plus filenameSuffix.
 */
public abstract class BasicTextDatabase {

	protected Application application;
	protected String databaseDirectory;
	protected String filenameSuffix = null;
	protected static String crString;


	/**
	 * With a null or empty documentType only the suffix is checked; otherwise the name must also
	 * start with the type followed by "_".
	 */
	public class TextDBFilenameFilter implements FilenameFilter {
		protected String documentType;
		protected boolean caseSensitive;

		public TextDBFilenameFilter( final String documentType, final boolean caseSensitive ) {
			if( documentType != null && documentType.length() > 0 ) {
				this.documentType = documentType + "_";
			}
			this.caseSensitive = caseSensitive;
		}

		public boolean accept( final File dir, final String name ) {
			boolean accept = false;
			// Only the name is uppercased, so filenameSuffix must be given in upper case to match.
			if( name.toUpperCase().endsWith( "." + filenameSuffix ) ) {
				accept = true;
			}

			if( caseSensitive && documentType != null && !name.startsWith( documentType ) ) {
				accept = false;
			}

			if( !caseSensitive && documentType != null && !name.toUpperCase().startsWith( documentType.toUpperCase() ) ) {
				accept = false;
			}

			return accept;
		}
	}


	public BasicTextDatabase( final Application application, final String databaseDirectory, final String filenameSuffix ) {
		this.application = application;
		// The trailing slash lets callers append a file name straight onto databaseDirectory.
		this.databaseDirectory = FileUtils.beautifyPathname( databaseDirectory ) + "/";
		this.filenameSuffix = filenameSuffix;

		// carriage return string
		char cr[] = new char[1];
		cr[0] = '\r';
		// crString is static, so every instance overwrites it with the same one-character string.
		crString = new String( cr );
	}

	/**
	 * Use the provided QueryIterator to process documents which match the
	 * provided Query.
	 * <p>
	 * The Datastore is used to create new Document objects.
	 */
	public abstract CollectionDocument query( final Query query,
										      final QueryIterator listener,
											  final Datastore datastore );

	/**
	 * Returns the requested document, reusing the given one.
	 */
	public abstract Document load( final DocumentLink documentLink ) throws DataNotFoundException;

	
	public abstract void load( final Document document ) throws DataNotFoundException;


	public abstract void insert( final Document document ) throws DatastoreException, DuplicateKeyException, IOException;


	/**
	 * Replaces exisiting document in database
	 */
	public abstract void update( final Document document ) throws DataNotFoundException, DatastoreException, IOException;


	public abstract void delete( final Document document ) throws DatastoreException, DataNotFoundException, IOException;


	/**
	 * Creates a filename for the documentLink.
	 * The filename consists of the document type and all keys.
	 */
	public String createFilename( final DocumentLink documentLink ) {
		String filename = documentLink.getDocumentType();
		for( int i = 0; i < documentLink.getKeyCount(); i++ ) {
			filename += "_" + documentLink.getKey( i );
		}

		// $COLON$ becomes '_', then the name is purified for the file system
		return StringUtils.purifyFileName( StringUtils.change( "$COLON$", "_", filename ) );
	}


	public String createFilename( final Document document ) {
		return createFilename( new DocumentLink( document ) );
	}


	public String getDocumentTypeFromFilename( final String filename ) {
		StringBuffer temp = new StringBuffer( filename );

		// Expects names of the form type_.suffix; for "ORDER_.CSV" with suffix "CSV" the char at
		// length-5 is '_', so the name is cut to "ORDER".
		if( temp.charAt( temp.length() - filenameSuffix.length() - 2 ) != '_' ) {
			return new String( "undefined" );
		}

		// remove extension, '.' and '_'
		temp.setLength( temp.length() - filenameSuffix.length() - 2 );

		return temp.toString();
	}


	/**
	 * Quotes quotation marks and backslashes.
	 * Replaces \n by the String "\n" and carriage returns by \f.
	 * Note that the value is returned unchanged if stringIndicator is null
	 * and that a null value becomes an empty String.
	 */
	public static String encode( String value, String stringIndicator, boolean withStringIndicator) {
		if( stringIndicator == null ) {
			return value;
		}
		if( value == null ) {
			return "";
		}

		// Backslashes must be doubled first; otherwise the escapes added on the following lines
		// would be doubled as well.
		value = StringUtils.change( "\\", "\\\\", value );
		value = StringUtils.change( stringIndicator, "\\" + stringIndicator, value );

		value = StringUtils.change( crString, "\\f", value );
		value = StringUtils.change( "\n", "\\n", value );
		
		if( withStringIndicator ) {
			return stringIndicator + value + stringIndicator;
		}
		
		return value;
	}


	/**
	 * Unquotes values and replaces the newline-Strings back to Newlines and \f
	 * back to carriage returns.
	 *
	 * Note that the value will be null if value is empty.
	 */
	public static String decode( String value, String stringIndicator, boolean withStringIndicator ) {
		// Empty input decodes to null, mirroring encode, which turns null into "".
		if( value.equals( "" ) ) {
			// empty value stands for null
			return null;
		}

		if( withStringIndicator && stringIndicator != null && value.startsWith( stringIndicator ) && value.endsWith( stringIndicator ) && value.length() >= 2 * stringIndicator.length() ) {
			value = value.substring( stringIndicator.length(), value.length() - stringIndicator.length() );
		}

		// Reverses encode in a single left-to-right pass so that escaped backslashes are not
		// read as \n or \f.
		value = unescape( value, stringIndicator );

		return value;
	}


	private static String unescape( final String value, final String stringIndicator ) {
		StringBuffer result = new StringBuffer( value.length() );
		int i = 0;
		while( i < value.length() ) {
			char c = value.charAt( i );
			if( c == '\\' && i + 1 < value.length() ) {
				char next = value.charAt( i + 1 );
				if( next == 'n' ) {
					result.append( '\n' );
					i += 2;
					continue;
				}
				if( next == 'f' ) {
					result.append( crString );
					i += 2;
					continue;
				}
				if( next == '\\' ) {
					result.append( '\\' );
					i += 2;
					continue;
				}
				if( stringIndicator != null && stringIndicator.length() > 0 && value.startsWith( stringIndicator, i + 1 ) ) {
					result.append( stringIndicator );
					i += 1 + stringIndicator.length();
					continue;
				}
			}
			result.append( c );
			i++;
		}
		return result.toString();
	}


	public String getDatabaseDirectory() {
		return databaseDirectory;
	}

}
