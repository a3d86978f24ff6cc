/*
 * Base wrapper for a request JSON object; subclasses read fields through json or through these
 * helpers, which return null for missing keys instead of throwing.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

public class JSONRequest {

    protected JSONObject json;

    public JSONRequest(JSONObject json) {
        this.json = json;
    }

    public String toString() {
        return json.toString();
    }


    /**
     * Both a missing key and an explicit JSON null give null.
     */
    public String getString(String name) throws JSONException{

        if(json.has(name)){
            if(json.isNull(name)){
                return null;
            }else{
                return json.getString(name);
            }
        } else {
            return null;
        }
    }


    public Object get(String name) throws JSONException{
        if(json.has(name)){
            return json.get(name);
        } else {
            return null;
        }
    }

    public boolean has(String name){
        return json.has(name);
    }

}
