/*
 * Collects placeholder names for a query, dropping a leading user-input marker and then a leading
 * "$", and splits their count into application variables and user inputs. The names that are keys
 * of the application's values are computed lazily into a cached set, and every add clears that
 * cache so the next count rebuilds it.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.lang.Nullable;

import java.util.HashSet;
import java.util.Set;

public class QueryPlaceHolders implements Nullable {
	
	private Set<String> placeHolders = new HashSet<String>();
	
	private Set<String> applicationVariables;
	
	
	public void add( QueryPlaceHolders placeHolders ) {
		for ( String placeHolder : placeHolders.placeHolders ) {
			add( placeHolder );
		}
	}
	
	public void add( String placeHolder ) {
		// A marked name such as "$$$USERINPUT$$$:$name" loses the marker here and the "$" below,
		// so marked and unmarked forms end up as one set entry.
		if ( placeHolder.startsWith( "$$$USERINPUT$$$:" ) ) {
			placeHolder = StringUtils.after( placeHolder, "$$$USERINPUT$$$:" );
		}
		if ( placeHolder.startsWith( "$" ) ) {
			placeHolder = StringUtils.after( placeHolder, "$" );
		}
		placeHolders.add( placeHolder );
		dirty();
	}

	
	private void dirty() {
		applicationVariables = null;
	}
	

	@Override
	public boolean isNull() {
		return placeHolders.size() == 0;
	}
	
	public int countApplicationVariables( Application application ) {
		checkVariables( application );
		return applicationVariables == null ? 0 : applicationVariables.size();
	}

	public int countUserInputs( Application application ) {
		// Whatever is not an application variable counts as a user input.
		return placeHolders.size() - countApplicationVariables( application );
	}
	
	/**
	 * The cache is not keyed by application, so until the next add, later calls reuse the set
	 * built for the first application passed.
	 */
	private void checkVariables( Application application ) {
		if ( applicationVariables == null ) {
			applicationVariables = new HashSet<String>();
			Set<String> values = application.getApplicationValues().keySet();
			for ( String placeHolder : placeHolders ) {
				if ( values.contains( placeHolder ) ) {
					applicationVariables.add( placeHolder );
				}
			}
		}
	}
	
}
