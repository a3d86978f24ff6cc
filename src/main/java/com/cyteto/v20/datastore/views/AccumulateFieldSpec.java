/*
 * Derives a target field by following every document link in a collection field and folding one
 * source field of each linked document into a single value. Subclasses supply only the fold step.
 * The result is written without leaving the document marked as changed.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.text.ParseException;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class AccumulateFieldSpec
		extends
			AbstractFieldSpec {


	private static final long serialVersionUID = 1L;







	private String sourceField;
	private String collectionField;






	/**
	 * The text is split on ':' and ','; for example "X:items,amount" gives collectionField items
	 * and sourceField amount. If there are too few tokens, the exception becomes a ParseException
	 * at offset 0.
	 */
	public AccumulateFieldSpec(
		String specificationText,
		String fieldName,
		Document template,
		DataViewService dataViewService )
			throws ParseException {

		super( fieldName );

		try {
			StringTokenizer tokens = new StringTokenizer(
				specificationText,
				":," );
			tokens.nextToken();	// specification type
			collectionField = tokens.nextToken();
			sourceField = tokens.nextToken();
		} catch ( Exception ex ) {
			throw new ParseException(
				specificationText,
				0 );
		}
	}






	/**
	 * Starts from a new value of the target field's current type and follows each link with access
	 * control off. A link that fails with a BsmException is logged and skipped, so the result
	 * covers only the documents it could read. Always returns true.
	 */
	public boolean calculate( Document document ) {

		Application application = document.getApplication();

		Value accumlatedResult = Value.create(
			document.getValue( fieldName ).getType() );

		ValueList collection = document.collectionValue( collectionField );
		for ( int i = 0; i < collection.size(); i++ ) {
			try {
				DocumentLink link = collection.get( i ).documentLinkValue();
				link.setAccessControl( false );
				Document sourceDocument = application.getDocument( link );
				Value sourceValue = sourceDocument.getValue( sourceField );
				accumulate( accumlatedResult, sourceValue );
			} catch ( BsmException ex ) {
				application.log( ex );
			}
		}

		// Storing the result would mark the field and document as changed. Clearing the field flag
		// and restoring the saved state keeps a derived value from looking like a user edit.
		ChangeState oldState = document.getChangeState();
		document.setValue( fieldName, accumlatedResult );
		document.get( fieldName ).setUnchanged();
		document.setChangeState( oldState );

		return true;
	}
	
	
	
	
	
	
	/**
	 * Called once per linked document, in collection order, and must update result in place,
	 * because the caller keeps only that object.
	 */
	public abstract void accumulate(
		Value result,
		Value item );





	@Override
	public Integer getCalculationPriority() {
		return PRIORITY_LATE;
	}



	@Override
	public Set<String> getSourceFields() {
		return Collections.singleton( sourceField );
	}




}
