/*
 * Sort direction of a list column, with conversions to and from config strings, the byte codes of
 * Sorting and the SortOrder enum. Any value that is not recognised maps to UNSORTED.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.SortOrder;

public enum Sort {

    UNSORTED, ASC, DESC;

    
    /**
     * Matching is by exact enum name, so "asc" fails. A failure is reported through BSM.fatal with
     * the list of valid values, and if that call returns, UNSORTED is the result. An empty string
     * also gives UNSORTED.
     */
    public static Sort parse( String sortingString ) {

        if ( J.notEmpty( sortingString ) ) {
            try {
                return Sort.valueOf( sortingString );
            } catch ( Exception ex ) {
                BSM.fatal( ex, errorMessage( sortingString ) );
            }
        }

        return Sort.UNSORTED;
    }


    /**
     * Gives the prefix plus the name, e.g. " DESC", and an empty string for UNSORTED so no stray
     * prefix is written.
     */
    public String format( String prefix ) {

        return (this == UNSORTED) ? "" : prefix + name();
    }

    
    static public Sort fromByte( byte sort ) {
     
        if ( sort == Sorting.ASCENDING ) {
            return ASC;
        
        } else if ( sort == Sorting.DESCENDING ) {
            return DESC;
        }
        
        return UNSORTED;
    }
    
    
    /**
     * Inverse of fromByte for all three values.
     */
    public byte toByte() {
     
        if ( this == ASC ) {
            return Sorting.ASCENDING;
            
        } else if ( this == DESC ) {
            return Sorting.DESCENDING;
        }
        
        return Sorting.UNSORTED;
    }
    
    
    public static String errorMessage( String sort ) {
        return "Error parsing sorting: '" + sort + "'. Valid values are "
            + CollectionUtils.toString( values(), ", " );
    }


    public static Sort fromSortOrder( SortOrder sortOrder ) {
        
        if ( sortOrder == SortOrder.ASCENDING ) {
            return ASC;
            
        } else if ( sortOrder == SortOrder.DESCENDING ) {
            return DESC;
        }
        
        return UNSORTED;
    }
}
