/*
 * Adds no criteria of its own, so an echo filter carries only the maxEntryCount limit read by
 * DefaultFilter.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

/**
 * Echo filter properties
 */
@ApiNote( "Filter criteria for echoes" )
public class EchoFilter extends DefaultFilter {
	
	/**
	 * Constructor 
	 */
	public EchoFilter( ServerResource resource ) {
		super( resource );
	}

}
