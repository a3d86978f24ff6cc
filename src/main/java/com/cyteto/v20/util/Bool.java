package com.cyteto.v20.util;

/**
 *  A simple boolean value. */
public class Bool {


    public boolean value;


    public Bool( boolean value ) {
        this.value = value;
    }


} // end of class
