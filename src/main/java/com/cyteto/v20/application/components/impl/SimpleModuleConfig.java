/*
 * Serializable bean describing one module: its name, whether it runs in the server and in the
 * client, whether it initializes on start, and the component class resolved from a class name. The
 * name also yields two compound keys, one for this config and one for the module component, which
 * differ only in their first part.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Standard implementation of {@link ModuleConfig}.
 * 
 */

public class SimpleModuleConfig implements ModuleConfig, Serializable {

	private static final long serialVersionUID = 1;
	private static Logger logger = Logger.getLogger( "bsm.components" );
	private String name;

	public Object getConfigKey() {
		return new SimpleCompoundKey( "ModuleConfig", name );
	}

	public static Object createComponentKey( String name ) {
		return new SimpleCompoundKey( "Module", name );
	}



	public Class getComponentClass() {
		return componentClass;
	}



	public Object getComponentKey() {
		return createComponentKey( name );
	}



	public String getName() {
		return name;
	}



	public void setName( String name ) {
		this.name = name;
	}

	private boolean inServer = false;



	public boolean getInServer() {
		return inServer;
	}



	public void setInServer( boolean inServer ) {
		this.inServer = inServer;
	}

	private boolean inClient = false;
	private Class componentClass;
	private String classname;



	public boolean getInClient() {
		return inClient;
	}



	public void setInClient( boolean inClient ) {
		this.inClient = inClient;
	}



	public String getClassname() {
		return classname;
	}



	public void setClassname( String classname ) {
		this.classname = classname;
		// The class is cleared first, so a null or unloadable class name leaves no stale class. A
		// missing class is only logged, not thrown, and getComponentClass then returns null.
		componentClass = null;
		if( classname != null ) {
			try {
				componentClass = Class.forName( classname );
			} catch( ClassNotFoundException ex ) {
				logger.error( "Component class '" + classname + "' is not available." );
			}
		}
	}

	/**
	 * Defaults to true, while inServer and inClient default to false.
	 */
	private boolean initOnStart = true;



	public boolean getInitOnStart() {
		return initOnStart;
	}



	public void setInitOnStart( boolean initOnStart ) {
		this.initOnStart = initOnStart;
	}

}
