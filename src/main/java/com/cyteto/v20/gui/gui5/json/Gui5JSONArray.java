/*
 * A JSON array whose add escapes HTML in values typed as String; anything passed as Object, even a
 * String, is put unchanged.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.util.HtmlUtils;

public class Gui5JSONArray extends JSONArray {

    public void add(String entry){
        entry = HtmlUtils.escapeHtml_Old(entry);
        put(entry);
    }

    public void add(Object entry){
        put(entry);
    }

}
