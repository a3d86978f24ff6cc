/*
 * Builds a JDBC configuration from a document by reading the field names in JDBCFields and passing
 * them to the SimpleJdbcConfiguration constructor. DBMS is resolved to an SqlDialect, and a failed
 * lookup propagates as ClassNotFoundException.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.document.Document;

public class DocumentBasedJdbcConfiguration extends SimpleJdbcConfiguration {

	
	/**
	 * Create from document with fields 
	 * Name
	 * Driver (e.g. com.mysql.jdbc.Driver)
	 * URL (e.g. jdbc:mysql://localhost/reference)
	 * User
	 * Password
	 * DBMS
	 * TableNamesLowerCase (optional)
	 */
	public DocumentBasedJdbcConfiguration( Document config ) throws ClassNotFoundException {
		
		super(	
			config.stringValue(JDBCFields.FIELD_NAME),
			config.stringValue(JDBCFields.FIELD_DRIVER),
			config.stringValue(JDBCFields.FIELD_URL),
			config.stringValue(JDBCFields.FIELD_USER),
			config.stringValue(JDBCFields.FIELD_PASSWORD),
			SqlDialect.forName( config.stringValue( JDBCFields.FIELD_DBMS ) ),
			getBoolean( config, JDBCFields.FIELD_TABLE_NAMES_LOWER_CASE )
		);
	}
	
	
	
	/**
	 * Returns null when the field has no value, so an unset lower-case option stays undecided
	 * instead of becoming false.
	 */
	private static Boolean getBoolean( Document config, String field) {
	  
	  if( config.hasValue(field) ) {
	    return new Boolean( config.booleanValue( field ) );
	  }
	  else return null;
	}

}
