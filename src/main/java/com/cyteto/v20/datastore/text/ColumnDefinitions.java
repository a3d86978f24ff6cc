package com.cyteto.v20.datastore.text;

/**
 * Konstanten für Parameter
 */
public interface ColumnDefinitions {
	
	/**
	 * LEFT and RIGHT are the false and true values of one alignment flag.
	 */
	boolean LEFT = false;
	boolean RIGHT = true;
	
	boolean TRIM = true;
	/**
	 * NO_TRIM is the false value of the trim flag, the opposite of TRIM.
	 */
	boolean NO_TRIM = false;
	
	String SPACE_FILLER = " ";
	String NO_FILLER = null;
	
	String NO_MARKER = null; 
	
	boolean OPTIONAL = true;
	boolean MANDATORY = false;
}
