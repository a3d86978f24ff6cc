/*
 * Associates rectangular areas of an image with arbitrary objects and finds the object for a
 * point, keeping the order of addition in a list and the data in a HashMap keyed by rectangle.
 */
package com.cyteto.v20.util;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map areas of an image to data.
 *
 * TODO: Use polygons?
 */
public class ImageMap {

    // =========================================================================

    private List<Rectangle> rectangles = new ArrayList<Rectangle>();

    private Map<Rectangle, Object> data = new HashMap<Rectangle, Object>();

    // =========================================================================

    public void add( Rectangle rectangle, Object data ) {
        rectangles.add( rectangle );
        // The map is keyed by Rectangle equality, so two equal rectangles share one entry and the
        // later data replaces the earlier.
        this.data.put( rectangle, data );
    } // add

    // =========================================================================

    public Object get( int x, int y ) {
        // Searching from the last added rectangle lets later areas win where areas overlap;
        // Rectangle.contains excludes the right and bottom edges, so (0, 0, 10, 10) holds (9, 9)
        // but not (10, 10).
        for ( int i = rectangles.size() - 1; i >= 0; --i ) {
            Rectangle rectangle = rectangles.get( i );
            if ( rectangle.contains( x, y ) ) return data.get( rectangle );
        }
        return null;
    } // get

    // =========================================================================

    @Override
    public String toString() {
        // Shows only the map, in HashMap order.
        return data.toString();
    } // toString

    // =========================================================================

} // ImageMap
