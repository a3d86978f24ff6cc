/*
 * Logout action bound to the ToolAcl.LOGOUT key; perform simply calls the application's logout.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;

public class LogOffAction extends AbstractAction
{

    
    public LogOffAction()
    {
        super( ToolAcl.LOGOUT.getName(),
            "off2",
            new LocalizedString( "System", "Logout" ),
            ToolAcl.LOGOUT );
    }

    
    public void perform( Application application )
    {
        application.logout();
    }
    
    
}
