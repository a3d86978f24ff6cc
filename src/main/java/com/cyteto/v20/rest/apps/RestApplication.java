package com.cyteto.v20.rest.apps;

/**
 * A rest application is a 3rd party application which uses our REST API. These applications
 * use their application key in order to call our REST API. The key also identifies the application
 * with respect to our application.
 * 
 * @isDataClass
 */
public class RestApplication {
	
	
	/**
	 * @mandatory
	 */
	String applicationId;
	
	/**
	 * @checkbox
	 * @default true
	 */
	boolean active;
	
	
	public RestApplication( String applicationId, boolean active ) {
		this.applicationId = applicationId;
		this.active = active;
	}



	public String getApplicationId() {
		return applicationId;
	}



	public void setApplicationId( String applicationId ) {
		this.applicationId = applicationId;
	}



	public boolean isActive() {
		return active;
	}



	public void setActive( boolean active ) {
		this.active = active;
	}
		
	

}
