package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

/**
 * BallotCache caches ballots in memory so that queries on ballots are not
 * always to the database. In order to be robust against memory requirements,
 * all ballot instances a referenced softly.
 */
public class BallotCache implements ServerComponent {
	
	private SoftReference<Set<String>> ballotsRef;
	private long generation;
	private MemorySensitiveCache<String,Ballot> cache = new MemorySensitiveCache<String, Ballot>();
	
	/**
	 * Returns a fresh copy of the open ballot ids. When the softly held set is absent or was
	 * cleared by the garbage collector, the ids are queried again from the datastore across all
	 * clients.
	 */
	public Set<String> getOpenBallots( BallotManager ballotManager, Datastore datastore ) {
		
		Set<String> openBallots = null;
		long loadGeneration;
    	synchronized( this ){
    		openBallots = ballotsRef != null ? ballotsRef.get() : null;
    		loadGeneration = generation;
    	}
    	
    	// The query runs without holding the lock, so two callers can load at once; the later
    	// one's set replaces the earlier. A loaded set is kept only when no add, remove or reload
    	// ran meanwhile.
    	if( openBallots == null ){
    		
			openBallots = new HashSet<String>();
			
			Query query = Query.create( false, "Ballot" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			class CollectIds implements QueryIterator{
				private Set<String> openBallots;
				public CollectIds( Set<String> openBallots ){
					this.openBallots = openBallots;
				}
				public boolean iterate(
					Document ballotDocument, boolean useAccessControl ) {
					
					openBallots.add( ballotDocument.stringValue( "Id" ) );
					return true;
				}
			}
			CollectIds collectIds = new CollectIds( openBallots );
			datastore.query( query, collectIds );
			
			synchronized( this ){
				if( generation == loadGeneration ){
					ballotsRef = new SoftReference<Set<String>>( openBallots );
				}
			}
    	}
    	
    	/* Copying this list helps to synchronize access. Otherwise
    	 * the set has to be synchronized for the whole request duration. 
    	 */
    	synchronized( this ){
    		// Each caller gets its own copy, so add and remove on the cached set never change a
    		// set another request is iterating.
    		openBallots = new HashSet<String>( openBallots );
    	}
		
		return openBallots;
		
	}

	public void reload() {
		synchronized( this ){
			ballotsRef = null;
			generation++;
		}
		synchronized( cache ){
			cache.clear();
		}
	}
	
	/**
	 * An id is only added to a set already held; if none is held, the next getOpenBallots query
	 * finds the ballot in the datastore.
	 */
	public synchronized void add( Ballot ballot ){
		String ballotId = ballot.getId();
		generation++;
		if( ballotsRef != null ){
			Set<String> ballots = ballotsRef.get();
			if( ballots != null ){
				ballots.add( ballotId );
			}
		}
		synchronized( cache ){
			cache.put( ballotId, ballot );	
		}		
	}
	
	public synchronized void remove( String ballotId ){
		generation++;
		if( ballotsRef != null ){
			Set<String> ballots = ballotsRef.get();
			if( ballots != null ){
				ballots.remove( ballotId );
			}
		}
		synchronized( cache ){
			cache.remove( ballotId );
		}		
	}
	
	/**
	 * Returns null for an id never added, or for an entry the memory sensitive cache has dropped.
	 */
	public Ballot getBallot( String ballotId ){
		synchronized( cache ){
			return cache.get( ballotId );
		}		
	}

}
