/*
 * Picks the fields used to match records. With no names added, getKeys returns the fields of the
 * item that it marks as keys. Otherwise getKeys returns the configured names in insertion order,
 * whatever the item holds.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.document.DataItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SyncKeys {

    /**
     * Duplicates are kept, and an empty list means default keys.
     */
    private List<String> fieldNames = new ArrayList<>();

    public SyncKeys() {
    }

    public SyncKeys( Collection<String> syncFieldNames ) {
        // Copies the names; a null collection throws NullPointerException.
        this.fieldNames.addAll( syncFieldNames );
    }


    public void addKey( String fieldName ) {
        fieldNames.add( fieldName );
    }


    /**
     * @return the keys of o which shall be used for sync
     * based on this sync field definition
     */
    public List<String> getKeys( DataItem o ) {
        // Example: an item with key field "id" and plain field "name" gives ["id"].
        if ( useDefaultKeys() ) {
            // use all keys
            List<String> result = new ArrayList<>();
            Iterator<String> i = o.getNames();
            while ( i.hasNext() ) {
                String fieldName = i.next();
                if ( o.isKey( fieldName ) ) {
                    result.add( fieldName );
                }
            }
            return result;
        } else {
            // Returns the internal list itself, so changes made by a caller alter this instance.
            return fieldNames;
        }
    }


    public boolean useDefaultKeys() {
        return fieldNames.size() == 0;
    }

    public static SyncKeys defaultKeys() {
        return new SyncKeys();
    }

    public void add( String s ) {
        // Same as addKey.
        addKey( s );
    }
}
