package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of cells.
 */
public class XlsRow
{
    private List cells = new ArrayList();

    public XlsRow()
    {
    }

    /**
     * Returns number of cells.
     */
    public int size()
    {
        return cells.size();
    }

    /**
     * Returns cell by index, starting with 0.
     */
    public XlsCell get( int index )
    {
        if (index >= cells.size())
        {
            return XlsCell.NULL_CELL;
        }
        return (XlsCell)cells.get(index);
    }

    /**
     * Adds a cell.
     */
    public void add( XlsCell cell )
    {
        cells.add( cell );
    }

}
