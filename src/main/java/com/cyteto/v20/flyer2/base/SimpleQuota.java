/*
 * Quota backed by a map with one limit per type; a type that was never set reports -1, and setting
 * a type again replaces its earlier limit.
 */
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.flyer2.Quota;

import java.util.HashMap;
import java.util.Map;

public class SimpleQuota implements Quota {

    private Map<Type,Long> map = new HashMap<Type,Long>();

    public long getLimit( Type type ) {
        if ( map.containsKey( type ) ) {
            return map.get( type ).longValue( );
        } else {
            return -1;
        }
    }

    public void setLimit( Type type, long value ) {
        map.put( type, value );
    }

}
