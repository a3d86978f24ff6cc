package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.tree.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A path specified by a string, with elements delimited by a given separator.
 */
public class PathString implements Path {

	/**
	 * This is only used by toString when no separator was given.
	 */
	public final static String DEFAULT_SEPARATOR = ".";
	
	private List<String> elements=new ArrayList<String>();
		
	private String separator;
		
	/** Initialize a path from a string and delimit elements by a separator character. */
	public PathString( String path, char separator ) {
		this( path, "" + separator );
	}
	
	/** Initialize a path from a string and delimit elements by a separator string. */
	public PathString( String path, String separator ) {
		this.separator=separator;
		// StringTokenizer treats each character of separator as a delimiter and skips empty
		// tokens, so a..b gives a and b.
		StringTokenizer i=new StringTokenizer( path, separator );
		while( i.hasMoreTokens() ) {
			elements.add( i.nextToken() );
		}
	}
		
	@Override
	public int size() {
		return elements.size();
	}
	
	@Override
	public Object get( int index ) {
		return elements.get( index );
	}
	
	@Override
	public String toString( String separator ) {
		return CollectionUtils.toString( elements, separator );
	}
	
	@Override
	public String toString() {
		// The stored separator is used, so the string form is rebuilt from the elements rather
		// than taken from the original input.
		return CollectionUtils.toString( elements, separator!=null ? separator : DEFAULT_SEPARATOR );
	}
	
	@Override
	public Path getSubPath( int index ) {
		return new SubPath( this, index );
	}
	
	@Override
	public String getSeparator() {
		return separator;
	}
	
	@Override
	public Iterator iterator() {
		return elements.iterator();
	}
}
