/*
 * Takes all of SybaseDialect's mappings, so booleans become CHAR( 1 ), and reports
 * SQLSERVER_NOBOOL.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

/**
 * Ein Dialekt für Sql-Server ohne BIT-Spalten. 
 */
public class SqlServerNoBoolDialect extends SybaseDialect {

	private static final long serialVersionUID = 1L;

	public SqlDialect getType() {
		return SqlDialect.SQLSERVER_NOBOOL;
	}
	
}
