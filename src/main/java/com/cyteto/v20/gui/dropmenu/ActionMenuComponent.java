/*
 * Offers a list of actions as a drop menu inside a view and runs the chosen one. The constructor
 * copies the permitted actions into a SimpleDropMenuModel and wires a CallbackDropMenuController
 * to that model with this component as its target. When an entry is picked, callback receives its
 * name, finds the matching child in the model and performs that entry's action against the
 * application given at construction.
 */
package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.CallbackDropMenuController;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Collection;

public class ActionMenuComponent extends AbstractViewComponent
    implements SelectedAction,
    SimpleCallback {
    
    private DropMenuModel model;
    private DropMenuController controller;
    /**
     * Set by setSelectedAction and returned by getSelectedAction; nothing else in this class reads
     * it.
     */
    private String selectedAction;
    private Application application;
    
    
    
    public ActionMenuComponent( Application application,
                                View view, 
                                String id, 
                                LocalizedString caption,
                                Geometry geometry,
                                boolean dropDown,
                                int noJsMode,
                                Collection<Browseable> actions ) {
        
        super( ACTIONMENU, id, geometry );
        
        this.application = application;
        
        this.model = 
            new SimpleDropMenuModel(
                id,
                caption,
                null,
                "perform",
                null,
                dropDown,
                noJsMode,
                this );
        
        // Entries are filtered once, here. Only those whose access control key passes the ACL's
        // enabledOrNull check are added, so an action the user may not run never appears in the
        // model and cannot be reached through callback by name.
        for( Browseable entry : actions ) {
            if( application.getAcl().enabledOrNull( 
                entry.getAccessControlKey(), true ) ) {
                this.model.addChild( entry );
            }
        }
        
        this.controller =
            new CallbackDropMenuController( 
                view.getUserApplication(),
                this,
                model );
        
    } // end of ActionMenuComponent
    
    
    
    public DropMenuModel getModel() {
        
        return model;
        
    } // end of getModel



    public DropMenuController getController() {
        
        return controller;
        
    } // end of getController



    public String getSelectedAction() {
        
        return selectedAction;
        
    }



    public void setSelectedAction( String name ) {
        
        this.selectedAction = name;
        
    } // end of setSelectedAction
    
    
    
    public void callback( String name ) {
        
        Browseable childEntry = model.getChild( name );
        
        // A name with no matching child, such as an entry filtered out in the constructor, is
        // ignored without any message.
        if( childEntry == null ) return;
        
        Action action = childEntry.getAction();
        action.perform( application );
        
    } // end of callback
    
    
    
} // end of ActionMenuComponent
