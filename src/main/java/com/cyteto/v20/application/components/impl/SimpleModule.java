/*
 * Module that holds its config and an Application, with empty start, stop and dispose lifecycle
 * hooks. The application is either given directly or created lazily from a client id through an
 * ApplicationFactory the first time getApplication is called.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.application.components.ModuleConfig;

import java.io.Serializable;

import org.picocontainer.Disposable;
import org.picocontainer.Startable;

/**
 * A simple module.
 * 
 */

public class SimpleModule implements Module, Startable, Disposable, Serializable {

	private static final long serialVersionUID = 1;

	protected Application application;
	protected ModuleConfig config;
	private ApplicationFactory applicationFactory;
	private String clientId;

	public SimpleModule( Application application, ModuleConfig config ) {
		this.application = application;
		this.config = config;
	}

	public SimpleModule( String clientId, ApplicationFactory applicationFactory,
			ModuleConfig config ) {
		this.clientId = clientId;
		this.applicationFactory = applicationFactory;
		this.config = config;
	}



	public Application getApplication() {
		// Only the factory constructor leaves the application null. The created instance is kept,
		// so the factory runs at most once per module.
		if( application == null ) {
			application = applicationFactory.create( clientId );
		}
		return application;
	}



	public ModuleConfig getConfig() {
		return config;
	}



	public String getName() {
		// The module's name is its config's name, so config must be non-null.
		return config.getName();
	}



	public void start() {
	}

	public void stop() {
	}

	public void dispose() {
	}

}
