/*
 * Registers the single client-side class, CaldavConfig, and reports both server and client context
 * so registerAll checks it against ClientComponent.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.collab.caldav.CaldavConfig;

import java.util.Set;

/**
 * Specific implementation of a component container for BSM clients.
 */
public class BSMClientComponentRepository extends AbstractComponentRepository {
	
	
	private static final long serialVersionUID = 1L;
	

	
	@SuppressWarnings( "unchecked" )
	@Override
	protected void addClasses( Set<Class<? extends Component>> classes ) {
		classes.add( CaldavConfig.class );
	}

	
	
	/**
	 * Both flags must be true together; server true with client false would check against
	 * ServerComponent instead.
	 */
	@Override
	public boolean isServerContext() {
		return true;
	}



	@Override
	public boolean isClientContext() {
		return true;
	}

	
	
}
