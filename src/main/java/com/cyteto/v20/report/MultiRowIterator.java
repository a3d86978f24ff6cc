/*
 * Spreads one document's cell values over several report rows when multi-row mode is on. Callers
 * store a document's values by column index, read them row by row with getValue, and call next
 * between rows. A collection value yields its element for the current row, any other value shows
 * only on the document's first row, and blank strings fill the rest. Without multi-row mode
 * getValue returns the stored value and next does nothing.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

public class MultiRowIterator {


    private boolean multiRowMode;

    private boolean isNewDocument = true;

    private int collectionIndex = 0;

    private int maxCollectionIndex = 0;

    private Map<Integer, Value> values = new HashMap<>();


    public MultiRowIterator( boolean multiRowMode ) {
        this.multiRowMode = multiRowMode;
    }


    /**
     * Example: collections of 3 and 1 elements raise maxCollectionIndex to 2, so next moves to
     * rows 1 and 2, and the third call wraps to 0, marks a new document and drops all stored
     * values. With no collection values the first call already wraps.
     */
    public void next() {

        if ( multiRowMode ) {
            collectionIndex++;
            if ( collectionIndex > maxCollectionIndex ) {
                collectionIndex = 0;
                maxCollectionIndex = -1;
                isNewDocument = true;
                values.clear();
            } else {
                isNewDocument = false;
            }
        }
    }


    public boolean isNewDocument() {
        return isNewDocument;
    }


    public void setValue( int index, Value value ) {

        // type 7: collection value, spreads over several rows
        if ( multiRowMode &&
                value != null &&
                value.getType() == Value.COLLECTION ) {

            ValueList collection = value.collectionValue();
            if ( collection.size() - 1 > maxCollectionIndex ) {
                maxCollectionIndex = collection.size() - 1;
            }

        }

        values.put( new Integer( index ), value );
    }


    /**
     * An index never set reads as an empty string, and a collection shorter than the current row
     * gives an empty STRING value.
     */
    public Value getValue( int index ) {

        Value value = values.get( new Integer( index ) );
        if ( value == null ) {
            value = new Value( "" );
        }

        if ( multiRowMode ) {
            if ( value.getType() == Value.COLLECTION ) {
                ValueList collection = value.collectionValue();
                if ( collectionIndex < collection.size() ) {
                    value = collection.get( collectionIndex );
                } else {
                    value = new Value( Value.STRING );
                }
            } else {
                if ( !isNewDocument ) {
                    value = new Value( Value.STRING );
                }
            }
        }

        return value;
    }


}
