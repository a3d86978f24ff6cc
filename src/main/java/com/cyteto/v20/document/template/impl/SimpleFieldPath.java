/*
 * Splits a dotted path once, in the constructor; size, get and getLast index that array, while
 * format and toString return the original text.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.template.FieldPath;

/**
 * A field path written as link names joined by dots, e.g. "Customer.Address.City".
 */
public class SimpleFieldPath implements FieldPath {

    private String path;
    private String[] names;

    public SimpleFieldPath( String path ) {
        this.path = path;
        // A limit of -1 keeps trailing empty names: "A.B." gives three names, the last one "", and
        // "" gives one empty name.
        this.names = path.split( "\\.", -1 );
    }

    public String format() {
        return path;
    }

    public int size() {
        return names.length;
    }

    public String get( int linkIndex ) {
        return names[ linkIndex ];
    }

    public String getLast() {
        // split always returns at least one element, so this never fails.
        return names[ names.length - 1 ];
    }

    public String toString() {
        return path;
    }

}
