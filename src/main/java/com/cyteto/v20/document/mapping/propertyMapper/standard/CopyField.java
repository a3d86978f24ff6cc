package com.cyteto.v20.document.mapping.propertyMapper.standard;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.mapping.propertyMapper.BasePropertyMapper;

/**
 * just copies the value à la tel quel (like field for field) into the targetfield
 * 
 *
 */
public class CopyField extends BasePropertyMapper {
	
	private String counterProperty;
	private String mappingMode = MODE_ONE_TO_ONE;
	
	public static final String MODE_ONE_TO_ONE = "onetoone"; // Mode default, one to one copy
	/**
	 * The mode string is "fieldName", not a descriptive name; configuration must use that exact
	 * text.
	 */
	public static final String MODE_FIRST_ONE = "fieldName"; // takes the first entry of the target field's current collection
		
	public CopyField() {
		
	}
	
	/**
	 * Unknown types are ignored; with no counterProperty, the one-to-one mode reads a null field
	 * name from the source.
	 */
	public void addParameter(String type, String value) {
		if (type.equals("counterProperty")) {
			counterProperty = value;
		}
		if (type.equals("mappingMode")) {
			mappingMode = value;
		}		
	}

	public Value buildValue(Document source, Document target) {
		// r is the source field's text; null means the source has no value, so the target keeps
		// its old one.
		String r = source.stringValue(counterProperty);
		Value old = target.getValue(targetfieldName);
				
		if (mappingMode.equals(MODE_ONE_TO_ONE)) {
			return (r != null ? new Value (r) : old);
		}
		else if (mappingMode.equals(MODE_FIRST_ONE)) {
			// Falls back to the old value when the target field is not a collection or the
			// collection is empty.
			ValueList c = old.collectionValue();
			return (c != null && c.size() > 0 ? c.get(0) : old);
		}
		else {
			// Any unrecognised mode leaves the target field unchanged.
			return old;
		}
	}

}
