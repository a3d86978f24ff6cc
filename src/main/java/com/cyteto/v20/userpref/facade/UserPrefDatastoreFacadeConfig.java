/*
 * Configures a generic snapshot datastore named UserPrefFacade. Its class is
 * UserPrefDatastoreFacade, given with a "pico:" prefix, and its templates come from
 * config/templates/userpreffacade.
 */
package com.cyteto.v20.userpref.facade;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class UserPrefDatastoreFacadeConfig
				extends
				SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;



	public UserPrefDatastoreFacadeConfig() {

		setName( "UserPrefFacade" );
		setClassname( "pico:" + UserPrefDatastoreFacade.class.getName() );
		setTemplateDirectory( "config/templates/userpreffacade" );
		setType( DatastoreType.GENERIC );
	}

}
