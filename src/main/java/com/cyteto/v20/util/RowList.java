/*
 * Holds rows of cells and lets callers read a cell by row index and column name. setColumnNames
 * builds a name-to-position map that getColumn, getCell and get(row, name) all depend on, so it
 * must be called before any lookup by name. Rows are appended with add and addressed by zero-based
 * index.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowList {
    
    
    /**
     * Column name to zero-based position; null until setColumnNames runs.
     */
    private Map<String,Integer> indexes;
    
    private List<String> columnNames;
    
    private List<XlsRow> rows = new ArrayList<XlsRow>();
    
    
    public List<String> getColumnNames() {
        return columnNames;
    }
    
    
    /**
     * Rebuilds the index map from scratch; a name seen a second time stops the loop with an
     * exception at that point. Example: ["id", "name"] maps id to 0 and name to 1.
     */
    public void setColumnNames( final List<String> columnNames ) {
        this.columnNames = columnNames;
        indexes = new HashMap<String,Integer>();
        for( int i = 0; i < columnNames.size(); i++ ) {
            final String columnName = columnNames.get( i );
            if( indexes.containsKey( columnName ) ) {
                throw new NullPointerException( 
                    "Duplicate column name: '" + columnName + "'" );
            }
            indexes.put( columnName, new Integer( i ) );
        }
    }
    
    
    public boolean add( final XlsRow row ) {
        return rows.add( row );
    }
    
    
    public String get( final int rowNumber, final String name ) {
        return getCell( rowNumber, name ).stringValue();
    }
    
    
    /**
     * A row may be shorter than the column list, and a column past its last cell yields
     * XlsCell.NULL_CELL instead of an index error. Example: columns a, b, c and a two-cell row: c
     * has index 2, which is not below 2, so NULL_CELL is returned.
     */
    public XlsCell getCell( final int rowNumber, final String name ) {
        final XlsRow row = get( rowNumber );
        final int index = getColumn( name );
        if( index >= row.size() ) {
            return XlsCell.NULL_CELL;
        }
        return row.get( index );
    }
    
    
    public XlsRow get( final int rowNumber ) {
        return rows.get( rowNumber );
    }
    
    
    /**
     * An unknown name gives a null Integer, and unboxing it throws NullPointerException, so names
     * must come from the current column list.
     */
    public int getColumn( final String name ) {
        final Integer i = indexes.get( name );
        return i.intValue();
    }
    
    
    public int size() {
        return rows.size();
    }

    
    
}
