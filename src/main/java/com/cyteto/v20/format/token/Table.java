/*
 * A rectangle laid out as a table with a column count, cell spacing and cell padding. Padding has
 * one overall value and four per-side values. Each side getter falls back to the overall value
 * while its own field holds -1, the unset marker. When TokenStream flattens tables, it reads the
 * column count to find where a row ends.
 */
package com.cyteto.v20.format.token;

/**
 * A table.
 *
 */
public class Table extends Rectangle {

    private int columns;
    /**
     * -1 marks spacing and every padding value as unset.
     */
    private int cellspacing = -1;
    private int cellpadding = -1, cellpaddingTop = -1, cellpaddingRight = -1;
    private int cellpaddingBottom = -1, cellpaddingLeft = -1;

    /**
     * The count is stored unchecked. A count of zero or less makes TokenStream's flattening put a
     * line break before every cell.
     */
    public Table ( int columns ) {
        setColumns( columns );
    }


    public int getColumns () {
        return columns;
    }


    public void setColumns ( int columns ) {
        this.columns = columns;
    }


    public int getCellspacing () {
        return cellspacing;
    }


    public void setCellspacing ( int cellspacing ) {
        this.cellspacing = cellspacing;
    }


    public int getCellpadding () {
        return cellpadding;
    }


    /**
     * Example: after setCellpadding(4) and setCellpaddingTop(2), the top getter gives 2 and the
     * other three sides give 4; with nothing set, all four give -1. Setting a side back to -1
     * brings back the fallback.
     */
    public int getCellpaddingTop () {
        return cellpaddingTop == -1 ? cellpadding : cellpaddingTop;
    }


    public int getCellpaddingRight () {
        return cellpaddingRight == -1 ? cellpadding : cellpaddingRight;
    }


    public int getCellpaddingBottom () {
        return cellpaddingBottom == -1 ? cellpadding : cellpaddingBottom;
    }


    public int getCellpaddingLeft () {
        return cellpaddingLeft == -1 ? cellpadding : cellpaddingLeft;
    }


    public void setCellpadding ( int cellpadding ) {
        this.cellpadding = cellpadding;
    }


    public void setCellpaddingTop ( int cellpadding ) {
        this.cellpaddingTop = cellpadding;
    }


    public void setCellpaddingRight ( int cellpadding ) {
        this.cellpaddingRight = cellpadding;
    }


    public void setCellpaddingBottom ( int cellpadding ) {
        this.cellpaddingBottom = cellpadding;
    }


    public void setCellpaddingLeft ( int cellpadding ) {
        this.cellpaddingLeft = cellpadding;
    }


    @Override
    public String toString () {
        return "Table (" + columns + ")";
    }

}
