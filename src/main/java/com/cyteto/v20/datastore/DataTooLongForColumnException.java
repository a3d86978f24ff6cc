/*
 * Datastore exception for data too long for a column. Its localized message names the document
 * when one is given, and it renders that message through a translator or a language name.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

/**
 * This Exception is thrown if data of a document is too long to be written
 * into a column of the datastore.
 * 
 */
public class DataTooLongForColumnException extends DatastoreException implements LocalizeableObject {


	private static final long serialVersionUID = 1L;	

	public static final String SQL_STATE = "22001";


	public DataTooLongForColumnException( Document document, Throwable rootCause ) {
		super( rootCause, createMessage( document ) );
	}

	
	/**
	 * With a document the message reads "Cannot save X. Data is too long for column. ", and
	 * without one it reads "Data is too long for column. ". Each part keeps its own bundle and
	 * key, so it is translated separately, while the separators stay untranslated.
	 */
	private static LocalizedString createMessage( Document document ) {

		LocalizedString result = null;
		
		if ( document != null ) {
			result = new LocalizedString( "Phrases", "Cannot save $0", document.toString() );
			result.append( "", Loc.untranslated( ". " ) );
		}
		
		if ( result != null ) {
			result.append( new LocalizedString( "Error", "Data is too long for column" ) );
		}
		else {
			result = new LocalizedString( "Error", "Data is too long for column" );
		}
		
		result.append( "", Loc.untranslated( ". " ) );
		
		return result;
		
	}


	public String getLocalizedMessage( Translator translator ) {
		// localizedMessage is an inherited field, not declared in this class.
		return localizedMessage.toString( translator );
	}

	
	public String toString( String languageName ) {
		return localizedMessage.toString( languageName );
	}


	/**
	 * capital and uncapital delegate to Loc, passing this exception as the localizeable object.
	 */
	public LocalizeableObject capital() {
		return Loc.capital( this );
	}
	
	
	public LocalizeableObject uncapital() {
		return Loc.uncapital( this );
	}

}
