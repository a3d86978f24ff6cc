package com.cyteto.v20.event.dispatch;

import com.cyteto.v20.event.EventListener;
import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.listener.CompoundListener;

public class SimpleRoute implements EventRoute {

	
	private EventMask eventMask;
	
	
	private EventListener eventListener;
	
	
	public SimpleRoute( EventMask eventMask, EventListener eventListener ) {
		
		this.eventMask = eventMask;
		this.eventListener = eventListener;
		
	}



	/**
	 * @see com.cyteto.v20.event.EventRoute#getEventMask()
	 */
	public EventMask getEventMask() {
		return eventMask;
	}
	
	
	
	/**
	 * @see com.cyteto.v20.event.EventRoute#getEventListener()
	 */
	public EventListener getEventListener() {
		return eventListener;
	}
	
	
	
	
	public void add( EventListener newListener ) {
		
		// Only a CompoundListener can hold several listeners, so a single listener is wrapped on
		// the first add.
		if ( ! ( eventListener instanceof CompoundListener ) ) {
			
		//	wrap with compound listener, it is the only implementation
		// which can be extended for re-use of a route.
			eventListener = new CompoundListener( eventListener );
			
		}
		
		((CompoundListener)eventListener).add( newListener );
		
	}
	
}
