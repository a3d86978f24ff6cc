/*
 * Link to a "Collection" document in the "Collections" datastore, identified by a primary key or
 * by one string key.
 */
package com.cyteto.v20.document.link;

public class CollectionLink extends SingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DATASTORE_NAME = "Collections";
	public static final String DOCUMENT_TYPE = "Collection";


	public CollectionLink( Long primaryKey ) {
		super( primaryKey );
	}


	public CollectionLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// Standard links clone only the primary key; others clone only the string key.
		return
				isStandardLink() ?
						new CollectionLink( primaryKey ) :
						new CollectionLink( key )
				;
	}


	@Override
	public String getType() {
		return DOCUMENT_TYPE;
	}


	@Override
	public String getDatastore() {
		return DATASTORE_NAME;
	}


}
