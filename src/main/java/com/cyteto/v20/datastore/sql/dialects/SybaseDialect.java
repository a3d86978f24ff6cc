package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class SybaseDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SYBASE;
	}
	
	
	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		if( type == 0) {
			if( size < 20) {
				return "CHAR ( " + size + " )";
			} else {	
				return "VARCHAR ( " + size + " )";
			}
		} else if( type == 8) {
			if( size < 120) {
				size = 120;
			}
			return "VARCHAR ( " + size + " )";
		} else if( type == 2) {
			return "DECIMAL( 18, 6 )";
		} else if( type == 1) {
			return "INT";
		} else if( type == 4) {
			return "DATETIME";
		} else if( type == 5) {
			return "DATETIME";
		} else if( type == 6) {
			return "TIME";
		} else if( type == 3) {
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
