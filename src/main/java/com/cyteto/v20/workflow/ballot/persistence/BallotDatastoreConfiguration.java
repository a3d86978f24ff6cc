/*
 * Supplies the settings for an SQL datastore named "Ballots" on the "Default" JDBC connection,
 * with cache and structure checking on; the name matches BallotTemplates.DATASTORE_NAME, and the
 * prefixes set here are passed to the snapshot datastore configuration.
 */
package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class BallotDatastoreConfiguration extends SnapshotDatastoreConfiguration {
	
	private static final long serialVersionUID = 1L;

	public BallotDatastoreConfiguration(){
		
		super();
		
		setType( DatastoreType.SQL );
		setName( "Ballots" );
		setJDBC( "Default" );
		
		setTablePrefix( "blt" );
		setTablePrefix2( "BAL" );
		setColumnPrefix( "blt" );
		setSystemPrefix( "blt" );
		setMultiClientTablePrefix( "bl" );
		setMultiClientSystemPrefix( "blxref" );
		
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );

		setInitClient( false );
		
	}
	
}
