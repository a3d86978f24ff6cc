/*
 * A line keeps its caption, an optional error message and one string value per column name.
 * getValue returns null for a column that was never set. Setting a column again replaces its
 * earlier value.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Information for one line of a dropdown option list.
 */
public class DropDownLine {

    private String caption;
    private String errorMessage;
    private Map<String,String> values = new HashMap<>();
    
    public String getCaption() {
        return caption;
    }
    
    public String getValue( String column) {
        return values.get( column );
    }
    
    public void setCaption( String caption ) {
        this.caption = caption;
    }

    public void setError( String errorMessage ) {
      this.errorMessage = errorMessage;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setValue( String column, String value ) {
        values.put( column, value );
    }
    
}
