package com.cyteto.v20.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * {@link MappingExceptions} supports bean serialisation/deserialisation, by mapping
 * internal property names to names defined by the external structure (e.g. XML field names).
 * 
 *
 */
public class MappingExceptions {

	
	/**
	 * Maps external field names to internal property names; one external name keeps only its last
	 * mapping.
	 */
	private Map<String,String> propertyNames = new HashMap<>();
	
	
	/**
	 * Returns the property name for the given external name. 
	 * @param fieldName the external name
	 * @return the internal name
	 */
	public String getPropertyName(String fieldName) {
		// Returns null for an external name without a mapping.
		return propertyNames.get( fieldName );
	}
	
	
	/**
	 * Adds a field name mapping to this {@link MappingExceptions}. 
	 * @param fieldName the external name
	 * @param propertyName the internal name
	 */
	public void map(String fieldName, String propertyName) {
		propertyNames.put(fieldName, propertyName );
	}
	
}
