/*
 * Stores the parts of a compound key in an ArrayList in the order added and records the indexes of
 * parts added as descending. Parts can still be added after construction, but the hash code is
 * cached on first use, so all parts must be in place before the object is hashed. The constructors
 * for one to eight keys presize the list exactly. Java prefers them over the varargs form, which
 * therefore handles nine or more keys, while a call with no arguments picks the empty constructor.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A compound comparable object that keeps all its parts in a ArrayList.
 * It may have more than 8 parts.
 */
public class SimpleCompoundComparable extends CompoundComparable {


    private List<Comparable> list;
    
    /**
     * Indexes of parts added with ascending false. It is created only for the first such part, so
     * null means every part is ascending.
     */
    private Set<Integer> descending;
    
    /**
     * Once set it is never recomputed, so parts added later do not change the hash.
     */
    private Integer hashCode; // cached, null until first computed
    

    public SimpleCompoundComparable() {
        list = new ArrayList<Comparable> ();
    }


    /**
     * Adds each key as ascending in array order; an empty array leaves the list empty.
     */
    public SimpleCompoundComparable( Comparable ... keys ) {
        list = new ArrayList<Comparable> ( keys.length );
        for( Comparable key : keys ) {
            add( key );
        }
    }


    public SimpleCompoundComparable( Comparable key1 ) {
        list = new ArrayList<Comparable> ( 1 );
        add( key1 );
    }


    public SimpleCompoundComparable( Comparable key1, Comparable key2 ) {
        list = new ArrayList<Comparable> ( 2 );
        add( key1 );
        add( key2 );
    }


    public SimpleCompoundComparable(
            Comparable key1, Comparable key2, Comparable key3 ) {
        list = new ArrayList<Comparable> ( 3 );
        add( key1 );
        add( key2 );
        add( key3 );
    }


    public SimpleCompoundComparable(
            Comparable key1, Comparable key2, Comparable key3, Comparable key4 ) {
        list = new ArrayList<Comparable> ( 4 );
        add( key1 );
        add( key2 );
        add( key3 );
        add( key4 );
    }


    public SimpleCompoundComparable(
            Comparable key1, Comparable key2, 
            Comparable key3, Comparable key4, Comparable key5 ) {
        list = new ArrayList<Comparable> ( 5 );
        add( key1 );
        add( key2 );
        add( key3 );
        add( key4 );
        add( key5 );
    }
    
    
    public SimpleCompoundComparable(
            Comparable key1, Comparable key2, 
            Comparable key3, Comparable key4, 
            Comparable key5, Comparable key6 ) {
        list = new ArrayList<Comparable> ( 6 );
        add( key1 );
        add( key2 );
        add( key3 );
        add( key4 );
        add( key5 );
        add( key6 );
    }
    
    
    public SimpleCompoundComparable(
            Comparable key1, Comparable key2, 
            Comparable key3, Comparable key4, 
            Comparable key5, Comparable key6,
            Comparable key7 ) {
        list = new ArrayList<Comparable> ( 7 );
        add( key1 );
        add( key2 );
        add( key3 );
        add( key4 );
        add( key5 );
        add( key6 );
        add( key7 );
    }
    
    
    public SimpleCompoundComparable(
            Comparable key1, Comparable key2,
            Comparable key3, Comparable key4,
            Comparable key5, Comparable key6,
            Comparable key7, Comparable key8 ) {
        list = new ArrayList<Comparable> ( 8 );
        add( key1 );
        add( key2 );
        add( key3 );
        add( key4 );
        add( key5 );
        add( key6 );
        add( key7 );
        add( key8 );
    }


    
    public void add( Comparable comparable ) {
        add( comparable, true );
    }
    
    
    /**
     * The descending index is size-1 after the add, that is, the position just filled. Example:
     * add(a) then add(b, false) records index 1.
     */
    public void add( Comparable comparable, boolean ascending ) {
        list.add( comparable );
        if( !ascending ) {
            if( descending == null ) {
                descending = new HashSet<Integer>();
            }
            descending.add( new Integer( list.size() - 1 ) );
        }
    }


    public int getComparableCount() {
        return list.size();
    }


    public Comparable getComparable( int index ) {
        return list.get( index );
    }


    /**
     * Same count as getComparableCount; size and get expose the same parts as getComparableCount
     * and getComparable.
     */
    public int size() {
        return list.size();
    }


    public Object get( int index ) {
        return list.get( index );
    }


    public String toString() {
        // Identity checks against the shared MINIMUM and MAXIMUM instances, so those print by name
        // instead of as a list.
        if( this == MINIMUM ) {
            return "MINIMUM";
        } else if( this == MAXIMUM ) {
            return "MAXIMUM";
        } else {
            return list.toString() +
                ( descending == null ? "" : " descending: " + descending );
        }
    }
    
    
    /**
     * True unless the index was recorded as descending; indexes never added also count as
     * ascending.
     */
    public boolean getAscending( int index ) {
        return descending == null 
            ? true 
            : !descending.contains( new Integer( index ) );
    }
    
    
    /**
     * Computes the value from super.hashCode on the first call and returns that same value from
     * then on.
     */
    public int hashCode() {
        if( hashCode == null ) {
            hashCode = super.hashCode();
        }
        return hashCode;
    }

    
}
