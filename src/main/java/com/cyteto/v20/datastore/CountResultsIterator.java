package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * This iterator does nothing but counting documents. It can be used for
 * queries for existence of documents or for counting matches.
 * 
 */
public class CountResultsIterator implements QueryIterator {


	private int count;
	/**
	 * Values of 0 or below mean no limit.
	 */
	private int countUpTo = -1;


	public CountResultsIterator() {
	}


	/**
	 * @param countUpTo does not scan for more than the given number of
	 * matches, but returns false once the number of matches is reached.
	 * Pass -1 or do not use this constructor if you want a full count.
	 */
	public CountResultsIterator( int countUpTo ) {
		this.countUpTo = countUpTo;
	}


	public boolean iterate( Document document, boolean checkAccess ) {
		// The document is counted before the limit is checked. With countUpTo 3, the third call
		// returns false and count ends at 3.
		count++;
		if ( countUpTo > 0 ) {
			return count < countUpTo;
		}
		else {
			return true;
		}
	}


	public int getCount() {
		return count;
	}

}
