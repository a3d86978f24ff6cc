/*
 * Records visits between visitable items as weighted soft links, stores them through an
 * InfoMarketPersister, and serves cached statistics, top-list timestamps and per-keyword edit
 * locks. Construction runs autoUpdate, which migrates stored InfoNode and Keyword documents one
 * step at a time from the config's version up to VERSION and then saves the config. trackVisit
 * reads and replaces the caller's LastVisitTracker, strengthens or creates the link from the
 * previous item to the current one through the shared memory model, and increments a keyword's
 * visit count. Keyword loading and updates and the statistics refresh run synchronized on the
 * persister, while timestamps and keyword locks each use their own collection as monitor.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.Statistics;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimeoutException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class InfoMarketImpl
	implements InfoMarket, ServerComponent {

    /**
     * Schema version that autoUpdate migrates stored data to; each step runs only when the
     * config's version is below that step's target, so a config at 0 passes through all three
     * steps in order.
     */
    public static final int VERSION = 3;
    
    // ------------------------------------------------------------------------    
    
    private static final Logger logger = Logger.getLogger("bsm");
    
    private InfoMarketPersister
	persister;

    /**
     * A single static model is used by every instance, so link strength follows the same rules
     * across markets.
     */
    private static final MemoryModel
        memory = new VerySimpleMemoryModel();
    
    /**
     * Statistics per client id, filled by getStatistics and emptied by reload.
     */
    private Map<String, MutableStatistics>
    	statisticsCache = new HashMap<String, MutableStatistics>();

    /**
     * Keywords currently held through lockKeyWord, guarded by synchronizing on the set itself.
     */
    private Set<String>
    	keywordLocks = new HashSet<String>();
    
    /**
     * Created lazily by getApplication; reload sets it back to null so the next call builds a new
     * one.
     */
    private Application
    	application;
    
    private InfoMarketConfig
    	config;

    public InfoMarketImpl( InfoMarketConfig config,
			   InfoMarketPersister persister ) {
	this.config = config;
	this.persister = persister;
	// Migration runs inside the constructor, so config and persister must already be assigned.
	autoUpdate();
    }

    private void autoUpdate() {
	if ( config.getVersion() < VERSION ) {
	    
	    // Step 0 to 1: each Keyword whose LastModified matches the query below gets the newest
	    // LastModified found among the InfoNodes linked to it.
	    if ( config.getVersion() < 1 ) {
		BsmLogger.logger.fatal( "InfoMarket: Auto update version: 0 -> 1" );
		
		Map<String, DateTime> dates = new HashMap<String, DateTime>();

		Query query = Query.create( false, "InfoNode" );
		CollectionDocument documents = getApplication().perform( query, "InfoMarket" );

		for ( Document document : documents ) {

		    String keyWord = null;

		    try {
			// An InfoNode whose keyword link cannot be resolved is grouped under a null key.
			keyWord = Links.getFirstKey( application, document.documentLinkValue("Keyword") );
		    } catch ( DataNotFoundException e ) {}

		    DateTime max = dates.get( keyWord );
		    DateTime date = document.dateTimeValue("LastModified");

		    // Keeps the latest date per keyword; nodes dated 3 and 5 January leave 5 January, and
		    // a null stored first is replaced by the next date because max is null again.
		    if ( max == null || ( date != null && date.compare(max) > 0 ) )
			dates.put( keyWord, date );		
		}

		query = Query.create( false, "Keyword" );
		query.add( Query.or( Query.exp( "LastModified", "=", new Value( Value.DATETIME ) ),
				     Query.exp( "LastModified", "<=", new Value( new DateTime( 0L ) ) ) ) );
		documents = getApplication().perform( query, "InfoMarket" );
		for ( Document document : documents ) {

		    DateTime max = dates.get( document.stringValue( "Name" ) );

		    // Keywords without any dated InfoNode keep their current value.
		    if ( max != null ) {
			document.setValue( "LastModified", max );
			try {
			    // Save failures are logged per document, so one failing document does not stop the
			    // rest of the step.
			    document.save(true);
			} catch ( Exception ex ) {
			    this.getApplication().log(ex);
			}
		    }
		}
	    }

	    // Step 1 to 2: keywords whose Keyword field holds an empty Value.STRING get their Name copied into
	    // it.
	    if ( config.getVersion() < 2 ) {
		getApplication().log("InfoMarket: Auto update version: 1 -> 2");
		Query query = Query.create( false, "Keyword" );
		query.add( Query.exp( "Keyword", "=", new Value( Value.STRING ) ) );
		CollectionDocument documents = getApplication().perform( query, "InfoMarket" );
		for ( Document document : documents ) {
		    document.setValue( "Keyword", document.getValue( "Name" ) );
		    try {
			document.save(true);
		    } catch ( Exception ex ) {
			this.getApplication().log(ex);
		    }
		}
	    }

	    // Step 2 to 3: first pushes the config's rights onto the global InfoNode and Keyword
	    // templates, then gives each InfoNode individual access rights owned by its OwnerId.
	    if ( config.getVersion() < 3 ) {
		
		setAccessRights( config );

		getApplication().log("InfoMarket: Auto update version: 2 -> 3");
		Query query = Query.create( false, "InfoNode" );
		CollectionDocument documents = getApplication().perform( query, "InfoMarket" );
		// Read after setAccessRights has updated the global templates.
		CreateAccessRights createAccessRights = getApplication().getTemplate("InfoMarket", "InfoNode").getCreateAccessRights();
		for ( Document document : documents ) {

		    Integer ownerId = new Integer( document.intValue( "OwnerId" ) );
		    IndividualAccessRights accessRights = document.getAccessRights();

		    // A document without rights gets new ones for its owner; existing rights keep their
		    // other settings and only change owner.
		    if ( accessRights == null )
			accessRights = new IndividualAccessRights( ownerId.intValue(), 0, 0, createAccessRights );
		    else
			accessRights.setOwner( ownerId );

		    document.setAccessRights( accessRights );

		    try {
			document.save(true);
		    } catch ( Exception ex ) {
			this.getApplication().log(ex);
		    }
		}		
	    }
	    
	    // Reached only after every pending step has run; documents whose save failed are not
	    // retried on a later start because the version is already raised.
	    config.setVersion( VERSION );
	    config.save();
	    getApplication().log("InfoMarket: Auto update finished");
	}
    }

    private Application getApplication() {
	if ( application == null ) {
	    application = new ComponentApplication( "0" );
	}
	return application;
    }
    
    public void trackVisit( Integer userId, Visitable visitable, Date date,
			    LastVisitTracker lastVisitTracker )
    {

	// The tracker is replaced before any link work, so the next call sees this visitable as last
	// even when no link is recorded or loading fails.
	Visitable last = lastVisitTracker.getLastVisited();
	lastVisitTracker.setLastVisited( visitable );

	// A link is recorded only from an existing previous item to a different one, directed from
	// previous to current.
	if ( last != null && last.exists() && !last.equals( visitable ) ) {

	    SoftLink link = null;
            try {
                link = persister.load( last, visitable, false );
                // Strength is updated before setLastVisit because getRealStrength ages the stored
                // strength by the time since the previous visit; reversing the order would age it
                // by zero.
                memory.visiting( link, date.getTime() );
                link.setLastVisit( date );

		persister.update(link);

	    } catch ( DataNotFoundException ex ) {

		// With no stored link, the new link starts at strength 0 and no last visit; aging from
		// time 0 clamps it at 0, so after visiting it holds 2 × increment, 0.0002 with the default
		// increment.
		link = new SoftLinkImpl( last, visitable );

		memory.visiting( link, date.getTime() );

		link.setLastVisit( date );
		persister.insert(link);

	    } catch ( AccessException ex ) {}
	}

	synchronized( persister ) {
	    if ( visitable instanceof KeyWord ) {
		// Only keywords the persister still finds get their count raised, and the most-visited top
		// list is marked as changed.
		if ( persister.load( visitable.getKeyWord() ) != null ) {
		    KeyWord keyWord = (KeyWord)visitable;
		    ( (KeyWord) visitable ).setVisitCount( keyWord.getVisitCount() +1 );
		    setTopListTimestamp( TopListMode.MOST_VISITED );
		    persister.update( keyWord );
		}
	    }
	}
    }

    public Visitable load( String keyWord ) {
        synchronized( persister ) {
            return persister.load( keyWord );
        }
    }
    
    /**
     * Synchronized on this instance; the cached entry is returned unless recalculate is set or
     * none exists, in which case a new StatisticsImpl filled by the persister replaces it.
     */
    public synchronized Statistics getStatistics( String clientId, boolean recalculate ) { 
	MutableStatistics statistics = statisticsCache.get( clientId );
	if ( recalculate || statistics == null ) {
	    statistics = new StatisticsImpl();
	    synchronized ( statistics ) {
		synchronized ( persister ) {
		    persister.refresh( clientId, statistics );
		}
		statisticsCache.put( clientId, statistics );
	    }
	}
	return statistics;
    }

    public void performAging(Date date) {
	logger.error("Aging not implemented in infomarket");
    }

    public String toString() {
	return persister.toString();
    }

    // Top Lists ---------------------------------------------------------------

    private Map<TopListMode,Long>
	timestamps = new HashMap<TopListMode,Long>();
    
    public InfoMarketConfig getConfig() {
	return config;
    }

    public void setConfig(InfoMarketConfig config) {
	this.config = config;
    }

    public KeyWord getRandomKeyWord() {
        return persister.getRandomKeyWord();
    }

    /**
     * Drops the application and all cached statistics and reloads the persister.
     */
    public void reload() {
	application = null;
	statisticsCache.clear();
	persister.reload();
    }
    
    /**
     * A top list never marked returns 0, and that 0 is stored so later calls find an entry.
     */
    public long getTopListTimestamp( TopListMode topList ) {
	synchronized ( timestamps ) {
	    Long timestamp = timestamps.get( topList );
	    if ( timestamp == null ) {
		timestamp = new Long(0l);
		timestamps.put( topList, timestamp );
	    }
	    return timestamp.longValue();
	}
    }

    public void setTopListTimestamp( TopListMode topList ) {
	synchronized ( timestamps ) {
	    // Marks the list as changed with the current wall-clock time in milliseconds.
	    timestamps.put( topList, new Long(System.currentTimeMillis()) );
	}
    }

    public void setAllTopListTimestamps() {
	TopListMode[] all = TopListMode.getAll();
	for ( int i = 0; i < all.length; i++ ) {
	    setTopListTimestamp( all[i] );
	}
    }

    // Concurrency Management ---------------------------------------------------------------
    
    public void lockKeyWord( String keyword ) throws TimeoutException {
	// Polls once a second up to 10 times for the keyword to be released, so a caller waits about
	// 10 seconds at most before the final check; an interrupt stops the wait early and keeps the
	// interrupt flag set.
	boolean locked = false;
	synchronized ( keywordLocks ) {
	    locked = keywordLocks.contains( keyword );
	}
	for ( int i=0; locked && i<10; i++ ) {
	    try {
		Thread.sleep( 1000l );
		synchronized ( keywordLocks ) {
		    locked = keywordLocks.contains( keyword );
		}
	    } catch ( InterruptedException ex ) {
		Thread.currentThread().interrupt();
		break;
	    }
	}
	// The final check and the add happen in one synchronized block, so the lock is taken only if
	// free at that moment; it is not reentrant, so the same caller locking twice times out, and
	// each success must be followed by unlockKeyWord.
	synchronized ( keywordLocks ) {
	    locked = keywordLocks.contains( keyword );
	    if ( locked )
		throw new TimeoutException( new LocalizedString( "InfoMarket", "Key word is beeing edited" ) );
	    keywordLocks.add( keyword );
	}
    }
    
    public void unlockKeyWord( String keyword ) {
	synchronized ( keywordLocks ) {
	    // Removing a keyword that is not held has no effect.
	    keywordLocks.remove( keyword );
	}
    }

    // Access Control ----

    public static void setAccessRights( InfoMarketConfig config ) {
	// The InfoNode and Keyword global templates receive the same create and general rights from
	// the config.
	DocumentTemplate template = Templates.getGlobalTemplate( "InfoMarket", "InfoNode" );
	template.setCreateAccessRights( config.getCreateAccessRights() );
	template.setGeneralAccessRights( config.getGeneralAccessRights() );
	template = Templates.getGlobalTemplate( "InfoMarket", "Keyword" );
	template.setCreateAccessRights( config.getCreateAccessRights() );
	template.setGeneralAccessRights( config.getGeneralAccessRights() );
    }

    public static String normalizeLink( String browswerLink ) {
	// Only a leading "http" is replaced, so a string starting with "https" comes back starting
	// with "files"; other strings are returned unchanged and a null argument throws
	// NullPointerException.
	if ( browswerLink.startsWith( "http" ) )
	    browswerLink = browswerLink.replaceAll( "^http", "file" );
	return browswerLink;
    }

    public DetailedStatistics getDetailedStatistics(String clientId) {
	return persister.getDetailedStatistics(clientId);
    }

    public void invalidateStatistics() {
	persister.invalidateStatistics();
    }
    
}
