/*
 * Hand-built enum of the three filter match kinds, Range, Selection and Like, with ordinals
 * assigned in declaration order. readResolve maps a deserialized value back to the matching
 * constant by ordinal, and forName looks constants up by exact name. The public constructor makes
 * a nameless instance whose only job is registering a server collection that lists every
 * constant's name. The lifecycle methods are empty.
 */
package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FilterComponentType 
		implements Comparable, Serializable, ProgrammingConstants {

	///////////////////////////////////////////////////////////
	// special elements for dynamic collections

	public static final String COLLECTION_NAME = "FilterComponentType";
	
	public String getCollectionName() {
		return COLLECTION_NAME;
	}	

	/**
	 * Fills a server collection named FilterComponentType with "Range", "Selection" and "Like" in
	 * that order. The instance's own name stays null.
	 */
	public FilterComponentType( ServerCollectionManager collectionManager ) {
		name = null;
		// create collection
		ReloadableCollection collection = new SimpleServerCollection(collectionManager, COLLECTION_NAME);
		// add all entries to it
		Iterator i = getAll().iterator();
		while( i.hasNext() )
			collection.add( Value.create( ((FilterComponentType)i.next()).getName() ));
	}


	//////////////////////////////////////////////////////////
	// 'enum' expanded

	private static int nextOrdinal = 0;  
	/**
	 * Taken from the static counter at construction, so nextOrdinal must be declared before the
	 * constants: RANGE gets 0, SELECTION 1, LIKE 2.
	 */
	private final int ordinal =  nextOrdinal++;

	private final String name;
	private FilterComponentType( String name ) {
		this.name = name;
	}
	public String getName() { return name; }
	public String toString() { return getName(); }
	/**
	 * Orders by ordinal difference, e.g. RANGE against LIKE gives 0 - 2 = -2. Any other argument
	 * type throws ClassCastException.
	 */
	public int compareTo( Object o ) {
		return ordinal - ((FilterComponentType)o).ordinal;
	}
	
	public static final FilterComponentType RANGE = new FilterComponentType( "Range" );
	public static final FilterComponentType SELECTION = new FilterComponentType( "Selection" );
	public static final FilterComponentType LIKE = new FilterComponentType( "Like" );
	
	public static final FilterComponentType DEFAULT = null;

	/**
	 * Array order must match ordinal order, because readResolve indexes this array by ordinal.
	 */
	private static final FilterComponentType[] VALS = 
			{ RANGE, SELECTION, LIKE	};

	/**
	 * Swaps a deserialized copy for the shared constant so identity comparisons such as t == RANGE
	 * keep working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}
	
	/**
	 * Create from name.
	 * @param name The name
	 * @throws ClassNotFoundException 
	 */
	public static FilterComponentType forName( String name ) throws ClassNotFoundException {
		// Exact, case-sensitive name match; an unknown or null name ends in
		// ClassNotFoundException.
		for( int i=0; i<VALS.length; i++ ) {
			if( VALS[i].name.equals( name ))
				return VALS[i];
		}
		throw new ClassNotFoundException( "Invalid FilterComponentType name: \'"+name+"\'" );
	}
	
	public FilterComponentType create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	/**
	 * Reload possible things.
	 */
	@Override
	public void reload() { ; }

	
	/**
	 * Fixed-size list view over the same VALS array.
	 */
	public List getAll() {
		return java.util.Arrays.asList(VALS);
	}
	

	
	/**
	 * Returns the shared VALS array itself, not a copy.
	 */
	public static FilterComponentType[] all() {
		return VALS;
	}


	/**
	 * DEFAULT is null, so there is no default kind.
	 */
	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}

	@Override
	public void start() { ; }

	
	@Override
	public void stop() { ; }

	public int getOrder() { return Integer.MIN_VALUE; }

	
}
