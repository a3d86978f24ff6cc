package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Memento mapping field names to values
 */
public class DocumentSnapshot implements Iterable<String> {

    /**
     * The values
     */
    private Map<String, Value> values = new HashMap<>();


    /**
     * Constructor
     * @param document the document whose state shall be memorized
     */
    public DocumentSnapshot( Document document ) {
        this( document, (Document)null );
    }

    public DocumentSnapshot( Map<String,Value> values ) {
        for( String name: values.keySet() ) {
            put( name, values.get( name ) );
        }
    }


    /**
     * Constructor
     * @param document the document with the reference values
     * @param diffDocument the document with the changed values
     */
    public DocumentSnapshot( Document document, Document diffDocument ) {
        this( document, diffDocument, (Set)null );
    }


    /**
     * Constructor
     * @param document the document with the reference values
     * @param diffDocument the document with the changed values
     * @param names the names of the fields in document to put in this snapshot
     */
    public DocumentSnapshot( Document document, Document diffDocument, Set<String> names ) {
        // Values of document are read first; values from diffDocument overwrite them for the same
        // names. A null names set takes every field.
        for( String name: document.names() ) {
            if( names == null || names.contains( name ) ) {
                Value value = document.get( name );
                put( name, value );
            }
        }
        if( diffDocument != null ) {
            for( String name: diffDocument.names() ) {
                if( names == null || names.contains( name ) ) {
                    Value value = diffDocument.get( name );
                    put( name, value );
                }
            }
        }
    }

    private void put( String name, Value value ) {
        // Each value is copied, so later edits of the document do not alter the snapshot.
        values.put( name, new Value( value ) );
    }


    /**
     * Removes a field from the snapshot
     * @param name name of field
     */
    void remove( String name ) {
        values.remove( name );
    }


    /**
     * Gets the fields that have a different value in this snapshot than in
     * the new one
     * @param snapshot the new snapshot
     * @return changed fields as strings
     */
    public Collection<String> getChangedFields( DocumentSnapshot snapshot ) {
        return getChangedFields( snapshot, null );
    }


    /**
     * Gets the fields that have a different value in this snapshot than in
     * the new one. Fields of committed whose value in this snapshot differs
     * from the committed value are reported as well
     * @param snapshot the new snapshot
     * @param committed the committed fields, null if none
     * @return changed fields as strings
     */
    public Collection<String> getChangedFields( DocumentSnapshot snapshot, Map<String,Value> committed ) {
        List<String> changed = new ArrayList<>();
        // With no snapshot to compare with, every field of this snapshot counts as changed.
        if( snapshot == null ) {
            for( String name: this ) {
                changed.add( name );
            }
        } else {
            for( String name: this ) {
                Value value = get( name );
                Value other = snapshot.get( name );
                // Only fields of this snapshot are compared; fields present only in the other
                // snapshot are not reported.
                if( !J.equal( value, other ) ) {
                    changed.add( name );
                }
            }
        }
        if( committed != null ) {
            for( String name: committed.keySet() ) {
                Value value = get( name );
                // A committed field is reported only if this snapshot holds it and its value
                // differs; each name is listed once.
                if( !changed.contains( name ) && value != null ) {
                    if( !J.equal( value, committed.get( name ) ) ) {
                        changed.add( name );
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Gets a field value
     * @param name field name
     * @return field value, or null if not found
     */
    public Value get( String name ) {
        return values.get( name );
    }


    @Override
    public Iterator<String> iterator() {
        return values.keySet().iterator();
    }

    @Override
    public String toString() {
        StringList toString = new StringList( "\n" );
        for( Map.Entry<String,Value> entry: values.entrySet() ) {
            toString.add( entry.getKey() + "=" + entry.getValue() );
        }
        return toString.toString();
    }
}
