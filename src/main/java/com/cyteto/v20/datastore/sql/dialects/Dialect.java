package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

import java.util.List;

/**
 * SQL fragments that differ between database systems.
 */
public interface Dialect {

	SqlDialect getType();

	/**
	 * Column type for CREATE and ALTER TABLE statements.
	 * @param type The field type (0 string, 1 integer, 2 float, 3 boolean, 4 date, 5 date time, 6 time, 8 document link).
	 * @param size The size of string and link columns.
	 */
	String getColumnType( byte type, int size, boolean preferUnicode );

	/**
	 * Concatenates the given SQL expressions.
	 */
	String concat( List<String> values );

	String concat( String value1, String value2 );

	/**
	 * The value of the column from startPos (1 based) to its end.
	 */
	String substring( String columnName, int startPos );

	/**
	 * Escapes the wildcards of LIKE in the given value.
	 */
	String escape( String expression );

	/**
	 * Upper case of a SQL expression.
	 */
	String upper( String expression );

	/**
	 * Upper case of a value, as the database would compute it.
	 */
	String toUpperCase( String value );

	/**
	 * True if the database compares case sensitively, so case insensitive queries need upper().
	 */
	boolean emulateCaseInsensitive();

	boolean canHandleCaretInLike();

	boolean needOrderByColumnsInSelectClause();

	boolean useTableNameInUpdate();

	boolean useBracketsInAddColumn();

}
