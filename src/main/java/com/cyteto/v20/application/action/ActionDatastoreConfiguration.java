/*
 * Preset configuration for the action datastore: a cached XML snapshot store. Its name equals
 * ActionTemplates.DATASTORE_NAME, the key ActionPersister passes to datastores.get.
 */
package com.cyteto.v20.application.action;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 *
 * Configuration for the action datastore
 */
public class ActionDatastoreConfiguration extends SnapshotDatastoreConfiguration {
	
	private static final long serialVersionUID = 1L;
	
	
	public ActionDatastoreConfiguration() {
		setType ( DatastoreType.XML );
		setName ( "Actions" );
		setPath ( "data/actions" );
		setUseCache ( true );
		setSupportCompoundDocuments ( false );
		setSupportCheckStructure ( true );
	}
	
	
}
