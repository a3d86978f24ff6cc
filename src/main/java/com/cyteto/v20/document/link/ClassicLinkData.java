/*
 * General-purpose link backed by a list laid out as datastore, document type, then keys, plus an
 * optional primary key that makes it a standard link. Writes past the end pad with nulls, and
 * reads out of range return null, so callers can fill positions in any order.
 */
package com.cyteto.v20.document.link;

import java.util.ArrayList;
import java.util.List;

public class ClassicLinkData extends ArrayList<String> implements MutableLinkData {


	private static final long serialVersionUID = 1L;


	private Long primaryKey;


	protected ClassicLinkData( List<String> data ) {
		super( data );
	}


	/**
	 * Copies each element of the other link by index, with set padding the empty list as it goes.
	 */
	public ClassicLinkData( LinkData data ) {
		for ( int i = 0 ; i < data.size() ; i++ ) {
			set( i, data.get( i ) );
		}
	}


	/**
	 * The boolean is not read; this behaves like the one-argument constructor.
	 */
	public ClassicLinkData( ParseResult  parseResult, boolean dummy ) {
		init( parseResult );
	}


	public ClassicLinkData( ParseResult  parseResult ) {
		init( parseResult );
	}


	public ClassicLinkData( String datastoreName, String dataType, long primaryKey ) {
		add( datastoreName );
		add( dataType );
		this.primaryKey = primaryKey;
	}


	@Override
	public boolean isStandardLink() {
		return primaryKey != null;
	}


	@Override
	public Long getPrimaryKey() {
		return primaryKey;
	}


	@Override
	public void setPrimaryKey( long primaryKey ) {
		this.primaryKey = primaryKey;
	}


	/**
	 * E.g. "Config" and "Module" with keys ["a"] yield the list ["Config", "Module", "a"].
	 */
	private void init( ParseResult parseResult ) {

		set( 0, parseResult.datastore );
		set( 1, parseResult.documentType );

		for ( int i = 0 ; i < parseResult.keys.size() ; i++ ) {
			set( 2 + i, parseResult.keys.get( i ) );
		}

		primaryKey = parseResult.getPrimaryKey();

	}


	@Override
	public LinkData cloneData() {
		// The cast selects the protected list-copy constructor, because this object is both a List
		// and a LinkData.
		ClassicLinkData clone = new ClassicLinkData( (List<String>) this );
		clone.primaryKey = primaryKey;
		return clone;
	}


	@Override
	public String set( int index, String element ) {

		while ( index >= size() ) {
			add( null );
		}

		return super.set( index, element );

	}


	@Override
	public String getDatastore() {
		return size() < 1 ? null : get( 0 );
	}


	@Override
	public String getType() {
		return size() < 2 ? null : get( 1 );
	}


	@Override
	public String getKey( int index ) {
		return get( 2 + index );
	}


	@Override
	public String get( int index ) {
		if ( index >= 0 && index < size() ) {
			return super.get( index );
		}
		else {
			return null;
		}
	}


}
