package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;

import java.util.Arrays;
import java.util.Vector;

/**
 *
 * This class can be used to create a grouped report within the spread
 * sheet. The input data is a spread sheet representing a list.
 *
 * Repeated values in the grouping columns are blanked out. At the end of
 * each group a line with intermediate totals of the summing columns is
 * inserted, and a line with the overall totals is appended at the end.
 */
public class SpreadSheetFormatter
{

    protected SpreadSheet spreadSheet;

    protected Vector groupingColumns = new Vector();

    protected Vector summingColumns  = new Vector();


    public void addGroupingColumn( int column )
    {
        groupingColumns.addElement( new Integer( column ) );
    }


    public void addSummingColumn( int column )
    {
        summingColumns.addElement( new Integer( column ) );
    }


    private boolean groupEnds( SpreadSheet spreadSheet, int level, int y )
    {
        for ( int k = 0; k <= level; k++ )
        {
            int column = ( ( Integer )groupingColumns.elementAt( k ) ).intValue();
            if ( spreadSheet.get( column, y + 1 ) == null
                || !spreadSheet.getString( column, y ).equals(
                    spreadSheet.getString( column, y + 1 ) ) )
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Rows before startRow are copied and counted into the grand total, but take no part in
     * grouping.
     */
    public void format( SpreadSheet spreadSheet, int startRow )
    {
        // ensure that all values are available
        for ( int y = 0; y <= spreadSheet.getMaxY(); y++ )
        {
            for ( int x = 0; x <= spreadSheet.getMaxX(); x++ )
            {
                spreadSheet.getNumber( x, y );
            }
        }

        SpreadSheet formatted = new SpreadSheet( spreadSheet.getTranslator() );

        Cell cell;

        String[] currentGroup = new String[groupingColumns.size()];

        int[] currentGroupStarts = new int[groupingColumns.size()];
        Arrays.fill( currentGroupStarts, startRow );

        double[] totals = new double[summingColumns.size()];

        int row = 0; // current formatted spread sheet row

        // row runs ahead of y by the number of subtotal lines inserted so far.
        for ( int y = 0; y <= spreadSheet.getMaxY(); y++ )
        {
            // copy row
            for ( int x = 0; x <= spreadSheet.getMaxX(); x++ )
            {
                cell = spreadSheet.get( x, y );
                formatted.set( x, row, cell );
            }

            // totals
            for ( int j = 0; j < summingColumns.size(); j++ )
            {
                int sumColumn = ( ( Integer )summingColumns.elementAt( j ) )
                    .intValue();
                // Adds every row, header rows included, to the grand total; a cell that does not
                // parse as a number adds Value's conversion of it.
                totals[j] += new Value( spreadSheet.getString( sumColumn, y ) )
                    .doubleValue();
            }

            // grouping
            if ( y >= startRow )
            {
                int column;
                boolean groupChanged = false;

                for ( int i = 0; i < groupingColumns.size(); i++ )
                {
                    column = ( ( Integer )groupingColumns.elementAt( i ) )
                        .intValue();

                    groupChanged = groupChanged || !spreadSheet.getString( column, y ).equals(
                        currentGroup[i] );

                    // check for current group
                    if ( !groupChanged )
                    {
                        // remove value;
                        formatted.set( column, row, new Cell( "" ) );
                    }

                    // set next group
                    currentGroup[i] = spreadSheet.getString( column, y );
                }

                // loop to determine where sums have to be inserted
                for ( int i = groupingColumns.size() - 1; i >= 0; i-- )
                {
                    column = ( ( Integer )groupingColumns.elementAt( i ) )
                        .intValue();

                    // check for ending groups
                    if ( groupEnds( spreadSheet, i, y ) )
                    {
                        // insert sum line
                        row++;

                        // copy title of group
                        cell = new Cell( "Intermediate total" );
                        cell.setProperty( "BGCOLOR", "#EAEAEA" );
                        formatted.set( column, row, cell );

                        // copy sum ( total for group from current row to first
                        // row
                        // of group )
                        for ( int j = 0; j < summingColumns.size(); j++ )
                        {
                            int sumColumn = ( ( Integer )summingColumns.elementAt( j ) )
                                .intValue();

                            double sum = 0.0;

                            // Sums from the group's first row to y; the start begins at startRow.
                            for ( int r = currentGroupStarts[i]; r <= y; r++ )
                            {
                                sum += new Value( spreadSheet.getString(
                                    sumColumn, r ) ).doubleValue();
                            }

                            cell = new Cell( sum );
                            cell.setProperty( "BGCOLOR", "#EAEAEA" );
                            formatted.set( sumColumn, row, cell );
                        }

                        // current group start
                        currentGroupStarts[i] = y + 1;
                    }
                }
            } // grouping

            row++;
        } // rows

        // total
        if ( groupingColumns.size() > 0 )
        {
            int column = ( ( Integer )groupingColumns.elementAt( 0 ) )
                .intValue();

            cell = new Cell( "Total" );
            cell.setProperty( "BGCOLOR", "#CACACA" );
            formatted.set( column, row, cell );
        }

        for ( int j = 0; j < summingColumns.size(); j++ )
        {
            int sumColumn = ( ( Integer )summingColumns.elementAt( j ) )
                .intValue();

            cell = new Cell( totals[j] );
            cell.setProperty( "BGCOLOR", "#CACACA" );
            formatted.set( sumColumn, row, cell );
        }

        // copy formatted spread sheet to original
        spreadSheet.clear();

        for ( int x = 0; x <= formatted.getMaxX(); x++ )
        {
            for ( int y = 0; y <= formatted.getMaxY(); y++ )
            {
                cell = formatted.get( x, y );
                spreadSheet.set( x, y, cell );
            }
        }
    }
}
