package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;
import com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper;

/**
 * Just a dummy for a mapping (ignore, no entry AND no need to create a mapping)
 * buildValue returns an empty value. Whatever field it maps to.
 *
 */
public class IgnoreStub extends BasePropertyMapper implements PropertyMapper{
	
	
	public IgnoreStub () {}
	
	
	
	public void addParameter(String type, String value) {}

	
	/**
	 * Always an empty string, so the target field is overwritten with "" rather than left
	 * untouched.
	 */
	public Value buildValue(Document source, Document target) {
		return new Value ("");
	}

	
	

}
