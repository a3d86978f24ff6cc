package com.cyteto.tablestream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one table row, with the index the row had when it was added to its table.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Cell> cells = new ArrayList<Cell>();

    private int originalIndex;


    public void add( Cell cell ) {
        cells.add( cell );
    }

    /**
     * Null past the last cell.
     */
    public Cell getCell( int index ) {
        return index < cells.size() ? cells.get( index ) : null;
    }

    public int getOriginalIndex() {
        return originalIndex;
    }

    public void setOriginalIndex( int originalIndex ) {
        this.originalIndex = originalIndex;
    }


    @Override
    public String toString() {
        return originalIndex + ": " + cells;
    }

}
