/*
 * Describes a rectangle between two addresses and turns a flat cell index into coordinates,
 * walking down each column before moving right.
 */
package com.cyteto.v20.chart;

public class SpreadSheetRange
{

    protected Address address1, address2;

    protected String  worksheet;


    public SpreadSheetRange( Address address1, Address address2 )
    {
        this.address1 = new Address( address1 );
        this.address2 = new Address( address2 );

        worksheet = address1.getWorksheet();
    }


    public SpreadSheetRange( SpreadSheetRange source )
    {
        address1 = new Address( source.address1 );
        address2 = new Address( source.address2 );

        worksheet = source.address1.getWorksheet();
    }


    public int size()
    {
        return width() * height();
    }


    public int height()
    {
        // Both extents use base 0 and are inclusive, so addresses from row 2 to row 4 give a
        // height of 3.
        return Math.abs( address2.getY( 0 ) - address1.getY( 0 ) ) + 1;
    }


    public int width()
    {
        return Math.abs( address2.getX( 0 ) - address1.getX( 0 ) ) + 1;
    }


    public int getXAtIndex( int index, Cell cell )
    {
        int cellX = 0;

        if ( cell != null )
        {
            cellX = cell.getX();
        }

        int x1 = address1.getX( cellX );

        // The column advances once per full column of height cells. With height 3, index 4 gives
        // x1 + 1.
        return x1 + index / height();
    }


    public int getYAtIndex( int index, Cell cell )
    {
        int cellY = 0;

        if ( cell != null )
        {
            cellY = cell.getY();
        }

        int y1 = address1.getY( cellY );
        int x = index / height();

        // This is y1 + index mod height. With height 3, index 4 gives y1 + 1.
        return y1 + index - x * height();
    }


    public Address getAddressAtIndex( int index, Cell cell )
    {
        return new Address( address1, getXAtIndex( index, cell ),
            getYAtIndex( index, cell ) );
    }

}
