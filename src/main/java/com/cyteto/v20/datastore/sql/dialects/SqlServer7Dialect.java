/*
 * Builds SQL Server 7 column types and expression fragments: getColumnType picks a type string per
 * value type, concat joins two expressions with +, substring takes a column's tail from a
 * position, and escape brackets LIKE wildcards. SqlServerJdbcDialect reuses all of it.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

public class SqlServer7Dialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SQLSERVER7;
	}
	
	
	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// Only string and link columns take the prefix, so preferUnicode gives NCHAR, NVARCHAR or
		// NTEXT and leaves other types unchanged.
		String N = preferUnicode ? "N" : "";
		if( type == Value.STRING) {
			// Size 19 gives CHAR ( 19 ), 20 through 4000 give VARCHAR, and 4001 or more gives TEXT
			// with no length.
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
			// Unlike SqlServerDialect, time values and booleans use DATETIME and BIT here.
			return "DATETIME";
		} else if( type == Value.BOOLEAN) {
			return "BIT";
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
	
	
	/**
	 * Untertext Funktion
	 */
	public String substring( final String columnName, final int startPos ) {
		// The length argument is DATALENGTH minus startPos-1 so the result runs to the end: for
		// startPos 3 it becomes SUBSTRING( col, 3, DATALENGTH( col ) - 2 ).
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
		// Brackets make [, _ and % literal in a LIKE pattern; [ is handled first so the
		// brackets added for _ and % stay intact.
		expression = StringUtils.replace( expression, "[", "[[]" );
		expression = StringUtils.replace( expression, "_", "[_]" );
		expression = StringUtils.replace( expression, "%", "[%]" );
		return expression;
	}
	
}
