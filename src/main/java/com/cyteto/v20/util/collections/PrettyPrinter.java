/*
 * Renders nested collections and maps as indented text, one entry per line. The print methods
 * recurse into each other. A collection or map value starts a new line and is printed one indent
 * level deeper, while any other value is printed on the current line through format, which shows
 * dates through DateTime. With sorting on, unsorted inputs are first copied into a TreeMap keyed
 * by their printed text paired with an insertion counter, and the counter gives entries with equal
 * text distinct keys.
 */
package com.cyteto.v20.util.collections;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Pretty printer for combinations of Collections and Maps.
 * 
 * 
 */
public class PrettyPrinter {


    /**
     * indentText is repeated once per indent level at the start of each entry line, and
     * indentIncrease is the number of levels added per nesting step.
     */
    private String indentText;
    private int indentIncrease;
    private String lineEnd;
    private boolean sort;


    public PrettyPrinter( String indentText,
                          int indentIncrease,
                          String lineEnd,
                          boolean sort ) {

        this.indentText = indentText;
        this.indentIncrease = indentIncrease;
        this.lineEnd = lineEnd;
        this.sort = sort;
    }

    public PrettyPrinter() {
        // Defaults are two spaces per level, one level per nesting step, newline line ends and
        // sorted output.
        this( "  ", 1, "\n", true );
    }


    /**
     * Starts at indent level 0 and collects the output in memory.
     */
    public String print( Collection collection ) {

        StringWriter sout = new StringWriter();
        PrintWriter pout = new PrintWriter( sout );
        print( collection, pout, 0 );
        return sout.toString();
    }


    public String print( Map map ) {

        StringWriter sout = new StringWriter();
        PrintWriter pout = new PrintWriter( sout );
        print( map, pout, 0 );
        return sout.toString();
    }


    public void print( Collection collection,
                       PrintWriter writer,
                       int indent ) {


        // A sorted set keeps its own order, and any other collection is ordered by the formatted
        // text of its entries.
        if( sort
            && !(collection instanceof SortedSet) ) {

            SortedMap<SortKey, Object> sorted = new TreeMap<SortKey, Object>();

            for( Object entry: collection ) {
                // Numbers the entries from 1 in iteration order.
                int index = sorted.size() + 1;
                String caption = format( entry );
                sorted.put( new SortKey( caption, index ), entry );
            }

            // After sorting, the original entries remain, so nested collections inside are printed
            // recursively.
            collection = sorted.values();
        }


        String spaces = StringUtils.repeat( indentText, indent );

        for( Object entry: collection ) {

            // Indentation is written here only, not again inside print(Object, ...), so a map
            // value stays right after its key.
            writer.print( spaces );
            print( entry, writer, indent );
        }
        // A line end follows the last entry, and each entry already ends its own line, so every
        // collection is followed by an empty line; an empty collection prints only this line end.
        writer.print( lineEnd );
    }


    public void print( Map map,
                       PrintWriter writer,
                       int indent ) {


        if( sort && !(map instanceof SortedMap) ) {

            SortedMap<SortKey, Object> sorted = new TreeMap<SortKey, Object>();

            for( Object entry: map.entrySet() ) {
                int index = sorted.size() + 1;
                // Map entries are ordered by formatted key, and the sorted map keeps only the
                // SortKey, not the original key object.
                String caption = format( ((Map.Entry)entry).getKey() );
                sorted.put( new SortKey( caption, index ),
                            ((Map.Entry)entry).getValue() );
            }

            map = sorted;
        }

        String spaces = StringUtils.repeat( indentText, indent );

        for( Object entry: map.entrySet() ) {

            writer.print( spaces );
            // When the map was sorted, the key is a SortKey whose toString gives the caption, so
            // the same text is printed.
            writer.print( format( ((Map.Entry)entry).getKey() ) );
            writer.print( ": " );

            print( ((Map.Entry)entry).getValue(), writer, indent );
        }
        writer.print( lineEnd );
    }


    /**
     * The cursor is right after the indentation or a "key: " prefix when this is called, and a
     * nested collection or map first ends that line. With the defaults, the map {a=[1]} prints "a:
     * ", a newline, "  1", a newline, and then two more newlines that close the list and the map.
     */
    public void print( Object entry, PrintWriter writer, int indent ) {

        if( entry == null ) {

            writer.print( format( entry ) );
            writer.print( lineEnd );
        } else if( entry instanceof Collection ) {

            writer.print( lineEnd );
            print( (Collection)entry, writer, indent + indentIncrease );
        } else if( entry instanceof Map ) {

            writer.print( lineEnd );
            print( (Map)entry, writer, indent + indentIncrease );
        } else {

            writer.print( format( entry ) );
            writer.print( lineEnd );
        }
    }


    /**
     * Null gives "null", a Date is shown through DateTime, and anything else through its toString.
     */
    private String format( Object entry ) {
        if( entry == null ) {
            return "" + entry;
        }

        if( entry instanceof Date ) {
            return new DateTime( (Date)entry ).toString();
        }

        return "" + entry;
    }


    /**
     * Pairs a caption with its insertion counter; toString prints component 0, which is the
     * caption passed to the constructor.
     */
    private class SortKey extends SimpleCompoundComparable {
        public SortKey( Object key, int index ) {
            super( "" + key, Integer.valueOf( index ) );
        }


        public String toString() {
            return "" + get( 0 );
        }
    }
}
