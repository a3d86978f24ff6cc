/*
 * Filter for user transaction listings; adds nothing to DefaultFilter and is built from the
 * ServerResource handling the request.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for threads" )
public class UserTransactionInfoFilter extends DefaultFilter {
	
	public UserTransactionInfoFilter( ServerResource resource ) {
		super( resource );
	}
	
}
