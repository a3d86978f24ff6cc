package com.cyteto.v20.report.data.impl;

/**
 * A cell in an extra row above (or beyond) the standard column headers.
 * 
 *
 */
public class ExtraRowCell extends AbstractDataCell {
    
    /**
     * Text for a header row above or beyond the standard headers; the columnIndex argument is not
     * stored.
     */
    private String text;
    private int colSpan;
    
    /**
     * Creates new extra row cell
     */
    
    public ExtraRowCell( int columnIndex, String text, int colSpan ) {
        
        super( CELLTYPE_EXTRA_HEADER );
        
        this.text = text;
        this.colSpan = colSpan;
        
    }

    public String getText() {
        return text;
    }

    public int getColSpan() {
        // Values under 1 count as a span of 1, so a zero or negative span still covers one column.
        return colSpan < 1 ? 1 : colSpan;
    }


}
