/*
 * Keeps the action strings of a value as a JSONArray and adds each action string at most once.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.BsmLogger;

public class ActionsValue {

    private JSONArray array;

    public ActionsValue(Value value) {
        // The wrapped value must hold a JSONArray, or this cast throws ClassCastException.
        this.array = (JSONArray) value.value;
    }

    public ActionsValue() {
        this.array = new JSONArray();
    }

    public void addAction(Action action) {
        String actionString = action.getActionString().toString();
        // A linear scan over all entries. An entry that cannot be read as a string is logged and
        // skipped, and the scan goes on.
        for (int i = 0; i < this.array.length(); i++) {
            try {
                if (J.equal(actionString, this.array.getString(i))) {
                    return;
                }
            } catch (JSONException ex) {
                BsmLogger.log(ex);
            }
        }
        this.array.put(actionString);
    }

    public JSONArray getValue() {
        return array;
    }

}
