/*
 * Resolves a source value to a document link by running the configured query with the value's
 * string as its only user input. It returns the first matching document, or the default when
 * nothing matches.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.Filter;

import java.util.Collections;
import java.util.List;

public class QueryFilter implements Filter {

	private Query query;
	private Value defaultValue;
	private Application application;

	public QueryFilter( Application application, Query query, Value defaultValue ) {
		this.application = application;
		this.query = query;
		this.defaultValue = defaultValue;
	}

	@Override
	public Value filter( Value source ) {
		// User inputs are set on a Query built from the configured one, not on the configured
		// query itself.
		Query currentQuery = new Query( query );
		List<String> inputs = Collections.singletonList( source.stringValue() );
		currentQuery.setUserInputs( inputs );
		CollectionDocument result = application.perform( currentQuery );
		// Several matches are not an error here: the document at index 0 is taken.
		if ( result.getDocumentCount() > 0 ) {
			return new Value( result.getDocumentLink( 0 ) );
		} else {
			return defaultValue;
		}
	}

}
