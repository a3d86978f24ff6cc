package com.cyteto.v20.pojo;

import com.cyteto.v20.ajax.json.JSONEntity;

/**
 * Implemented by objects that can produce a JSON form of themselves.
 */
public interface CanCreateJSON {


    /**
     * Create this POJO's JSON representation and return it.
     * 
     * @return the JSON representation, never null
     */
    JSONEntity createJSON();


}
