package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.Serializable;

/**
 * Standard implementation of ApplicationFactory returns
 * {@link ComponentApplication} for a client id and {@link UserApplication}
 * for a user.
 * 
 */

public class StandardApplicationFactory implements ApplicationFactory, ServerComponent, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each call returns a new instance; nothing is cached, so reload() has nothing to do.
	 */
	public Application create( String clientId ) {
		return new ComponentApplication( clientId );
	}

	public Application create( User workflowUser ) {
		return new UserApplication( workflowUser );
	}

	public void reload() {
	}

}
