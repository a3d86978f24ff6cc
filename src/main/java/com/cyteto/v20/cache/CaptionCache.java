/*
 * Holds display captions of documents per language and client in one shared instance. Each
 * language name maps to a map from client-and-link keys to caption text. Lookups never create a
 * language map, stores create one on demand, and removal sweeps every language. Every method that
 * touches the nested HashMaps is synchronized on the instance, so they are only read or changed
 * under that lock.
 */
package com.cyteto.v20.cache;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

public class CaptionCache  {
	
	private static CaptionCache instance = new CaptionCache();
		
	/**
	 * Language names are held strongly and the per-language maps softly, so the garbage collector
	 * may drop a whole language's captions under memory pressure and a later lookup then returns
	 * null.
	 */
	private Map<String,Map<MultiClientDocumentKey,String>> languages = new ReferenceMap( ReferenceMap.HARD, ReferenceMap.SOFT );
	
	
	/**
	 * The caller gives no language, so the client-and-link key is removed from every language map
	 * present.
	 */
	public synchronized void removeCaption( String client, DocumentLink documentLink ) {
		Iterator<Map<MultiClientDocumentKey,String>> i = languages.values().iterator();
		while( i.hasNext() ) {
			Map<MultiClientDocumentKey,String> captions = i.next();
			captions.remove( new MultiClientDocumentKey( client, documentLink ) );
		}
	}
	
	
	
	public synchronized String getCaption( String client, String language, DocumentLink documentLink ) {
		
		Map<MultiClientDocumentKey,String> captions = getCaptions( language, false );
		if( captions != null ) return captions.get( new MultiClientDocumentKey( client, documentLink ) );
		
		else return null;
	}
	
	
	public synchronized void putCaption( String client, String language, DocumentLink documentLink, String caption ) {
		
		Map<MultiClientDocumentKey,String> captions = getCaptions( language, true );		
		captions.put( new MultiClientDocumentKey( client, documentLink ), caption );
	}
	
	
	/**
	 * With create false an unknown language yields null, which getCaption turns into a null
	 * caption; with create true an empty map sized for 1000 entries is registered and returned.
	 */
	private Map<MultiClientDocumentKey,String> getCaptions( String language, boolean create ) {
		Map<MultiClientDocumentKey,String> captions = languages.get( language );
		if( captions == null ) {
			if( create == true ) {
				captions = new HashMap<MultiClientDocumentKey,String>( 1000 );
				languages.put( language, captions );
			}
		}
		
		return captions;
	}
	
	
	public static CaptionCache getInstance() {
		return instance;
	}
	
	
	/**
	 * Synchronized, like the other accessors.
	 */
	public synchronized void clear() {
		languages.clear();
	}

}
