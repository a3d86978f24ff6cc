package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;

/**
 * One stored entry of a collection: its index in the collection table and its value.
 */
public class CollectionEntry {

    private int index;
    private Value value;

    /**
     * @param index The stored index, or -1 for an entry that has none yet.
     */
    public CollectionEntry( int index, Value value ) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Value getValue() {
        return value;
    }

}
