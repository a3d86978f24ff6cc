/*
 * Holds named Property objects in two maps at once, one in insertion order and one sorted by name,
 * so a caller can read either order; add and remove always update both maps together.
 */
package com.cyteto.v20.document.serializable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Properties {
    private Map<String, Property> listed = new LinkedHashMap<String, Property>();
    private Map<String, Property> sorted = new TreeMap<String, Property>();


    /**
     * A repeated name replaces the value but keeps its first position in the listed order.
     */
    public void add( Property property ) {
        listed.put( property.getName(), property );
        sorted.put( property.getName(), property );
    }


    public void remove( String name ) {
        listed.remove( name );
        sorted.remove( name );
    }


    public Collection<Property> getListed() {
        return listed.values();
    }


    public Collection<Property> getSorted() {
        return sorted.values();
    }


    public int size() {
        return listed.size();
    }
}
