package com.cyteto.v20.format.token;

/**
 * A table cell. Its content is written between the cell and its close.
 *
 */
public class Cell extends Rectangle {

    private static final long serialVersionUID = 1L;

    private int colSpan = 1;
    private int rowSpan = 1;
    /**
     * A header cell is repeated on every page of its table.
     */
    private boolean header;
    private boolean wrapText;

    public int getColSpan () {
        return colSpan;
    }


    public void setColSpan ( int colSpan ) {
        this.colSpan = colSpan;
    }


    public int getRowSpan () {
        return rowSpan;
    }


    public void setRowSpan ( int rowSpan ) {
        this.rowSpan = rowSpan;
    }


    public boolean getHeader () {
        return header;
    }


    public void setHeader ( boolean header ) {
        this.header = header;
    }


    public boolean getWrapText () {
        return wrapText;
    }


    public void setWrapText ( boolean wrapText ) {
        this.wrapText = wrapText;
    }

}
