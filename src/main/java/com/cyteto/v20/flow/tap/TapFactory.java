/*
 * Server component that keeps the connection pools it is given. createTap returns null for every
 * tap configuration, and reload has nothing to refresh.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.sql.ConnectionPools;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.TapConfig;

/** Creates taps. 
	*/
public class TapFactory implements ServerComponent {

	private ConnectionPools connectionPools;

	public TapFactory( ConnectionPools connectionPools ) {

		this.connectionPools = connectionPools;

	}
	
	public void reload() {

		// nothing to excecute here

	}

	public Tap createTap( TapConfig tapConfig ) throws ApplicationException {

		return null;

	}

}
