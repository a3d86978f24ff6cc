/*
 * Three severities for action replies, with mappings to and from byte codes, document validity
 * types and log levels, and a JSON form that holds the constant's name.
 */
package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentValidityTypes;

/**
 * An action reply severity.
 *
 * 
 */
public enum Severity {
    
    Info,
    Warning,
    Error;
    
    private String name;
    
    {
        // The instance initializer runs while each constant is built, so name holds that
        // constant's own name, for example Warning.
        name = name();
    }
    
    public String getName() {
        return name;
    }
    
    
    
    
    /**
     * Codes are Info 0, Warning 1 and Error 2. fromByte reverses them and maps any other byte,
     * such as 5, to Info; a null severity here also gives 0.
     */
    public static byte toByte( Severity severity ) {
        if ( severity == Warning ) {
            return 1;
        }
        else if ( severity == Error ) {
            return 2;
        }
        return 0;
    }

    
    
    public static Severity fromByte( byte type ) {
        if ( type == 1 ) {
            return Warning;
        }
        else if ( type == 2 ) {
            return Error;
        }
        return Info;
    }
    
    
    
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put( "name", getName() );
        return json;
    }
    
    

    /**
     * Any other validity byte yields Info.
     */
    public static Severity forDocumentValidity( byte validity ) {
        if ( validity == DocumentValidityTypes.INVALID ) { // error
            return Error;
        }
        else if ( validity == DocumentValidityTypes.WARNINGS ) { // warning
            return Warning;
        }
        return Info;
    }
    
    
    
    public static Severity forLogLevel( final LogLevel level ) {
        if ( level == LogLevel.ERROR ) {
            return Error;
        }
        else if ( level == LogLevel.WARNING ) {
            return Warning;
        }
        return Info;
    }
    
    
    
}
