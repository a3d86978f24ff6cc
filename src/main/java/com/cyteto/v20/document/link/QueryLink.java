/*
 * Link to a "Query" document in the "Queries" datastore, identified by a primary key or by one
 * string key.
 */
package com.cyteto.v20.document.link;

public class QueryLink extends SingleKey {


	private static final long serialVersionUID = 1L;


	public static final String DATASTORE_NAME = "Queries";
	public static final String DOCUMENT_TYPE = "Query";


	public QueryLink( Long primaryKey ) {
		super( primaryKey );
	}


	public QueryLink( String key ) {
		super( key );
	}


	@Override
	public LinkData cloneData() {
		// Standard links clone only the primary key; others clone only the string key.
		return
				isStandardLink() ?
						new QueryLink( primaryKey ) :
						new QueryLink( key )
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
