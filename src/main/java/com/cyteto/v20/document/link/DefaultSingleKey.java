/*
 * Abstract single-key link whose getDatastore always returns "Default", whatever key it holds.
 */
package com.cyteto.v20.document.link;

public abstract class DefaultSingleKey extends SingleKey {


	private static final long serialVersionUID = 1L;


	private static final String DATASTORE_NAME = "Default";


	public DefaultSingleKey( Long primaryKey ) {
		super( primaryKey );
	}


	public DefaultSingleKey( String key ) {
		super( key );
	}


	@Override
	public String getDatastore() {
		return DATASTORE_NAME;
	}


}
