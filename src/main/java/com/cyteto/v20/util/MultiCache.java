/*
 * Stores values in a raw HashMap under SimpleCompoundKey objects built from two, three or four
 * parts. A get finds a value only when the key it builds equals, by SimpleCompoundKey's equals and
 * hashCode, the one built at put.
 */
package com.cyteto.v20.util;

import java.util.HashMap;

/**
 * Like a cache, but takes compound keys.
 */
public class MultiCache extends HashMap{

    /**
     * The last argument is the value, so this three-argument form keys on a pair.
     */
    public void put( Object key1, Object key2, Object value ) {
        put( new SimpleCompoundKey( key1, key2 ), value );
    }

    public void put( Object key1, Object key2, Object key3, Object value ) {
        put( new SimpleCompoundKey( key1, key2, key3 ), value );
    }
    
    public void put( Object key1, Object key2, Object key3, Object key4, Object value ) {
        put( new SimpleCompoundKey( key1, key2, key3, key4 ), value );
    }

    public Object get( Object key1, Object key2 ) {
        return get( new SimpleCompoundKey( key1, key2 ) );
    }

    public Object get( Object key1, Object key2, Object key3 ) {
        return get( new SimpleCompoundKey( key1, key2, key3 ) );
    }

    public Object get( Object key1, Object key2, Object key3, Object key4 ) {
        return get( new SimpleCompoundKey( key1, key2, key3, key4 ) );
    }

}
