package com.cyteto.v20.ldap;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Thin view over one JNDI search result; the name is as returned by the search, usually relative
 * to the search base.
 */
public class LdapEntry {
	
	private SearchResult searchResult;
	
	public LdapEntry( SearchResult searchResult ) {
		this.searchResult = searchResult;
	}
	
	public Attributes getAttributes() {
		return searchResult.getAttributes();
	}
	
	public String getName() {
		return searchResult.getName();
	}

}
