/*
 * Treats every top-level key of a get request as a ref, and the array under it as the fields asked
 * for that ref.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

public class JSONGetRequest extends JSONRequest {

    public JSONGetRequest(JSONObject json) {
        super(json);
    }


    public Iterable<Gui5Ref> getRefs() throws JSONException{

        List<Gui5Ref> refs = new ArrayList<Gui5Ref>();

        // A null from getNames leaves the list empty.
        String[] names = JSONObject.getNames(json);
        if(names != null){
            for (String key: names) {
                refs.add(new Gui5Ref(key));
            }
        }

        return refs;
    }


    /**
     * A ref with no array under it raises an unchecked exception, so callers pass refs taken from
     * getRefs.
     */
    public JSONArray getFields(Gui5Ref ref){
        try {
            return json.getJSONArray(ref.toString());
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

}
