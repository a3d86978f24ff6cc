/*
 * Base for registered callbacks tied to a callback LifetimeContainer, with no parameter. format
 * and toString both pass the container and this object to Callbacks.format.
 */
package com.cyteto.v20.action;

import com.cyteto.v20.cache.LifetimeContainer;
import com.cyteto.v20.gui.View;

public abstract class MiniCallback<T> implements RegisteredCallback {

	protected LifetimeContainer<Callback> lifetime;
	
	public MiniCallback( LifetimeContainer<Callback> lifetime ) {
		this.lifetime = lifetime;
	}
	
	public MiniCallback( View view ) {
		this( view.getCallbacks() );
	}
	
	public String format() {
		return Callbacks.format( lifetime, this );
	}
	
	public String toString() {
		return format();
	}
	
}
