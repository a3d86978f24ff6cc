/*
 * Keeps a process-wide registry of LDAP server configurations, keyed by configuration name. reload
 * rebuilds it from every LdapServerConfig document in the config datastore. Both reload and get
 * lock the map, so a lookup never sees a half-rebuilt registry.
 */
package com.cyteto.v20.ldap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

public class LdapServers {


	private static Map< String, LdapServerConfig > servers =
		new HashMap< String, LdapServerConfig >();

	public static void reload() {
		synchronized( servers ) {
			servers.clear();
			String documentType = "LdapServerConfig";
			for( String name : ConfigDatastore.findAll( documentType )) {
				try {
					Document document = ConfigDatastore.readConfigDocument( documentType, name );
					LdapServerConfig config = new LdapServerConfig( document );
					// Entries are keyed by the bean's name field. A later document with the same
					// name replaces an earlier one. A document that fails to load or map is logged
					// and left out, and get returns null for it.
					servers.put( config.getName(), config );
				}
				catch( Exception ex ) {
					BsmLogger.log( ex );
				}
			}
		}
	}

	public static LdapServerConfig get( final String ldapServerName ) {
		synchronized( servers ) {
			return servers.get( ldapServerName );
		}
	}

}
