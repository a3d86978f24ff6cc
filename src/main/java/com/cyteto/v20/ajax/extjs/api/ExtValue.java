package com.cyteto.v20.ajax.extjs.api;

/**
 * Interface for all Ext.API classes to be created
 * from within JSON objects
 */
public interface ExtValue {

    /**
     * Creates the JSON object.
     * @return the object. The type depends on the JSON/Java conversion.
     * If no type is needed, "false" should be returned 
     */
    Object createJson();

}
