/*
 * Turns the "favorite" array of a request into a list of ActionString objects, one per string, in
 * array order.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.action.ActionString;

import java.util.ArrayList;
import java.util.List;

public class JSONFavoriteRequest extends JSONRequest {

    public JSONFavoriteRequest(JSONObject json) {
        super(json);
    }

    public List<ActionString> getActions()
        throws JSONException, UnsupportedValueTypeException {

        List<ActionString> result = new ArrayList<ActionString>();

        JSONArray actions = (JSONArray) get( "favorite" );
        for( int i = 0; i < actions.length(); i++ ) {
            // Each entry is parsed by ActionString.parse, and a JSONException or
            // UnsupportedValueTypeException from any one entry stops the whole list.
            ActionString actionsString = ActionString.parse( actions.getString(i) );
            result.add( actionsString );
        }

        return result;

    }

}
