/*
 * Collects Action objects keyed by their action string, so each action string appears once.
 * createJSON serializes the stored values. The map is a HashMap, so insertion order is not kept.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Actions implements CanCreateJSON {

    private Map<String, Action> actions = new HashMap<>(); // keyed by the action string

    @Override
    public JSONEntity createJSON() {
        return Pojos.createJson(actions.values());
    }

    public void add(Action action) {
        // An action with the same action string replaces the stored one completely, unlike
        // updateCaption.
        actions.put(action.getActionString().toString(), action);
    }

    public void addAll(Collection<Action> newActions) {
        for (Action action : newActions) {
            add( action);
        }
    }
    //<editor-fold defaultstate="collapsed" desc="getter setter">

    public Collection<Action> getActions() {
        // Returns the map's live values view, so later additions show up in it.
        return actions.values();
    }

    public int size() {
        return actions.size();
    }
    //</editor-fold>

    /** Adds the action, or updates caption, short caption and tooltip of the stored one */
    public void updateCaption(Action action) {
        String key = action.getActionString().toString();
        Action inStorage = actions.get(key);
        if (inStorage == null) {
            actions.put(key, action);
        } else {
            // Only these three fields are copied. Every other attribute of the stored action is
            // kept, and the passed action itself is not stored.
            inStorage.setCaption(action.getCaption());
            inStorage.setShortCaption(action.getShortCaption());
            inStorage.setTooltip(action.getTooltip());
        }
    }
}
