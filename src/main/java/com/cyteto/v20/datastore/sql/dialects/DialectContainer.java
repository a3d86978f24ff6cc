/*
 * A static registry, filled once when the class is loaded, maps each listed SqlDialect id to one
 * Dialect instance. get is a plain lookup, so all callers share these instances.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialect implementation for each SQL dialect id.
 */
public class DialectContainer {

	/**
	 * The map is written only in the static block, which finishes before any get can run.
	 */
	private static final Map<SqlDialect, Dialect> dialects = new HashMap<SqlDialect, Dialect>();

	static {
		dialects.put( SqlDialect.SQLSERVER, new SqlServerDialect() );
		dialects.put( SqlDialect.SQLSERVER7, new SqlServer7Dialect() );
		dialects.put( SqlDialect.SQLSERVER_JDBC, new SqlServerJdbcDialect() );
		dialects.put( SqlDialect.SQLSERVER_NOBOOL, new SqlServerNoBoolDialect() );
		dialects.put( SqlDialect.SYBASE, new SybaseDialect() );
		dialects.put( SqlDialect.PROGRESS, new ProgressDialect() );
		dialects.put( SqlDialect.ORACLE, new OracleDialect() );
		dialects.put( SqlDialect.ORACLE_ODBC, new OracleOdbcDialect() );
		// Both MySQL ids share one class; each instance is given its own id, so getType returns
		// the key it is stored under.
		dialects.put( SqlDialect.MYSQL, new MySqlDialect( SqlDialect.MYSQL ) );
		dialects.put( SqlDialect.MYSQL5, new MySqlDialect( SqlDialect.MYSQL5 ) );
	}


	/**
	 * @return The dialect, or null if there is no implementation for it.
	 */
	public static Dialect get( SqlDialect sqlDialect ) {
		// Returns null for an id that was not put in the map above.
		return dialects.get( sqlDialect );
	}

}
