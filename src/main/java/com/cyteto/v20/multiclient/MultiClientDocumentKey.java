/*
 * Builds a compound key from a document link's keys, its document type, datastore and client id,
 * and reads those parts back. Link keys come first in reverse order, followed by the type, the
 * datastore and the client id, so the accessors index from the end.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Identifies a document inside a datastore.
 */
public class MultiClientDocumentKey extends SimpleCompoundKey {

	
	private static final long serialVersionUID = 1L;
	
	
	
	public MultiClientDocumentKey( String clientId, DocumentLink link ) {
		
		super( getHashingKeys( clientId, link ) );
	}



	public MultiClientDocumentKey( Document document ) {
		
		this( document.getClientId(),
				new DocumentLink( document ) );
		
	}


	
	public static Object[] getHashingKeys( String clientId, DocumentLink link ) {

		Object[] hashingKeys = null;
		
		int i = 0;
		// A standard link contributes only its primary key, giving four slots. A link with keys
		// k0, k1 becomes [k1, k0, type, datastore, clientId].
		if( link.isStandardLink() ) {
			hashingKeys = new Object[4];
			hashingKeys[i++] = link.getPrimaryKey();
		} else {
			int size = link.getKeyCount();
			hashingKeys = new Object[3 + size];
			
			for( ; i<size; i++ ) {
				hashingKeys[i] = link.getKey( size - 1 - i );
			}
			
		}
		
		hashingKeys[i++] = link.getDocumentType();
		hashingKeys[i++] = link.getDatastore();
		hashingKeys[i++] = clientId;

		return hashingKeys;

	}
	
	
	
	public String getClientId() {
		
		return (String) getKey( size() - 1 );
		
	}
	
	
	
	public String getDatastore() {
		
		return (String) getKey( size() - 2 );
		
	}
	
	
	
	public String getDocumentType() {
		
		return (String) getKey( size() - 3 );
		
	}
	
	
	
	public DocumentLink getDocumentLink() {
		
		int keyCount = size() - 3;
		
		Value[] keys = new Value[keyCount];
		for( int i=0; i<keyCount; i++ ) {
			
			// Reverses the stored order again. With [k1, k0, type, ds, id], size is 5: keys[0]
			// reads slot 1 (k0) and keys[1] reads slot 0 (k1), which restores the link's order.
			keys[i] = new Value( (String) getKey( size() - 4 - i ) );
			
		}
		
		return new DocumentLink( getDatastore(),
				getDocumentType(), keys );
		
	}
	
	

}
