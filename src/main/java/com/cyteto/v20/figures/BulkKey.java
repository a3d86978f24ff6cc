/*
 * Combines figure id, range, interval and flat flag into one SimpleCompoundKey, so the four
 * together can serve as a key in hashed collections. equals and hashCode both delegate to that
 * compound key. The getters read values back by position 0 to 3, so the constructor's argument
 * order must match those indexes.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.SimpleCompoundKey;

public class BulkKey {

    private SimpleCompoundKey key;


    public BulkKey(
        FigureId id,
        FigureRange range,
        TimeInterval interval,
        boolean isFlat
    ) {

        key = new SimpleCompoundKey(
            id,
            range,
            interval,
            isFlat
        );
    }


    /**
     * Each getter casts the element at its fixed position; reordering the constructor arguments
     * would make these casts fail.
     */
    public FigureId getFigureId() {

        return (FigureId)key.get( 0 );
    }


    public FigureRange getRange() {

        return (FigureRange)key.get( 1 );
    }


    public TimeInterval getInterval() {

        return (TimeInterval)key.get( 2 );
    }


    public boolean isFlat() {

        // The flag is autoboxed to Boolean when stored and unboxed by this cast.
        return (boolean)key.get( 3 );
    }


    @Override
    public int hashCode() {

        return key.hashCode();
    }


    /**
     * Only another BulkKey can be equal, and then only if all four parts match by the compound
     * key's equality.
     */
    public boolean equals( Object o ) {

        if( o instanceof BulkKey ) {

            return key.equals( ((BulkKey)o).key );
        }

        return false;
    }
}
