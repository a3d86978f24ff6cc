/*
 * Ordered list of collection entries kept alongside a set of their values, so membership tests
 * need not scan the list.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.lang.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionEntries implements Nullable, Iterable<CollectionEntry> {

    private List<CollectionEntry> entries = new ArrayList<>();
    private Set<Value> values = new HashSet<>();

    public CollectionEntries() {
    }

    /**
     * Numbers entries from 0 in iteration order; for values a, b, a it makes three entries with
     * indices 0, 1, 2, while the value set holds only a and b.
     */
    public CollectionEntries( ValueList collection ) {
        int index = 0;
        for( Value value : collection ) {
            add( new CollectionEntry( index, value ) );
            index++;
        }
    }

    /**
     * Null means no entries.
     */
    @Override
    public boolean isNull() {
        return entries.isEmpty();
    }

    public void add( CollectionEntry collectionEntry ) {
        entries.add( collectionEntry );
        values.add( collectionEntry.getValue() );
    }

    public boolean containsValue( Value value ) {
        return values.contains( value );
    }

    @Override
    public Iterator<CollectionEntry> iterator() {
        return entries.iterator();
    }
    
}
