/*
 * Pools detached copies of loaded documents per client so later loads can be served from memory,
 * and keeps the shared caption cache in step. put stores a copy only when pooling is active,
 * enabled in the config, allowed by the datastore and accepted by the include/exclude rules. get
 * applies the same gates and clones the pooled copy into a target or a new linked document.
 * uncache and clear drop entries. The pool map is guarded by this instance's lock, while captions
 * go through CaptionCache, which holds its own lock.
 */
package com.cyteto.v20.cache;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LoadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.util.DocumentIncludeExclude;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ReferenceMap;

public class DocumentPool implements Reloadable, ServerComponent {
	
	private static DocumentPool remoteInstance;
		
	/**
	 * Keys are held strongly and pooled links softly, so an entry may vanish under memory pressure
	 * and every lookup must treat null as a miss.
	 */
	private Map<MultiClientDocumentKey,DocumentLink> pool = new ReferenceMap( ReferenceMap.HARD, ReferenceMap.SOFT );
	
	private Set<MultiClientDocumentKey> updates;
	private Set<MultiClientDocumentKey> deletes;
	private Set<MultiClientDocumentKey> inserts;
	
	private DocumentPoolConfig config;
	private boolean active = true;
	
	
	public DocumentPool( DocumentPoolConfig config ) {
		this.config = config;
		// Pooling starts switched off whenever SqlDatastore2 reports itself active; activate can
		// switch it later.
		active = !SqlDatastore2.isActive();
	}
	
	
	public void put( String client, DocumentLink documentLink, Datastore datastore, PersistenceAction persistenceAction ) {
		
		// A null datastore skips only the datastore check, so pooling can still happen without
		// one.
		if( active == false ) return;
		if( config.getUsePooling() == false ) return;
		if( datastore != null && datastore.getUseCache() == false ) return;	
		
		LoadManager.instance.trackMemory();

		DocumentIncludeExclude acceptRules = config.getAcceptRules();
		if( acceptRules != null && acceptRules.accept( documentLink ) ) {
			
			// The stored link is a new DocumentLink built from the caller's; when a document is
			// loaded and not early loaded, it gets a fresh Document filled by cloneFrom and then
			// unlinked.
			DocumentLink copyToStore = new DocumentLink( documentLink );
			Document original = documentLink.checkDocument();
			String language = null;							
			
			boolean earlyLoad = false;
			if( original != null ) {					
				// Early-loaded documents are not put in the pool, but their captions are still
				// recorded below.
				earlyLoad = original.getLoadStatus() == Document.EARLY_LOADED;
				if( !earlyLoad ) {
					Document document = new Document( (Application)null );
					document.cloneFrom( original, true, false, false );
					document.unlink();						
					copyToStore.setDocument( document );
				}
				
				Application application = original.getApplication();
				if( application != null ) language = application.getLanguage();						
			}
			
			if( !earlyLoad ) {
				MultiClientDocumentKey key = new MultiClientDocumentKey( client, documentLink ); 
				synchronized( this ) {
					pool.put( key, copyToStore );
				}
			}						
			
			// With no document on the link, any caption for it is removed; with a document but no
			// application language, captions are left untouched.
			if( original != null ) {
				String caption = original.getDisplayName( false );						
				if( language != null ) putCaption( client, language, documentLink, caption );
			}
			else {
				removeCaption( client, documentLink );
			}
			
			// While data views are globally active, pooling a Job evicts the pooled Process built
			// from the job's ProcessId value, and its caption, for the same client.
			if( documentLink.getType().equals( "Job" ) && DataViewServiceImpl.isGloballyActive() && original != null ) {
				Value processId = original.getValue( "ProcessId" );
				DocumentLink processLink = new DocumentLink( "Default", "Process", processId );
				synchronized( this ) {
					pool.remove( new MultiClientDocumentKey( client, processLink ) );
				}
				removeCaption( client, processLink );
			}
		}		
	}
	
	
	/**
	 * Look up a pooled copy of the linked document.
	 * @return Link to a copy of the pooled document, or null if pooling does not apply or nothing is pooled
	 */
	public DocumentLink get( String client, Datastore datastore, DocumentLink link, Document loadTarget ) {
		
		if( active == false ) return null;
		if( config.getUsePooling() == false ) return null;
		if( datastore != null && datastore.getUseCache() == false ) return null;			
		
		LoadManager.instance.trackMemory();

		Application application = datastore != null ? datastore.getApplication() : null;
		// A null rule set rejects every link, so nothing is looked up until rules exist.
		if( config.getAcceptRules() == null || !config.getAcceptRules().accept( link ) ) return null;
			
		int profilerLevel = -1;									
		// When an application is known, profilerLeave in the finally block runs on every return
		// path, including the early null returns.
		if( application != null ) profilerLevel = application.profilerEnter( ProfilePoint.DOCUMENT_POOL_GET, 0, link.getType() );
									
		try {
			
			DocumentLink poolEntry = null;
			// This locks the pool object, as put and getByType do, so all paths exclude each other.
			synchronized( this ) { poolEntry = pool.get( new MultiClientDocumentKey( client, link ) ); }
			if( poolEntry == null ) return null;
			
			Document document = poolEntry.checkDocument();
			// A pooled link whose document is missing yields a new link copied from it, without
			// cloned document data.
			if( document == null ) return new DocumentLink( poolEntry );
			
			// A given loadTarget receives the pooled data and is not linked here; otherwise a new
			// document for the datastore's application is created and linked. Either result is
			// marked Saved.
			Document result = loadTarget;
			if( result == null ) result = new Document( application );
			result.cloneFrom( document, true, false, false );
			result.setChangeState( ChangeState.Saved );
			if( loadTarget == null ) result.link( datastore );							
			return new DocumentLink( result );
			
		}
		finally {
			if( application != null ) application.profilerLeave( profilerLevel );
		}
	
	}	
	
	
	/**
	 * Scans every pooled entry under the lock, across all clients, and returns fresh linked copies
	 * of those whose type matches; entries whose document is gone are skipped. datastore must be
	 * non-null once any entry matches.
	 */
	public synchronized List<Document> getByType( Datastore datastore, String type ) {
		
		List<Document> list = new ArrayList<Document>();
		Iterator<MultiClientDocumentKey> i = pool.keySet().iterator();
		while( i.hasNext() ) {
			MultiClientDocumentKey poolEntry = i.next();
			DocumentLink link = pool.get( poolEntry );			
			Document document = link != null ? link.checkDocument() : null;
			if( document != null && link.getType().equals( type ) ) {
				Document result = new Document( datastore.getApplication() );
				result.cloneFrom( document, true, false, false );
				result.link( datastore );
				list.add(result);
			}			
		}
		return list;
	}
	
	
	private void removeCaption( String client, DocumentLink documentLink ) {
		CaptionCache.getInstance().removeCaption( client, documentLink );
	}
	
	
	public void finalize() {
	}
	
	
	public int size() {
		return pool.size();
	}
	
	
	/**
	 * Captions are cleared under the caption cache's lock first, then the pool under this one, so
	 * the two locks are not held together.
	 */
	public void clear() {
		CaptionCache.getInstance().clear();
		synchronized( this ) {
			pool.clear();
		}
	}	
	
	
	/**
	 * The pool is emptied before the configuration is reread, so no entry pooled under the old
	 * rules survives the new ones.
	 */
	public void reload() {
		clear();
		config.reload();
	}
	
	
	public void activate( boolean active ) {
		this.active = active;
	}
	
	
	/**
	 * Changes the live accept rules, affecting later put, get and uncache calls; entries already
	 * pooled stay until evicted.
	 */
	public void exclude( String datastore, String documentType ) {
		config.getAcceptRules().exclude( datastore, documentType );
	}
	
	
	public void include( String datastore, String documentType ) {
		config.getAcceptRules().include( datastore, documentType );
	}
	
	
	public String getCaption( String client, String language, DocumentLink documentLink ) {
		return CaptionCache.getInstance().getCaption( client, language, documentLink );
	}
	
	
	public void putCaption( String client, String language, DocumentLink documentLink, String caption ) {
		CaptionCache.getInstance().putCaption( client, language, documentLink, caption );
	}
			
	
	/**
	 * Unlike put and get, the datastore's cache setting is not consulted here, and a null link is
	 * ignored.
	 */
	public void uncache( String client, DocumentLink documentLink ) {
		if( active == false ) return;
		if( config.getUsePooling() == false ) return;
		if( documentLink == null ) return;

		if( config.getAcceptRules() != null && config.getAcceptRules().accept( documentLink ) ) {
			synchronized( this ) {
				pool.remove( new MultiClientDocumentKey( client, documentLink ) );
			}
			removeCaption( client, documentLink );				
		}				
	}
	

	/**
	 * Resolved from the running server's components on each call.
	 */
	public static DocumentPool getInstance() {
		return Server.getServer().getComponentOfType( DocumentPool.class );
	}
	
	
	/**
	 * Resolves the link's datastore through the application and loads into a new linked document,
	 * returning null on any miss or rejected link.
	 */
	public static DocumentLink get( Application application, String client, DocumentLink link ) {
		
		DocumentPoolConfig.getInstance();
		DocumentPool documentPool = DocumentPool.getInstance();
		Datastore datastore = application.getDatastore( link.getDatastore() );

		return documentPool.get( client, datastore, link, null );
	}
	
	
	/**
	 * Size is read without the lock, so it is only a snapshot.
	 */
	public static void status( PrintWriter out ) {
		DocumentPool documentPool = Server.getServer().getComponentOfType( DocumentPool.class );
		out.println( "Document Pool" );
		out.println( "Active: "+documentPool.active );
		out.println( "Size: "+documentPool.pool.size() );
	}
	
	
	
}
