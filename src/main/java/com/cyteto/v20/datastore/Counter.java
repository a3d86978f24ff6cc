/*
 * Counts every document a query hands it and never asks the scan to stop early.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

public class Counter implements QueryIterator {


	private long counter;


	public boolean iterate( Document document, boolean hasAccess ) {
		counter += 1;
		return true;
	}


	public long getCounter() {
		return counter;
	}

}
