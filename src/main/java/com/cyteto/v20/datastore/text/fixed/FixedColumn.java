/*
 * Column for a constant literal; because fixedValue is set, AbstractColumn parses and formats the
 * literal whatever the input or value.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;

import java.util.regex.Pattern;

public class FixedColumn extends AbstractColumn {

	
	public FixedColumn (String field, String fixed) {
		// Pattern.quote makes the literal match with no regex meaning.
		super (field, Value.STRING, Pattern.quote (fixed));
		rightAlign = false;
		fixedValue = fixed;
	}
	
	
	
	protected Value parseImpl (String text)
					throws TextFormatException {
		return new Value (text);
	}	
	

	
	protected String formatImpl (Value value) {
		return value.stringValue();
	}
}
