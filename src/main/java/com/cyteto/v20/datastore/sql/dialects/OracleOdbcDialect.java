/*
 * Inherits everything from OracleDialect except getType, which reports ORACLE_ODBC.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class OracleOdbcDialect extends OracleDialect {

	public SqlDialect getType() {
		return SqlDialect.ORACLE_ODBC;
	}
	
}
