/*
 * Holds a document's field entries twice over: a Vector keeps them in positional order and a
 * Hashtable finds them by name, and every add and remove here updates both so the two stay in
 * step.
 */
package com.cyteto.v20.document;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interne Datenstruktur zum Verwalten eines Dokument-Inhaltes
 */
public class DocumentEntries {


    /**
     * Mutable record for one field; its name is the key in the name table, so renaming an entry
     * after adding it leaves lookup by name pointing at the old name.
     */
    class DocumentEntry {
        String name;
        Value value;
        boolean isKey;
        Hashtable properties;
    }


    /**
     * Positional order, used by size, get(int), add(int, entry) and remove(int).
     */
    private Vector sorted;


    /**
     * Name-to-entry map; if two entries share a name, the later add replaces the earlier one here
     * while both stay in the positional list.
     */
    private Hashtable named;


    /**
     * @param initialCapcity initialCapcity
     */
    public DocumentEntries( int initialCapcity ) {
        sorted = new Vector( initialCapcity );
        named = new Hashtable( initialCapcity );
    }


    /**
     * Default capacity of 20 for both structures.
     */
    public DocumentEntries() {
        this( 20 );
    }


    /**
     * @return size
     */
    public int size() {
        return sorted.size();
    }


    /**
     * @param entry entry
     */
    public void add( DocumentEntry entry ) {
        sorted.add( entry );
        named.put( entry.name, entry );
    }


    /**
     * @param index index
     * @param entry entry
     */
    public void add( int index, DocumentEntry entry ) {
        sorted.add( index, entry );
        named.put( entry.name, entry );
    }


    /**
     * @param index index
     * @return DocumentEntry
     */
    public DocumentEntry remove( int index ) {
        DocumentEntry entry = (DocumentEntry)sorted.remove( index );
        // The entry is removed by position first, then its name is dropped from the table.
        named.remove( entry.name );
        return entry;
    }


    /**
     * @param name name
     * @return DocumentEntry
     */
    public DocumentEntry remove( String name ) {
        // Looks the name up before touching either structure, so an unknown name fails with
        // nothing changed.
        DocumentEntry entry = (DocumentEntry)named.get( name );
        if( entry == null )
            throw new java.lang.NullPointerException(
                "Assertion failed: field name does not exist" );
        named.remove( name );
        // Compares by identity, so it removes exactly the entry the table held, even if another
        // entry with the same name sits earlier.
        for( int i = 0; i < sorted.size(); i++ )
            if( sorted.get( i ) == entry ) {
                sorted.remove( i );
                break;
            }
        return entry;
    }


    /**
     * @param name name
     * @return index
     */
    public int getIndex( String name ) {
        // Linear scan by equals; returns the first match, or -1 when no entry has that name.
        for( int i = 0; i < sorted.size(); i++ )
            if( ((DocumentEntry)sorted.get( i )).name.equals( name ) )
                return i;
        return -1;
    }


    /**
     * @param index index
     * @return DocumentEntry
     */
    public DocumentEntry get( int index ) {
        return (DocumentEntry)sorted.get( index );
    }


    /**
     * @param name name
     * @return DocumentEntry
     */
    public DocumentEntry get( String name ) {
        return (DocumentEntry)named.get( name );
    }


}
