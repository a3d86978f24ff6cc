/*
 * Filter for background task listings; adds nothing to DefaultFilter and is built from the
 * request's ServerResource.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

@ApiNote( "Filter criteria for background tasks" )
public class BackgroundTaskFilter extends DefaultFilter {
	
	public BackgroundTaskFilter( ServerResource resource ) {
		super( resource );
	}
	
}
