/*
 * Describes a set of component classes that can be listed and registered together into one mutable
 * PicoContainer.
 */
package com.cyteto.v20.application.components;

import org.picocontainer.MutablePicoContainer;

public interface ComponentRepository
{
	
	 Class<? extends Component>[] getComponentClasses();
	
	void registerAll( MutablePicoContainer container );

}
