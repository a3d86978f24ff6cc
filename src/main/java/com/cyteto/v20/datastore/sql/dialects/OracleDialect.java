/*
 * Oracle variant that overrides the column types, the name of the substring function and two
 * flags; everything else is the inherited standard SQL.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.NumberUtils;

public class OracleDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.ORACLE;
	}


	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// With preferUnicode the types become NVARCHAR2 and NCLOB.
		String N = preferUnicode ? "N" : "";
		if( type == Value.STRING) {
			// Strings up to 4000 are VARCHAR2 and longer ones CLOB without a size: 4000 gives
			// VARCHAR2 ( 4000 ), and 4001 gives CLOB.
			if( size <= 4000) {
				return N + "VARCHAR2 ( " + size + " )";
			} else {
				return N + "CLOB";
			}
		} else if( type == Value.DOCUMENT_LINK) {
			// Links keep the minimum of 120 and, unlike strings, never switch to CLOB, whatever
			// their size.
			if( size < 120) {
				size = 120;
			}
			return N + "VARCHAR2 ( " + size + " )";
		} else if( type == Value.FLOAT) {
			return "NUMBER";
		} else if( type == Value.INTEGER) {
			// Nineteen digits are enough for every Java long.
			return "NUMBER( 19 )";
		} else if( type == Value.DATE || type == Value.DATETIME || type == Value.TIME) {
			// All three time types map to Oracle DATE, which holds both a date and a time of day.
			return "DATE";
		} else if( type == Value.BOOLEAN) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}

	}


	/**
	 * Untertext Funktion
	 */
	public String substring( final String columnName, final int startPos ) {
		return "SUBSTR( " + columnName + ", " + NumberUtils.formatInt( startPos ) + " )";
	}


	/**
	 * Oracle compares case sensitively.
	 */
	public boolean emulateCaseInsensitive() {
		// Callers wrap case-insensitive comparisons in upper().
		return true;
	}


	public boolean useBracketsInAddColumn() {
		return true;
	}

}
