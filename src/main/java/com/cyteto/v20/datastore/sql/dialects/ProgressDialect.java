/*
 * Maps document value types to Progress column type strings for CREATE and ALTER TABLE, ignoring
 * preferUnicode; the remaining behaviour comes from AbstractDialect.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Value;

public class ProgressDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.PROGRESS;
	}
	
	
	/**
	 * Liefert Datenbankspezifischen Datentyp fuer SQL CREATE bzw. ALTER TABLE Statements
	 */
	public String getColumnType( byte type, int size, boolean preferUnicode ) {

		// Unicode wird nicht unterstuetzt

		if( type == Value.STRING) {
			// String columns are always VARCHAR of the requested size, with no CHAR or large-text
			// branch.
			return "VARCHAR ( " + size + " )";
		} else if( type == Value.DOCUMENT_LINK) {
			// Link columns are never narrower than 120: a size of 50 yields VARCHAR ( 120 ), while
			// 200 stays 200.
			if( size < 120) {
				size = 120;
			}
			
			return "VARCHAR ( " + size + " )";
			
		} else if( type == Value.FLOAT) {
			return "DOUBLE";
		} else if( type == Value.INTEGER) {
			return "INT";
		} else if( type == Value.DATE) {
			return "DATE";
		} else if( type == Value.DATETIME) {
			// Date-time values get a fixed 20-character text column rather than a native type.
			return "CHAR(20)";
		} else if( type == Value.TIME) {
			return "TIME";
		} else if( type == Value.BOOLEAN) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
		
	}
	
}
