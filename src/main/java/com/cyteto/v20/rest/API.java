/*
 * Declares the REST interface version string.
 */
package com.cyteto.v20.rest;

public class API {
    
    
    public static final String VERSION = "0.1";
    
    
}
