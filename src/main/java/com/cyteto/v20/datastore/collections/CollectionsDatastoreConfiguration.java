/*
 * Presets the collections datastore as an XML-type snapshot datastore named "Collections". It
 * reads from config/collections and templates from config/templates/collections, caches, checks
 * structure and has no compound documents.
 */
package com.cyteto.v20.datastore.collections;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.multiclient.ClientManagerConfig;

public class CollectionsDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1l;
	
	public static final String DATASTORE_NAME = "Collections";
	
	public CollectionsDatastoreConfiguration() {
		this.setType(DatastoreType.XML);
		setName(DATASTORE_NAME);
		this.setPath("config/collections");
		this.setTemplateDirectory("config/templates/collections");
		this.setUseCache(true);
		this.setSupportCompoundDocuments(false);
		this.setSupportCheckStructure(true);
		// The init client and the multi-client datastore both take the same multi-client
		// collections setting from the shared client manager config.
		this.setInitClient(ClientManagerConfig.getInstance().getMultiClientCollections());
		this.setMultiClientDatastore(ClientManagerConfig.getInstance().getMultiClientCollections());
	}
	
	
}
