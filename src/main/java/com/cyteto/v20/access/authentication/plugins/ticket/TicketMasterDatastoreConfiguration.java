/*
 * Describes the SQL datastore that holds tickets. It is named after TicketMasterTemplates and uses
 * the JDBC connection from the ticket plugin configuration, with caching off and no multi-client
 * support. isActive reports whether the ticket plugin is switched on.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class TicketMasterDatastoreConfiguration
		extends
		SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public TicketMasterDatastoreConfiguration() {

		TicketAuthenticationConfig config = TicketAuthenticationConfig
				.getInstance();

		setType( DatastoreType.SQL );
		setName( TicketMasterTemplates.DATASTORE_NAME );
		setJDBC( config.getJdbcConnection() );
		setTablePrefix( "tms" );
		setTablePrefix2( "TMASTER" );
		setColumnPrefix( "tm" );
		setSystemPrefix( "tm" );
		setMultiClientSystemPrefix( "tmxref" );
		setMultiClientTablePrefix( "tm" );
		setFullFeatured( false );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
		setMultiClientDatastore( false );

	}
	
	public static boolean isActive() {
		return TicketAuthenticationConfig
				.getInstance()
				.getActive();
	}

}
