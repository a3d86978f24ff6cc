package com.cyteto.v20.gui.list;

/**
 * Sum view of a list.
 * 
 */
public class ListSumView 
{

	/**
	 * Has no fields or behaviour; the constructor takes no arguments.
	 */
	public ListSumView() {
		
	}

}
