/*
 * Type-safe enumeration of datastore config realm types, with JDBC as its only member, which also
 * serves as the EntityTypes lookup over them. Each instance takes the next ordinal when it is
 * built. Ordinals order comparisons, index VALS and let deserialization return the shared
 * instance.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class DatastoreConfigRealmType implements EntityType, EntityTypes, Comparable, Serializable {


	private final String name;
	private final int ordinal;
	/**
	 * This is initialised before JDBC is built because it is declared earlier, so JDBC gets
	 * ordinal 0, which matches its index in VALS.
	 */
	private static int nextOrdinal = 0;


	private DatastoreConfigRealmType( String name ) {
		this.name = name;
		this.ordinal = nextOrdinal++;
	}


	public String getName() {
		return name;
	}


	public String toString() {
		return getName();
	}


	public int compareTo( Object obj ) {
		return ( ordinal - ( (DatastoreConfigRealmType)obj ).ordinal );
	}


	public static final DatastoreConfigRealmType JDBC = new DatastoreConfigRealmType( "JDBC" );


	private static final DatastoreConfigRealmType[] VALS = {
		DatastoreConfigRealmType.JDBC
	};


	/**
	 * Returns the shared constant, so a deserialized copy stays == to JDBC. This relies on VALS[i]
	 * having ordinal i.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}


	/**
	 * Uses an exact, case-sensitive match. Any other name, including null, throws
	 * ClassNotFoundException.
	 */
	public static DatastoreConfigRealmType forName( String name ) throws ClassNotFoundException {

		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].name.equals( name ) ) {
				return VALS[ i ];
			}
		}
		throw new ClassNotFoundException( "Invalid DatastoreConfigRealmType name: '" + name + "'" );
	}
	
	
	public EntityType get( String name ) throws ClassNotFoundException {
		return forName( name );
	}

	
	public Class getDefaultImplementation() {
		// Returns the class named JDBC for the JDBC type and null for any other type.
		if ( this == JDBC ) return JDBC.class;
		else return null;
	}
	

	public List getAll() {
		return Arrays.asList( VALS );
	}
	
	
	public static DatastoreConfigRealmType[] all() {
		return VALS;
	}


	public boolean has( String typeName ) {
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].getName().equals( typeName ) ) {
				return true;
			}
		}
		return false;
	}

}
