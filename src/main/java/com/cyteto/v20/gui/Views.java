package com.cyteto.v20.gui;

/**
 *	The view type represent the kind of underlying data object and the sub components
 *	that are meant to implement that object (rather than another kind of object)
 */
public interface Views extends ComponentTypes {

	/**
	 * -1 leaves the layout open until it is decided by the layout itself.
	 */
	public static final byte ANY		  	 = -1;		// yet to be defined depending on layout (e.g. "table" for list) 
	public static final byte FORM_LAYOUT     = 0; 
	public static final byte ROW_LAYOUT      = 1; 
	

}
