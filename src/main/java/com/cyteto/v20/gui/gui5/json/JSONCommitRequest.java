/*
 * Reads a commit request shaped as {"values": {ref: [value, ...]}, "selections": {ref: [value,
 * ...]}}. getRefs collects every ref named in either section. getValues and getSelections then
 * return the entries for one ref, each wrapped as a JSONValue so that its name, value and flags
 * can be read.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class JSONCommitRequest extends JSONRequest {


    public JSONCommitRequest(JSONObject json) {
        super(json);
    }

    public Collection<Gui5Ref> getRefs() throws JSONException{

        // A LinkedHashSet keeps the order in which refs were added and drops any ref equal to one
        // already there, so a ref present in both sections appears once.
        LinkedHashSet<Gui5Ref> refs = new LinkedHashSet<Gui5Ref>();

        if(json.has("values")){
            JSONObject values = (JSONObject)json.get("values");

            String[] names = JSONObject.getNames(values);
            // A null from getNames is replaced by an empty array, so the loop simply does nothing.
            for (String key: names == null ? new String[0] : names) {
                refs.add(new Gui5Ref(key));
            }
        }

        if(json.has("selections")){
            JSONObject values = (JSONObject)json.get("selections");

            String[] names = JSONObject.getNames(values);
            for (String key: names == null ? new String[0] : names) {
                refs.add(new Gui5Ref(key));
            }
        }

        return refs;
    }

    /**
     * A missing "values" section, or a ref with no entry, gives an empty list and never null; the
     * ref is matched by its toString form.
     */
    public Iterable<JSONValue> getValues(Gui5Ref ref) throws JSONException{
        List<JSONValue> result = new ArrayList<JSONValue>();

        if(json.has("values")){
            JSONObject values = (JSONObject)json.get("values");

            if(values.has(ref.toString())){
                JSONArray array = (JSONArray)values.get(ref.toString());

                for(int i = 0; i < array.length();i++){
                    JSONObject obj = array.getJSONObject(i);
                    JSONValue value = new JSONValue(obj);
                    result.add(value);
                }
            }
        }

        return result;
    }

    public Iterable<JSONValue> getSelections(Gui5Ref ref) throws JSONException{
        List<JSONValue> result = new ArrayList<JSONValue>();

        if(json.has("selections")){
            JSONObject values = (JSONObject)json.get("selections");

            if(values.has(ref.toString())){
                JSONArray array = (JSONArray)values.get(ref.toString());

                for(int i = 0; i < array.length();i++){
                    JSONObject obj = array.getJSONObject(i);
                    JSONValue value = new JSONValue(obj);
                    result.add(value);
                }
            }
        }

        return result;
    }
}
