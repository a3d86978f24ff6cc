/*
 * Contract FixedFormatRecord relies on for each field: find locates it, findEnd gives its
 * inclusive end, parse converts the substring and format writes a value back.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;

public interface Column {
	
	public String getField();
	
	public Value parse (String input) throws TextFormatException;
	
	public int findEnd (String input, int parsePosition)
		throws TextFormatException;

	public boolean getOptional();

	public int find (String input, int parsePosition);

	public String format (Value value) throws TextFormatException;

	/**
	 * Returns the default value for the column.
	 */
	public Value getDefaultValue();
}
