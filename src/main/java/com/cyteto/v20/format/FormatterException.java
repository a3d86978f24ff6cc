/*
 * Defines the exception thrown when formatting fails. Each constructor that takes a plain string,
 * or no message, wraps it in a LocalizedString whose first argument is "Error"; with no message
 * the text "Formatting problem" is used. A root cause, when given, is passed on to BaseException
 * with the message.
 */
package com.cyteto.v20.format;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

/**
 * Formatter Exception.
 * 
 * Something has gone wrong with formatting.
 */
public class FormatterException extends BaseException {

    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * The default message is used both here and in the cause-only constructor below.
     */
    public FormatterException () {
        super ( new LocalizedString ( "Error", "Formatting problem" ) );
    }
    
    
    public FormatterException ( LocalizedString message ) {
        super ( message );
    }
    
    
    public FormatterException ( String message ) {
        super ( new LocalizedString ( "Error", message ) );
    }
    
    
    public FormatterException ( Throwable rootCause ) {
        super ( rootCause, new LocalizedString ( "Error", "Formatting problem" ) );
    }
    
    
    public FormatterException ( Throwable rootCause, LocalizedString message ) {
        super ( rootCause, message );
    }
    
    
    public FormatterException ( Throwable rootCause, String message ) {
        super ( rootCause, new LocalizedString ( "Error", message ) );
    }
    
    
}
