/*
 * Read-only view of a JDBC connection's settings, including SQL dialect and table-name casing.
 */
package com.cyteto.v20.datastore;

public interface JdbcConfiguration {


	String getName();
	
	
	String getDriverClass();
	
	
	String getDatabaseUrl();
	
	
	String getUser();
	
	
	String getPassword();
	
	
	SqlDialect getDialect();
	
	
	Boolean getTableNamesLowerCase();
	
}
