package com.cyteto.v20.referencedoc.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

/**
 * List of fields for a document type.
 * 
 * Used on XStream persistency.
 */
@XStreamAlias( "DocumentType" )
public class DocumentType {

    /**
     * The alias names the map's element in the XStream XML, so renaming it breaks reading of
     * existing files.
     */
    @XStreamAlias( "Fields" )
    private Map<String, Field> fields = new HashMap<>();

    /**
     * Get the field for the given field id.
     * 
     * @param fieldName Id of the field.
     * @return Field.
     */
    public Field getField( String fieldName ) {
        return fields.get( fieldName );
    }

    /**
     * Add a field.
     * 
     * @param name Id of field.
     * @param field Field.
     */
    public void addField( String name, Field field ) {
        // Replaces any field already stored under the same name.
        fields.put( name, field );
    }
}
