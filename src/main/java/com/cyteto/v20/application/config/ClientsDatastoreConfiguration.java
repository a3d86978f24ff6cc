/*
 * Fixed settings for the datastore named ClientsDatastore.DATASTORE_NAME, the name
 * ClientsDatastore passes to DatastoreConfigs. It uses cached XML storage under config/clients
 * with a templates directory, structure checking, multi-client mode and document actions from a
 * package.
 */
package com.cyteto.v20.application.config;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Configures the clients datastore.
 * 
 */

public class ClientsDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1;

	public ClientsDatastoreConfiguration() {
		setName( ClientsDatastore.DATASTORE_NAME );
		setPath( "config/clients" );
		setTemplateDirectory( "config/templates/clients" );
		setUseCache( true );
		setType( DatastoreType.XML );
		setSupportCheckStructure( true );
		setMultiClientDatastore( true );
		setDocumentActions( "com.cyteto.v20.application.actions" );
	}

}
