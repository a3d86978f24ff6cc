package com.cyteto.v20.document.serializable;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * A serialized document field: its properties, and either a value or collection entries.
 */
public class Field {
    private String name;
    private String value;
    private Properties properties = new Properties();
    private List<CollectionEntry> collectionEntries = new ArrayList<CollectionEntry>();


    public Field( String name ) {
        this.name = name;
    }


    public String getName() {
        return name;
    }


    public String getValue() {
        return value;
    }


    public void setValue( String value ) {
        this.value = value;
    }


    public Properties getProperties() {
        return properties;
    }


    public void addProperty( Property property ) {
        properties.add( property );
    }


    public List<CollectionEntry> getCollectionEntries() {
        return collectionEntries;
    }


    public void addCollectionEntry( CollectionEntry collectionEntry ) {
        collectionEntries.add( collectionEntry );
    }


    /**
     * True, if the Type property names the collection type, even when it has no entries.
     */
    public boolean isCollection() {
        for( Property property : properties.getListed() ) {
            if( property.getName().equals( "Type" ) ) {
                return Value.typeName( Value.COLLECTION ).equals( property.getValue() );
            }
        }
        return false;
    }
}
