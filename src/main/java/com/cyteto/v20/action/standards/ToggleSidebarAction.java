/*
 * Toggles the sidebar by casting the application to ServletApplication, so perform throws
 * ClassCastException for any other application type.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class ToggleSidebarAction extends AbstractAction
{

    
    public ToggleSidebarAction()
    {
        super( StandardsAcl.TOGGLE_SIDEBAR.getName(),
            "menubar",
            new LocalizedString( "Menu", "Sidebar" ),
            StandardsAcl.TOGGLE_SIDEBAR );
    }

    
    public void perform( Application application )
    {
        ( ( ServletApplication ) application ).toggleSidebar();
    }
    
    
}
