package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

/**
 * What the client reloads after an action: nothing, the component, the whole page, or it submits.
 */
public enum ReloadInfo {

    NoReload,
    ReloadComponent,
    ReloadPage,
    Submit;


    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put( "name", name() );
        return json;
    }

}
