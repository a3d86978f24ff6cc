/*
 * Places entries in a grid of fixed width, one after another, filling each row left to right
 * before moving down. add moves an x/y cursor to the next free cell, puts an entry of the
 * requested width and height there, and fails if that area overlaps existing cells. The cursor
 * only ever moves forward, so cells freed behind it are not refilled.
 */
package com.cyteto.v20.gui;

/**
 * A grid whose entries are occupied sequentially in order left to right, top
 * to bottom.
 */
public class SequentialGrid
    extends Grid
{


    private int definedWidth;
    private int currentX = 0;
    private int currentY = 0;


    public SequentialGrid( int definedWidth )
    {

       super();
       this.definedWidth = definedWidth;

    }

    
    public int getDefinedWidth()
    {
        return definedWidth;
    }


    public Geometry add( Geometry geometry, Object data )
    {

        // Moves the cursor to a free cell before the new entry's position is taken from it.
        next();

        Geometry result = new Geometry( geometry.getW(), geometry.getH(), currentX, currentY );
        // Only the top-left cell is checked by next, so a wider or taller entry can still collide
        // with occupied cells.
        if( getOverlap( result ).size() > 0 ) {
            throw new RuntimeException( "Cannot add to next free position. Cell overlaps" +
                       " with existing cells" );
        }

        put( result, data );
        return result;

    }


    private void next()
    {

        // For example, with width 3 and cells (0,0) to (2,0) taken, x wraps to 0 and y becomes 1.
        while( getKey( currentX, currentY ) != null ) {

            currentX++;
            if( currentX >= definedWidth ) {
                currentX = 0;
                currentY++;
            }

        }

    }


}
