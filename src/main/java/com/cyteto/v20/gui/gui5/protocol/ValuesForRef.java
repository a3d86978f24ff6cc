/*
 * Holds the values for one ref, keyed by name so each name appears at most once, and adding a name
 * again merges the old value into the new one. Iteration and JSON output follow HashMap order,
 * which is unspecified. getActions manages the reserved "_actions" entry, which holds a JSON
 * array.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ValuesForRef implements CanCreateJSON, Iterable<Value> {

    /**
     * Keyed by Value.name, and HashMap also accepts a null name as a key.
     */
    private Map<String, Value> values = new HashMap<>();

    public ValuesForRef() {
    }

    public Value find( final String name ) {
        return values.get( name );
    }

    @Override
    public JSONEntity createJSON() {
        return Pojos.createJson( values.values() );
    }

    // Replaces a value of the same name, keeping the old fields the new value leaves unset
    public void add( final Value value ) {
        
        // The new value takes the slot first, and only then is the displaced old value passed to
        // merge.
        final Value old = values.put( value.name, value );
        if( null != old ) {
        	value.merge( old, false );
        }
    }
    
    public void addAll( final Iterable<? extends Value> values ) {
    	// Values are added in the iterable's order, so a later value with a duplicate name merges
    	// over an earlier one.
    	for( final Value value: values ) {
    		add( value );
    	}    	
    }
    
    @Override
    public Iterator<Value> iterator() {
        return values.values().iterator();
    }

	public ActionsValue getActions( final boolean clear ) {

		// The first call creates "_actions" with an empty array. With clear true, an existing
		// entry gets a fresh empty array in place, so the stored object changes and the map needs
		// no new put. The returned ActionsValue wraps that same stored Value.
		Value actionsValue = find("_actions");
		if (null == actionsValue) {
			actionsValue = new Value();
			actionsValue.name = "_actions";
			actionsValue.value = new JSONArray();
			add(actionsValue);
		} else if (clear) {
			actionsValue.value = new JSONArray();
		}

		return new ActionsValue( actionsValue );
	}

	@Override
	public String toString() {
		// String concatenation turns a null result into "null" instead of throwing.
		return "" + Pojos.createJson( this );
	}
}
