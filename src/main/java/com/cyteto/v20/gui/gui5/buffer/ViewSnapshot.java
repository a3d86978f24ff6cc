/*
 * Captures each field of a Gui5 view as a protocol Value built by JSONMaker.createJSON with the
 * field's grid columns, keyed by field name. getChanges walks this snapshot's names and collects
 * the non-null diff of each value against the other snapshot's value.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Value;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewSnapshot {

    private final Map<String, Value> data;

    public ViewSnapshot( Gui5EnabledView view ) {
        Gui5Application application = (Gui5Application) view.getApplication();
        this.data = new HashMap<>();

        final Iterable<String> names = view.getFieldNames();
        // With no field names the snapshot stays empty and getChanges returns an empty list.
        if( names != null ) {
            for( String name: names ) {
                final Value value = JSONMaker.createJSON( view, name, null, null, view.getGridColumns( name ), null );
                this.data.put( name, value );
            }
        }

    }


    public List<Value> getChanges( ViewSnapshot other ) {
        List<Value> changes = new ArrayList<>();
        for( String name: this.data.keySet() ) {
            // Names present only in the other snapshot are never visited; a name missing there
            // passes null to diff.
            final Value changed = this.data.get( name ).diff( other.get( name ) );
            if( changed != null ) {
                changes.add( changed );
            }
        }
        return changes;
    }


    public Value get( String name ) {
        return data.get( name );
    }

}
