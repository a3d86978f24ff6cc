/*
 * Fans each received event out to a set of child listeners, held by their ids.
 */
package com.cyteto.v20.event.listener;

import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Listener that passes all events to its children.
 */
public class CompoundListener implements EventListener {

	
	
	private String id;
	/**
	 * Keyed by listener id, so adding a listener whose id is already present replaces the earlier
	 * one, and HashMap gives no fixed delivery order.
	 */
	private Map<String,EventListener> listeners = new HashMap<String,EventListener>();
	
	
	
	public CompoundListener( String id ) {
		
		this.id = id;
	}
	
	
	
	public CompoundListener( EventListener listener ) {
		
		// The compound takes its first child's id as its own.
		this.id = listener.getId();
		this.add( listener );
	}
	
	
	
	public String getId() {
		return id;
	}

	
	
	public void add( EventListener listener ) {
		listeners.put( listener.getId(), listener );
	}
	
	
	
	public void receive( Event event ) {
		
		for( EventListener listener : listeners.values() ) {
			listener.receive( event );
		}
	}
		

}
