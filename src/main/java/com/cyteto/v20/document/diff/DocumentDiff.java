/*
 * Compares two documents field by field and collects the whole result once, at construction. The
 * result covers differences in the document properties and names that have a value on one side
 * only. It also keeps a FieldDiff for each name present on both sides that is not equal. The
 * sorted sets and map keep field names in natural String order, so toString lists them in that
 * order. getDiffCount adds up property differences, one-sided fields and the change counts of
 * every field compared on both sides.
 */
package com.cyteto.v20.document.diff;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DocumentDiff
{

    private Document left;

    private Document right;

    private PropertiesDiff propertiesDiff;

    private SortedSet leftOnly = new TreeSet();

    private SortedSet rightOnly = new TreeSet();

    private SortedMap diffFields = new TreeMap();

    /**
     * Summed over every field compared on both sides, equal ones included; an equal FieldDiff
     * contributes zero.
     */
    private int fieldDiffCount;

    public DocumentDiff( Document left, Document right )
    {
        this.left = left;
        this.right = right;
        update();
    }

    public Document getLeft()
    {
        return left;
    }

    public Document getRight()
    {
        return right;
    }

    private void update()
    {
        propertiesDiff = new PropertiesDiff( left.getProperties(), right.getProperties() );
        leftOnly.clear();
        rightOnly.clear();
        diffFields.clear();

        // The union of names from both documents, so a name in both is checked only once.
        Set allNames = new HashSet();

        for ( int i = 0; i < left.size(); i++ )
            allNames.add( left.getName( i ) );

        for ( int i = 0; i < right.size(); i++ )
            allNames.add( right.getName( i ) );

        Iterator i = allNames.iterator();
        while ( i.hasNext() )
        {
            String name = (String)i.next();

            // Names with a value on the left but not on the right go to leftOnly; any name without
            // a left value goes to rightOnly.
            if ( left.hasValue( name ) )
            {
                if ( right.hasValue( name ) )
                {
                    // FieldDiff compares value, properties and position; only unequal results are
                    // kept for the report.
                    FieldDiff fieldDiff = new FieldDiff( left, right, name );
                    fieldDiffCount += fieldDiff.getDiffCount();

                    if ( !fieldDiff.isEqual() )
                        diffFields.put( name, fieldDiff );
                }
                else
                    leftOnly.add( name );
            }
            else
            {
                rightOnly.add( name );
            }
        }

    }

    public PropertiesDiff getPropertiesDiff()
    {
        return propertiesDiff;
    }

    public String toString()
    {
        return toString( "" );
    }

    public String toString( String ident )
    {
        // Each non-empty section adds lines prefixed by ident, and a final line always reports the
        // total count.
        List result = new ArrayList();

        if ( !propertiesDiff.isEqual() )
            result.add( propertiesDiff.toString( ident ) );

        if ( leftOnly.size() > 0 )
        {
            result.add( ident + "Fields only in left:" );
            // Joining with a newline plus ident and a tab puts one field name on each indented
            // line.
            result.add( ident + "\t" + CollectionUtils.toString( leftOnly, "\n" + ident + "\t" ) );
        }

        if ( rightOnly.size() > 0 )
        {
            result.add( ident + "Fields only in right:" );
            result.add( ident + "\t" + CollectionUtils.toString( rightOnly, "\n" + ident + "\t" ) );
        }

        Iterator i = diffFields.keySet().iterator();
        while ( i.hasNext())
        {
            String name = (String)i.next();
            FieldDiff fieldDiff = (FieldDiff)diffFields.get( name );

            result.add( ident + "Field: " + name );
            result.add( fieldDiff.toString( ident + "\t" ) );
        }

        result.add( ident + getDiffCount() + " changes found in document" );


        return CollectionUtils.toString( result, "\n" );
    }

    public boolean isEqual()
    {
        // Fields present on one side only make the documents unequal, and they are counted
        // in getDiffCount.
        return propertiesDiff.isEqual() && diffFields.size() == 0
                && leftOnly.size() == 0 && rightOnly.size() == 0;
    }

    public int getDiffCount()
    {
        // Example: one differing document property, two left-only fields, no right-only fields and
        // field diffs summing to three give 1 + 2 + 0 + 3 = 6.
        return propertiesDiff.getDiffCount()
                + leftOnly.size()
                + rightOnly.size()
                + fieldDiffCount;
    }
}
