/*
 * Backs the BackgroundTask interface with an EntityBean, storing each property under its own key
 * through the inherited get and set.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class BackgroundTaskBean extends EntityBean<BackgroundTask> implements BackgroundTask {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and returned by getRenames; this class adds no entries.
	 */
	private static Map<String,String> 				renames 	= new HashMap<String,String>();
	
	private static Map<String,TwoWayConverter> 		retypes		= new HashMap<String,TwoWayConverter>();
	
	
	
	public BackgroundTaskBean() {
		super( BackgroundTask.class );
	}

	@Override
	protected Map<String, String> getRenames() {
		return renames;
	}

	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}

	@Override
	public String getId() {
		// The cast throws ClassCastException if something other than a String was stored under id.
		return (String)get( "id" );
	}

	@Override
	public void setId( String value ) {
		set( "id", value );
	}

	@Override
	public String getName() {
		return (String)get( "name" );
	}

	@Override
	public void setName( String value ) {
		set( "name", value );
	}
	
}
