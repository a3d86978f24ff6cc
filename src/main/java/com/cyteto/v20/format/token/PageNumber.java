/*
 * A text token whose optional text is a prefix; TokenStream.flush splits a stream at the first
 * one.
 */
package com.cyteto.v20.format.token;

public class PageNumber extends Text {


    public PageNumber () { }

    public PageNumber ( String prefix ) {
        super( prefix );
    }

}
