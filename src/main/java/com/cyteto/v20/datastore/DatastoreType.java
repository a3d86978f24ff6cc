/*
 * Fixed set of datastore kinds as a serializable typesafe enumeration. Each constant gets an
 * ordinal from a counter in declaration order, and VALS lists the constants in that same order.
 * Both forName and deserialization return entries of VALS, so types can be compared with ==.
 */
package com.cyteto.v20.datastore;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class DatastoreType implements Comparable, Serializable {


    private static final long serialVersionUID = 1;

    private final String name;

    private DatastoreType( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Compare two datastore types by their declaration order
     */
    public int compareTo( Object od ) {
        // SQL has ordinal 0 and GENERIC has 6, so comparing XML to LDAP gives 1 - 4 = -3; any
        // argument that is not a DatastoreType throws ClassCastException.
        return this.ordinal - (( DatastoreType ) od ).ordinal;
    }

    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    public static final DatastoreType SQL = new com.cyteto.v20.datastore.DatastoreType( "SQL" );
    public static final DatastoreType XML = new com.cyteto.v20.datastore.DatastoreType( "XML" );
    public static final DatastoreType FIXEDLENGTH = new com.cyteto.v20.datastore.DatastoreType( "FIXEDLENGTH" );
    public static final DatastoreType CSV = new com.cyteto.v20.datastore.DatastoreType( "CSV" );
    public static final DatastoreType LDAP = new com.cyteto.v20.datastore.DatastoreType( "LDAP" );
    public static final DatastoreType MEMORY = new com.cyteto.v20.datastore.DatastoreType( "MEMORY" );
    public static final DatastoreType GENERIC = new com.cyteto.v20.datastore.DatastoreType( "GENERIC" );

    // Static table of values
    private static final DatastoreType[] VALS = {
        SQL,
        XML,
        FIXEDLENGTH,
        CSV,
        LDAP,
        MEMORY,
        GENERIC
    };

    // Method for deserialization to get the correct value
    // from the table of values.
    private Object readResolve() throws ObjectStreamException {
        // VALS must stay in declaration order, since the deserialized ordinal indexes it directly
        // and the canonical constant replaces the freshly read copy.
        return VALS[ ordinal ];
    }

    public static DatastoreType forName( String name ) throws ClassNotFoundException {
        // The input is upper-cased before matching, so csv finds CSV; an unknown name throws
        // ClassNotFoundException carrying the upper-cased name.
        name = name.toUpperCase();
        for( int i = 0; i < VALS.length; i ++ ) {
            if( VALS[ i ].name.equals( name ) ) {
                return VALS[ i ];
            }
        }
        throw new ClassNotFoundException( "Invalid datastore type: '" + name + "'" );
    }

}
