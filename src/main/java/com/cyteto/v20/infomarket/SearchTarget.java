/*
 * Selects what InfoMarketClient.findByContent asks the persister to search.
 */
package com.cyteto.v20.infomarket;

public enum SearchTarget {
	
	FULLTEXT, KEYWORDS, EXACT_KEYWORD
	
}
