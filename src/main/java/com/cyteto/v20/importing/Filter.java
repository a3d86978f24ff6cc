package com.cyteto.v20.importing;

import com.cyteto.v20.document.Value;

/**
 * Filter.
 * 
 *
 */
public interface Filter {



	/**
	 * Filter imported value.
	 * 
	 * @param value Value to filter
	 * @return Filtered value
	 */
	public Value filter( Value value );



}
