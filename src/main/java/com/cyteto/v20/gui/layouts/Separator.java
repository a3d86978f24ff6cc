/*
 * Defines two separator kinds, each carrying the text marker that getMarker returns.
 */
package com.cyteto.v20.gui.layouts;

public enum Separator {

    Line( "--------------" ),
    Space( " " );
    
    private String marker;

    Separator( String marker ) {
        
        this.marker = marker;
    }
    
    
    public String getMarker() {
       
        return marker;
    }
}
