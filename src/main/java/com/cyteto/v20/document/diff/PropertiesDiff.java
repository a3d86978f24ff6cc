/*
 * Compares two property maps by key. It records which keys exist only on the left, only on the
 * right, or on both with values that are not equal. The three sets are filled once in the
 * constructor, and isEqual, getDiffCount and toString only read them. Both maps must be non-null
 * and are cast as mapping String names to Value objects.
 */
package com.cyteto.v20.document.diff;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertiesDiff
{

    private Map left;

    private Map right;

    private Set leftOnly = new HashSet();

    private Set rightOnly = new HashSet();

    private Set diffValues = new HashSet();

    public PropertiesDiff( Map left, Map right )
    {
        this.left = left;
        this.right = right;
        update();
    }

    public boolean isEqual()
    {
        return leftOnly.size() + rightOnly.size() + diffValues.size() == 0;
    }

    /**
     * Example: left {a=1, b=2} and right {b=3, c=4} give leftOnly {a}, rightOnly {c} and
     * diffValues {b}, so getDiffCount is 3.
     */
    private void update()
    {
        leftOnly.clear();
        rightOnly.clear();
        diffValues.clear();

        Set allNames = new HashSet();
        allNames.addAll( left.keySet() );
        allNames.addAll( right.keySet() );

        Iterator i = allNames.iterator();
        while ( i.hasNext())
        {
            String name = (String)i.next();

            // Presence is decided by containsKey, so a key mapped to null still counts as present.
            if ( left.containsKey( name ) )
            {
                if ( right.containsKey( name ) )
                {
                    Value leftValue = (Value)left.get( name );
                    Value rightValue = (Value)right.get( name );

                    // The left value is the receiver of equals, so it must not be null for a key
                    // present on both sides.
                    if ( !leftValue.equals( rightValue ) )
                        diffValues.add( name );
                }
                else
                    leftOnly.add( name );
            }
            else
                rightOnly.add( name );
        }
    }

    public String toString()
    {
        return toString( "" );
    }

    /**
     * The sets are hash sets, so lines within each section come in no fixed order. Each value is
     * quoted using its toString text.
     */
    public String toString( String ident )
    {
        List result = new ArrayList();

        if ( leftOnly.size() > 0 )
        {
            result.add( ident + "Properties left only:" );
            Iterator i = leftOnly.iterator();
            while ( i.hasNext() )
            {
                String name = (String)i.next();
                result.add( ident + "\t" + name + "=\"" + left.get( name ) + "\"" );
            }
        }

        if ( rightOnly.size() > 0 )
        {
            result.add( ident + "Properties right only:" );
            Iterator i = rightOnly.iterator();
            while ( i.hasNext() )
            {
                String name = (String)i.next();
                result.add( ident + "\t" + name + "=\"" + right.get( name ) + "\"" );
            }
        }


        if ( diffValues.size() > 0 )
        {
            result.add( ident + "Value differences:" );
            Iterator i = diffValues.iterator();
            while ( i.hasNext() )
            {
                String name = (String)i.next();
                result.add( ident + "\t" + name + ": \"" + left.get( name ) + "\" <> \"" + right.get( name ) + "\"" );
            }
        }

        return CollectionUtils.toString( result, "\n" );
    }

    /**
     * Counts each differing key once; isEqual is true exactly when this is zero.
     */
    public int getDiffCount()
    {
        return leftOnly.size() + rightOnly.size() + diffValues.size();
    }

}
