/*
 * Maps value types to Sybase column strings, ignoring preferUnicode, and joins expressions with +;
 * SqlServerNoBoolDialect inherits both.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;

public class SybaseDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SYBASE;
	}
	
	
	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		if( type == Value.STRING) {
			// Strings are CHAR under 20 and VARCHAR from 20 on, with no cutoff to a text type:
			// size 10000 still yields VARCHAR ( 10000 ).
			if( size < 20) {
				return "CHAR ( " + size + " )";
			} else {	
				return "VARCHAR ( " + size + " )";
			}
		} else if( type == Value.DOCUMENT_LINK) {
			// Link columns get at least 120 characters.
			if( size < 120) {
				size = 120;
			}
			return "VARCHAR ( " + size + " )";
		} else if( type == Value.FLOAT) {
			return "DECIMAL( 18, 6 )";
		} else if( type == Value.INTEGER) {
			return "INT";
		} else if( type == Value.DATE) {
			return "DATETIME";
		} else if( type == Value.DATETIME) {
			return "DATETIME";
		} else if( type == Value.TIME) {
			return "TIME";
		} else if( type == Value.BOOLEAN) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
		
	}

	
	/**
	 * Verkettung von Feldern
	 */
	public String concat( final String value1, final String value2 ) {
		return value1 + " + " + value2;
	}
	
}
