/*
 * Models the three binary boolean operators OR, AND and XOR as a hand-written type-safe
 * enumeration. Each constant is numbered in declaration order and is found by exact name through
 * forName. compareTo orders by that number, and after deserialization the VALS table maps each
 * copy back to the one shared instance. The public constructor taking a ServerCollectionManager
 * serves the ProgrammingConstants role by publishing every constant's name to a server collection.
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
public class BinaryBooleanOperator implements Comparable, Serializable, ProgrammingConstants {

	
	// NAMING
	public static final String COLLECTION_NAME = "BinaryBooleanOperator";
	@Override
	public String getCollectionName() {
		return COLLECTION_NAME;
	}
	
	
	
	// INSTANCES
	private static int nextOrdinal = 0;
	/**
	 * Taken from the static counter while each instance is built, so OR, AND and XOR get 0, 1 and
	 * 2; an instance made through the public constructor takes the next number, 3 for the first
	 * one.
	 */
	private final int ordinal = nextOrdinal ++;
	private final String name;
	
	private BinaryBooleanOperator( String name ) {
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
		// Orders by declaration, so OR against AND gives 0 - 1 = -1; ordinals are small, so the
		// subtraction cannot overflow, and an argument of another class throws ClassCastException.
		return ordinal - ( (BinaryBooleanOperator) object ).ordinal;
	}

		
	public static final BinaryBooleanOperator OR = new BinaryBooleanOperator( "OR" );
		
	public static final BinaryBooleanOperator AND = new BinaryBooleanOperator( "AND" );
		
	public static final BinaryBooleanOperator XOR = new BinaryBooleanOperator( "XOR" );
	
	
	public static final BinaryBooleanOperator DEFAULT = OR;
	private static final BinaryBooleanOperator[] VALS = new BinaryBooleanOperator[] {
		OR,
		AND,
		XOR,
	};
	private Object readResolve() throws ObjectStreamException {
		// Index equals ordinal only because VALS lists the constants in declaration order;
		// reordering either one breaks the mapping.
		return VALS[ ordinal ];
	}

	public static BinaryBooleanOperator forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid BinaryBooleanOperator name: '" + name + "'" );
	}
	
	public BinaryBooleanOperator create( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	
	// PROGRAMMING CONSTANTS
	
	
	public BinaryBooleanOperator( ServerCollectionManager serverCollectionManager ) {
		name = null;
		ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
		Iterator i = getAll().iterator();
		while ( i.hasNext() ) {
			collection.add( Value.create( ( (BinaryBooleanOperator) i.next() ).getName() ) );
		}	
	}
	
	
	@Override
	public void reload() {
		
	}
	
	@Override
	public List getAll() {
		return Arrays.asList( VALS );
	}
	
	public static BinaryBooleanOperator[] all() {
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
