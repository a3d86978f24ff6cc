package com.cyteto.v20.format;

/**
 * A nested token. 
 * 
 * A token which is closed after the tokens it includes have been written.
 */
public class NestedToken extends Token {
    
    

}
