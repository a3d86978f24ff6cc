package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

/**
 * Interface for an application factory, which turns a given user into
 * an Application instance.
 */
public interface ApplicationFactory {
	
	
	/**
	 * Builds an Application for an already resolved user.
	 */
	Application create( User user );
	
	
	/**
	 * Builds an Application for a user given only by name.
	 */
	Application create( String userName );
	
	
}
