/*
 * Link with two string keys or a primary key, built on SingleKey by adding key2.
 */
package com.cyteto.v20.document.link;

public abstract class DoubleKey extends SingleKey {


	private static final long serialVersionUID = 1L;


	protected String key2;


	public DoubleKey( String key, String key2 ) {
		super( key );
		this.key2 = key2;
	}


	public DoubleKey( Long primaryKey ) {
		super( primaryKey );
	}


	@Override
	public int size() {
		return
				primaryKey != null ?
						2 :
						super.size() + 1
				;
	}


	@Override
	public String get( int index ) {
		// Position 3 holds the second key, matching getKey(1) below in the datastore, type, keys
		// layout.
		if ( index == 3 ) {
			return key2;
		}
		return super.get( index );
	}


	@Override
	public String getKey( int index ) {
		if ( index == 1 ) {
			return key2;
		}
		return super.getKey( index );
	}


}
