/*
 * Holds an ordered list of rectangular ranges and treats all their cells as one flat sequence
 * indexed from zero. The ranges come first to last in insertion order, and within a range the
 * order is column by column. size, get, numberAt and addressAt walk the ranges in that order to
 * turn a flat index into a position, resolving it against a base cell. setProperty uses the same
 * walk to reach every position.
 */
package com.cyteto.v20.chart;

import java.util.Vector;

public class Selection
{

    /**
     * Stays null until the first add. Every reader treats null as an empty selection.
     */
    protected Vector ranges;


    public Selection()
    {
    }


    public Selection( Selection original )
    {
        if ( original.ranges != null )
        {
            // Vector.clone copies only the list, so the range objects stay shared with the
            // original.
            ranges = ( Vector )original.ranges.clone();
        }
    }


    public Selection( Address address )
    {
        addPosition( address );
    }


    public Selection( SpreadSheetRange range )
    {
        addRange( range );
    }


    public void addPosition( Address address )
    {
        // A single position is stored as a one-cell range.
        SpreadSheetRange range = new SpreadSheetRange( address, address );

        addRange( range );
    }


    public void addRange( SpreadSheetRange range )
    {
        if ( ranges == null )
        {
            ranges = new Vector();
        }

        ranges.addElement( range );
    }


    public void addSelection( Selection selection )
    {
        if ( ranges == null )
        {
            ranges = new Vector();
        }

        for ( int i = 0; i < selection.rangeCount(); i++ )
        {
            ranges.addElement( selection.rangeAt( i ) );
        }
    }


    public void add( Selection selection )
    {
        addSelection( selection );
    }


    public void add( SpreadSheetRange range )
    {
        addRange( range );
    }


    public void add( Address address )
    {
        addPosition( address );
    }


    protected int cellCount()
    {
        return size();
    }


    /**
     * Counts positions, not filled cells, so empty cells count too. A 2×3 range plus a single cell
     * gives 7.
     */
    protected int size()
    {
        if ( ranges == null )
        {
            return 0;
        }

        int result = 0;

        for ( int i = 0; i < ranges.size(); i++ )
        {
            result += ( ( SpreadSheetRange )ranges.elementAt( i ) ).size();
        }

        return result;
    }


    protected Cell cellAt( int index, Cell base )
    {
        return get( index, base );
    }


    /**
     * Skips whole ranges until the index falls inside one. With range sizes 4 and 6, index 5
     * passes the first range (i becomes 4) and maps to local index 1 of the second.
     */
    protected Cell get( int index, Cell base )
    {
        if ( ranges == null )
        {
            return null;
        }

        SpreadSheetRange range;

        int i = 0;

        for ( int r = 0; r < ranges.size(); r++ )
        {
            range = ( SpreadSheetRange )ranges.elementAt( r );

            if ( i + range.size() > index )
            {
                int xFound = range.getXAtIndex( index - i, base );
                int yFound = range.getYAtIndex( index - i, base );

                // Returns whatever the spreadsheet holds there, which may be null for an empty
                // cell.
                return base.spreadSheet().get( range.worksheet, xFound,
                    yFound );
            }
            else
            {
                i += range.size();
            }
        }

        return null;
    }


    /**
     * Uses the same walk as get but yields 0.0 for an empty cell or an index past the end, so sums
     * treat gaps as zero.
     */
    protected double numberAt( int index, Cell cell )
    {
        if ( ranges == null )
        {
            return 0.0;
        }

        SpreadSheetRange range;

        int i = 0;
        Cell foundCell;

        for ( int r = 0; r < ranges.size(); r++ )
        {
            range = ( SpreadSheetRange )ranges.elementAt( r );

            if ( i + range.size() > index )
            {
                int xFound = range.getXAtIndex( index - i, cell );
                int yFound = range.getYAtIndex( index - i, cell );

                foundCell = cell.spreadSheet().get( range.worksheet, xFound,
                    yFound );

                if ( foundCell != null )
                {
                    return foundCell.getNumber( range.worksheet );
                }

                return 0.0;
            }
            else
            {
                i += range.size();
            }
        }

        return 0.0;
    }


    protected Address addressAt( int index, Cell cell )
    {
        if ( ranges == null )
        {
            return null;
        }

        SpreadSheetRange range;

        int i = 0;

        for ( int r = 0; r < ranges.size(); r++ )
        {
            range = ( SpreadSheetRange )ranges.elementAt( r );

            if ( i + range.size() > index )
            {
                return range.getAddressAtIndex( index - i, cell );
            }
            else
            {
                i += range.size();
            }
        }

        return null;
    }


    public int rangeCount()
    {
        if ( ranges == null )
        {
            return 0;
        }

        return ranges.size();
    }


    public SpreadSheetRange rangeAt( int index )
    {
        if ( ranges == null )
        {
            return null;
        }

        return ( SpreadSheetRange )ranges.elementAt( index );
    }


    /**
     * Builds new ranges whose addresses are relative to currentAddress and replaces the list. A
     * selection with no ranges ends up with an empty list rather than null.
     */
    public void makeRelative( Address currentAddress )
    {
        Vector newRanges = new Vector();

        for ( int i = 0; i < rangeCount(); i++ )
        {
            SpreadSheetRange range = rangeAt( i );

            SpreadSheetRange newRange = new SpreadSheetRange(
                range.address1.toRelative( currentAddress ),
                range.address2.toRelative( currentAddress ) );

            newRanges.addElement( newRange );
        }

        ranges = newRanges;
    }


    /**
     * Creates an empty cell at every position that has none, so each position in the selection
     * carries the property afterwards.
     */
    public void setProperty( String property, String value, Cell base )
    {
        SpreadSheet spreadSheet = base.getSpreadSheet();

        int size = size();
        Cell cell;

        for ( int i = 0; i < size; i++ )
        {
            cell = get( i, base );

            if ( cell == null )
            {
                cell = new Cell( "" );

                Address address = addressAt( i, base );

                spreadSheet.set( address.getWorksheet(), address.getX(), address.getY(), cell );
            }

            cell.setProperty( property, value );
        }
    }

}
