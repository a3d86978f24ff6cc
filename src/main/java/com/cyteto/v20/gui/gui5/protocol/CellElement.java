/*
 * The span setters that a grid cell element such as Button must support.
 */
package com.cyteto.v20.gui.gui5.protocol;

public interface CellElement {
    
    public void setRowspan( int rowspan );
    public void setColspan( int colspan );
    
}
