/*
 * Contract for a supplier of a ValueList for a given document. It also reports its value type code
 * and sets a field property.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public interface CollectionSource {

	public void setFieldProperty( Document document, String fieldName );
	
	public byte getValueType();
	
	public ValueList getValues( Application application, Document document, boolean actor );
}
