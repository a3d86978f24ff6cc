package com.cyteto.v20.document.mapping.propertyMapper;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * This class is responsible for the value population of a field (value) inside of the target document.
 * Building the value means: it has access to all the settings (area of a document) of a mapping
 * it has an access to the source document
 * it has an access to the target document
 * It can execute whatever action to accomplish the buildup of a value
 *
 */
public interface PropertyMapper {

	/**
	 * Name of the field in the target document that buildValue fills.
	 */
	public void setTargetField (String name);
	
	/**
	 * Called once per configured parameter; each implementation decides which type keys it
	 * understands and ignores the rest.
	 */
	public void addParameter (String type, String value);
	
	public String getTargetField ();
	/**
	 * Returns the value for the target field; may read the target's current value as well as the
	 * source.
	 */
	public Value buildValue (Document sourceDocument, Document targetDocument);
	
	
	
	
	
	
}
