/*
 * Sets up the "Queries" datastore as a cached XML snapshot store in config/queries, with templates
 * in config/templates/queries, without compound documents and with structure checks. Its client
 * setup follows the multi-client queries setting.
 */
package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.multiclient.ClientManagerConfig;

public class QueriesDatastoreConfiguration extends SnapshotDatastoreConfiguration {
	
	private static final long serialVersionUID = 1L;
	
	public static final String DATASTORE_NAME = "Queries";
	
	public QueriesDatastoreConfiguration() {
		
		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/queries" );
		setTemplateDirectory( "config/templates/queries" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		// The same setting drives both per-client initialisation and whether the store is
		// multi-client.
		setInitClient( ClientManagerConfig.getInstance().getMultiClientQueries() );
		setMultiClientDatastore( ClientManagerConfig.getInstance().getMultiClientQueries() );
		
	}
	
}
