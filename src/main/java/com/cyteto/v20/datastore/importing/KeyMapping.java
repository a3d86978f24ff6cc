/*
 * Records old-to-new document keys from step 1 of a two-step import and rebuilds a client's old
 * links as links into the new datastore.
 */
package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapping old keys to new keys after a two-step import. 
 */
public class KeyMapping {

	private Map<Key, Key> keys = new HashMap<Key, Key>();
	
	
	public void map( Key key, Key newKey ) {
		keys.put( key, newKey );
	}
	
	
	public Key getNewKey( Key key ) {
		return keys.get( key );
	}
	
	
	public DocumentLink getNewLink( String clientId, DocumentLink link, String datastoreName ) {
		Key key = new Key( clientId, link );
		Key newKey = getNewKey( key );
		// Null when the old key was never mapped.
		return newKey == null ? null : newKey.createDocumentLink( datastoreName );
	}
}
