/*
 * Maps XML attribute text onto a two-valued enum, and parse accepts loose spellings of true.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;

public enum BooleanXml {

    True( true ),
    False( false );


    private boolean value;


    BooleanXml( boolean value ) {

        this.value = value;
    }


    public boolean getValue() {

        return value;
    }


    public static BooleanXml parse( String s ) {

        if ( J.isEmpty( s ) )
            return False;

        // Only the lowercased first character counts: "Yes", "t" and "1" give True, while "no" or
        // "0" give False.
        char c = s.toLowerCase().charAt( 0 );
        return c == '1' || c == 't' || c == 'y' ? True : False;
    }
}
