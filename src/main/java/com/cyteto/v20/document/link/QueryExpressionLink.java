/*
 * Two-key link fixed to datastore "Queries" and type "QueryExpression", keyed by query name and
 * expression name, or by a primary key.
 */
package com.cyteto.v20.document.link;

public class QueryExpressionLink extends DoubleKey {


	private static final long serialVersionUID = 1L;


	private static final String DATASTORE_NAME = "Queries";
	public static final String DOCUMENT_TYPE = "QueryExpression";


	public QueryExpressionLink( String queryName, String name ) {
		super( queryName, name );
	}


	public QueryExpressionLink( Long primaryKey ) {
		super( primaryKey );
	}


	@Override
	public LinkData cloneData() {
		// Standard links clone only the primary key; others copy both string keys.
		return
				isStandardLink() ?
						new QueryExpressionLink( primaryKey ) :
						new QueryExpressionLink( key, key2 )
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
