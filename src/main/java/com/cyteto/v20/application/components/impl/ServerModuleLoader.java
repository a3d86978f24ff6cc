/*
 * Server-side module loader: it reports itself as a server component, and on reload it reloads
 * modules into the running server's container instead of one passed in by the caller.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ModuleLoader;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Loads and initializes modules in the server container.
 *
 */

public class ServerModuleLoader extends ModuleLoader implements ServerComponent {

	public ServerModuleLoader( ConfigDatastore datastore ) {
		super( datastore );
	}

	public boolean isServer() {
		return true;
	}

	@Override
	public void reload() {
		super.reload( Server.getServer().getContainer() );
	}

}
