package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

/**
 * Answer to an echo request, for checking that the API is reachable.
 */
@ApiNote( "Echo of the requested id" )
public class Echo {

	private String id;
	private String echo;


	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public String getEcho() {
		return echo;
	}

	public void setEcho( String echo ) {
		this.echo = echo;
	}

}
