/*
 * Records a boolean per index in a BitMap, with reverseMode saying whether the stored bits hold
 * the values as given or negated. get, set and insert pass every bit through value, which negates
 * it when reverseMode is on. After each change, checkCardinality compares the map's cardinality
 * with half of totalBits. When that half is exceeded, it replaces the map with its revert and
 * toggles the mode.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.util.collections.BitMap;

public class SelectedValues {


    private BitMap map = new BitMap();
    
    private boolean reverseMode = false;
    
    
    
    
    public void setAll( boolean value ) {
        map = new BitMap();
        reverseMode = value;
    }
    
    
    public boolean get( int index ) {
        return value( map.get( index ) );
    }
    
    public void set( int totalBits, int index, boolean value ) {
        map.set( index, value( value ) );
        checkCardinality( totalBits );
    }
    
    public void insert( int totalBits, int index, boolean value ) {
        map.insertBit( index, value( value ) );
        checkCardinality( totalBits );
    }
    
    
    public void remove( int totalBits, int index ) {
        map.removeBit( index );
        checkCardinality( totalBits );
    }

    
    private boolean value( boolean bit ) {
        return reverseMode ? !bit : bit;
    }
    
    
    /**
     * Uses integer halving: with totalBits 10, a cardinality of 6 triggers the switch but 5 does
     * not, and 11 bits also use 5 as the limit.
     */
    private void checkCardinality( int totalBits ) {
        if( map.cardinality() > totalBits / 2 ) {
            map = map.revert( totalBits );
            reverseMode = !reverseMode;
        }
    }
    
    
    public String toString() {
        return ( reverseMode ? "Unselected values: " : "Selected values: " ) + map;
    }
    
    
    public boolean getReverseMode() {
        return reverseMode;
    }
    
    
    public void invert( int totalBits ) {
        map = map.revert( totalBits );
        checkCardinality( totalBits );
    }


}
