/*
 * Pairs each field modifier with a single marker character, which modifier() returns.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

public enum FieldModifier {

    Hidden( '-' ),
    ReadOnly( '#' ),
    Required( '!' ),
    Secret( '*' ),
    Fullwidth( '=' );

    private char modifier;


    FieldModifier( char modifier ) {

        this.modifier = modifier;
    }


    public char modifier() {

        return modifier;
    }
}
