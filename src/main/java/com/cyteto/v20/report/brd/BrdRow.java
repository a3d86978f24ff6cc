/*
 * A serializable report row that holds cells appended through a "current cell" cursor, along with
 * an index and a link. Callers fill a row by calling currentCell() and then newCell() to move on
 * to the next cell.
 */
package com.cyteto.v20.report.brd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

/**
 * A row in a report data document.
 */
@XStreamAlias( "Row" )
public class BrdRow
{

    /**
     * This is only a write cursor and is excluded from the XML output.
     */
    @XStreamOmitField
    private BrdCell currentCell;

    @XStreamAlias( "Cells" )
    private List<BrdCell> cells = new ArrayList<BrdCell>();

    private String index;

    @XStreamAlias( "Link" )
    private String link;


    /**
     * The cell is created and appended on first use, so repeated calls return the same cell until
     * newCell() clears the cursor.
     */
    public BrdCell currentCell()
    {
        if ( currentCell == null )
        {
            currentCell = new BrdCell();
            cells.add( currentCell );
        }
        return currentCell;
    }


    public void setIndex( String index )
    {
        this.index = index;
    }


    /**
     * This only drops the cursor: no cell is added until the next currentCell() call, so two
     * newCell() calls in a row leave no empty cell.
     */
    public void newCell()
    {
        currentCell = null;

    }


    public BrdCell getCell( int index )
    {
        return cells.get( index );
    }


    /**
     * This bounds check lets callers avoid the exception that getCell would throw for an index
     * outside 0 to size minus 1.
     */
    public boolean has( int index )
    {
        return index < cells.size() && index >= 0;
    }


    public String getLink()
    {
        return link;
    }


    public void setLink( String link )
    {
        this.link = link;
    }

}
