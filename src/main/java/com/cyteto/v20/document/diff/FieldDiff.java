/*
 * Compares one named field between two documents on three points: its value through ValueDiff, its
 * property map through PropertiesDiff, and its position. Everything is computed once in the
 * constructor. The diff count adds one for a value difference, one per property difference and one
 * for a position change. Differing indexes alone are not a position change when the field at the
 * next index has the same name on both sides.
 */
package com.cyteto.v20.document.diff;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class FieldDiff
{

    private Document left;

    private Document right;

    private String name;

    private PropertiesDiff propertiesDiff;

    private ValueDiff valueDiff;

    private int leftIndex;

    private int rightIndex;

    private int diffCount;

    /**
     * The field should exist in both documents, since its value, properties and index are read
     * from each side.
     */
    public FieldDiff( Document left, Document right, String name )
    {
        this.left = left;
        this.right = right;
        this.name = name;
        update();
    }

    public boolean isEqual()
    {
        return valueDiff.isEqual()
               && propertiesDiff.isEqual()
               && !indexChanged();
    }

    private void update()
    {
        diffCount = 0;

        valueDiff = new ValueDiff( left.getValue( name ), right.getValue( name ) );
        // A value difference counts as one change however many collection members differ.
        diffCount += valueDiff.isEqual() ? 0 : 1;

        propertiesDiff = new PropertiesDiff( left.getProperties( name ), right.getProperties( name ) );
        diffCount += propertiesDiff.getDiffCount();

        leftIndex = left.getIndex( name );
        rightIndex = right.getIndex( name );

        // Example: a differing value, two differing properties and an unchanged position give a
        // count of 3.
        diffCount += indexChanged() ? 1 : 0;
    }

    private boolean indexChanged()
    {
        // Example: left index 2 and right index 4, with "b" at index 3 on the left and index 5 on
        // the right, is not a change. If either side has nothing at the next index, or the two
        // names differ, it is a change.
        if ( leftIndex != rightIndex )
        {
            String leftHint = null;
            if ( left.hasValue( leftIndex + 1 ) )
                leftHint = left.getName( leftIndex + 1 );

            String rightHint = null;
            if ( right.hasValue( rightIndex + 1 ) )
                rightHint = right.getName( rightIndex + 1 );

            if ( leftHint == null
                    || rightHint == null
                    || !leftHint.equals( rightHint ) )
                return true;
        }

        return false;
    }

    public String toString()
    {
        return toString( "" );
    }

    public String toString( String ident )
    {
        List result = new ArrayList();

        // Repeats the neighbour check of indexChanged with labelled hints, so the position line
        // shows both indexes and the name found at each next index.
        if ( indexChanged() )
        {
            String leftHint = null;
            if ( left.hasValue( leftIndex + 1 ) )
                leftHint = " (after " + left.getName( leftIndex + 1 ) + ")";

            String rightHint = null;
            if ( right.hasValue( rightIndex + 1 ) )
                rightHint = " (after " + right.getName( rightIndex + 1 ) + ")";

            if ( leftHint == null
                    || rightHint == null
                    || !leftHint.equals( rightHint ) )
            result.add( ident + "Field position changed: " +
                        leftIndex + ( leftHint != null ? leftHint : "" ) + " <> " +
                        rightIndex + ( rightHint != null ? rightHint : "" ) );
        }

        // The value section is indented one tab deeper than the position line.
        if ( !valueDiff.isEqual() )
            result.add( valueDiff.toString( ident + "\t" ) );

        if ( !propertiesDiff.isEqual() )
        {
            result.add( ident + "Properties:" );
            result.add( propertiesDiff.toString( ident + "\t" ) );
        }

        return CollectionUtils.toString( result, "\n" );
    }

    public int getDiffCount()
    {
        return diffCount;
    }
}
