/*
 * Lets code add headers to a servlet request that override or extend the client's own headers for
 * every reader of this wrapper. Added names are stored lower-cased, each lookup lower-cases its
 * argument, and only names not added fall through to the wrapped request.
 */
package com.cyteto.resthelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request with headers added to those of the wrapped request; an added header
 * replaces a header of the same name (names compare case-insensitively).
 */
public class RequestWithAddedHeaders extends HttpServletRequestWrapper {

	private Map<String,String> added = new LinkedHashMap<String,String>();


	public RequestWithAddedHeaders( HttpServletRequest request ) {
		super( request );
	}


	public void addHeader( String name, String value ) {
		added.put( name.toLowerCase(), value );
	}


	@Override
	public String getHeader( String name ) {
		String key = name.toLowerCase();
		return added.containsKey( key ) ? added.get( key ) : super.getHeader( name );
	}


	@Override
	public Enumeration<String> getHeaders( String name ) {
		String key = name.toLowerCase();
		if( added.containsKey( key ) )
			return Collections.enumeration( Collections.singletonList( added.get( key ) ) );
		return super.getHeaders( name );
	}


	@Override
	public Enumeration<String> getHeaderNames() {
		List<String> names = new ArrayList<String>( added.keySet() );
		// Wrapped names whose lower-cased form was added are skipped, so "Accept" is not listed
		// next to an added "accept"; a null enumeration counts as empty.
		for( Enumeration<String> e = super.getHeaderNames(); e != null && e.hasMoreElements(); ) {
			String name = e.nextElement();
			if( !added.containsKey( name.toLowerCase() ) )
				names.add( name );
		}
		return Collections.enumeration( names );
	}

}
