/*
 * Behaves exactly like SqlServer7Dialect, reporting only SQLSERVER_JDBC as its dialect type.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class SqlServerJdbcDialect extends SqlServer7Dialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SQLSERVER_JDBC;
	}
	
}
