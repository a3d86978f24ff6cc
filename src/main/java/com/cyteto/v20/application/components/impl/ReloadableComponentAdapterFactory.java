/*
 * Builds component adapters for a PicoContainer: a constructor injection factory creates each
 * adapter, and the adapter is wrapped in a ReloadableComponentAdapter before it is returned.
 */
package com.cyteto.v20.application.components.impl;

import java.io.Serializable;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.Parameter;
import org.picocontainer.PicoIntrospectionException;
import org.picocontainer.defaults.AssignabilityRegistrationException;
import org.picocontainer.defaults.ComponentAdapterFactory;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapterFactory;
import org.picocontainer.defaults.NotConcreteRegistrationException;

/**
 * Creates constructor injecting adapters decorated with a
 * {@link ReloadableComponentAdapter}, so each component is cached
 * until the container is reloaded.
 */
public class ReloadableComponentAdapterFactory implements ComponentAdapterFactory, Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * One delegate, created with the factory, serves every call.
	 */
	private ComponentAdapterFactory delegate = new ConstructorInjectionComponentAdapterFactory();

	public ComponentAdapter createComponentAdapter( Object componentKey, Class componentImplementation, Parameter[] parameters )
			throws PicoIntrospectionException, AssignabilityRegistrationException, NotConcreteRegistrationException {
		// The key, implementation class and parameters pass unchanged to the delegate, so its
		// registration checks and exceptions reach the caller as they are.
		return new ReloadableComponentAdapter( delegate.createComponentAdapter( componentKey, componentImplementation, parameters ) );
	}

}
