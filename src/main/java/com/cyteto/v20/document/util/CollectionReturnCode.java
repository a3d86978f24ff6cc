package com.cyteto.v20.document.util;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.CollectionUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
  * Often a ValueList is used to represent
  * a multi link collection. Such collection
  * can have some constraints (uniqueness,
  * only one type allowed, etc).
  * Functions that change the state of the
  * collection return one of these constants.
  */

public class CollectionReturnCode
    implements Comparable, Serializable {

    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Ordinals follow declaration order of the constants below. VALS must list them in that same
     * order, or readResolve maps to the wrong constant.
     */
    private final int ordinal = nextOrdinal++;

    private CollectionReturnCode( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * Orders codes by declaration order. A non-CollectionReturnCode argument throws
     * ClassCastException.
     */
    public int compareTo( Object object ) {
        return ordinal - ((CollectionReturnCode)object).ordinal;
    }

    // --- interface ---

    /** Everything is fine */
    public final static CollectionReturnCode OK = new CollectionReturnCode( "OK" );

    /** The collection contained already the entry to be added */
    public final static CollectionReturnCode DUPLICATE_ENTRY = new CollectionReturnCode( "DUPLICATE_ENTRY" );

    /** The collection wants only one document type and the new document has another type */
    public final static CollectionReturnCode WRONG_DOCUMENT_TYPE = new CollectionReturnCode( "WRONG_DOCUMENT_TYPE" );

    /** It's not allowed to add collections to a collection */
    public final static CollectionReturnCode NESTED_COLLECTION = new CollectionReturnCode( "NESTED_COLLECTION" );

    /** Adding the entry would create a circular reference */
    public final static CollectionReturnCode CIRCULAR_REFERENCE = new CollectionReturnCode( "CIRCULAR_REFERENCE" );

    /** The filetype is not allowed to be added to the collection */
    public final static CollectionReturnCode INVALID_FILETYPE = new CollectionReturnCode( "INVALID_FILETYPE" );

    // --- serializable ---

    private final static CollectionReturnCode[] VALS = {
        OK, DUPLICATE_ENTRY, WRONG_DOCUMENT_TYPE, NESTED_COLLECTION, CIRCULAR_REFERENCE, INVALID_FILETYPE
    };

    /**
     * Replaces a deserialized copy with the canonical constant so that == comparisons, as used in
     * createMessage and getSeverity, keep working.
     */
    private Object readResolve() throws ObjectStreamException {
        return VALS[ordinal];
    }

    /**
     * Looks a constant up by its exact, case-sensitive name. An unknown name throws
     * ClassNotFoundException, and a null name throws NullPointerException.
     */
    public static CollectionReturnCode forName( String name )
        throws ClassNotFoundException {
        for ( int i = 0; i < VALS.length; i++ ) {
            if ( VALS[i].name.equals( name ) ) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException( "Invalid collection return code name: '" + name + "'" );
    }

    // --- messaging ---

    /**
      * Creates the translated message to be shown in gui
      * for the given return code.
      */
    public LocalizedString createMessage( FieldProperties collectionProperties ) {
        // Every constant except OK has a message. Calling this on OK throws.
        LocalizedString message;
        if ( this == DUPLICATE_ENTRY ) {
            message = new LocalizedString( "Validity", "Collection already contains entry" );
        }
        else if ( this == WRONG_DOCUMENT_TYPE ) {
            message = new LocalizedString( "Error", "Wrong document type" );
        }
        else if ( this == NESTED_COLLECTION ) {
            message = new LocalizedString( "Error", "NESTED_COLLECTIONS_ARE_NOT_ALLOWED" );
        }
        else if ( this == CIRCULAR_REFERENCE ) {
            message = new LocalizedString( "Error", "CIRCULAR_REFERENCES_ARE_NOT_ALLOWED_IN_THIS_COLLECTION" );
        }
        else if ( this == INVALID_FILETYPE ) {
            // collectionProperties is read only for INVALID_FILETYPE, so the other codes accept
            // null.
            message = new LocalizedString( "Error", "Filetype not allowed. Allowed: $0",
                CollectionUtils.toString( collectionProperties.getAllowedExtensions(), ", "));
        }
        else {
            throw new RuntimeException( "Assertion failed: no message available for " + this );
        }
        return message;
    }

    /**
      * Certain collection return codes denote an
      * error and certain only an info.
      * This returns the severity for a collection
      * return code.
      */
    public Severity getSeverity() {
        // Only a duplicate entry is informational. All other codes, OK included, report Error.
        if ( this == DUPLICATE_ENTRY ) {
            return Severity.Info;
        }
        return Severity.Error;
    }

}
