package com.cyteto.v20.application.components;

import com.cyteto.v20.application.components.impl.AbstractComponentRepository;

/**
 * A configuration object which contains component
 * repositories for both application components
 * and server components.
 */
public interface ApplicationComponents
{
	
	/**
	 * A repository of application components.
	 * Those components are kept in the Application instance
	 * and are not Reloadable, rather they get created
	 * with a new Application instance if needed.
	 */
	AbstractComponentRepository getApplicationRepository();
	
	/**
	 * Repository of components which are held on
	 * server level, like Settings, SessionManager
	 * and so forth. A server component can only
	 * appear once on a DMS instance. Normally
	 * it is Reloadable.
	 */
	AbstractComponentRepository getServerRepository();

}
