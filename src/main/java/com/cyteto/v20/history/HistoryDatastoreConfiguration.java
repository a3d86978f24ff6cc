/*
 * Configures a fully featured SQL snapshot datastore named History on the Default JDBC connection,
 * with hist prefixes, multi-client prefixes, structure checks on, and caching and client
 * initialisation off.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class HistoryDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public HistoryDatastoreConfiguration() {
	  
		setType(DatastoreType.SQL);
		setName("History");
		setJDBC("Default");
		setTablePrefix("hist");
		setTablePrefix2("HISTORY");
		setColumnPrefix("hist");
		setSystemPrefix("hist");
		setMultiClientTablePrefix("hi");
		setMultiClientSystemPrefix("hixref");
		setFullFeatured(true);
		setUseCache(false);
		setSupportCheckStructure(true);
		setInitClient(false);
	}
}
