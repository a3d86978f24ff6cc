/*
 * A response map. addSavedNewRow creates the "savedNewRows" list on first use and appends one
 * entry for each call.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Answer extends HashMap<String,Object> {
    
    private static final long serialVersionUID = 1L;

    public void addSavedNewRow( Gui5Ref parentRef, String fieldName, List<Gui5Ref> newRows ) {
        // Unchecked cast: whatever is stored under "savedNewRows" must be a List of SavedNewRow.
        List<SavedNewRow> savedNewRows = (List<SavedNewRow>)get( "savedNewRows" );
        if( savedNewRows == null ) {
            savedNewRows = new ArrayList<>();
            put( "savedNewRows", savedNewRows );
        }
        savedNewRows.add( new SavedNewRow( parentRef, fieldName, newRows ) );
    }
    
}
