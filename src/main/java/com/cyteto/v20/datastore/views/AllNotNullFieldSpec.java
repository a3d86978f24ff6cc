/*
 * Accumulator that ends true when every linked source value is non-null, and false when any one is
 * null.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.text.ParseException;

public class AllNotNullFieldSpec
		extends
			AccumulateFieldSpec {

	
	
	public AllNotNullFieldSpec(
		String specificationText,
		String targetField,
		Document template,
		DataViewService dataViewService )
			throws ParseException {
		super(
			specificationText,
			targetField,
			template,
			dataViewService );
	}
	
	
	
	
	
	
	/**
	 * The first call turns the null start value into true. A null item sets false, and later items
	 * never set it back. An empty collection leaves the result null.
	 */
	public void accumulate( Value result, Value item ) {
		if ( result.isNull() ) {
			result.setValue( true );
		}
		if ( item.isNull() ) {
			result.setValue( false );
		}
	}
	

}
