/*
 * Defines a fixed, serializable set of list column kinds as named constants ordered by
 * declaration. Each instance takes the next ordinal from a static counter, and readResolve maps a
 * deserialized copy back to the constant with that ordinal, so identity comparisons keep working.
 */
package com.cyteto.v20.gui.cgi.list;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The type of a column in a list.
 */
public class ColumnType implements Comparable<ColumnType>, Serializable {

    private static final long serialVersionUID = 1L;


    private final String name;


    private ColumnType( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String toString() {
        return getName();
    }


    /**
     * Must precede the constants: static fields initialize in text order, so VALUE gets ordinal 0
     * up to DESCRIPTION at 4.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    /**
     * Compares ColumnType objects based on their ordinal value.
     */
    public int compareTo( ColumnType other ) {
        return ordinal - other.ordinal;
    }

    public static final ColumnType VALUE = new ColumnType( "VALUE" );
    public static final ColumnType LOCALVALUE = new ColumnType( "LOCALVALUE" );
    public static final ColumnType TYPE = new ColumnType( "TYPE" );
    public static final ColumnType STATE = new ColumnType( "STATE" );
    public static final ColumnType DESCRIPTION = new ColumnType( "DESCRIPTION" );


    /**
     * Must list the constants in ordinal order, since readResolve indexes it by ordinal.
     */
    private static final ColumnType[] VALS = { VALUE, LOCALVALUE, TYPE, STATE, DESCRIPTION };

    /**
     * Needed for deserialization.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }


    /**
     * Matching is exact and case-sensitive; unknown names throw ClassNotFoundException.
     */
    public static ColumnType forName( String name ) throws ClassNotFoundException {
        for( int i = 0; i < VALS.length; i++ ) {
            if( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }

        throw new ClassNotFoundException( "Invalid column type name: '" + name + "'" );
    }

}
