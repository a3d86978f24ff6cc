/*
 * Holds a path as a list of slash-separated components plus a relative flag; the path is absolute
 * only when the string starts with "/". Each append tokenizes on "/" and drops empty components,
 * so "a//b" gives [a, b]. Each append then normalizes: "." components are removed, and a name
 * followed by ".." is cancelled. Leading ".." components stay, so "../a/./b/../c" becomes
 * "../a/c". toString() joins the components again, with a leading "/" when the path is absolute.
 */
package com.cyteto.v20.flyer;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
* A relative or absolute path.
*/
public class Path {
	
	
	private static final long serialVersionUID = 1L;
	
	
	private boolean relative;
	private List<String> data = new ArrayList<String>();
	

	/**
	 * relative defaults to false, so a path built this way prints as "/".
	 */
	public Path() {
	}
	
	
	public Path( String p ) {

		if ( p == null ) {
			p = "";
		}

		relative = p.isEmpty() || (p.charAt( 0 ) != '/');
		append( p );
		
	}

	
	public void append( Path p ) {
		
		// Goes through toString(), so the appended path's leading "/" is dropped by the tokenizer
		// and its components are simply added.
		append( p.toString() );
		
	}
	

	public void append( String p ) {
		
		StringTokenizer st = new StringTokenizer( p, "/" );
		
		while( st.hasMoreTokens() ) {
			add( st.nextToken() );
		}
		
		normalize();
		
	}
	

	public String getComponent( int i ) {
		
		return get( i );
		
	}
	
	
	@Override
	public String toString() {

		StringBuffer b = new StringBuffer();
		if ( ! relative ) {
			b.append( '/' );
		}
		
		for ( int i = 0; i < size(); i ++ ) {
			if ( i > 0 ) {
				b.append( '/' );
			}
			
			b.append( getComponent( i ) );
		}
		
		return b.toString();
		
	}
	
	
	private void normalize() {
		
		// 1) remove `./'
		
		for ( int i = 0; i < size(); i ++ ) {
			
			if ( getComponent( i ).equals( "." ) ) {
				remove( i );
				i --;
			}
			
		}
		
		// 2) remove `../'
		
		for ( int i = 1; i < size(); i ++ ) {
	
			// For [a, b, .., c], i = 2 removes ".." and "b", and i is reset to max(0, 0); the
			// loop's i++ then rechecks from index 1, giving [a, c].
			if ( getComponent( i ).equals( ".." ) && ! getComponent( i - 1 ).equals( ".." ) ) {
				remove( i );
				remove( i - 1 );
				i = Math.max( i - 2, 0 );
			}
			
		}
		
	}
	

	public boolean isRelative() {
		
		return relative;
		
	}
	
	
	public String get( int i ) {
		return data.get( i );
	}
	
	
	public int size() {
		return data.size();
	}


	public void remove( int i ) {
		data.remove( i );
	}


	public void add( String p ) {
		data.add( p );
	}
	
}
