/*
 * Static helpers on top of the commons-collections CollectionUtils, each working only on its
 * arguments. They cover typed map lookups with defaults, joining elements into strings, and moving
 * selected list entries while a set of selected indexes follows them. Others remove entries by
 * index, filter by prefix or regular expression, flatten a document Value into "name.i" string
 * keys and rebuild it, merge ordered lists, and weight per-day values by partial boundary days. No
 * fields are kept, so calls share no state; many methods change the collection passed in and
 * return it for chaining.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.range.InsideRangePredicate;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PersonDayTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.EnumerationIterator;

/**
 * Collections Helper class.
 */
public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {

    /**
     * The stored value is cast to String, so a value of another type throws ClassCastException;
     * the default is returned only when the key is absent or mapped to null.
     */
    public static String getString( Map map, Object key, final String defaultValue ) {
        String result = (String)map.get( key );
        if ( result == null ) return defaultValue;
        else return result;
    }

    public static Integer getInt( Map map, Object key, Integer defaultValue ) {
        Integer result = (Integer)map.get( key );
        if ( result == null ) return defaultValue;
        else return result;
    }

    /**
     * The int default is boxed only on a miss, so this overload never returns null; a present
     * non-Integer value still throws ClassCastException.
     */
    public static Integer getInt( Map map, Object key, int defaultValue ) {
        Integer result = (Integer)map.get( key );
        if ( result == null ) return new Integer(defaultValue);
        else return result;
    }

    public static Hashtable getHashtable( Map map, Object key, Hashtable defaultValue ) {
        Hashtable result = (Hashtable)map.get( key );
        if ( result == null ) return defaultValue;
        else return result;
    }

    public static Vector getVector( Map map, Object key, Vector defaultValue ) {
        Vector result = (Vector)map.get( key );
        if ( result == null ) return defaultValue;
        else return result;
    }

    /**
     * Appends every remaining token in order and returns the same collection, leaving the
     * tokenizer exhausted.
     */
    public static Collection<String> add( Collection<String> collection, StringTokenizer tokenizer ) {
        while( tokenizer.hasMoreTokens() ) collection.add( tokenizer.nextToken() );
        return collection;
    }

    /**
     * Drains the iterator into the collection and returns the collection passed in.
     */
    public static <T> Collection<T> add( Collection<T> collection, Iterator<T> i ) {
        while ( i.hasNext() ) collection.add( i.next() );
        return collection;
    }

    /**
     * Keys are collected by findAll before any removal, so the map is not changed while its key
     * set is being iterated; the returned list holds exactly the removed keys.
     */
    public static <K, V> List<K> removeAll( Map<K, V> map, V object ) {
        List<K> list = findAll( map, object );
        Iterator i = list.iterator();
        while ( i.hasNext() ) map.remove( i.next() );
        return list;
    }

    /**
     * Values are compared with ==, not equals, so only the very same instance matches: two equal
     * but separate String objects do not. A null object finds the keys whose value is null.
     */
    public static <K, V> List<K> findAll( Map<K, V> map, V object ) {
        List<K> list = new ArrayList<K>();
        Collection<K> coll = map.keySet();

        for ( K key : coll ) {
            V currentObject = map.get( key );
            if ( currentObject == object ) list.add( key );
        }

        return list;
    }

    /**
     * Returns a string representation of the collection.
     * @param collection  The Collection
     * @param separator  String put out between the objects
     * @return A string representing the collection
     */
    public static String toString( Collection<?> collection, String separator ) {
        return toString( collection.iterator(), separator );
    }

    public static String toString( Collection<?> collection, String separator, String indexNumberFormat ) {
        return toString( collection.iterator(), separator, indexNumberFormat );
    }

    /**
     * Wraps the enumeration in a commons EnumerationIterator so the Iterator version does the
     * joining.
     */
    public static String toString( Enumeration<?> enumeration, String separator ) {
        return toString( new EnumerationIterator( (Enumeration)enumeration ), separator );
    }

    public static String toString( Enumeration<?> enumeration, String separator, String indexNumberFormat ) {
        return toString( new EnumerationIterator( (Enumeration)enumeration ), separator, indexNumberFormat );
    }

    public static String toString( Iterator<?> iterator, String separator ) {
        return toString( iterator, separator, null );
    }

    /**
     * With a pattern, each element is prefixed by its zero-based index formatted by DecimalFormat
     * plus a space, and the separator goes before every element but the first. Example: elements
     * a, b with separator ", " and pattern "00" give "00 a, 01 b". An empty iterator gives an
     * empty string, and the iterator is consumed.
     */
    public static String toString( Iterator<?> iterator, String separator, String indexNumberFormat ) {
        NumberFormat numberFormat = null;
        if ( indexNumberFormat != null ) numberFormat = new DecimalFormat( indexNumberFormat );
        StringBuffer result = new StringBuffer();
        boolean first = true;
        int index = 0;
        while( iterator.hasNext() ) {
            if ( ! first ) result.append( separator );
            if ( numberFormat != null ) result.append( numberFormat.format( index++ ) + " " );
            result.append( iterator.next() );
            first = false;
        }
        return result.toString();
    }

    /**
     * Each item is turned to text by string concatenation, so a null item appears as "null"; the
     * joining is left to StringList with the separator.
     */
    public static String toString( Object[] items, String separator ) {
        StringList result = new StringList( separator );
        for ( Object item : items ) result.add( "" + item );
        return result.toString();
    }

    /**
     * Sums up the values in the collection.
     * @param collection  Collection of Float, Double, Long or Integer objects
     * @return The sum of all entries
     */
    public static double sumDouble( Collection collection ) {
        // Each element is cast to Number and added as a double, so an empty collection sums to 0
        // and a non-Number or null element throws.
        double result = 0;
        Iterator i = collection.iterator();
        while ( i.hasNext() ) result += ((Number)i.next()).doubleValue();
        return result;
    }

    /**
     * Repeatedly scans from the front for the first unselected entry directly above a selected
     * one, swaps the two and restarts, until a full scan finds no such pair. Selected entries end
     * at the front in their original order. Example: [a, b, c] with {2} becomes [a, c, b] with
     * {1}, then [c, a, b] with {0}.
     */
    public static <T> void top( List<T> list, Set<Integer> selectedIndexes ) {
        boolean finished = false;
        while ( ( ! finished ) && ( list.size() > 1 ) && ( selectedIndexes.size() > 0 ) ) {
            for ( int i = 0; i < list.size() - 1; i++ ) {
                if ( ( ! selectedIndexes.contains( new Integer( i ) ) ) && ( selectedIndexes.contains( new Integer( i + 1 ) ) ) ) {
                    exchange( i, i + 1, list, selectedIndexes );
                    break;
                } else if ( i == list.size() - 2 ) finished = true;
            }
        }
    }

    /**
     * Mirror of top: scans from the end for an unselected entry directly below a selected one, so
     * selected entries collect at the end in their original order.
     */
    public static <T> void bottom( List<T> list, Set<Integer> selectedIndexes ) {
        boolean finished = false;
        while ( ( ! finished ) && ( list.size() > 1 ) && ( selectedIndexes.size() > 0 ) ) {
            for ( int i = list.size() - 1; i > 0; i-- ) {
                if ( ( ! selectedIndexes.contains( new Integer( i ) ) ) && ( selectedIndexes.contains( new Integer( i - 1 ) ) ) ) {
                    exchange( i, i - 1, list, selectedIndexes );
                    break;
                } else if ( i == 1 ) finished = true;
            }
        }
    }

    /**
     * One pass from the front moves each selected entry that has an unselected predecessor up by
     * one place. Because a swap leaves index i + 1 unselected, a following selected entry also
     * moves: [a, b, c] with {1, 2} becomes [b, a, c] with {0, 2}, then [b, c, a] with {0, 1}.
     */
    public static <T> void up( List<T> list, Set<Integer> selectedIndexes ) {
        if ( ( list.size() > 1 ) && ( selectedIndexes.size() > 0 ) ) {
            for ( int i = 0; i < list.size() - 1; i++ ) {
                if ( ( ! selectedIndexes.contains( new Integer( i ) ) ) && ( selectedIndexes.contains( new Integer( i + 1 ) ) ) ) {
                    exchange( i, i + 1, list, selectedIndexes );
                }
            }
        }
    }

    /**
     * One pass from the end moves each selected entry with an unselected successor down by one
     * place, the mirror of up.
     */
    public static <T> void down( List<T> list, Set<Integer> selectedIndexes ) {
        if ( ( list.size() > 1 ) && ( selectedIndexes.size() > 0 ) ) {
            for ( int i = list.size() - 1; i > 0; i-- ) {
                if ( ( ! selectedIndexes.contains( new Integer( i ) ) ) && ( selectedIndexes.contains( new Integer( i - 1 ) ) ) ) {
                    exchange( i, i - 1, list, selectedIndexes );
                }
            }
        }
    }

    /**
     * Swaps the two elements and moves their selection flags with them, so selectedIndexes keeps
     * naming the same elements. Both flags are read before either is changed, because reading
     * after the first update would lose one of them.
     */
    private static <T> void exchange( int index1, int index2, List<T> list, Set<Integer> selectedIndexes ) {
        T o1 = list.get( index1 );
        list.set( index1, list.get( index2 ) );
        list.set( index2, o1 );
        boolean selected1 = selectedIndexes.contains( new Integer( index1 ) );
        boolean selected2 = selectedIndexes.contains( new Integer( index2 ) );
        if ( selected1 ) selectedIndexes.add( new Integer( index2 ) );
        else selectedIndexes.remove( new Integer ( index2 ) );
        if ( selected2 ) selectedIndexes.add( new Integer( index1 ) );
        else selectedIndexes.remove( new Integer ( index1 ) );
    }

    /**
     * Indexes are sorted ascending and duplicates are dropped by the TreeSet. Each removal shifts
     * later elements left by one, so the count already removed is subtracted. Example: indexes {4,
     * 1} on [a, b, c, d, e] remove b, then index 3 of [a, c, d, e], which is e. The argument is an
     * int, so the positional List.remove(int) is chosen rather than remove(Object).
     */
    public static void remove( List target, Collection<Integer> indexes ) {
        SortedSet<Integer> sorted = new TreeSet<Integer>();
        sorted.addAll( indexes );
        int removed = 0;
        Iterator i = sorted.iterator();
        while ( i.hasNext() ) {
            int index = (Integer)i.next();
            target.remove( index - removed );
            removed++;
        }
    }

    /**
     * Uses the same ascending order and shift adjustment as the List overload, applied to a
     * ValueList.
     */
    public static void remove( ValueList target, Collection<Integer> indexes ) {
        SortedSet<Integer> sorted = new TreeSet<Integer>();
        sorted.addAll( indexes );
        int removed = 0;
        Iterator i = sorted.iterator();
        while ( i.hasNext() ) {
            int index = (Integer)i.next();
            target.remove( index - removed );
            removed++;
        }
    }

    /**
     * Advances the iterator at most index + 1 times, consuming it, and returns the element at that
     * zero-based position. A negative index, or one at or past the element count, throws
     * ArrayIndexOutOfBoundsException: for two elements and index 2 the loop stops with i at 1.
     */
    public static <T> T getByIndex( Iterator<T> iterator, int index ) {
        int i = -1;
        T entry = null;
        while ( i < index && iterator.hasNext() ) {
            i++;
            entry = iterator.next();
        }
        if ( i >= 0 && i == index ) return entry;
        else throw new ArrayIndexOutOfBoundsException( index );
    }

    public static <T> T getByIndex( Collection<T> collection, int index ) {
        return getByIndex( collection.iterator(), index );
    }

    /**
     * Keeps the first size elements in iteration order by copying them out, clearing the
     * collection and adding them back, so it works for any Collection type. Nothing happens when
     * the collection is already small enough, and a negative size makes the ArrayList constructor
     * throw IllegalArgumentException.
     */
    public static <T> void cutToSize( Collection<T> collection, int size ) {
        if ( collection.size() > size ) {
            List<T> temp = new ArrayList<T>( Math.min( size, collection.size() ) );
            Iterator<T> i = collection.iterator();
            while ( i.hasNext() && temp.size() < size ) temp.add( i.next() );
            collection.clear();
            collection.addAll( temp );
        }
    }

    public static Collection<String> getEntriesStartingWith( Collection<?> entries, String text ) {
        // The cast selects the Iterable overload; without it this call would resolve to itself and
        // recurse.
        return getEntriesStartingWith( (Iterable<?>)entries, text );
    }

    /**
     * Null entries are skipped and every other entry is tested by its toString text. The result
     * holds those strings in iteration order, in a new list apart from the source.
     */
    public static Collection<String> getEntriesStartingWith( Iterable<?> entries, String text ) {
        List<String> result = new ArrayList<String>();
        for ( Object entry : entries ) {
            if ( entry == null ) continue;
            String name = entry.toString();
            if ( name.startsWith( text ) ) result.add( name );
        }
        return result;
    }

    public static Collection<String> getEntriesMatching( Collection<?> entries, String regex ) {
        return getEntriesMatching( (Iterable<?>)entries, regex );
    }

    public static Collection<String> getEntriesMatching( Iterable<?> entries, String regex ) {
        // The pattern is compiled once per call, and matches() requires the whole text to match,
        // not just a part of it.
        Pattern pattern = Pattern.compile( regex );
        List<String> result = new ArrayList<String>();
        for ( Object entry : entries ) {
            if ( entry == null ) continue;
            String name = entry.toString();
            if ( pattern.matcher( name ).matches() ) result.add( name );
        }
        return result;
    }

    public static boolean contains( ValueList collection, Value value, boolean considerLinkCaptions ) {
        // A null value is never reported as contained, whatever the list holds.
        if ( value.isNull() ) return false;

        if ( ! considerLinkCaptions ) return collection.contains( value );

        // With link captions considered, an entry matches if it equals the value, or if it is a
        // non-null document link whose checked caption equals the value's string form under
        // StringUtils.equal.
        Iterator i = collection.iterator();
        while ( i.hasNext() ) {
            Value currentValue = (Value)i.next();
            if ( currentValue.equals( value ) ) return true;
            // type 8: document link
            else if ( ! currentValue.isNull() && currentValue.getType() == Value.DOCUMENT_LINK ) {
                String caption = currentValue.documentLinkValue().checkCaption();
                if ( StringUtils.equal( caption, value.stringValue(), true, false, false ) ) return true;
            }
        }

        return false;
    }

    public static void value2Map(
            String name, Value value, Map<String, String> target, boolean setNullValues ) {
        // type 7: collection
        if ( value.getType() == Value.COLLECTION ) {
            // Existing "name" and "name.*" keys are removed first, so entries left from an
            // earlier, longer collection do not survive. The keys are gathered into a separate
            // list, so removing them from target inside the loop is allowed.
            Collection<String> entries
                    = getEntriesStartingWith( target.keySet(), name + "." );
            for ( String entry : entries ) target.remove( entry );
            target.remove( name );
            ValueList collection = value.collectionValue();
            // Each entry is stored under "name.i" with its list position i, and a skipped null
            // entry leaves a gap: [x, null, z] without setNullValues gives name.0 and name.2.
            for ( int i = 0; i < collection.size(); i++ ) {
                Value entry = collection.get( i );
                if ( setNullValues || ! entry.isNull() ) target.put( name + "." + i, entry.stringValue() );
            }
        } else if ( ! value.isNull() ) target.put( name, value.stringValue() );
        else if ( setNullValues ) target.put( name, value.stringValue() );
        else target.remove( name );
    }

    public static Value map2Value( Map<?, ?> source, String name ) {
        // An exact key wins over indexed keys; its value is turned to text by concatenation, so a
        // null mapping becomes the text "null".
        if ( source.containsKey( name ) ) return new Value( "" + source.get( name ) );
        else {
            Collection<String> indexedEntries
                    = getEntriesStartingWith( source.keySet(), name + "." );
            // With neither an exact key nor an indexed key, a Value built from the STRING type
            // constant is returned instead of a collection.
            if ( indexedEntries.size() == 0 ) return new Value( Value.STRING );
            else {
                // A TreeMap keyed by the parsed index orders entries numerically, so name.10
                // follows name.2 and gaps in numbering close up; when two keys parse to the same
                // index, only the later one seen is kept.
                TreeMap<Integer, Value> sorted = new TreeMap<Integer, Value>();
                for ( String indexedName : indexedEntries ) {
                    // The index is read after the name and its '.' separator, so a name that
                    // itself contains '.' does not affect the index text.
                    int sep = name.length();
                    int index = Value.toInt( indexedName.substring( sep + 1 ) );
                    sorted.put( new Integer( index ), new Value( "" + source.get( indexedName ) ) );
                }
                ValueList collection = new ValueList();
                for ( Value value: sorted.values() ) collection.add( value );
                return new Value( collection );
            }
        }
    }

    /**
     * <p>Merges two sorted Lists. The children of an entry in list2 that is not
     * in list1 are inserted into list1 after their parent.</p>
     * @return A sorted List containing the entries of list1 and list2, where the entries
     * are listed in the order of list1 and the children of the entries of list2 are
     * inserted after their parent.
     */
    public static <T> List<T> merge( List<T> list1, List<T> list2 ) {
        // Each list2 entry missing from list1 is grouped under a parent in list1 found by
        // findMergeParent; then list1 is copied in order, each entry followed by its children in
        // list2 order. Example: list1 [A, C] and list2 [A, B, C, D] give [A, B, C, D]. An entry at
        // the head of list2 that is not in list1 is placed after list1's last entry.
        Map<T, List<T>> allChildren = new HashMap<T, List<T>>();
        for ( T entry2: list2 ) {
            if ( list1.contains( entry2 ) ) continue;
            else {
                T entry1 = findMergeParent( entry2, list1, list2 );
                List<T> children = allChildren.get( entry1 );
                if ( children == null ) {
                    children = new ArrayList<T>();
                    allChildren.put( entry1, children );
                }
                children.add( entry2 );
            }
        }
        List<T> result = new ArrayList<T>();
        for ( T entry1: list1 ) {
            result.add( entry1 );
            List<T> children = allChildren.get( entry1 );
            if ( children != null ) for ( T entry: children ) result.add( entry );
        }
        return result;
    }

    private static <T> T findMergeParent( T entry2, List<T> list1, List<T> list2 ) {
        // Walks backwards through list2 to the nearest preceding entry that is also in list1. If
        // there is none, the last entry of list1 is used, so list1 must not be empty in that case.
        // indexOf finds the first occurrence of a repeated entry.
        if ( list1.contains( entry2 ) ) return entry2;
        else {
            int index2 = list2.indexOf( entry2 );
            if ( index2 == 0 ) return list1.get( list1.size() - 1 );
            else {
                index2--;
                return findMergeParent( list2.get( index2 ), list1, list2 );
            }
        }
    }

    public static List<?> asList( Iterator<?> i ) {
        // Filled through the inherited commons addAll, which drains the iterator.
        List result = new ArrayList();
        addAll( result, i );
        return result;
    }

    public static <T> List<T> moveBefore( List<T> list, int from, int to ) {
        // When moving forward, removing the entry shifts the target left by one, so to is
        // decremented and the entry lands just before the element that was at to. Example: [a, b,
        // c, d] with from 0 and to 2 gives [b, a, c, d], and a to equal to the list size moves the
        // entry to the end.
        if ( from == to ) return list;
        else {
            T entry = list.remove( from );
            if ( from < to ) to--;
            list.add( to, entry );
        }
        return list;
    }

    public static <T extends Comparable<? super T>> List<T> sort( List<T> list ) {
        // Sorts in place and returns the same list.
        Collections.sort( list );
        return list;
    }

    public static <T extends Comparable<? super T>> List<T> sort( List<T> list, Comparator<T> comparator ) {
        Collections.sort( list, comparator );
        return list;
    }

    public static DateList<Double> getAll(
            DateList<Double> dateList, PersonDayTime startDay, PersonDayTime endDay ) {
        // Only the day of each bound is used to select entries, and the person time serves as a
        // share of the day to weight the boundary days.
        Date startDate = ( startDay != null ) ? startDay.getDay() : null;
        Date endDate = ( endDay != null ) ? endDay.getDay() : null;
        DateList<Double> result = dateList.getAll( startDate, endDate );

        // When both bounds fall on the same day, that day's value is scaled by the time between
        // them, clamped at 0: start 0.25, end 0.75 and value 8 give 4.
        if ( startDate != null && endDate != null && startDate.equals( endDate ) ) {
            double dayPart = Math.max( 0.0, endDay.getPersonTime() - startDay.getPersonTime() );
            if ( result.containsKey( startDate ) ) {
                double dayValue = result.get( startDate ); 
                result.put( startDate, new Double( dayValue * dayPart ) );
            }
        } else {
            // On different days, the start day keeps the part after its start time and the end day
            // the part up to its end time: value 8 with start time 0.25 becomes 6, and with end
            // time 0.25 becomes 2.
            if ( startDate != null && result.containsKey( startDate ) ) {
                if ( result.containsKey( startDate ) ) {
                    double startValue = result.get( startDate ); 
                    double startPart = 1.0 - startDay.getPersonTime();
                    result.put( startDate, new Double( startValue * startPart ) );
                }
            }
            if ( endDate != null && result.containsKey( endDate ) ) {
                if ( result.containsKey( endDate ) ) {
                    double endValue = result.get( endDate );
                    double endPart = endDay.getPersonTime();
                    result.put( endDate, new Double( endValue * endPart ) );
                }
            }
        }

        return result;
    }

    public static double sumAll(
            DateList<Double> dateList, PersonDayTime startDay, PersonDayTime endDay ) {
        // Applies the same weighting as getAll, but sums the weighted values instead of building a
        // list.
        Date startDate = ( startDay != null ) ? startDay.getDay() : null;
        Date endDate = ( endDay != null ) ? endDay.getDay() : null;

        if ( startDate != null && endDate != null && startDate.equals( endDate ) ) {
            double dayPart = Math.max( 0.0, endDay.getPersonTime() - startDay.getPersonTime() );
            if ( dateList.containsKey( startDate ) ) {
                double dayValue = dateList.get( startDate ); 
                return dayValue * dayPart;
            } else {
                // A missing value on a same-day range counts as 0.
                return 0;
            }
        } else {
            double result = 0.0;
            // Keys outside the range of the two bound days are skipped lazily by a commons
            // filtered iterator; a key on a bound day is weighted as in getAll, and any other key
            // counts in full.
            Predicate insideRange = new InsideRangePredicate<Date>(
                    new SimpleRange<Date>( startDate, true, endDate, true ) );
            Iterator<Date> i = IteratorUtils.filteredIterator( dateList.keySet().iterator(), insideRange );

            while ( i.hasNext() ) {
                Date date = i.next();
                double value = dateList.get( date );
                if ( startDate != null && date.equals( startDate ) ) {
                    double startPart = 1.0 - startDay.getPersonTime();
                    result += value * startPart;
                } else if ( endDate != null && date.equals( endDate ) ) {
                    double endPart = endDay.getPersonTime();
                    result += value * endPart;
                } else {
                    result += value;
                }
            }

            return result;
        }
    }

    public static int count( Iterator iterator ) {
        // Counts by consuming the iterator, so it cannot be used again afterwards.
        int result = 0;
        while ( iterator.hasNext() ) {
            result++;
            iterator.next();
        }
        return result;
    }

    public static <T> Collection<Collection<T>> split( Collection<T> collection, int maxElementsPerPart ) {
        // Fills parts of at most maxElementsPerPart elements in order, starting a new part only
        // when the current one is full: five elements with limit 2 give parts of 2, 2 and 1. The
        // first part is added before the loop, so an empty collection yields one empty part.
        Collection<Collection<T>> result = new ArrayList<Collection<T>>();
        Collection<T> part = new ArrayList<T>();
        result.add( part );
        for ( T element: collection ) {
            if ( part.size() >= maxElementsPerPart) {
                part = new ArrayList<T>();
                result.add( part );
            }
            part.add( element );
        }
        return result;
    }

}
