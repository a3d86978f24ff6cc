/*
 * Lets an object fill its own state from already parsed JSON data, passed in as a plain Object.
 */
package com.cyteto.v20.pojo;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;

public interface CanParseJSON {


    void loadFromJSON( Object jsonData )
            throws JSONException, UnsupportedValueTypeException;


}
