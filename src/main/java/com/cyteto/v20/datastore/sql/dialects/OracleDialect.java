package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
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

		String N = preferUnicode ? "N" : "";
		if( type == 0) {
			if( size <= 4000) {
				return N + "VARCHAR2 ( " + size + " )";
			} else {
				return N + "CLOB";
			}
		} else if( type == 8) {
			if( size < 120) {
				size = 120;
			}
			return N + "VARCHAR2 ( " + size + " )";
		} else if( type == 2) {
			return "NUMBER";
		} else if( type == 1) {
			return "NUMBER( 19 )";
		} else if( type == 4 || type == 5 || type == 6) {
			return "DATE";
		} else if( type == 3) {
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
		return true;
	}


	public boolean useBracketsInAddColumn() {
		return true;
	}

}
