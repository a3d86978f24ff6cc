/*
 * Collects row objects into one array. createJSON returns that same array, not a copy, so rows
 * added afterwards appear in it too.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.gui.gui5.json.Gui5JSONArray;
import com.cyteto.v20.gui.gui5.json.Gui5JSONObject;
import com.cyteto.v20.pojo.CanCreateJSON;

public class BulkLoadRows implements CanCreateJSON {

    Gui5JSONArray rows;

    public BulkLoadRows() {
        rows = new Gui5JSONArray();
    }
    
    @Override
    public JSONEntity createJSON() {
        return rows;
    }

    public void add( Gui5JSONObject rowObject ) {
        rows.put( rowObject );
    }
    
}
