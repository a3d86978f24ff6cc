package com.cyteto.v20.intro.consolidate;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Typesafe enum of priorities ordered by declaration; as a key part in ConsolidateView it sorts
 * PRIORITY_1 before PRIORITY_5.
 */
public class EntryPriority implements Comparable, Serializable {

    private static final long serialVersionUID = 1L;


    /**
        Unique internal name of this enum constant.
     */
    private final String name;


    /**
     * Ordinals come from declaration order, 0 to 4, and must match the positions in VALS for
     * readResolve to work.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;


    /**
        Instance creating class constructor.

        @param name Unique name of enum constant.
     */
    private EntryPriority( String name ) {
        this.name = name;
    }


    /**
        Returns the unique name of this enum constant.
     */
    public String getName() {
        return name;
    }


    /**
        Returns the internal, unique and non-translatable name of this enum constant.
     */
    public String toString() {
        return getName();
    }


    /**
        Compare this enum constant to another one by ordinal.
     */
    public int compareTo( Object o ) {
        // Subtracting ordinals is safe from overflow because they lie between 0 and 4; comparing
        // to a non-EntryPriority throws ClassCastException.
        return ordinal - ( ( EntryPriority ) o ).ordinal;
    }



    /* Individual instances */


    /**
        Priority "1".
     */
    public static final EntryPriority PRIORITY_1 =
        new EntryPriority( "1" );


    /**
        Priority "2".
     */
    public static final EntryPriority PRIORITY_2 =
        new EntryPriority( "2" );


    /**
        Priority "3".
     */
    public static final EntryPriority PRIORITY_3 =
        new EntryPriority( "3" );


    /**
        Priority "4".
     */
    public static final EntryPriority PRIORITY_4 =
        new EntryPriority( "4" );


    /**
        Priority "5".
     */
    public static final EntryPriority PRIORITY_5 =
        new EntryPriority( "5" );


    /**
        Default priority.
     */
    public static final EntryPriority PRIORITY_DEFAULT =
        PRIORITY_3;


    private static final EntryPriority[]
        VALS = {PRIORITY_1, PRIORITY_2, PRIORITY_3, PRIORITY_4, PRIORITY_5};


    /* Serialization */


    private Object readResolve() throws ObjectStreamException {

        // Returns the shared constant so deserialized copies stay identical and == comparisons
        // keep working.
        return VALS[ordinal];

    } // readResolve


    /* Helper */


    /**
        Returns the EntryPriority constant registered for given name.
     */
    public static EntryPriority forName( String name ) throws ClassNotFoundException {

        for (int i = 0; i < VALS.length; i++) {

            if ( VALS[i].name.equals( name ) )
                return VALS[i];

        }

        // An unknown or null name never matches and ends in this exception, not a null result.
        throw new ClassNotFoundException( "Invalid entry priority name: '" + name + "'" );

    } // forName


    /**
        Returns an array with all registered enum constants.
     */
    public static EntryPriority[] getAll() {

        // Returns the internal array itself, so changes by a caller would change VALS.
        return VALS;

    }


}
