package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;

import java.util.List;

/**
 * MySQL and MariaDB; MYSQL and MYSQL5 differ only in SQL.
 */
public class MySqlDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	private final SqlDialect type;

	public MySqlDialect( SqlDialect type ) {
		this.type = type;
	}

	public SqlDialect getType() {
		return type;
	}


	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// The character set is the table's, so preferUnicode changes nothing.
		if( type == Value.STRING && size > 255) {
			return "TEXT";
		} else if( type == Value.FLOAT) {
			return "DOUBLE";
		} else if( type == Value.DATETIME) {
			return "DATETIME";
		}
		return super.getColumnType( type, size, false );
	}


	/**
	 * Verkettung von Feldern; || is a logical OR in MySQL.
	 */
	public String concat( List<String> values ) {
		return "CONCAT( " + String.join( ", ", values ) + " )";
	}


	public String concat( final String value1, final String value2 ) {
		return "CONCAT( " + value1 + ", " + value2 + " )";
	}


	/**
	 * String fuer like escapen; the backslash is MySQL's escape character in LIKE.
	 */
	public String escape( String expression ) {
		return expression.replace( "\\", "\\\\" ).replace( "_", "\\_" ).replace( "%", "\\%" );
	}

}
