package com.cyteto.v20.document.link;

/**
 * Link data whose elements can be replaced, with the list growing as needed.
 */
public interface MutableLinkData extends LinkData {


	/**
	 * Sets to the element at the specified position in the list to the specified element.
	 * Extends the list, if necessary.
	 *
	 * @param index
	 * @param element
	 * @return old element
	 */
	public String set( int index, String element );


}
