/*
 * Copies all values stored under one key between a UserPreferences and a ValueList, reading by
 * index and writing by replacing.
 */
package com.cyteto.v20.userpref.util;

import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.userpref.UserPreferences;

/**
 * Some utility methods. */
public class UserPrefUtils {
    

    /**
     * Card-to-plain-list conversion. */
    public static ValueList getValues( UserPreferences userPreferences, String key ) {
        ValueList result = new ValueList();
        // Indices 0 to count-1 are read in order, so the list keeps the stored order; a count of
        // zero gives an empty list.
        int count = userPreferences.count( key );
        for( int i=0; i<count; i++ ) {
            result.add( userPreferences.get( key, i ) );
        }
        return result;
    }
    

    /**
     * Store list in card. */
    public static void setValues( UserPreferences userPreferences, String key, ValueList values ) {
        // Removing first makes the list replace the stored values instead of appending to them.
        userPreferences.remove( key );
        for( int i=0; i<values.size(); i++ ) {
            userPreferences.add( key, values.get( i ) );
        }
    }


} // end of class
