/*
 * Entity realm over the figures datastore that holds persisted figure results. It is built from
 * the datastore registered under the figures configuration name, with TOTAL passed as its entity
 * type.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.figures.FiguresCacheRealmType;

public class FiguresCacheRealm extends AbstractEntityRealm implements ServerComponent {


	public FiguresCacheRealm( RealmWorld realmWorld ) {

		super(
			new ComponentApplication( "0" ).getDatastores().get( FiguresDatastoreConfiguration.DATASTORE_NAME ),
			realmWorld,
			FiguresCacheRealmType.TOTAL
		);
	}


	/**
	 * Left empty, so a component reload leaves this realm untouched.
	 */
	@Override
	public void reload() {

		/* do nothing */
	}
}
