/*
 * Base for registered callbacks tied to a LifetimeContainer of callbacks. Each one can carry an
 * optional parameter. The View constructors take the view's callback container. format passes that
 * container and this object to Callbacks.format, and toString returns the same string.
 */
package com.cyteto.v20.action;

import com.cyteto.v20.cache.LifetimeContainer;
import com.cyteto.v20.gui.View;

public abstract class MicroCallback implements RegisteredCallback {

	protected LifetimeContainer<Callback> lifetime;
	/**
	 * Stays null unless a constructor taking a param is used.
	 */
	protected Object param;
	
	public MicroCallback( LifetimeContainer<Callback> lifetime ) {
		this.lifetime = lifetime;
	}
	
	public MicroCallback( View view ) {
		this( view.getCallbacks() );
	}

	public MicroCallback( LifetimeContainer<Callback> lifetime, Object param ) {
		this.lifetime = lifetime;
		this.param = param;
	}
	
	public MicroCallback( View view, Object param ) {
		this( view.getCallbacks(), param );
	}
	
	public String format() {
		return Callbacks.format( lifetime, this );
	}
	
	public String toString() {
		return format();
	}
	
}
