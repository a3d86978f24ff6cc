/*
 * Lists the supported duration display formats as a hand-written type-safe enumeration whose
 * default is HOURS_AND_DAYS. Each constant has a textual name that differs from its field name, is
 * numbered in declaration order, and is looked up by that text in forName. readResolve maps
 * deserialized copies back to the shared instance through VALS. The public constructor publishes
 * all names to a server collection.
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
public class DurationFormat implements Comparable, Serializable, ProgrammingConstants {

	
	// NAMING
	public static final String COLLECTION_NAME = "DurationFormat";
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}
	
	
	
	// INSTANCES
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal ++;
	private final String name;
	
	private DurationFormat( String name ) {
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
		return ordinal - ( (DurationFormat) object ).ordinal;
	}

		
	/**
	 * The stored name, not the field name, is what forName matches and what toString prints:
	 * HOURS_AND_DAYS is known as "HoursAndDays".
	 */
	public static final DurationFormat HOURS_AND_DAYS = new DurationFormat( "HoursAndDays" );
		
	public static final DurationFormat HOURS = new DurationFormat( "Hours" );
		
	public static final DurationFormat HOURS_DECIMAL = new DurationFormat( "HoursDecimal" );
		
	public static final DurationFormat DAYS = new DurationFormat( "Days" );
	
	
	public static final DurationFormat DEFAULT = HOURS_AND_DAYS;
	private static final DurationFormat[] VALS = new DurationFormat[] {
		HOURS_AND_DAYS,
		HOURS,
		HOURS_DECIMAL,
		DAYS,
	};
	private Object readResolve() throws ObjectStreamException {
		// HOURS_DECIMAL, for example, deserializes with ordinal 2 and resolves to VALS[2]; VALS
		// must keep declaration order.
		return VALS[ ordinal ];
	}

	public static DurationFormat forName( String name ) throws ClassNotFoundException {
		// Case-sensitive: "Hours" returns HOURS, while "HOURS" or "hours" fall through to the
		// exception.
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid DurationFormat name: '" + name + "'" );
	}
	
	public DurationFormat create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	
	// PROGRAMMING CONSTANTS
	
	
	public DurationFormat( ServerCollectionManager serverCollectionManager ) {
		// Placeholder with a null name whose only work is registering the four format names, in
		// VALS order, as values of the DurationFormat collection.
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (DurationFormat) i.next() ).getName() ) );
		}	
	}
	
	
	@Override
	public void reload() {
		
	}
	
	@Override
	public List getAll() {
		return Arrays.asList( VALS );
	}
	
	public static DurationFormat[] all() {
		// Returns the table itself; writing into it would change what forName and readResolve
		// return.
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
