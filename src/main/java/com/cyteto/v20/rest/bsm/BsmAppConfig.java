/*
 * Supplies a fixed REST application configuration: a task module, a system module, one package
 * prefix and constant strings for the realm name, activation property and title. The package list
 * is a static field filled once when the class loads, so every instance shares it. getApiPackages
 * hands out that shared list itself, so a caller that changes it changes it for every instance.
 */
package com.cyteto.v20.rest.bsm;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.modules.system.SystemModule;
import com.cyteto.v20.rest.modules.task.TaskModule;
import com.cyteto.v20.rest.restlet.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BsmAppConfig implements AppConfig {


	/**
	 * Shared by all instances; it holds the single prefix added below.
	 */
	private static Collection< String > apiPackages = new ArrayList< String >();

	/**
	 * Only look in those packages for classes
	 */
	static {

		apiPackages.add( "com.cyteto.v20.rest.modules" );

	}

	/**
	 * Get the modules
	 * 
	 * @return The modules
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public Collection< Module > getModules() throws SecurityException, NoSuchMethodException {
		// A new list with new module objects is built on each call, so callers never share module
		// instances through this method.
		List< Module > result = new ArrayList< Module >();

		result.add( new TaskModule() );
		result.add( new SystemModule() );

		return result;

	}

	public String getAuthenticationRealmName() {
		return "BSM API";
	}

	public String getSystemPropertyForActivation() {
		return "bsm.rest.bsm";
	}

	public String getTitle() {
		return "BSM API via HTTP";
	}

	public Collection< String > getApiPackages() {
		return apiPackages;
	}

	public boolean getRedirectToWiki() {
		return false;
	}

}
