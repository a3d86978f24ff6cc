/*
 * Holds event routes and delivers each event to the listener of every route whose mask includes
 * the event's address. Routes come from providers: addProvider triggers reload, which clears all
 * routes, reloads each provider and registers its routes, merging routes that have equal masks
 * into one. Senders are stored by id and notified each time a route is registered.
 */
package com.cyteto.v20.event.dispatch;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventDispatcher;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.EventRouteProvider;
import com.cyteto.v20.event.EventSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingletonEventDispatcher implements EventDispatcher, ServerComponent {

	
	private List<EventRoute> routes = new ArrayList<EventRoute>();
	
	
	private Map<Object,EventSender> eventSenders = new HashMap<Object,EventSender>();
	
	
	private List<EventRouteProvider> providers = new ArrayList<EventRouteProvider>();
	
	
	

	/**
	 * When an existing route has an equal mask, the new listener joins it, so size counts distinct
	 * masks; senders are notified once per registered route, not once per reload.
	 */
	private void register( EventRoute newRoute ) {

		boolean routeAdded = false;
		Iterator<EventRoute> i = routes.iterator();
		while ( ! routeAdded && i.hasNext() ) {
			
			EventRoute route = i.next();
			if ( route.getEventMask().equalMask( newRoute.getEventMask() ) ) {
				
				// add listener and don't create new route
				route.add( newRoute.getEventListener() );
				routeAdded = true;
				
			}
			
		}
		
		if ( ! routeAdded ) {
			routes.add( newRoute );
		}

		for ( EventSender eventSender : eventSenders.values() ) {
			eventSender.notifyListenersChanged();
		}
		
	}
	

	
	
	@Override
	public void reload() {
		
		// Clearing first stops the routes of earlier providers from being registered twice when a
		// later provider triggers reload.
		routes.clear();
		
		
		
		for ( EventRouteProvider provider : providers ) {
			
			provider.reload();
			
			for ( EventRoute route : provider.getRoutes() ) {
				register( route );
			}
			
		}

	}
	

	
	/**
	 * @see com.cyteto.v20.event.EventDispatcher#dispatch(
	 * com.cyteto.v20.event.Event)
	 */
	public void dispatch( Event event ) {

		for ( EventRoute route : routes ) {
			
			if ( route.getEventMask().isIncluded( event.getEventAddress() ) ) {
				
				try {
					
					// An exception from one listener is logged, and the loop goes on to the
					// remaining routes.
					route.getEventListener().receive( event );
					
				} catch ( Exception ex ) {
					
					BsmLogger.logger.error( "Error while dispatching event: '" + event + "'", ex );
					
				}
				
			}
			
		}
		
	}
	

	
	/**
	 * @see com.cyteto.v20.event.EventDispatcher#size()
	 */
	public int size() {
		return routes.size();
	}
	

	
	public EventRoute getRoute( int index ) {
		return routes.get( index );
	}


	
	public void registerEventSender( EventSender eventSender ) {
		// A sender with the same id replaces the earlier one.
		eventSenders.put( eventSender.getId(), eventSender );
	}


	public void addProvider( EventRouteProvider provider ) {
		providers.add( provider );
		reload();
	}
	
	
	
}
