/*
 * Adds each item to the running result as doubles. When both the result and the item are null, the
 * result is left null, so a sum over only null items stays null rather than becoming zero.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.text.ParseException;

public class SumFieldSpec extends AccumulateFieldSpec {

	public SumFieldSpec( String specificationText, String targetField, Document template, DataViewService dataViewService ) throws ParseException {
		super( specificationText, targetField, template, dataViewService );
	}

	@Override
	public void accumulate( Value result, Value item ) {
		if( !result.isNull() || !item.isNull() ) {
			result.setValue( result.doubleValue() + item.doubleValue() );
		}
	}
}
