package com.cyteto.v20.document.serializable;

/**
 * A named property of a serialized document or field, its value kept as text.
 */
public class Property {
    private String name;
    private String value;


    public Property( String name, String value ) {
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }
}
