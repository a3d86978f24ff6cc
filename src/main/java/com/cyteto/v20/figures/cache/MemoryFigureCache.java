/*
 * First-level figure cache, kept in a memory-sensitive map keyed by client id and result id and
 * backed by the persistent cache. A fetch tries memory first and then the second level, copying
 * any second-level hit into memory. A store writes to memory and, for values that are not
 * collections, to the second level, then recurses into compound results. Fetch, store and clear
 * are synchronized and share the counters that usage prints.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.CacheReply;
import com.cyteto.v20.figures.FigureCache;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicCompoundResult;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringList;

import java.io.PrintWriter;

public class MemoryFigureCache implements FigureCache, ServerComponent {

	private PersistentFigureCache secondLevel;
	/**
	 * Because entries are keyed by ResultKey, the same result id under two clients is cached
	 * twice.
	 */
	private MemorySensitiveCache<ResultKey, Result> cache;
	/**
	 * Counts every fetch of a cacheable figure; each such fetch then adds one to exactly one of
	 * success, success2 or miss.
	 */
	private long hits;
	private long success;
	private long success2;
	private long miss;

	public MemoryFigureCache( PersistentFigureCache secondLevel ) {

		this.cache = new MemorySensitiveCache<>();
		this.hits = 0;
		this.success = 0;
		this.success2 = 0;
		this.miss = 0;

		this.secondLevel = secondLevel;
	}


	@Override
	public synchronized CacheReply fetch( String clientId, ResultId resultId, boolean usePersistentCache ) {

		if ( !enabled )
			return null;

		FigureId figureId = resultId.getFigureId();

		if ( !figureId.doCache() )
			return null;

		hits++;
		ResultKey key = new ResultKey( clientId, resultId );
		CacheReply result = fetchLocal( key );

		if ( result == null ) {
			// On a memory miss the persistent cache is asked, with the caller's flag passed
			// through; a hit there is copied into memory so the next fetch is served locally.
			result = secondLevel.fetch( clientId, resultId, usePersistentCache );
			if ( result != null ) {
				success2++;
				storeLocal( clientId, result.getResult() );
			} else {
				miss++;
			}
		} else {
			success++;
		}

		return result;
	}


	@Override
	public synchronized void store( String clientId, Result result, boolean update, boolean usePersistentCache ) {

		if ( !enabled )
			return;

		// Error results are not cached at either level, but the compound branch below still visits
		// their parts.
		if ( !result.getType().isError() ) {

			FigureId figureId = result.getId().getFigureId();

			if ( !figureId.doCache() )
				return;

			storeLocal( clientId, result );

			// values of type 7 are kept in memory only
			if ( result.getValue().getValue().getType() != Value.COLLECTION &&
					secondLevel != null ) {

				secondLevel.store( clientId, result, update, usePersistentCache );
			}
		}

		if ( result instanceof BasicCompoundResult ) {

			// recursively store all sub results

			BasicCompoundResult cResult = (BasicCompoundResult) result;
			for ( Result componentResult : cResult ) {

				// Skipping the compound itself keeps the recursion from calling store on the same
				// object again.
				if ( componentResult != result ) {

					store( clientId, componentResult, update, usePersistentCache );
				}
			}
		}
	}


	private CacheReply fetchLocal( ResultKey resultKey ) {

		Result result = cache.get( resultKey );
		if ( result != null ) {

			// Memory hits are flagged true, the same flag the persistent cache sets on its own
			// hits.
			return new CacheReply( result, true );
		} else {

			return null;
		}
	}


	private void storeLocal( String clientId, Result result ) {

		cache.put( new ResultKey( clientId, result.getId() ), result );
	}


	/**
	 * Pairs client id and result id as one key, so results are kept apart per client.
	 */
	private class ResultKey extends SimpleCompoundKey {

		public ResultKey( String clientId, ResultId resultId ) {

			super( clientId, resultId );
		}
	}


	public static MemoryFigureCache getInstance() {

		return getInstance( Server.getServer() );
	}


	public static MemoryFigureCache getInstance( Server server ) {

		return server.getComponentOfType( MemoryFigureCache.class );
	}


	public String debug() {

		return "Cache size: " + cache.size();
	}


	public int size() {

		return cache.size();
	}


	/**
	 * Resets the counters along with the entries so usage figures start from zero; reload goes
	 * through here.
	 */
	public synchronized void clear() {

		cache.clear();
		hits = 0;
		success = 0;
		success2 = 0;
		miss = 0;
	}


	public void usage( PrintWriter log ) {

		StringList result = new StringList( "\n" );

		result.add( "Memory figure cache" );
		result.add( "Size              " + cache.size() );
		result.add( "Hits              " + hits );
		result.add( "Success           " + success );
		result.add( "2nd level success " + success2 );
		result.add( "Miss              " + miss );

		log.println( result.toString() );
	}


	@Override
	public void reload() {

		clear();
	}


	/**
	 * Checked first by fetch and store; when false, fetch returns null and store writes nothing at
	 * either level.
	 */
	private boolean enabled = true;


	public boolean getEnabled() {

		return enabled;
	}

	public void setEnabled( boolean enabled ) {

		this.enabled = enabled;
	}
}
