package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A key made of several parts; two keys are equal when all their parts are equal, in order.
 */
public class SimpleCompoundKey implements CompoundObject, Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] keys;

    private transient int hashCode; // cached, 0 until first computed


    public SimpleCompoundKey( Object ... keys ) {
        this.keys = keys.clone();
    }


    public int size() {
        return keys.length;
    }


    public Object get( int i ) {
        return keys[ i ];
    }


    public Object getKey( int i ) {
        return get( i );
    }


    @Override
    public int hashCode() {
        if( hashCode == 0 )
            hashCode = Arrays.deepHashCode( keys );
        return hashCode;
    }


    @Override
    public boolean equals( Object other ) {
        if( other == this )
            return true;
        if( other == null || other.getClass() != getClass() )
            return false;
        return Arrays.deepEquals( keys, ( (SimpleCompoundKey) other ).keys );
    }


    @Override
    public String toString() {
        return Arrays.deepToString( keys );
    }

}
