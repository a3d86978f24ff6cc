/*
 * Hands out one ClientData per client id and creates it on first request. Every access
 * synchronizes on the map itself. reload discards all entries, so later calls get fresh ClientData
 * objects with empty caches.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.HashMap;
import java.util.Map;

public class Clients implements ServerComponent {
	

	private Map<String,ClientData> clients = new HashMap<String,ClientData>(); 
	
	
	public ClientData get( String clientId ) {
		
		synchronized( clients ) {
			
			ClientData clientData = clients.get( clientId );
			if( clientData == null ) {
				
				clientData = new ClientData( clientId );
				clients.put( clientId, clientData );
				
			}
			
			return clientData;
			
		}
		
	}



	@Override
	public void reload() {
		
		synchronized( clients ) {
		
			clients.clear();
			
		}
		
	}
	

}
