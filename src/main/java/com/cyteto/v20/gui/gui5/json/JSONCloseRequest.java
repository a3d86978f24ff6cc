/*
 * Reads which refs a close request names, taken from a single "ref", a "refs" array, or both.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

public class JSONCloseRequest extends JSONRequest {

    public JSONCloseRequest(JSONObject json) {
        super(json);
    }


    /**
     * When "ref" is absent this returns the text "null", because get gives null and string
     * concatenation prints it.
     */
    public String getRef() throws JSONException{
        return ""+get("ref");
    }


    public JSONArray getRefs() throws JSONException{
        return (JSONArray)get("refs");
    }


    /**
     * The single ref comes first, then the array entries in order; duplicates are kept.
     */
    public List<Gui5Ref> getAllRefs() throws JSONException{
        List<Gui5Ref> refs = new ArrayList<Gui5Ref>();

        if(has("ref")){
            refs.add(new Gui5Ref(getString("ref")));
        }

        if(has("refs")){
            JSONArray set = (JSONArray)get("refs");
            for (int i=0; i<set.length(); i++) {
                refs.add(new Gui5Ref(set.getString(i)));
            }
        }

        return refs;
    }


}
