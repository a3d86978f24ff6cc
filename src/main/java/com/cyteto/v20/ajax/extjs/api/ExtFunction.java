package com.cyteto.v20.ajax.extjs.api;

import com.cyteto.v20.ajax.json.JSONStringValue;

/**
 * Class representing a JavaScript function of the ExtJS API; its code is written into the JSON
 * text as it stands, unquoted.
 */
public class ExtFunction implements ExtValue {

    private final String code;

    /**
     * Constructor
     * @param code the function's JavaScript source
     */
    public ExtFunction( String code ) {
        this.code = code;
    }

    @Override
    public Object createJson() {
        return new JSONStringValue( code );
    }

}
