package com.cyteto.v20.datastore;

/**
 * Callback invoked for each row of a find.
 */
public interface FindIterator {
	
	/** Process the row.
	 * 
	 * @param row
	 * @return indicates whether the iteration must stop.
	 */
	IteratorControl iterate( FindRow row );

}
