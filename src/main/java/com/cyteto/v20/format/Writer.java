package com.cyteto.v20.format;

/**
 * A formating stream.
 * 
 * A stream is a one-time information flow. It's write-only and can be closed.
 */
public interface Writer {
    
    
    /**
     * Nested tokens are written first and must later be closed with close, after their inner
     * tokens.
     */
    void write ( Token token )
            throws FormatterException;

    
    void close ( NestedToken nestedToken )
            throws FormatterException;


}
