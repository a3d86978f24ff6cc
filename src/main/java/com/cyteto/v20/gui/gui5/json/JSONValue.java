/*
 * Holds one field value as a compact JSON object, with keys n for name, v for value, c for caption
 * and a for access, plus the flags d, e, b and options. Flags are written only when they differ
 * from their default, so a missing key means not dirty, editable, not broken and no options.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

/**
 * Represents a single value.
 */
public class JSONValue extends Gui5JSONObject {

    /**
     * The client object is copied through the setters, so defaults are normalised: an incoming
     * "d": false is dropped. The "n" key must be present and must be a string.
     */
    public JSONValue(JSONObject json) throws JSONException {

        setName((String) json.get("n"));

        if(json.has("v")){
            setValue(json.get("v"));
        }

        if(json.has("d")) {
            setDirty(json.getBoolean("d"));
        }

        if(json.has("e")){
            setEditable(json.getBoolean("e"));
        }

        if(json.has("c")){
            setCaption(json.getString("c"));
        }

        if(json.has("a")){
            setAccess(json.getInt("a"));
        }
    }

    public JSONValue(){
    }

    public void setAccess(int access) {
        set("a", access);
    }

    public void setCaption(String caption) {
        set("c",caption);
    }

    /**
     * Only false is stored; true removes the key, since its absence already means editable.
     */
    public void setEditable(boolean isEditable) {
        if(isEditable){
            if(has("e")){
                remove("e");
            }
        } else {
            set("e",false);
        }
    }

    public void setName(String name) {
        set("n",name);
    }

    public void setValue(Object value) {
        set("v",value);
    }

    /**
     * Any JSONException is turned into an unchecked exception with no message.
     */
    public String getName(){
        try {
            if (!has("n")) {
                return null;
            }
            return (String) get("n");
        } catch (JSONException ex) {
            throw new RuntimeException();
        }
    }

    public Object getValue(){
        try {
        if(!has("v")){
            return null;
        }
        return get("v");
        } catch (JSONException ex) {
            throw new RuntimeException();
        }
    }

    public void setDirty(boolean dirty) {
        if(dirty){
            set("d",true);
        }else if(has("d")){
            remove("d");
        }
    }

    public void setBrokenLink(boolean broken) {

        if(broken){
            set("b",true);
        }else if(has("b")){
            remove("b");
        }

    }

    public void setHasOptions(boolean hasOptions){
        if(hasOptions){
            set("options",true);
        }else if(has("options")){
            remove("options");
        }
    }


}
