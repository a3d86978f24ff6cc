/*
 * Menu action that opens a Gui5Ref. create derives the action's name from the ref's text and gets
 * its caption and icon from Refs. It does this through an open-form ActionString for the same ref.
 * perform hands the ref to the application's showRef when the application is a Gui5Application and
 * otherwise does nothing.
 */
package com.cyteto.v20.gui.gui5.action;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

public class OpenRefAction extends Action {
    
    private Gui5Ref ref;
    
    private OpenRefAction(
        String name,
        LocalizeableObject caption,
        String command,
        boolean visible,
        boolean enabled,
        String enabledContext,
        String disabledContext,
        String visibleContext,
        String invisibleContext,
        String image,
        String disabledImage,
        byte access,
        Gui5Ref ref
    ) {
        // The superclass always receives Access.ALL_RIGHTS.
        super( name, caption, command, visible, enabled, enabledContext, 
            disabledContext, visibleContext, invisibleContext, image, disabledImage, 
            Access.ALL_RIGHTS );
        
        this.ref = ref;
        
    }
    
    
    
    public static OpenRefAction create( Gui5Ref ref, Application application ) {
        
        String name = ref.toString();
        
        // Refs computes the caption and icon from this open-form ActionString, the same form that
        // "/" plus the ref produces.
        ActionString actionString = new ActionString( true, ref, null, null, null );
        
        String caption = Refs.getCaption( actionString, application, true );
        String icon = Refs.getIconForAction( actionString, application );
        
        // The action is visible and enabled, with no command, context conditions or disabled
        // image.
        return new OpenRefAction(
            name, 
            Loc.untranslated( caption ),
            null,  // Command
            true,  // Visible
            true,  // Enabled
            null, 
            null, 
            null, 
            null, 
            icon, 
            null, 
            Access.ALL_RIGHTS,
            ref
        );
    }


    
    @Override
    public void perform( 
        Application application, Object context ) throws Exception { 
    
        // Other application types ignore the request.
        if ( application instanceof Gui5Application ) {
            ((Gui5Application)application).showRef( ref );
        }
    }

}
