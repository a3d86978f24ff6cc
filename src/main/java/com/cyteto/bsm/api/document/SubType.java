package com.cyteto.bsm.api.document;

/**
 * Enumeration of known sub types
 *
 */
public enum SubType {

	/**
	 * getName returns the constant name, so renaming a constant changes the string that callers
	 * see.
	 */
	DURATION, MONEY, COLOR;

	//~--- get methods --------------------------------------------------------

	public String getName() {
		return name();
	}
}
