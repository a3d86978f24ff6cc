/*
 * Fixed set of comparison operators held as singleton instances, each with a symbol name and an
 * ordinal drawn from a static counter. forName finds an operator by its symbol, and
 * getValueComparator maps each one to the matching Value code by identity checks. readResolve
 * swaps deserialized copies for the constants, which keeps those identity checks working.
 */
package com.cyteto.v20.document;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ComparatorEnum implements Comparable, Serializable {
  
	private final String name;
	private static int nextOrdinal = 0;
	/**
	 * Ordinals follow the creation order of the constants below, from LESS at 0 to LINKS_TO at 10.
	 */
	private final int ordinal = nextOrdinal++;
	
	private ComparatorEnum( String name ) {
		
		this.name = name;
	}
	
	public String getName() { 
		return name;
	}
	
	public String toString() {
		return getName();
	}
	
	public int compareTo( Object object ) {
     
		// Orders by ordinal. For example, EQUAL (2) compared with GREATER (5) gives -3.
		return ordinal - ((ComparatorEnum)object).ordinal;
	}
  
	public final static ComparatorEnum LESS = new ComparatorEnum( "<" );
	public final static ComparatorEnum LESS_OR_EQUAL = new ComparatorEnum( "<=" );
	public final static ComparatorEnum EQUAL = new ComparatorEnum( "=" );
	public final static ComparatorEnum NOT_EQUAL = new ComparatorEnum( "!=" );
	public final static ComparatorEnum GREATER_OR_EQUAL = new ComparatorEnum( ">=" );
	public final static ComparatorEnum GREATER = new ComparatorEnum( ">" );

	public final static ComparatorEnum STARTS_WITH = new ComparatorEnum( "~*" );
	public final static ComparatorEnum ENDS_WITH = new ComparatorEnum( "*~" );
	public final static ComparatorEnum CONTAINS = new ComparatorEnum( "~" );

	public final static ComparatorEnum CONTAINS_ONE = new ComparatorEnum( "contains" );

	public final static ComparatorEnum LINKS_TO = new ComparatorEnum( "->" );
  	

	/**
	 * This array must list the constants in creation order, because readResolve indexes it by
	 * ordinal.
	 */
	private final static ComparatorEnum[]
		VALS = { 
			LESS, LESS_OR_EQUAL,
			EQUAL,
			NOT_EQUAL,
			GREATER_OR_EQUAL,
			GREATER, STARTS_WITH, 
			ENDS_WITH, CONTAINS, 
			CONTAINS_ONE,  
			LINKS_TO };
  
	private Object readResolve()
		throws ObjectStreamException {
     
		// Returns the canonical constant, so == comparisons still hold after deserialization.
		return VALS[ordinal];
	}
	
	/**
	 * Returns a compare operator instance by name
	 * @param name the name to get the compare operator for
	 * @return the compare operator
	 * @throws ClassNotFoundException if the name is unknown.
	 */
	public static ComparatorEnum forName( String name )
		throws ClassNotFoundException {
		
		// Exact, case-sensitive match on the symbol. For example, "<=" gives LESS_OR_EQUAL and
		// "=<" throws.
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
    
		throw new ClassNotFoundException( "Invalid comparator name: '" + name + "'" );
	}
	
	/**
	 * Returns the corresponding value comparator code
	 * @return value comparator code
	 */
	public byte getValueComparator() {
		
		if ( this == LESS ) {
			return Value.LESS;		
		} else if ( this == LESS_OR_EQUAL ) {
			return Value.LESS_OR_EQUAL;
		} else if ( this == EQUAL ) {
			return Value.EQUAL;
		} else if ( this == NOT_EQUAL ) {
			return Value.NOT_EQUAL;
		} else if ( this == GREATER_OR_EQUAL ) {
			return Value.GREATER_OR_EQUAL;
		} else if ( this == GREATER ) {
			return Value.GREATER;
		} else if ( this == STARTS_WITH ) {
			return Value.STARTS_WITH;
		} else if ( this == ENDS_WITH ) {
			return Value.ENDS_WITH;
		} else if ( this == CONTAINS ) {
			return Value.CONTAINS;
		} else if ( this == CONTAINS_ONE ) {
			return Value.CONTAINS_ONE;
		} else if ( this == LINKS_TO ) {
			return Value.LINKS_TO;
		} else {
	  	// All eleven constants have a branch above, and the constructor is private.
	  	throw new RuntimeException( toString() );
		}
	}
	
	public static List getAll() {
		// The list is backed by VALS, so it has a fixed size.
		return Arrays.asList( VALS );
	}	
}
