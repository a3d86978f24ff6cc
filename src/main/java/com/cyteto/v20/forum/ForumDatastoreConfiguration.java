/*
 * Describes the SQL snapshot datastore named "Forum" on the "Default" JDBC connection, with the
 * table, column and system prefixes its structures use. Caching and structure checks are on, and
 * client initialisation is off.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ForumDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public ForumDatastoreConfiguration() {
		setType( DatastoreType.SQL );
		setName( "Forum" );
		setJDBC( "Default" );
		setTablePrefix( "form" );
		setTablePrefix2( "FORUM" );
		setColumnPrefix( "form" );
		setSystemPrefix( "form" );
		setMultiClientTablePrefix( "frm" );
		setMultiClientSystemPrefix( "frmxref" );
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

	
}
