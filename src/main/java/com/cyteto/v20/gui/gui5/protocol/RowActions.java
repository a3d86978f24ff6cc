/*
 * Groups action buttons that a row holds as a single entry; xtype is fixed to "actions", and the
 * list starts empty.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The action buttons of a row.
 */
public class RowActions {

    
    public String xtype = "actions";
    public List<Action> actions;
    
    
    public RowActions() {
        actions = new ArrayList<Action>();
    }
    
    
    public void addAction( Action actionJson ) {
        actions.add( actionJson );
    }
    
    
}
