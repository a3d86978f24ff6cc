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
	 * NO_TRIM equals TRIM, both true, so the two cannot be told apart by value.
	 */
	boolean NO_TRIM = true;
	
	String SPACE_FILLER = " ";
	String NO_FILLER = null;
	
	String NO_MARKER = null; 
	
	boolean OPTIONAL = true;
	boolean MANDATORY = false;
}
