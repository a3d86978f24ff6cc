package com.cyteto.v20.application.components;

import com.cyteto.v20.multiclient.ClientId;

/**
 * A component which is instantiated once per
 * client (and application). Those components are
 * normally managed by clientIds and may or may not
 * be Reloadable. A ClientComponent cannot be
 * reloaded with RenewClient
 */
public interface ClientComponent
	extends ServerComponent
{
	
	/**
	 * Identifies the client this component instance belongs to.
	 */
	ClientId getClientId();

}
