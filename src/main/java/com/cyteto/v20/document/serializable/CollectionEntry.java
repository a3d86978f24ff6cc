package com.cyteto.v20.document.serializable;

/**
 * One element of a serialized collection field: its type name and its value as text.
 */
public class CollectionEntry {
    private String type;
    private String value;


    public CollectionEntry( String type, String value ) {
        this.type = type;
        this.value = value;
    }


    public String getType() {
        return type;
    }


    public String getValue() {
        return value;
    }
}
