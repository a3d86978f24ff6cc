/*
 * Returns the configured text as a string value and ignores both documents; every addParameter
 * call overwrites it whatever the type, so the last one wins.
 */
package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

public class DefaultValue extends BasePropertyMapper {

	private String value;

	public void addParameter(String type, String value) {
		this.value = value;
	}

	@Override
	public Value buildValue(Document source, Document target) {
		return new Value(value);
	}

}
