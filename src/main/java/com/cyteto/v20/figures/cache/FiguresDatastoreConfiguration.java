/*
 * SQL datastore settings for the figures cache. The constructor fixes the name, the JDBC
 * connection, the table, column and system prefixes for single-client and multi-client tables,
 * caching and structure checks, and the template directory.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class FiguresDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * FiguresCacheRealm uses this key to find this datastore among the application's datastores.
	 */
	public static final String DATASTORE_NAME = "Figures";


	public FiguresDatastoreConfiguration() {

		setType(DatastoreType.SQL);
		setName( DATASTORE_NAME );
		setJDBC( "Default" );
		setTablePrefix("fig");
		setTablePrefix2("FIGURE");
		setColumnPrefix("f");
		setSystemPrefix("f");
		setMultiClientTablePrefix("fg");
		setMultiClientSystemPrefix("fgxref");
		setFullFeatured(true);
		setUseCache(true);
		setSupportCheckStructure(true);
		setInitClient(false);
		setTemplateDirectory( "config/templates/figures" );
	}
}
