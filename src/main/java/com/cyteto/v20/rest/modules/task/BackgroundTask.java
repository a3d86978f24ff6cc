/*
 * Property contract of a background task: string id and name.
 */
package com.cyteto.v20.rest.modules.task;

public interface BackgroundTask {
	
	public String getId();
	public void setId( String id );
	
	public String getName();
	public void setName( String name );
	
}
