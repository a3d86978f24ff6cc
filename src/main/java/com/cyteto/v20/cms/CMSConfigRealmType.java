/*
 * Type-safe enumeration with one entity type, CMSConfig. It supports name lookup and ordering, and
 * maps the type to its default implementation class. Each ordinal is the constant's index in VALS,
 * and readResolve uses that index so that deserialization yields the shared constant.
 */
package com.cyteto.v20.cms;

import com.cyteto.v20.cms.impl.CMSConfigImpl;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class CMSConfigRealmType
	implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;
	private static int nextOrdinal = 0;
	/**
	 * Taken from a static counter at construction time, so CMSCONFIG gets 0, which matches its
	 * position in VALS.
	 */
	private final int ordinal = CMSConfigRealmType.nextOrdinal++;

	
	private CMSConfigRealmType( String name ) {
		this.name = name;
	}
	

	public String getName() {
		return name;
	}
	

	public String toString() {
		return getName();
	}

	
	public int compareTo( Object object ) {
		// Orders constants by declaration. An argument of another class throws ClassCastException.
		return ordinal - ( ( CMSConfigRealmType ) object ).ordinal;
	}

	public final static CMSConfigRealmType
		CMSCONFIG = new CMSConfigRealmType(
			"CMSConfig" );
		
	/**
	 * Must stay below the constants: static fields initialize in textual order, and placed earlier
	 * this array would hold null.
	 */
	private static final CMSConfigRealmType[] VALS = {
		CMSConfigRealmType.CMSCONFIG,
		};

	/**
	 * Replaces a deserialized copy with the canonical constant, so identity checks such as the one
	 * in getDefaultImplementation keep working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}

	/**
	 * Matching is exact and case-sensitive. An unknown name, or null, throws
	 * ClassNotFoundException.
	 */
	public static CMSConfigRealmType forName( 
		String name ) 
		throws ClassNotFoundException {
		
		for ( int i = 0; i < VALS.length; ++i ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}

		throw new ClassNotFoundException( 
			"Invalid CMSConfigRealmType name: '" + name + "'" );
	}

	
	public EntityType get( String name ) throws ClassNotFoundException {
		return forName( name );
	}
	
	
	public Class getDefaultImplementation() {
		
		if ( this == CMSCONFIG ) {
			return CMSConfigImpl.class;
		}
		return null;
	}

	public List getAll() {
		return Arrays.asList( VALS );
	}
	

	public static CMSConfigRealmType[] all() {
		return VALS;
	}
	
	
	/**
	 * Same match as forName, but returns false instead of throwing.
	 */
	public boolean has( String typeName ) {
		for ( int i = 0; i < VALS.length; ++i ) {
			if ( VALS[i].getName().equals( typeName ) ) {
				return true;
			}
		}
		return false;
	}
	
	
}
