package com.cyteto.v20.event;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Holds routes from event masks to listeners and delivers events along them.
 */
public interface EventDispatcher extends ServerComponent {



	/**
	 * Distributes the event
	 * 
	 * @param event
	 */
	public void dispatch( Event event );



	/**
	 * Determines the number of routes for status screen display
	 * @return
	 */
	public int size();



	/**
	 * Returns route with the specified index.
	 * @param index
	 * @return
	 */
	public EventRoute getRoute( int index );


	
	/**
	 * Senders are kept by their id and told whenever routes change.
	 */
	public void registerEventSender( EventSender sender );
	
	
	
	
	/**
	 * Adding a provider can rebuild all routes.
	 */
	public void addProvider( EventRouteProvider provider );
	
	
}
