/*
 * Compares two field values. When both hold collections, it works out which members appear on one
 * side only, ignoring order and repeats. Any other pair, including a collection against a
 * non-collection, is compared with Value.equals. Both values must be non-null, because their types
 * are read at construction.
 */
package com.cyteto.v20.document.diff;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ValueDiff
{

    private Value left;

    private Value right;

    private boolean isCollection;

    private Set leftOnly = new HashSet();

    private Set rightOnly = new HashSet();

    public ValueDiff( Value left, Value right )
    {
        this.left = left;
        this.right = right;
        update();
    }

    private void update()
    {
        leftOnly.clear();
        rightOnly.clear();

        // Type 7 values hold a collection
        isCollection = left.getType() == Value.COLLECTION && right.getType() == Value.COLLECTION;

        if ( isCollection )
        {
            ValueList leftCollection = left.collectionValue();
            ValueList rightCollection = right.collectionValue();

            // Membership is tested with contains on each list, so a member found on both sides
            // drops out whatever its position or count. Example: left [x, y, y] and right [y, z]
            // give leftOnly {x} and rightOnly {z}.
            Set allValues = new HashSet();
            CollectionUtils.addAll( allValues, leftCollection.iterator() );
            CollectionUtils.addAll( allValues, rightCollection.iterator() );

            Iterator i = allValues.iterator();
            while ( i.hasNext() )
            {
                Value value = (Value)i.next();

                if ( leftCollection.contains( value ) )
                {
                    if ( !rightCollection.contains( value ) )
                        leftOnly.add( value );
                }
                else
                {
                    // A member not on the left came from the right list, so no second check is
                    // needed.
                    rightOnly.add( value );
                }
            }
        }
    }

    public boolean isEqual()
    {
        // For collections only one-sided members count, so two lists holding the same members in
        // another order are equal.
        if ( isCollection )
            return leftOnly.size() + rightOnly.size() == 0;
        else
            return left.equals( right );
    }

    public String toString()
    {
        return toString( "" );
    }

    public String toString( String ident )
    {
        List result = new ArrayList();

        if ( isCollection )
        {
            if ( leftOnly.size() > 0 )
            {
                result.add( ident + "Values left only:" );
                Iterator i = leftOnly.iterator();
                while ( i.hasNext() )
                    result.add( ident + "\t" + i.next() );
            }

            if ( rightOnly.size() > 0 )
            {
                result.add( ident + "Values right only:" );
                Iterator i = rightOnly.iterator();
                while ( i.hasNext() )
                    result.add( ident + "\t" + i.next() );
            }
        }
        else
        {
            // Non-collection values are reported as one quoted pair, shown with their toString
            // text.
            result.add( ident +
                        "Value difference: \"" + left + "\" <> \"" + right + "\"" );
        }

        return CollectionUtils.toString( result, "\n" );
    }

}
