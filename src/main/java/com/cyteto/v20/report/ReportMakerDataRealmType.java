package com.cyteto.v20.report;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Enum-like type whose instances are numbered in creation order; VALS is empty, so no instances
 * exist.
 */
public class ReportMakerDataRealmType implements EntityType, EntityTypes, Comparable, Serializable {
	
	private final String name;
	
	private static int nextOrdinal = 0;
	
	/**
	 * Ordinals follow creation order, so instances listed in VALS must be created in array order
	 * for readResolve to map back correctly.
	 */
	private final int ordinal = nextOrdinal ++;
	
	
	/**
	 * Constructor
	 * @param name Name
	 */
	private ReportMakerDataRealmType( String name) {
		
		this.name = name;
	}
	
	
	/**
	 * Gibt this.name zur\u00fcck.
	 *
	 * @return this.name.
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * Gibt den Namen als String zur\u00fcck.
	 * 
	 * @return Name
	 */
	public String toString() {
		
		return getName();
	}
	
	
	public int compareTo( Object object) {
		
		// The subtraction cannot overflow, because ordinals are small non-negative numbers.
		return ordinal - ((ReportMakerDataRealmType)object).ordinal;
	}
	
	
	private final static ReportMakerDataRealmType[] VALS = new ReportMakerDataRealmType[] {
	};
	
	
	/**
	 * To keep things in this VM in sync with those in JVMs on other
	 * machines if this enum gets serialized.
	 * 
	 * @return Object
	 */
	private Object readResolve() throws ObjectStreamException {
		
		// Swaps a deserialized copy for the local instance with the same ordinal, so identity
		// comparison keeps working.
		return VALS[ordinal];
	}
	
	
	/**
	 * For a given name, return the EntityType.
	 * @param name Name of the EntityType
	 * @return EntityType
	 * @throws ClassNotFoundException On error
	 */
	public static ReportMakerDataRealmType forName( String name)
			throws ClassNotFoundException {
		
		// Name match is exact and case-sensitive; with VALS empty every lookup throws.
		for( int i = 0; i < VALS.length; i ++) {
			
			if( VALS[i].name.equals( name)) {
				
				return VALS[i];
			}
		}
		
		throw new ClassNotFoundException( "Invalid ReportMakerDataRealmType name: '" + name + "'");
	}
	
	
	/**
	 * To implement EntityTypes
	 */
	public EntityType get( String name) throws ClassNotFoundException {
		
		return ReportMakerDataRealmType.forName( name);
	}
	
	
	public Class getDefaultImplementation() {
		
		return null;
	}
	
	
	/**
	 * To implement EntityTypes
	 */
	public List getAll() {
		
		// Fixed-size list backed by VALS.
		return Arrays.asList( VALS);
	}
	
	
	/**
	 * @return EntityType[] Alle bekannten EntityTypes
	 */
	public static ReportMakerDataRealmType[] all() {
		
		// Returns the internal array itself, so callers can change its entries.
		return VALS;
	}
	
	
	/**
	 * Returns true if and only if this EntityTypes has an EntityType of the given name.
	 * @param typeName Name
	 * @return true if and only if this EntityTypes has an EntityType of the given name
	 */
	public boolean has( String typeName) {
		
		for( int i = 0; i < VALS.length; i ++) {
			
			if( VALS[i].getName().equals( typeName)) {
				
				return true;
			}
		}
		
		return false;
	}
}
