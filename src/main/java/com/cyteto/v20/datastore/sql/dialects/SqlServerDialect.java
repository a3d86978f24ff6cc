/*
 * Produces SQL Server column types and expression fragments; it matches SqlServer7Dialect except
 * that time values map to TIME and booleans to a one-character column instead of BIT.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

public class SqlServerDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SQLSERVER;
	}
	
	
	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// preferUnicode adds N only to string and link types, e.g. NVARCHAR ( 120 ).
		String N = preferUnicode ? "N" : "";
		if( type == Value.STRING) {
			// Below 20 the column is fixed-width CHAR, up to 4000 VARCHAR, beyond that TEXT.
			if( size < 20) {
				return N + "CHAR ( " + size + " )";
			} else if( size <= 4000) {
				return N + "VARCHAR ( " + size + " )";
			} else {	
				return N + "TEXT";
			}
		} else if( type == Value.DOCUMENT_LINK) {
			if( size < 120) {
				size = 120;
			}
			return N + "VARCHAR ( " + size + " )";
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
		// The + operator concatenates strings in this dialect, so concat( "a", "b" ) gives a + b.
		return value1 + " + " + value2;
	}
	
	
	/**
	 * Untertext Funktion
	 */
	public String substring( final String columnName, final int startPos ) {
		// SUBSTRING needs a length, derived as DATALENGTH minus startPos-1 to reach the end:
		// startPos 1 subtracts 0 and returns the whole value.
		return "SUBSTRING( " 
			+ columnName 
			+ ", " 
			+ NumberUtils.formatInt( startPos )
			+ ", DATALENGTH( "
			+ columnName
			+ " ) - "
			+ NumberUtils.formatInt( startPos-1 )
			+ " )";
	}
	
	
	/**
	 * String fuer like und ilike escapen
	 */
	public String escape( String expression ) {
		// Brackets go in first; doing _ first would let this step re-escape the brackets it adds,
		// so a_b would end up as a[[]_]b instead of a[_]b.
		expression = StringUtils.replace( expression, "[", "[[]" );
		expression = StringUtils.replace( expression, "_", "[_]" );
		expression = StringUtils.replace( expression, "%", "[%]" );
		return expression;
	}
	
}
