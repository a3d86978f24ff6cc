/*
 * Routes every typed setter and the string getter through JsonUtils, so that all Gui5 objects
 * store values the same way.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.JsonUtils;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;

/**
 * Class to help building up consistent JSON objects for Gui5 components.
 *
 */
public class Gui5JSONObject extends JSONObject {


    public void set(String name, String value) {
        JsonUtils.set(this, name, value);
    }


    public void set(String name,JSONObject child){
        JsonUtils.set(this, name, child);
    }


    public void set(String name,JSONArray array){
        JsonUtils.set(this, name, array);
    }


    public void set(String name,boolean value){
        JsonUtils.set(this, name, value);
    }


    /**
     * Catches types with no overload of their own; an int, for example, is boxed and lands here.
     */
    public void set(String name, Object value) {
        JsonUtils.set(this, name, value);
    }

    /**
     * Reads a string through JsonUtils rather than through the inherited getter.
     */
    public String getStringInternal(String name) {
        return JsonUtils.getString(this, name);
    }
}
