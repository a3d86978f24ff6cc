/*
 * Pairs an event mask with a listener; add attaches further listeners.
 */
package com.cyteto.v20.event;

public interface EventRoute {

	public EventMask getEventMask();
	
	
	public EventListener getEventListener();


	public void add( EventListener eventListener );
	
}
