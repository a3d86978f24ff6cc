/*
 * Implements a type-safe enumeration with a single constant, CONDITION_CONFIG. It names the
 * ConditionConfig entity type and maps it to ConditionConfigImpl as the default implementation.
 * Constants take ordinals from a static counter in declaration order. compareTo, readResolve and
 * the VALS array all rely on each ordinal matching the constant's position in VALS.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.condition.impl.ConditionConfigImpl;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ConditionConfigRealmType
	implements EntityType, EntityTypes, Comparable, Serializable {


	private final String name;
	private static int nextOrdinal = 0;
	/**
	 * Each constructor call takes the next counter value, so CONDITION_CONFIG gets 0. Any new
	 * constant must be appended to VALS in the same order it is declared.
	 */
	private final int ordinal = nextOrdinal++;

    private ConditionConfigRealmType( String name ) {
		this.name = name;
        }

	@Override
	public String getName() {
		return name;
		}

    public String toString() {
		return getName();
        }

	public int compareTo( Object object ) {
		// Orders constants by declaration; any argument that is not a ConditionConfigRealmType
		// throws ClassCastException.
		return ordinal - ((ConditionConfigRealmType)object).ordinal;
		}

	public final static ConditionConfigRealmType CONDITION_CONFIG = new ConditionConfigRealmType( "ConditionConfig" );

	private final static ConditionConfigRealmType[] VALS = {
		ConditionConfigRealmType.CONDITION_CONFIG,
		};

	/**
	 * Deserialization would otherwise create a second instance. Returning the canonical VALS entry
	 * keeps identity checks such as this == CONDITION_CONFIG working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
		}

    public static ConditionConfigRealmType forName( String name )
    throws java.lang.ClassNotFoundException {

		for( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
				}
			}

		// An unknown name, or a null name, reaches this throw; get passes the exception on to its
		// caller.
		throw new ClassNotFoundException( "Invalid ConditionConfigRealmType name: '" +name+ "'" );
}

	@Override
	public EntityType get( String name )
	throws java.lang.ClassNotFoundException {
		return forName( name );
		}

	@Override
	public Class getDefaultImplementation() {
		// Compared by identity, which readResolve preserves across serialization.
		if ( this == CONDITION_CONFIG ) return ConditionConfigImpl.class;

		return null;
		}

	@Override
	public List getAll() {
		return Arrays.asList( VALS );
		}

	public static ConditionConfigRealmType[] all() {
		return VALS;
		}

	@Override
	public boolean has( String typeName ) {
		for( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].getName().equals( typeName ) ) {
				return true;
				}
			}

		return false;
		}

	}
