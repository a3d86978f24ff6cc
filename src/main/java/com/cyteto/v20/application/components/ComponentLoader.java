package com.cyteto.v20.application.components;

import org.picocontainer.MutablePicoContainer;

/**
 * A component loader registers components into a PicoContainer.
 */
public interface ComponentLoader
{
	
	/**
	 * Reloads the configuration of the given PicoContainer:
	 * Does not reload component instances (Reloadables are
	 * responsible for re-initializing themselves), but
	 * re-loads the component configurations from documents.
	 * This means that components that are configured but do
	 * not exist yet are instantiated. 
	 * 
	 * IDEE: all configuration-data is in special configuration-
	 * documents. In principle there is one configuration-document
	 * per component to be configured, and a component's configuration
	 * is name- and classname-compatible with the component
	 * itself. Exceptions are possible, see specifications in derived
	 * classes.
	 *   
	 * @param container
	 */
	void reload( MutablePicoContainer container );
	
}
