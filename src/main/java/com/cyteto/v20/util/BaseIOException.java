package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

import java.io.IOException;

/**
 *  Root IO exception class of the platform. */
public class BaseIOException extends BaseException {


    public BaseIOException( IOException ex ) {
        this.rootCause = ex;
        this.localizedMessage = new LocalizedString( "BaseIOException", ex.getClass().getName() );
    }


} // end of class
