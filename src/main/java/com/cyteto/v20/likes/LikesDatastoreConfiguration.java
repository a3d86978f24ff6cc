/*
 * Fixes the configuration of the SQL-backed Likes datastore that AllLikes and MyLikes query. It
 * runs on the Default JDBC connection with its own table, column and system prefixes. Caching and
 * structure checks are on, and client initialization is off.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class LikesDatastoreConfiguration extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;

	public LikesDatastoreConfiguration()
	{
		setType( DatastoreType.SQL );
		setName( "Likes" );
		setJDBC( "Default" );
		setTablePrefix( "lik" );
		setTablePrefix2( "LIKE" );
		setColumnPrefix( "l" );
		setSystemPrefix( "like" );
		setMultiClientTablePrefix( "LK" );
		setMultiClientSystemPrefix( "likexref" );
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );	
		setInitClient( false );
	}
	
}
