/*
 * Abstract base for mappers; holds the target field name that setTargetField stores and subclasses
 * read in buildValue.
 */
package com.cyteto.v20.document.mapping.propertyMapper;

public abstract class BasePropertyMapper implements PropertyMapper {

	
	protected String targetfieldName;
	
	public BasePropertyMapper () {
		
	}
	
	public void setTargetField (String fieldName) {
		targetfieldName = fieldName;
	}
	
	public String getTargetField () {
		return targetfieldName;
	}
	
	
}
