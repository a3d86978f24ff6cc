package com.cyteto.v20.util;

/**
 * A name and a value parsed from "name=value"; both are trimmed, and the value may hold further
 * '=' characters.
 */
public class NameValuePair {

    private final String name;

    private final String value;


    private NameValuePair( String name, String value ) {
        this.name = name;
        this.value = value;
    }


    /**
     * A definition without '=' (or null) gives an invalid pair with null name and value.
     */
    public static NameValuePair parse( String definition ) {
        int index = definition == null ? -1 : definition.indexOf( '=' );
        if( index == -1 )
            return new NameValuePair( null, null );
        return new NameValuePair( definition.substring( 0, index ).trim(), definition.substring( index + 1 ).trim() );
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }


    /**
     * True when the name is not empty.
     */
    public boolean isValid() {
        return name != null && name.length() > 0;
    }

}
