/*
 * Manages the clients of a multi-client system. It lists client documents from a configured
 * datastore, checks whether each multi-client datastore already holds data for a client, and
 * initializes or deletes a client's data across those datastores. The client map and the
 * per-client initialized flags are filled lazily and dropped together by reload. Datastores are
 * taken from the DatastoreConfigs names whose configuration marks them multi-client. After a
 * successful initialization or a deletion, the server and its access manager are reloaded.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.impl.DocumentBasedClient;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClientManager implements Serializable, ServerComponent {
	

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Datastores which are public (no client id needed)
	 */
	private static final Set<String> DO_NOT_NEED_INITIALIZATION = new HashSet<String>();
	
	static {
		// Only isInitialized consults this set. initializeClient still initializes this datastore
		// if its configuration asks for it.
		DO_NOT_NEED_INITIALIZATION.add( "InfoMarket" );
	}
	
	
	/**
	 * Datastores which are stored in the main datastore, but named as other
	 * (alias) datastore. Multi client should not touch or use these datastores.
	 * 
	 */
	private static final Set<String> VIRTUAL_DATASTORES = new HashSet<String>();
	
	static {
		// Skipped by initializeClient and isInitialized. deleteClientData does not check this set.
		VIRTUAL_DATASTORES.add( "UserPrefFacade" );
		VIRTUAL_DATASTORES.add( "ReportDefinitions" );
	}
	
	
	public static boolean AUTO_MIGRATION = true;


	private ClientManagerConfig config;


	/**
	 * Maps client id to client, sorted by id. It is null until the first getClients call and again
	 * after reload.
	 */
	private SortedMap<String, Client> clients;


	private ApplicationFactory applicationFactory;


	private int licenses;


	
	public ClientManager( ApplicationFactory applicationFactory ) {
		this.applicationFactory = applicationFactory;
	}
	
	
	
	public boolean getMultiClientEnabled() {
		
		return getConfig().getMultiClientEnabled();
		
	}
	
	
	
	
	public Collection<Client> getClients() {
		
		if (clients == null) {
			
			ClientManagerConfig config = getConfig();
			// A single-client system names no client datastore, so it has no client documents.
			if (!config.getMultiClientEnabled()) {
				clients = new TreeMap<String,Client>();
				return clients.values();
			}
			Query query = Query.create(
					false, config.getClientDocumentType() );
			// Runs the query against the configured client datastore through the application
			// created for client "0".
			CollectionDocument documents = getApplication().perform(
					query, config.getClientDatastore() );
			
			TreeMap<String,Client> newClients = new TreeMap<String,Client>();
			Iterator<Document> i = documents.iterator();
			while (i.hasNext()) {
				Document document = i.next();
				Client client = new DocumentBasedClient( document, config );
				// If two documents yield the same id, the later one replaces the earlier one in
				// the map.
				newClients.put( client.getId(), client );
			}
			
			clients = newClients;
			
			return newClients.values();
			
		} else {
			
			return clients.values();
			
		}
		
	}
	
	
	
	@Override
	public void reload() {
		
		// Makes getClients query again and isInitialized recompute on their next calls. The cached
		// application and config are kept.
		clients = null;
		
		initializedCache.clear();
		
		
	}
	
	
	
	/**
	 * Client id mapped to the last isInitialized result. The entry stays until reload clears it.
	 */
	private Map<String,Boolean> initializedCache = new HashMap<String, Boolean>(); 
	private Application application;

	
	
	
	public int getLicenses() {
		
		return licenses;
		
	}
	
	
	
	public void setLicenses( int licenses ) {
		
		this.licenses = licenses;
		
	}
	
	
	
	public Client get( String clientId ) {
		
		// TODO Effiziente Lösung finden
		getClients();
		
		// Returns null for an unknown id. It also returns null whenever multi-client is disabled,
		// because the map is then empty.
		return clients.get( clientId );
		
	}
	
	
	
	/**
	 * @param force override the check
	 */
	public void initializeClient( Client client, Client template,
			MemoryLog log, DatastoreContainer datastores, boolean force ) {
		
		// Works in two passes. Unless forced, it first logs an error for each init-enabled
		// datastore that already holds data for the client. It then initializes only if the log
		// has no errors at all.
		log.log( LogLevel.INFO, new LocalizedString( "MultiClient", "Initializing" ) );
		
		if( !force ) {
		
			Iterator<Datastore> i =
				getMultiClientDatastores( true );
			
			while( i.hasNext() ) {
				
				Datastore datastore = i.next();
				
				String datastoreName = datastore.getName();
				
				if( VIRTUAL_DATASTORES.contains( datastoreName ) ) {
					
					// ignore virtual datastores.
					
				} else {
				
					if( datastore.getConfig().getInitClient() ) {
						// Uses the non-strict check (false). Any datastore found here blocks the
						// whole initialization below.
						if( datastore.isInitializedForClient( client, false ) ) {
							log.log( LogLevel.ERROR,
									new LocalizedString( "MultiClient", "Datastore $0 already contains data", datastoreName ) );
						}
					}
				}
				
			}
			
		}

		// hasErrors also counts errors the caller logged before this call, so a log that already
		// holds errors prevents initialization even when force is true.
		if( log.hasErrors() ) {
			
			log.log( LogLevel.INFO,
					new LocalizedString( "MultiClient",
							"Some datastores already contain data" ) );
			
			log.log( LogLevel.INFO,
					new LocalizedString( "MultiClient",
							"Use action 'Delete client data' first" ) );
			
		} else {
			
			SortedMap<CompoundComparable,Datastore> sorted =
				new TreeMap<CompoundComparable,Datastore>();
			{
				int c = 0;
				Iterator<Datastore> i =
					getMultiClientDatastores( true );
				while( i.hasNext() ) {
					Datastore datastore = i.next();
					
					String datastoreName = datastore.getName();
					
					if( VIRTUAL_DATASTORES.contains( datastoreName ) ) {
						
						// Ignore virtual datastores
						
					} else {
						
						if( datastore.getConfig().getInitClient() ) {
							// The key is (initOrder, counter). The counter keeps datastores with
							// equal initOrder from overwriting each other. For example, orders 2,
							// 1, 2 give the keys (2,0), (1,1) and (2,2), which are initialized in
							// the order (1,1), (2,0), (2,2). Ties follow the HashMap order from
							// getMultiClientDatastores.
							sorted.put( new SimpleCompoundComparable(
									Integer.valueOf( datastore.getConfig().getInitOrder() ), Integer.valueOf( c++ ) ), datastore );
						}
					}
				}
			}
			
				Iterator<Datastore> i1 = sorted.values().iterator();
				
			
			while( i1.hasNext() ) {
				
				Datastore datastore = i1.next();
				
				// XML and SQL datastores are initialized even when they already report data. Other
				// datastores are skipped in that case.
				if( !( datastore instanceof XMLDatastore ) &&
						!( datastore instanceof SQLDatastore ) &&
						datastore.isInitializedForClient( client, false ) ) {
					
					// ignore
					
				} else {
					
					LocalizedString message = new LocalizedString( "MultiClient",
							"Initializing datastore $0", datastore.getName() );
					
					log.log( LogLevel.INFO, message );
					BsmLogger.logger.fatal(  message.toString( getApplication() ) );
					
					datastore.initialize( client, template, log );
					
				}
				
			}
			
			
			// This reload runs only on the initialization path, not when existing data stopped the
			// process.
			Server.getServer().reload();
			Server.getServer().getAccessManager().reloadData();
			
			
			Server.getServer().getAccessManager().getUserById( "0", new Integer( 0 ) );
			
			
		}
		
	}
	
	
	
	public void deleteClientData( Client client, MemoryLog log ) {
		
		// The standard client is never deleted; only an error is logged.
		if( client.isStandardClient() ) {
			
			log.log( LogLevel.ERROR,
					new LocalizedString( "MultiClient",
							"Cannot delete standard client" ) );
			
		} else {

			// false includes every multi-client datastore, even one whose configuration does not
			// request client initialization.
			Iterator<Datastore> i = getMultiClientDatastores( false );
			while( i.hasNext() ) {
				Datastore datastore = i.next();
				deleteClientData( datastore, client, log );
			}
			
			Server.getServer().reload();
			Server.getServer().getAccessManager().reload();
			
		}
		
	}
	
	
	
	/**
	 * Keeps the names from DatastoreConfigs that exist in the container and are configured as
	 * multi-client. With onlyInitialized set, it also requires initClient. The iterator follows
	 * HashMap order, not configuration order.
	 */
	private Iterator<Datastore> getMultiClientDatastores( boolean onlyInitialized ) {
		
		DatastoreContainer datastoreContainer = getApplication().getComponentOfType( DatastoreContainer.class );
		
		Map<String,Datastore> datastores = new HashMap<String,Datastore>();
		
		Iterator<String> i = DatastoreConfigs.getNames().iterator();
		while( i.hasNext() ) {
			
			String name = i.next();
			
			Datastore ds = datastoreContainer.get( name );
			
			if( ds != null &&
					ds.getConfig().getMultiClientDatastore() ) {
				
				if( !onlyInitialized || ds.getConfig().getInitClient() ) {
			
					datastores.put( ds.getName(), ds );
					
				}
				
			}
			
		}
		
		return datastores.values().iterator();
		
	}



	/**
	 * A DatastoreException is logged with the client's description and swallowed, so the public
	 * deleteClientData goes on with the remaining datastores.
	 */
	private void deleteClientData( Datastore datastore, Client client, MemoryLog log ) {
		
		try {
			
			LocalizedString message = new LocalizedString( "MultiClient",
					"Deleting data from datastore $0", datastore.getName() );
			
			log.log( LogLevel.INFO, message );
			BsmLogger.logger.fatal(  message.toString( getApplication() ) );
			
			
			datastore.deleteClientData( client );
			
			
		} catch( DatastoreException ex ) {
			
			log.log( LogLevel.ERROR, new LocalizedString( "MultiClient",
					"Error while deleting client data for '$0'",
					client.getDescription() ), ex );
			
		}
		
	}



	private Application getApplication() {
		
		if( application == null ) {
			
			// Created once for client id "0" and reused for every query and message in this
			// manager.
			application = applicationFactory.create( "0" );
			
		}
		
		return application;
		
	}
	
	
	
	
	/**
	 * The result is cached per client id until the next reload.
	 */
	public boolean isInitialized( Client client ) {
		
		Boolean isInitialized = initializedCache.get( client.getId() );
		
		if( isInitialized == null ) {
		
			// Stops at the first datastore that fails the strict check (true) and caches false. It
			// caches true only if every checked datastore reports data, which includes the case
			// where there is nothing to check.
			Iterator<Datastore> i = getMultiClientDatastores( true );
			while( i.hasNext() ) {

				Datastore datastore = i.next();
				
				String datastoreName = datastore.getName();
				
				if( DO_NOT_NEED_INITIALIZATION.contains( datastoreName ) ) {
					
					// ignore
					
				} else if( VIRTUAL_DATASTORES.contains( datastoreName ) ) {
					
					// ignore virtual datastores
					
				} else {

					if( !datastore.isInitializedForClient( client, true ) ) {
						
						BsmLogger.logger.warn( "Datastore not initialized: " + datastoreName );
						
						isInitialized = false;
						
						break;
						
					}
				
				}
				
			}
	
			if( isInitialized == null ) {
				
				isInitialized = true;
				
			}

			initializedCache.put( client.getId(), isInitialized );

		}
		
		return isInitialized;
		
	}



	public ClientManagerConfig getConfig() {
		
		// Uses the shared singleton unless setConfig has supplied a config first.
		if( config == null ) {
			
			config = ClientManagerConfig.getInstance();
			
		}
		
		return config;
		
	}
	
	
	

	public static ClientManager getInstance() {
		
		// Looks up the component registered on the running server rather than creating a new one.
		return Server.getServer().getComponentOfType( ClientManager.class ); 
		
	}



	public void setConfig( ClientManagerConfig config ) {

		this.config = config;
		
	}
	
	
}
