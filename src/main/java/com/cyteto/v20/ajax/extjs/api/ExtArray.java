package com.cyteto.v20.ajax.extjs.api;

import com.cyteto.v20.ajax.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class ExtArray implements ExtValue {

    private List<ExtValue> items = new ArrayList<ExtValue>();

    /**
     * Adds an item to the array
     * @param item the item
     */
    public void add( ExtValue item ) {
        items.add( item );
    }

    @Override
    public JSONArray createJson() {
        JSONArray array = new JSONArray();
        
        for( ExtValue value : items ) {
            array.put( value.createJson() );
        }

        return array;
        
    }

    @Override
    public String toString() {
        return createJson().toString( );
    }



    /**
     * @return the number of items in the array
     */
    public int size() {
        return items.size();
    }
}
