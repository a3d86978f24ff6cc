package com.cyteto.v20.report.data.impl;

/**
 * A cell in the standard column header rows.
 * 
 *
 */
public class HeaderCell extends AbstractDataCell {
    
    /**
     * Column position in the standard header row this cell stands for.
     */
    private int columnIndex;
    
    /**
     * Creates new header cell at given index
     */
    
    public HeaderCell( int columnIndex ) {
        
        super( CELLTYPE_HEADER );
        
        this.columnIndex = columnIndex;
        
    }

    public int getColumnIndex() {
        return columnIndex;
    }
    
    
    public String toString() {
        
        return "HEADER " + columnIndex;
        
    }
    
}
