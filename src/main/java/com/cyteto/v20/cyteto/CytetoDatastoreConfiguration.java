/*
 * Configures the SQL datastore named Cyteto on the default JDBC connection: table, column, system
 * and multi-client prefixes, full features, caching and structure checks on, client initialisation
 * off.
 */
package com.cyteto.v20.cyteto;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class CytetoDatastoreConfiguration extends SnapshotDatastoreConfiguration {
	
	
	private static final long serialVersionUID = 1L;
	
	
	public CytetoDatastoreConfiguration() {
		setType( DatastoreType.SQL );
		setName( "Cyteto" );
		setJDBC( "Default" );
		setTablePrefix( "ids" );
		setTablePrefix2( "IDS" );
		setColumnPrefix( "id" );
		setSystemPrefix( "id" );
		setMultiClientTablePrefix( "id" );
		setMultiClientSystemPrefix( "idxref" );
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );
	}
	
}
