/*
 * Reads an action request, made up of the target ref, the action name, the field name and a
 * "Params" object, and combines them into an ActionString. The params are converted to Value
 * objects once, on first use, and kept in a map that later calls return again.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.Pojos;

import java.util.HashMap;
import java.util.Map;

public class JSONActionRequest extends JSONRequest {

    private Map<String, Value> params;

    public JSONActionRequest(JSONObject jobj) {
        super(jobj);
    }

    public Gui5Ref getRef() {
        try {
            String sRef = json.getString("ref" );
            // A ref of "*", or a "ref" that is missing or cannot be read, gives null.
            return J.equal("*",sRef) ? null : new Gui5Ref(sRef );
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * True only when "ref" is present and is not "*".
     */
    public boolean hasRef(){
        return json.has("ref" )  && (getRef() != null);
    }

    public String getActionName() throws JSONException {
        return json.getString("action" );
    }

    public String getFieldName() throws JSONException {
        return json.getString("name" );
    }

    public Map<String, Value> getParams()
        throws JSONException, UnsupportedValueTypeException {

        parse();

        return params;

    }

    private void parse()
            throws JSONException, UnsupportedValueTypeException {

        // The null check makes parsing happen only once; a request without "Params" yields an
        // empty map, not null.
        if( params == null ) {

            params = new HashMap<String, Value>();

            if( has( "Params" ) ) {

                JSONObject jparams = (JSONObject) get("Params" );
                for( String key : J.iterable( JSONObject.getNames(jparams) ) ) {
                    Object val = jparams.get(key);
                    Value fieldValue = Pojos.createValue(val );
                    params.put(key,fieldValue );
                }

            }

        }

    }

    public ActionString createActionString()
        throws UnsupportedValueTypeException, JSONException {

        // Any JSONException from reading "name" or "action", or any value Pojos cannot convert,
        // propagates from here.
        return new ActionString(
                                   false,
                                   getRef(),
                                   getFieldName(),
                                   getActionName(),
                                   getParams()
        );

    }

}
