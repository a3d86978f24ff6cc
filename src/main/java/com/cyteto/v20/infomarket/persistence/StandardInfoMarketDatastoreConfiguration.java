/*
 * Configures the InfoMarket datastore as an SQL snapshot datastore, with every setting applied in
 * the no-argument constructor.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.infomarket.base.BasicInfoMarketConfig;

/**
 * The standard configuration of the infomarket SQL datastore.
 * 
 */
public class StandardInfoMarketDatastoreConfiguration 
extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	
	public StandardInfoMarketDatastoreConfiguration () {

		// The multi-client flag is read from BasicInfoMarketConfig each time a configuration is
		// constructed.
		setMultiClientDatastore( BasicInfoMarketConfig.getMultiClient() );
		setType ( DatastoreType.SQL );
		// The name "InfoMarket" matches InfoMarketTemplates.DATASTORE_NAME, tying these templates
		// to this datastore.
		setName ( "InfoMarket" );
		setJDBC ( "Default" );
		setTablePrefix ( "imk" );
		setTablePrefix2 ( "INFOMARKET" );
		setColumnPrefix ( "imk" );
		setSystemPrefix ( "imk" );
		setMultiClientSystemPrefix( "imxref" );
		setMultiClientTablePrefix( "im" );

		setFullFeatured ( true );
		setUseCache ( true );

		setDocumentActions ( "com.cyteto.v20.infomarket" );
		setSupportCheckStructure ( true );
		
	}

}
