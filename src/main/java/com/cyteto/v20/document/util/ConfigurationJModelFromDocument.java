/*
 * Holds helpers that map a document Value to a Java type and to a Java object, and that split a
 * fully qualified class name into its simple name and its package.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Date;
import java.util.List;

/**
  * Intended to represent a document type that serves as configuration
  * as a class model for faster property access.
  */
public class ConfigurationJModelFromDocument {

    private String packageName;

    public ConfigurationJModelFromDocument( Document document, String className ) {
    }

    /**
     * Maps each supported Value type to a Java type: numbers and booleans to primitives, both DATE
     * and DATETIME to Date, COLLECTION to List and DOCUMENT_LINK to Object; any other type throws.
     */
    private static Class createClass( Value value ) {
        if ( value.getType() == Value.STRING ) {
            return String.class;
        }
        else if ( value.getType() == Value.INTEGER ) {
            return int.class;
        }
        else if ( value.getType() == Value.FLOAT ) {
            return float.class;
        }
        else if ( value.getType() == Value.BOOLEAN ) {
            return boolean.class;
        }
        else if ( value.getType() == Value.DATE ) {
            return Date.class;
        }
        else if ( value.getType() == Value.DATETIME ) {
            return Date.class;
        }
        else if ( value.getType() == Value.COLLECTION ) {
            return List.class;
        }
        else if ( value.getType() == Value.DOCUMENT_LINK ) {
            return Object.class;
        }
        else {
            throw new RuntimeException( "Invalid type " + value.getType() );
        }
    }

    private static Object createObject( Value value ) {
        // Null values return null before the type check, so even a null of an unsupported type
        // does not throw.
        if ( value.isNull() ) {
            return null;
        }
        if ( value.getType() == Value.STRING ) {
            return value.stringValue();
        }
        else if ( value.getType() == Value.INTEGER ) {
            // Primitive results are boxed into wrapper objects.
            return new Integer( value.intValue() );
        }
        else if ( value.getType() == Value.FLOAT ) {
            return new Float( value.floatValue() );
        }
        else if ( value.getType() == Value.BOOLEAN ) {
            return new Boolean( value.booleanValue() );
        }
        else if ( value.getType() == Value.DATE ) {
            return value.dateValue().getTime(); // timezone info is lost here
        }
        else if ( value.getType() == Value.DATETIME ) {
            return value.dateTimeValue().getTime(); // timezone info is lost here
        }
        else if ( value.getType() == Value.COLLECTION ) {
            // Collections and document links give null even when the value is set.
            return null;
        }
        else if ( value.getType() == Value.DOCUMENT_LINK ) {
            return null;
        }
        else {
            throw new RuntimeException( "Invalid type " + value.getType() );
        }
    }

    public String getPackage() {
        return packageName;
    }

    /**
     * Keeps the text after the last dot, e.g. a.b.C gives C; a name without a dot is returned
     * whole.
     */
    private static String getNameOnly( String fullyQualifiedClassName ) {
        int lastIndexOf = fullyQualifiedClassName.lastIndexOf( '.' );
        if ( lastIndexOf != -1 ) {
            return fullyQualifiedClassName.substring( lastIndexOf + 1 );
        }
        else {
            return fullyQualifiedClassName;
        }
    }

    /**
     * Keeps the text before the last dot, e.g. a.b.C gives a.b.
     */
    private static String getPackageOnly( String fullyQualifiedClassName ) {
        int lastIndexOf = fullyQualifiedClassName.lastIndexOf( '.' );
        if ( lastIndexOf != -1 ) {
            return fullyQualifiedClassName.substring( 0, lastIndexOf );
        }
        else {
            return fullyQualifiedClassName;
        }
    }

}
