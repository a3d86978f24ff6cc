/*
 * Column that stores the matched text unchanged as a Value, padding included, and writes null
 * values as empty text.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;

public class TextColumn extends AbstractColumn {

	public TextColumn (String field, String pattern) {
		super (field, Value.STRING, pattern);
		rightAlign = false;
	}
	
	
	
	protected Value parseImpl (String text)
					throws TextFormatException {
		return new Value (text);
	}	
	

	
	protected String formatImpl (Value value) {
		return value.isNull() ? "" : value.stringValue();
	}

}
