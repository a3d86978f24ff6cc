package com.cyteto.v20.format;

/**
 * A simple token. 
 * 
 * The word simple means, it doesn't include other tokens.
 */
public interface SimpleToken {
    
    

}
