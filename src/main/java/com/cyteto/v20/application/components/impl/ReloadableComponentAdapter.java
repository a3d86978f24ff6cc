/*
 * Wraps another PicoContainer component adapter so the component it builds is cached in an
 * ObjectReference and can be refreshed on demand. getComponentInstance fills the reference from
 * the delegate only while the reference is empty. reload() then either lets a Reloadable instance
 * refresh itself or clears the reference, so the next request builds a fresh instance.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.Reloadable;

import org.apache.log4j.Logger;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.Disposable;
import org.picocontainer.PicoContainer;
import org.picocontainer.PicoInitializationException;
import org.picocontainer.PicoIntrospectionException;
import org.picocontainer.defaults.AssignabilityRegistrationException;
import org.picocontainer.defaults.CachingComponentAdapter;
import org.picocontainer.defaults.DecoratingComponentAdapter;
import org.picocontainer.defaults.InstanceComponentAdapter;
import org.picocontainer.defaults.NotConcreteRegistrationException;
import org.picocontainer.defaults.ObjectReference;
import org.picocontainer.defaults.SimpleReference;

/**
 * Decorates PicoContainer's {@link DecoratingComponentAdapter} with
 * {@link Reloadable}. If the cached component is also {@link Reloadable}, its
 * reload() method is called; otherwise the cached instance is dropped.
 * 
 */

public class ReloadableComponentAdapter extends DecoratingComponentAdapter implements Reloadable {

	private static final long serialVersionUID = 1;
	protected static final Logger logger = Logger.getLogger( "bsm.components" );

	protected ObjectReference instanceReference;

	/**
	 * Create an adapter wrapping the default instance reference. If the
	 * delegate is an InstanceComponentAdapter, the reference starts with its
	 * instance.
	 */
	public ReloadableComponentAdapter( ComponentAdapter delegate ) {
		this( delegate, createReference( delegate ) );
	}

	/**
	 * An InstanceComponentAdapter's fixed instance is read up front, passing a null container, so
	 * the first request returns it without calling the delegate.
	 */
	private static ObjectReference createReference( ComponentAdapter delegate ) {
		ObjectReference reference = new SimpleReference();
		if( delegate instanceof InstanceComponentAdapter ) {
			reference.set( ( (InstanceComponentAdapter)delegate ).getComponentInstance( null ) );
		}
		return reference;
	}

	public ReloadableComponentAdapter( ComponentAdapter delegate, ObjectReference instanceReference ) {
		super( delegate );
		// A caching delegate would keep its own copy, so clearing this reference on reload could
		// not force a new instance.
		if( delegate instanceof CachingComponentAdapter ) {
			throw new RuntimeException( "This adapter is already caching. Cannot decorate another caching adapter with it." );
		}
		this.instanceReference = instanceReference;
	}

	public Object getComponentInstance( PicoContainer container ) throws PicoInitializationException, PicoIntrospectionException,
			AssignabilityRegistrationException, NotConcreteRegistrationException {

		// If the delegate returns null, the reference stays empty and the delegate is asked again
		// on the next call.
		if( instanceReference.get() == null ) {
			instanceReference.set( super.getComponentInstance( container ) );
		}
		return instanceReference.get();
	}

	public void reload() {
		Object instance = instanceReference.get();
		if( instance != null ) {
			// Reloadable instances stay cached and refresh themselves, while any other instance is
			// released. When the reference is empty, reload does nothing.
			if( instance instanceof Reloadable ) {
				( (Reloadable)instance ).reload();
			} else if( instance instanceof Disposable ) {
				instanceReference.set( null );
			} else {
				instanceReference.set( null );
			}
		}
	}

	public String toString() {
		return "reloadable: " + super.getDelegate();
	}

	/**
	 * When nothing is cached, or the instance is not OrderedReloadable, the order is
	 * Integer.MAX_VALUE.
	 */
	public int getOrder() {
		Object instance = instanceReference.get();
		if( instance != null && instance instanceof OrderedReloadable ) {
			return ( (OrderedReloadable)instance ).getOrder();
		} else {
			return Integer.MAX_VALUE;
		}
	}

}
