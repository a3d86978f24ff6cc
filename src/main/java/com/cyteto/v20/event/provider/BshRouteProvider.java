/*
 * Supplies event routes collected by running bsh scripts named Event_*.java from a scripts
 * directory. Scripts register routes through the static add method into a map shared by every
 * instance and keyed by event mask. getRoutes runs the scripts lazily on first use, and again
 * after reload has cleared the loaded flag.
 */
package com.cyteto.v20.event.provider;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.event.EventDispatcher;
import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.EventRouteProvider;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * EventRouteProvider that gets its configurations from bsh configuration scripts.
 */
public class BshRouteProvider implements EventRouteProvider, Startable {

	
	
	/**
	 * Static so that scripts can call add without a reference to the provider; a route whose mask
	 * equals an existing key replaces that route.
	 */
	private static Map<EventMask,EventRoute> routes = new HashMap<EventMask,EventRoute>();	
	private boolean routesLoaded = false;
	
	
	
	public BshRouteProvider( EventDispatcher eventDispatcher ) {
		eventDispatcher.addProvider( this );
	}
	
	
	
	public Collection getRoutes() {
		if( !routesLoaded ) {
			loadRoutes();
		}
		return routes.values();
	}

	
	
	public void reload() {		
		routesLoaded = false;
	}
	
	
	
	private void loadRoutes() {
		
		routes.clear();

		// Set before the scripts run, so a failing script does not make every later getRoutes
		// retry the load; only reload does that.
		routesLoaded = true;
		
		Server server = Server.getServer();
		
		try {
			
			// Context parameters
			ContextParameters contextParameters = new ContextParameters( server );			
			
			// Only the Event_*.java scripts in this directory are run:
			String dir = Fullname.fullname( "scripts" );
			
			// The matched names are joined back onto dir, so they are taken as relative to it.
			String[] fileNames = FileUtils.dir( dir + "/Event_*.java" );
			for( int i = 0; i < fileNames.length; i++ ) {
				// A failure in one script is logged and the remaining scripts still run.
				try {
					BshUtils.runAsClass( new File( dir + "/" + fileNames[ i ] ), contextParameters );
				} catch( Exception ex ) {
					server.log( ex, "Error while executing event route configurations '" + fileNames[ i ] + "'" ); 
				}				
			}
			
		} catch( Exception ex ) {
			server.log( ex, "Error while loading and executing import configurations" );
		}		
	}


	
	public void start() {
	}

	
	
	public void stop() {		
	}
	
	
	
	/**
	 * Method for adding routes in bsh scripts.
	 */
	public static void add( EventRoute route ) {
		routes.put( route.getEventMask(), route );
	}

	
	
}
