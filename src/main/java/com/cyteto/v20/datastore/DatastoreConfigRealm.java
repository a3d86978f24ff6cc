/*
 * Server component realm that ties a ConfigDatastore and a RealmWorld to the JDBC realm type
 * through AbstractEntityRealm.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

import java.io.Serializable;

public class DatastoreConfigRealm extends AbstractEntityRealm 
	implements ServerComponent, Serializable {


	private static final long serialVersionUID = 1L;


	protected DatastoreConfigRealm() {
	}


	public DatastoreConfigRealm( ConfigDatastore configDatastore, RealmWorld realmWorld ) {
		super( configDatastore, realmWorld, DatastoreConfigRealmType.JDBC );
	}


	/**
	 * Does nothing for this realm.
	 */
	public void reload() {
	}

}
