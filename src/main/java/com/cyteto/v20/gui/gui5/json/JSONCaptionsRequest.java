/*
 * Wraps a request that lists caption keys and link keys, and returns each array as a list of
 * strings in array order.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Request to retrieve field captions like
 * <pre>
 *
 *    {
 *      "captions" : [ "~1xtvnw0lj2vr.Name", "!123" ],
 *      "links"    : [ "!123;~001" ]
 *    }
 *
 * </pre>
 *
 */
public class JSONCaptionsRequest extends JSONRequest {

    public JSONCaptionsRequest( JSONObject jobj ) {
        super( jobj );
    }

    /**
     * Each element is read with getString into a new list; an empty array gives an empty list.
     */
    public List<String> getCaptions() throws JSONException {

		JSONArray jarr = json.getJSONArray( "captions" );
		List<String> captions = new ArrayList<String>();
		for( int i = 0; i < jarr.length(); i++ ) {
			captions.add( jarr.getString( i ) );
		}
		return captions;

	}

    /**
     * Copies the "links" array the same way getCaptions copies its array.
     */
    public List<String> getLinks() throws JSONException {

		JSONArray jarr = json.getJSONArray( "links" );
		List<String> captions = new ArrayList<String>();
		for( int i = 0; i < jarr.length(); i++ ) {
			captions.add( jarr.getString( i ) );
		}
		return captions;

	}

}
