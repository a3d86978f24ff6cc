/*
 * Holds the report cells of one row, keyed by their column index in the report definition,
 * together with the row's original position. That position is used to break sort ties.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.report.ReportCell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Row implements Iterable<ReportCell> {

    /**
     * Sparse map: get returns null for an index that was never set, and iteration order does not
     * follow column order.
     */
    private Map<Integer, ReportCell> cells = new HashMap<Integer,ReportCell>();
    private int originalIndex;

    public Row ( int originalIndex ) {

        this.originalIndex = originalIndex;
    }

    public void set( int index, ReportCell cell ) {

        cells.put( new Integer( index ), cell );
    }

    public ReportCell get( int index ) {

        return cells.get( new Integer( index ) );
    }

    @Override
    public String toString() {

        // Lists the cell values in map order, which need not match column order.
        String result = "\nRow " + originalIndex + ":";

        String sep = " ";
        for (ReportCell cell : cells.values()) {

            result += sep + cell.getValue();

            sep = ", ";
        }

        return result;
    }

    public Iterator<ReportCell> iterator() {

        return cells.values().iterator();
    }

    public int getOriginalIndex() {

        return originalIndex;
    }

}
