/*
 * Sorting preset that calls the parent constructor with false and true. Those flags are defined in
 * Sorting.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class DescriptiveSorting extends Sorting {

	private static final long serialVersionUID = 1L;
		
	public DescriptiveSorting( Application application ) {
		
		super( false, true );
	}
	
	public DescriptiveSorting() {
		this( null );
	}
}
