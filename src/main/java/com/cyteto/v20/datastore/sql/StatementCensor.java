/*
 * Holds one SQL dialect and adapts names and statements to it. Table and column names both pass
 * through a single check against a fixed word set, and only a match is quoted in the dialect's
 * style. Statements are only trimmed of surrounding whitespace and trailing semicolons.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.SqlDialect;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Adapts names and statements to a SQL dialect: a table or column name that is a reserved word
 * is quoted the dialect's way, and a statement loses its trailing separator, which JDBC drivers
 * do not take.
 */
public class StatementCensor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names are compared in upper case, so this set must hold upper-case words only.
	 */
	private static final Set<String> RESERVED = new HashSet<String>( Arrays.asList(
		"ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK",
		"COLUMN", "CONDITION", "CONSTRAINT", "CREATE", "CROSS", "CURRENT", "DATABASE", "DEFAULT",
		"DELETE", "DESC", "DESCRIBE", "DISTINCT", "DIV", "DROP", "ELSE", "END", "EXISTS",
		"FALSE", "FETCH", "FOR", "FOREIGN", "FROM", "FULL", "FUNCTION", "GRANT", "GROUP",
		"HAVING", "IF", "IN", "INDEX", "INNER", "INSERT", "INTERVAL", "INTO", "IS", "JOIN",
		"KEY", "KEYS", "LEFT", "LEVEL", "LIKE", "LIMIT", "LINES", "LOCK", "MATCH", "MOD",
		"NATURAL", "NOT", "NULL", "NUMBER", "OF", "ON", "OPTION", "OR", "ORDER", "OUTER",
		"PRIMARY", "PROCEDURE", "RANGE", "READ", "REFERENCES", "RENAME", "REPLACE", "RETURN",
		"REVOKE", "RIGHT", "ROW", "ROWS", "SELECT", "SET", "SHOW", "SIZE", "TABLE", "THEN",
		"TO", "TRUE", "UNION", "UNIQUE", "UPDATE", "USAGE", "USE", "USER", "USING", "VALUES",
		"VIEW", "WHEN", "WHERE", "WITH", "WRITE" ) );

	private final SqlDialect dialect;


	public StatementCensor( SqlDialect dialect ) {
		this.dialect = dialect;
	}


	/**
	 * The censor shared by all datastores of the dialect of the given SQL.
	 */
	public StatementCensor( Application application, SQL sql, ConfigDatastore configDatastore ) {
		this( sql.getDialect() );
	}


	public String censor( String statement ) {
		String result = statement.trim();
		// The loop also removes repeated separators, so "SELECT 1 ; ;" becomes "SELECT 1". A
		// semicolon inside the statement is left alone.
		while( result.endsWith( ";" ) ) {
			result = result.substring( 0, result.length() - 1 ).trim();
		}
		return result;
	}


	public String censorTableName( String tableName ) {
		return censorName( tableName );
	}


	public String censorColumnName( String columnName ) {
		return censorName( columnName );
	}


	private String censorName( String name ) {
		// Locale.ROOT keeps the upper-casing independent of the default locale. Null and ordinary
		// names come back unchanged: "name" stays as it is, while "order" goes on to be quoted.
		if( name == null || !RESERVED.contains( name.toUpperCase( Locale.ROOT ) ) ) {
			return name;
		}
		// MySQL quotes with backticks, as in `order`.
		if( dialect == SqlDialect.MYSQL || dialect == SqlDialect.MYSQL5 ) {
			return "`" + name + "`";
		}
		// SQL Server, Sybase and Access put the name in brackets, as in [order]; every other
		// dialect gets standard double quotes, as in "order".
		if( dialect.isSqlServer() || dialect == SqlDialect.SYBASE || dialect == SqlDialect.ACCESS ) {
			return "[" + name + "]";
		}
		return "\"" + name + "\"";
	}

}
