/*
 * Holds the single configuration of the "Ticket" authentication plugin. Stored settings are loaded
 * when the config datastore has an entry for the plugin, and otherwise the plugin is marked
 * inactive.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;

public class TicketAuthenticationConfig extends AuthenticationPluginConfig {

	private static TicketAuthenticationConfig instance;

	private TicketAuthenticationConfig() {

		setName( "Ticket" );

		// With no stored entry there is nothing to reload. A failed reload is only logged, so
		// construction still succeeds.
		if ( ConfigDatastore.has( "AuthenticationPluginConfig", "Ticket" ) ) {
			try {
				reload();
			}
			catch ( Exception ex ) {
				BsmLogger.log( ex );
			}
		}
		else {
			setActive( false );
		}

	}

	public static TicketAuthenticationConfig getInstance() {
		if ( instance == null ) {
			instance = new TicketAuthenticationConfig();
		}
		return instance;
	}

}
