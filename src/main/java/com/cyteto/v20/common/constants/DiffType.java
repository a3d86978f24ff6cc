/*
 * Defines the four outcomes of a comparison, EQUAL, ADDED, REMOVED and CHANGED, as a hand-written
 * type-safe enumeration with no default. Constants are numbered in declaration order and resolved
 * from their exact names through forName. On deserialization they are replaced by the shared
 * instance, so identity checks stay valid. The public constructor publishes their names to a
 * server collection called DiffType.
 */
package com.cyteto.v20.common.constants;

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

@SuppressWarnings("serial")
public class DiffType implements Comparable, Serializable, ProgrammingConstants {

	
	// NAMING
	public static final String COLLECTION_NAME = "DiffType";
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}
	
	
	
	// INSTANCES
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal ++;
	private final String name;
	
	private DiffType( String name ) {
		this.name = name;
	}
	
	@Override
	public String getName() { 
		return name; 
	}
		
	@Override
	public String toString() {
		return getName();
	}
	
	
	
	// VALUES
	
		
	@Override
	public int compareTo( Object object ) {
		// Compares declaration positions, e.g. CHANGED against ADDED gives 3 - 1 = 2.
		return ordinal - ( (DiffType) object ).ordinal;
	}

		
	public static final DiffType EQUAL = new DiffType( "EQUAL" );
		
	public static final DiffType ADDED = new DiffType( "ADDED" );
		
	public static final DiffType REMOVED = new DiffType( "REMOVED" );
		
	public static final DiffType CHANGED = new DiffType( "CHANGED" );
	
	
	/**
	 * No default exists, so getDefault returns null for this type.
	 */
	public static final DiffType DEFAULT = null;
	private static final DiffType[] VALS = new DiffType[] {
		EQUAL,
		ADDED,
		REMOVED,
		CHANGED,
	};
	private Object readResolve() throws ObjectStreamException {
		// A deserialized REMOVED carries ordinal 2 and becomes VALS[2], the shared REMOVED; this
		// needs VALS to stay in declaration order.
		return VALS[ ordinal ];
	}

	public static DiffType forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid DiffType name: '" + name + "'" );
	}
	
	public DiffType create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	
	// PROGRAMMING CONSTANTS
	
	
	public DiffType( ServerCollectionManager serverCollectionManager ) {
		// This instance has no name and only acts as the collection publisher; it adds EQUAL,
		// ADDED, REMOVED and CHANGED as values, in VALS order.
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (DiffType) i.next() ).getName() ) );
		}	
	}
	
	
	@Override
	public void reload() {
		
	}
	
	@Override
	public List getAll() {
		// Fixed-size list view over VALS, not a copy.
		return Arrays.asList( VALS );
	}
	
	public static DiffType[] all() {
		return VALS;
	}
	
	@Override
	public ProgrammingConstants getDefault() {
		return DEFAULT;
	}
	
		
	@Override
	public void start() {
		// nothing to do
	}
	
	
	@Override
	public void stop() {
		// nothing to do
	}
	
		
	public int getOrder() {
		return Integer.MIN_VALUE;
	}
	
}
