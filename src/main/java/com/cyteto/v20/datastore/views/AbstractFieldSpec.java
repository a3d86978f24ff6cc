/*
 * Base class for view field specifications: it holds the target field name and reports whether
 * every source field that a subclass declares is early-loaded in a document.
 */
package com.cyteto.v20.datastore.views;

import com.cyteto.v20.document.Document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractFieldSpec
		implements
			FieldSpec,
			Serializable {


	private static final long serialVersionUID = 1L;
	
	
	



	protected String fieldName;
	private Boolean sourceFieldsEarlyLoad;
	
	
	
	
	

	public AbstractFieldSpec( String fieldName ) {
		setFieldName( fieldName );
	}
	
	
	
	
	

	public String getFieldName() {
		return fieldName;
	}
	
	
	
	
	
	public void setFieldName( String fieldName ) {
		this.fieldName = fieldName;
	}
	
	
	
	
	
	
	/**
	 * The answer is worked out from the document passed on the first call and then cached, so
	 * later calls return it whatever document they get. An empty source set gives true.
	 */
	public boolean getSourceFieldsEarlyLoad( Document document ) {
		if ( sourceFieldsEarlyLoad == null ) {
			boolean allEarly = true;
			Iterator sourceFieldIterator = getSourceFields().iterator();
			while ( sourceFieldIterator.hasNext() ) {
				String sourceField = (String) sourceFieldIterator.next();
				if ( !document.isEarlyLoad( sourceField ) ) {
					allEarly = false;
					break;
				}
			}
			this.sourceFieldsEarlyLoad = new Boolean( allEarly );
		}
		return sourceFieldsEarlyLoad;
	}
	
	
	
	
	
	public abstract Set getSourceFields();
	

}
