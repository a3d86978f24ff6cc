/*
 * Gathers component classes once, from a subclass hook, and registers them in a PicoContainer on
 * demand. The constructor lets addClasses fill a HashSet, so a class added twice is kept once and
 * the resulting array order is unspecified, then stores that array for getComponentClasses and
 * registerAll. registerAll compares each class with the context reported by isServerContext and
 * isClientContext, logs a warning on a mismatch, and registers the class anyway.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ClientComponent;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.ComponentRepository;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;

/**
 * Base implementation of a component repository which registers its
 * component classes in a pico container.
 */
public abstract class AbstractComponentRepository 
		implements ComponentRepository, Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	
	private Class<? extends Component>[] componentClasses;

	
	
	public AbstractComponentRepository() {
		Set<Class<? extends Component>> classes =
				new HashSet<Class<? extends Component>>();
		// This runs inside the superclass constructor, before any subclass field initializers, so
		// an implementation must not read its own instance fields.
		addClasses( classes );
		componentClasses = (Class<? extends Component>[])
				IteratorUtils.toArray( classes.iterator(), Class.class );
	}
	
	
	
	@SuppressWarnings( "unchecked" )
	protected abstract void addClasses( Set<Class<? extends Component>> classes );
	
	
	
	@Override
	public Class<? extends Component>[] getComponentClasses() {
		return componentClasses;
	}



	@Override
	public void registerAll( MutablePicoContainer container ) {
		Logger logger = Logger.getLogger( "bsm" );
		for( int i=0; i<componentClasses.length; i++ ) {
			Class<? extends Component> c = componentClasses[ i ];
			// Server and client both true expects ClientComponent, server alone expects
			// ServerComponent, and server false expects ApplicationComponent whatever
			// isClientContext returns.
			if( isServerContext() ) {
				if( isClientContext() ) {
					if( !ClientComponent.class.isAssignableFrom( c ) ) {
						logger.warn( "Warning: component " + c +
								" is registered in client" +
								" context but is not an instance of " +
								ClientComponent.class.getSimpleName() );
					}
				} else {
					if( !ServerComponent.class.isAssignableFrom( c ) ) {
						logger.warn( "Warning: component " + c +
								" is registered in server" +
								" context but is not an instance of " +
								ServerComponent.class.getSimpleName() );
					}
				}
			} else {
				if( !ApplicationComponent.class.isAssignableFrom( c ) ) {
					logger.warn( "Warning: component " + c +
							" is registered in application context " +
							"but is not an instance of " +
							ApplicationComponent.class.getSimpleName() );
				}
			}
			// Dropping any earlier registration under the same class key first means a repeated
			// call replaces entries instead of adding a second one.
			container.unregisterComponent( c );
			// Instantiating components get a constructor-injection adapter passed straight to the
			// container, keyed by their class; all others go through the container's own default
			// registration.
			if( InstantiatingComponent.class.isAssignableFrom( c ) ) {
				container.registerComponent(
						new ConstructorInjectionComponentAdapter(
								c, (Class<? extends Component>)c ) );
			} else {
				container.registerComponentImplementation( c );
			}
		}
	}


	
	public abstract boolean isClientContext();
	
	
	
	public abstract boolean isServerContext();
	
	
}
