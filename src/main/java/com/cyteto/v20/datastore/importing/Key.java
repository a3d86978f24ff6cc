package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * A key for a document after a two-step import. This may be used
 * in a map to relate the old keys (before the first import step) with
 * the new keys that have been assigned during the first import step.
 */
public class Key extends SimpleCompoundKey {

	private static final long serialVersionUID = 1L;


	/**
	 * Constructor
	 */
	public Key( String client, String doumentType, Long primaryKey ) {
		// Component order is client, type, primary key; the getters below read positions 0, 1 and
		// 2 in that order.
		super( client, doumentType, primaryKey );
	}
	
	
	public Key( Document d ) {
		
		this( d.getClientId(), d.getType(), d.getPrimaryKey() );
	}
	
	
	public Key( String clientId, DocumentLink link ) {
		
		// A link carries no client, so the caller must supply the client the linked document
		// belongs to.
		this( clientId, link.getType(), link.getPrimaryKey() );
	}
	
	
	public String getClientId() {
		return (String)getKey( 0 );
	}
	
	
	public String getDocumentType() {
		return (String)getKey( 1 );
	}
	

	public Long getPrimaryKey() {
		return (Long)getKey( 2 );
	}
	
	
	public DocumentLink createDocumentLink( String datastoreName ) {
		// Throws a NullPointerException if the primary key is null.
		return new DocumentLink( datastoreName, getDocumentType(), getPrimaryKey().longValue() );
	}
}
