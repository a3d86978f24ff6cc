/*
 * Receives dispatched events; getId identifies the listener.
 */
package com.cyteto.v20.event;

public interface EventListener {

	public String getId();
	
	public void receive( Event event );
	
}
