/*
 * Describes one module: the keys and class used to register its config and component, its name and
 * classname, where it runs and whether it starts on init.
 */
package com.cyteto.v20.application.components;

public interface ModuleConfig
{


	Object getComponentKey();

	Object getConfigKey();

	Class getComponentClass();

	String getName();

	boolean getInServer();

	boolean getInClient();

	String getClassname();

	boolean getInitOnStart();
	

}
