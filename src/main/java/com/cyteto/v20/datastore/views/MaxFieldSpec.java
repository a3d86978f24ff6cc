/*
 * Keeps the largest item seen. A null result takes the first item; after that, an item replaces
 * the result only if it compares greater, so on a tie the earlier value stays.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.text.ParseException;

public class MaxFieldSpec extends AccumulateFieldSpec {

	public MaxFieldSpec( String specificationText, String targetField, Document template, DataViewService dataViewService ) throws ParseException {
		super( specificationText, targetField, template, dataViewService );
	}

	@Override
	public void accumulate( Value result, Value item ) {
		if( result.isNull() || item.compareTo( result ) > 0 ) {
			result.setValue( item );
		}
	}
}
