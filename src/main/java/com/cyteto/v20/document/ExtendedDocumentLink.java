/*
 * Wraps a DocumentLink with an optional map of named Value properties. The map is created on the
 * first setSpecialProperty call and duplicated by createCopy, so a copy can change its properties
 * without touching the original's map.
 */
package com.cyteto.v20.document;

import java.util.HashMap;
import java.util.Map;

public class ExtendedDocumentLink extends DocumentLink {


	private static final long serialVersionUID = 1L;


	private Map<String,Value> specialProperties;


	public ExtendedDocumentLink( DocumentLink documentLink ) {
		super( documentLink );
	}
	
	
	public ExtendedDocumentLink() {
	}
	
	
	public ExtendedDocumentLink( String stringForm )
	throws MalformedDocumentLinkException {
		super( stringForm );
	}

	
	public ExtendedDocumentLink( String server, String datastore, String doctype, 
			Value[] keys ) {
		super( datastore, doctype, keys );
	}

	
	public ExtendedDocumentLink( String server, String datastore, String doctype, 
			Value key) {
		super( datastore, doctype, key );
	}	


	/**
	 * Creates the map on first use; a repeated key replaces the earlier value.
	 */
	public void setSpecialProperty( String key, Value value ) {
		
		if( specialProperties == null ) {
			specialProperties = new HashMap<String,Value>();
		}
		specialProperties.put( key, value );
	}
	
	
	public Value getSpecialProperty( String key ) {
		
		if( specialProperties == null ) return null;
		return specialProperties.get( key );
	}
	
	
	/**
	 * The new HashMap holds the same Value objects, so only the map itself is independent.
	 */
	public DocumentLink createCopy() {
		
		ExtendedDocumentLink dl;
		dl = new ExtendedDocumentLink( this );
		
		if( specialProperties != null ) {
			dl.specialProperties = new HashMap<String,Value>( specialProperties );
		}
		
		return dl;
	}
}
