/*
 * Mutable tuple produced by link parsing: datastore, document type and string keys, or a primary
 * key that marks a standard link. get and size expose the datastore at position 0, the type at 1
 * and keys from 2, the same layout that ClassicLinkData and the factories read.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/*
 * Specifies a link in a data source defined way, such as
 * a tuple (datastore, document type, key1, key2, ...)
 */
public class ParseResult {


	private Long primaryKey;

	public String caption;

	public String documentType;
	public String datastore;
	public List<String> keys = new ArrayList<String>();

	/**
	 * Only stored here; callers set and read it.
	 */
	private int parseLength;


	/**
	 * Needs at least two elements; any further ones become keys, in order.
	 */
	public ParseResult( List<String> elements ) {
		datastore = elements.get( 0 );
		documentType = elements.get( 1 );
		for ( int i = 2 ; i < elements.size() ; i++ ) {
			keys.add( elements.get( i ) );
		}
	}


	public ParseResult() {
	}


	public ParseResult( String datastore, String documentType, Value key ) {
		this.datastore = datastore;
		this.documentType = documentType;
		// The key is stored in the string form that LinkDataHelper.createString produces.
		keys.add( LinkDataHelper.createString( key ) );
	}


	public ParseResult( String datastore, String documentType, long primaryKey ) {
		this.datastore = datastore;
		this.documentType = documentType;
		this.primaryKey = primaryKey;
	}


	@Override
	public String toString() {
		// E.g. "Actions Action id:42" for a standard link, otherwise "Actions Action [a]".
		return datastore + " " + documentType + " " + ( primaryKey != null ? ( "id:" + primaryKey ) : keys );
	}


	public boolean isStandardLink() {
		return primaryKey != null;
	}


	public void setPrimaryKey( long primaryKey ) {
		this.primaryKey = primaryKey;
	}


	public Long getPrimaryKey() {
		return primaryKey;
	}


	public int getParseLength() {
		return parseLength;
	}


	public void setParseLength( int parseLength ) {
		this.parseLength = parseLength;
	}


	public String get( int index ) {
		if ( index == 0 ) {
			return datastore;
		}
		if ( index == 1 ) {
			return documentType;
		}

		return keys.get( index - 2 );

	}


	public int size() {
		// A standard result with no keys still reports 2.
		return keys.size() + 2;
	}


}
