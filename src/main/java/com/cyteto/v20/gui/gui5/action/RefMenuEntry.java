/*
 * Menu entry under a given parent whose action opens a Gui5Ref, built through
 * OpenRefAction.create. It is always visible and enabled and always reports that it has an action.
 */
package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class RefMenuEntry extends com.cyteto.v20.gui.SimpleMenuEntry {
    
    public RefMenuEntry( Application application, MenuEntry parent, Gui5Ref ref ) {
        
        super( 
            parent, 
            application,
            OpenRefAction.create(ref, application)
        );
    }

    
    
    /**
     * These overrides return true without consulting the action or application.
     */
    @Override public boolean getVisible() { return true; }
    @Override public boolean getEnabled() { return true; }
    @Override public boolean hasAction() { return true; }
    
}
