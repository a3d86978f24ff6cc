/*
 * Holds the results of an LDAP search as a list of LdapEntry objects. The list is filled either
 * one entry at a time through add, or in one go by draining a JNDI naming enumeration in the
 * constructor. Callers then read the entries by index or by iterator.
 */
package com.cyteto.v20.ldap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public class FilterResult {
	
	private List<LdapEntry> entries = new ArrayList<>();
	
	public FilterResult() {}
	
	/**
	 * Reads the whole enumeration before returning. A NamingException from hasMore or next
	 * propagates, and no partly filled result is handed back.
	 */
	public FilterResult( NamingEnumeration namingEnumeration ) throws NamingException {
		while( namingEnumeration.hasMore() ) {
			add( new LdapEntry( (SearchResult)namingEnumeration.next() ));
		}
	}
	
	public void add( LdapEntry entry ) {
		entries.add( entry );
	}
	
	public int size() {
		return entries.size();
	}
	
	public LdapEntry get( int index ) {
		return entries.get( index );
	}
	
	public Iterator getEntries() {
		return entries.iterator();
	}

}
