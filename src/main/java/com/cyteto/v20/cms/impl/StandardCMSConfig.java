/*
 * Serves as the CMS configuration server component. At construction it loads the config entity
 * addressed as "Default" from the given realm, or uses an empty config with no realm when that
 * lookup returns null. reload delegates to the inherited reload and logs datastore errors instead
 * of passing them on.
 */
package com.cyteto.v20.cms.impl;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cms.CMSConfigRealm;
import com.cyteto.v20.cms.CMSConfigRealmType;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.entity.EntityAddress;

import org.apache.log4j.Logger;

public class StandardCMSConfig extends CMSConfigImpl implements ServerComponent {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger( "bsm" );



	public StandardCMSConfig( CMSConfigRealm configRealm ) {

		// getConfig is static because it has to run before the super constructor.
		super( configRealm, getConfig( configRealm ) );

	}



	private static CMSConfigImpl getConfig( CMSConfigRealm configRealm ) {

		CMSConfigImpl config = (CMSConfigImpl)configRealm.find(
				"0",
				new EntityAddress( CMSConfigRealmType.CMSCONFIG, "Default" ) );
		if( config == null ) {

			// Fallback config built with a null realm, so the service still starts without a
			// stored config.
			config = new CMSConfigImpl( null );

		}

		return config;

	}



	@Override
	public void reload() {
		try {
			super.reload();
		} catch( DatastoreException ex ) {
			// The exception is logged and not rethrown, so a caller of reload cannot tell a failed
			// reload from a successful one.
			logger.error( "Error reloading cms config", ex );
		}
	}



}
