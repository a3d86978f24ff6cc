/*
 * Entity realm for the CMSConfig type, stored in the config datastore; its reload, required as a
 * server component, has an empty body.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;

public class CMSConfigRealm
	extends AbstractEntityRealm
	implements ServerComponent {

	
	public CMSConfigRealm(
		ConfigDatastore configDatastore,
		RealmWorld realmWorld ) {
		
		super( configDatastore, realmWorld, CMSConfigRealmType.CMSCONFIG );
	}

	
	public void reload() {
		
	}
	
}
