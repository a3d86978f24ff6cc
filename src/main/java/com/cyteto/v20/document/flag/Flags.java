/*
 * Reads and writes a document's flag as a one-character string in a flag field. The field name
 * comes from the FlagField property when that is set, else "BsmFlag", and it is used only if the
 * document or template has that field. Without one, setting reports false and reading returns
 * null. Setting a flag saves the document at once.
 */
package com.cyteto.v20.document.flag;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * - Flags are defined on DocumentType level
 * - Flags are OPTIONAL for Document Types
 * 
 */
public class Flags {


	private static final String DEFAULT_FIELD = "BsmFlag";
	
	
	/**
	 * Writes the flag's character as a string, so REMOVE stores "R", then saves with true; returns
	 * false without touching the document when no flag field exists.
	 */
	public static boolean setFlag( Document document, FlagType flag ) throws DatastoreException, ApplicationException {
		String field = getFlagField( document );
		if ( field != null ) {
			document.set( field, "" + flag.getChar() );
			document.save( true );
			return true;
		}
		return false;
	}
	
	
	public static String getFlagField( Document document ) {
		Value property = document.getProperty( DocumentProperty.FlagField );
		String fieldName = DEFAULT_FIELD;
		if ( J.notNull( property ) ) {
			fieldName = property.stringValue();
		}
		if ( document.has( fieldName ) ) {
			return fieldName;
		}
		return null;
	}
	
	
	/**
	 * Same lookup as the document variant, but on a template, where the property is fetched by the
	 * enum constant's name.
	 */
	public static String getFlagField( DocumentTemplate template ) {
		Value property = template.getProperty( DocumentProperty.FlagField.name() );
		String fieldName = DEFAULT_FIELD;
		if ( J.notNull( property ) ) {
			fieldName = property.stringValue();
		}
		if ( template.has( fieldName ) ) {
			return fieldName;
		}
		return null;
	}
	
	
	/**
	 * Null here means there is no flag field, while a field value that J.isNull accepts maps to
	 * NOFLAG through FlagType.forChar.
	 */
	public static FlagType getFlag( Document document ) {
		String flagField = getFlagField( document );
		if ( flagField != null ) {
			return FlagType.forChar( document.stringValue( flagField ) );
		}
		return null;
	}
	
	
}
