package com.cyteto.v20.util;

/**
 *  Something has gone wrong when auto-numbering. Please take a look at the associated text. */
public class AutoNumberException extends Exception {


    public AutoNumberException( String msg ) {
        super( msg );
    }
    
    
} // end of class
