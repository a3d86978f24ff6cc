/*
 * Keeps event routes in an in-memory map keyed by event mask, changed at run time through add and
 * remove. Each change asks the dispatcher to reload so it fetches the new route set, and reload
 * here does nothing because the map is the only source.
 */
package com.cyteto.v20.event.provider;

import com.cyteto.v20.event.EventDispatcher;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.EventRouteProvider;
import com.cyteto.v20.event.mask.BasicMask;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.Startable;

public class MemoryRouteProvider implements EventRouteProvider, Startable {

	
	
	private Map routes = new HashMap();
	private EventDispatcher eventDispatcher;
	
	
	
	public MemoryRouteProvider( EventDispatcher eventDispatcher ) {
		eventDispatcher.addProvider( this );
		this.eventDispatcher = eventDispatcher;
	}
	
	
	
	public Collection getRoutes() {

		return routes.values();
	}

	
	
	public void reload() {
		
	}

	
	
	public void add( EventRoute route ) {
		
		// A route with a mask equal to an existing key replaces the stored route.
		routes.put( route.getEventMask(), route );
		
		eventDispatcher.reload();		
	}
	
	
	
	public void remove( EventRoute route ) {
		
		// Removes whatever route is stored under an equal mask, which need not be the same route
		// object.
		routes.remove( route.getEventMask() );
		
		eventDispatcher.reload();		
	}
	
	
	
	public void start() {
	}

	
	
	public void stop() {		
	}



	/**
	 * Keys are event masks, so the name is read as the text form of a mask; a name that is no mask
	 * names no route.
	 */
	public boolean has(String name) {
		
		try {
			return routes.containsKey( new BasicMask( name ) );
		} catch( ParseException ex ) {
			return false;
		}
	}
	
	
	
}
