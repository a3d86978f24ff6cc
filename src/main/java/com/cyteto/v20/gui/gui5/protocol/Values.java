/*
 * Groups outgoing values by GUI ref, with one ValuesForRef per ref and refs kept in insertion
 * order. addValue creates a group on first use through get, while getValue only reads and never
 * adds an entry. toString renders the whole map as JSON.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.pojo.Pojos;

import java.util.LinkedHashMap;

public class Values extends LinkedHashMap<Gui5Ref, ValuesForRef> {

    private static final long serialVersionUID = 1L;

    // Creates and stores an empty entry if the ref is not present yet
    public ValuesForRef get( Gui5Ref ref ) {
        ValuesForRef valuesForRef = super.get( ref );
        if( valuesForRef == null ) {
            valuesForRef = new ValuesForRef();
            put( ref, valuesForRef );
        }
        return valuesForRef;
    }

    public void addValue( final Gui5Ref ref, final Value value ) {

        if( ref == null ) {
            throw new RuntimeException( "Cannot send value for null ref" );
        }

        if( value == null ) {
            throw new RuntimeException( "Cannot send null value for ref " + ref );
        }

        get( ref ).add( value );
    }

    public Value getValue( final Gui5Ref ref, final String field ) {

        // super.get is used so a lookup for an absent ref returns null without inserting an empty
        // group.
        ValuesForRef valuesForRef = super.get( ref );
        if( valuesForRef == null )
            return null;

        // Scans linearly and returns the first value whose name matches field.
        for( final Value value : valuesForRef ) {
            if( J.equal( value.name, field ) ) {
                return value;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        try {
            // Pretty-prints with two-space indentation, and a JSONException falls back to the
            // plain string form.
            return Pojos.createJson( this ).toString( 2 );
        }
        catch( JSONException ex ) {
            return J.toString( this );
        }
    }
}
