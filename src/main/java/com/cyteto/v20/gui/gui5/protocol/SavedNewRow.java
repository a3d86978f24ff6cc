package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.pojo.FieldName;

import java.util.List;

/**
 * Refers to the new rows saved for a field of a row.
 */
public class SavedNewRow {

    /**
     * Sent to the frontend as "name".
     */
    @FieldName("name")
    public String fieldName;
    
    public Gui5Ref ref;
    
    /**
     * Refs of the new rows saved for the field.
     */
    public List<Gui5Ref> newRows;
    
    public SavedNewRow( Gui5Ref ref, String fieldName, List<Gui5Ref> newRows ) {
        this.ref = ref;
        this.fieldName = fieldName;
        this.newRows = newRows;
    }
    
    
}
