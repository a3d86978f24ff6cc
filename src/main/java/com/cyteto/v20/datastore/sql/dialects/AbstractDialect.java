/*
 * Standard SQL fragments that the dialects build on: column types, concatenation with ||,
 * SUBSTRING, UPPER, and flags that give the plain SQL answer. A subclass overrides only the
 * methods where its database differs. concat(List) folds through the two-argument concat, so
 * overriding only the pair form changes both. The class holds no state besides serialVersionUID.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Standard SQL; subclasses override where their database differs.
 */
public abstract class AbstractDialect implements Dialect, Serializable {

	private static final long serialVersionUID = 1L;


	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// The N prefix goes only on the VARCHAR columns (string and link); the other types ignore
		// preferUnicode.
		String N = preferUnicode ? "N" : "";
		if( type == Value.STRING) {
			return N + "VARCHAR ( " + size + " )";
		} else if( type == Value.DOCUMENT_LINK) {
			// Link columns are at least 120 wide: a size of 50 gives VARCHAR ( 120 ), while 200
			// stays VARCHAR ( 200 ).
			if( size < 120) {
				size = 120;
			}
			return N + "VARCHAR ( " + size + " )";
		} else if( type == Value.FLOAT) {
			return "DOUBLE PRECISION";
		} else if( type == Value.INTEGER) {
			return "BIGINT";
		} else if( type == Value.DATE) {
			return "DATE";
		} else if( type == Value.DATETIME) {
			return "TIMESTAMP";
		} else if( type == Value.TIME) {
			return "TIME";
		} else if( type == Value.BOOLEAN) {
			// Booleans are kept in a one-character column.
			return "CHAR( 1 )";
		} else {
			// Any other type code fails with an unchecked exception, so a new field type needs a
			// branch in every dialect that overrides this method.
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}

	}


	public String concat( List<String> values ) {
		// The list must not be empty, or get(0) throws. A single element is returned unchanged,
		// and ["a", "b", "c"] gives "a || b || c", built left to right through the overridable
		// pair form.
		String result = values.get( 0 );
		for( int i = 1; i < values.size(); i++ ) {
			result = concat( result, values.get( i ) );
		}
		return result;
	}


	/**
	 * Verkettung von Feldern
	 */
	public String concat( final String value1, final String value2 ) {
		return value1 + " || " + value2;
	}


	/**
	 * Untertext Funktion
	 */
	public String substring( final String columnName, final int startPos ) {
		// No length argument is given, so the result runs to the end of the column.
		return "SUBSTRING( " + columnName + ", " + NumberUtils.formatInt( startPos ) + " )";
	}


	/**
	 * Standard SQL has no escape character in LIKE, so the value stays as it is.
	 */
	public String escape( String expression ) {
		// The input comes back unchanged, null included.
		return expression;
	}


	public String upper( String expression ) {
		return "UPPER( " + expression + " )";
	}


	public String toUpperCase( String value ) {
		// String.toUpperCase() uses the JVM's default locale; null passes through as null.
		return value == null ? null : value.toUpperCase();
	}


	public boolean emulateCaseInsensitive() {
		return false;
	}


	public boolean canHandleCaretInLike() {
		return true;
	}


	public boolean needOrderByColumnsInSelectClause() {
		return false;
	}


	public boolean useTableNameInUpdate() {
		return false;
	}


	public boolean useBracketsInAddColumn() {
		return false;
	}

}
