package com.cyteto.v20.gui.cgi.oldmodels;

/**
 * This interface is implemented by models which are connected to simple checkbox.
 * Simple checkboxes are non-textual checkboxes.
 */
public interface SimpleCheckboxModel {

	/**
	 * Get the current value.
	 */
	boolean getValue();

	/**
	 * Set the new value.
	 */
	void setValue( boolean value );
}
