/*
 * Collects the entries added to and removed from a collection, creating each side's list only when
 * its first entry arrives.
 */
package com.cyteto.v20.datastore.sql;

public class CollectionDiff {

    private CollectionEntries added;
    private CollectionEntries removed;
    
    public CollectionDiff( CollectionEntries added,
                           CollectionEntries removed ) {
        super();
        this.added = added;
        this.removed = removed;
    }

    public CollectionDiff() {
    }
    
    public void add( CollectionEntry entry ) {
        if( added == null ) {
            added = new CollectionEntries();
        }
        added.add( entry );
    }
    
    public void remove( CollectionEntry entry ) {
        if( removed == null ) {
            removed = new CollectionEntries();
        }
        removed.add( entry );
    }
    
    /**
     * Null rather than empty when nothing was added and no list was passed to the constructor;
     * getRemoved behaves the same way.
     */
    public CollectionEntries getAdded() {
        return added;
    }
    
    public CollectionEntries getRemoved() {
        return removed;
    }

}
