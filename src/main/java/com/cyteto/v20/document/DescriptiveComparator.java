/*
 * Adapts a Sorting to Comparator of Value by binding an application to every compare call. This
 * lets it be passed to CollectionDocument.sort or ValueList.sort.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.io.Serializable;
import java.util.Comparator;

public class DescriptiveComparator implements Comparator<Value>, Serializable {

	private static final long serialVersionUID = 1L;
	
	private Sorting sorting;
	private Application application;
	
	public DescriptiveComparator( Sorting sorting, Application application ) {
		
		this.sorting = sorting;
		this.application = application;
	}

	public int compare( Value o1, Value o2 ) {

		return sorting.compare( application, o1, o2 );
	}
}
