/*
 * Makes ModuleLoader usable as an application component, differing from it only by reporting false
 * from isServer.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ModuleLoader;

import java.io.Serializable;

/**
 * Class for a module loader as an application component.
 */
public class ApplicationModuleLoader extends ModuleLoader
	implements ApplicationComponent, Serializable {
	
	
	private static final long serialVersionUID = 1L;



	/**
	 * The container fills this parameter through constructor injection from its registered
	 * ConfigDatastore.
	 */
	public ApplicationModuleLoader( ConfigDatastore datastore ) {
		super( datastore );
	}



	@Override
	public boolean isServer() {
		return false;
	}
	
	
	
}
