package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class CloseAllWindowsAction extends AbstractAction
{

    
    public CloseAllWindowsAction()
    {
        // Uses the CLOSE_ALL_WINDOWS key and name, so it has its own name and access rights.
        super( StandardsAcl.CLOSE_ALL_WINDOWS.getName(),
            "close_window",
            new LocalizedString( "Menu", "Close all windows" ),
            StandardsAcl.CLOSE_ALL_WINDOWS );
    }

    
    public void perform( Application application )
    {
    	( ( ServletApplication ) application ).getGuiHistoryManager().closeAll( true );
    }
    
    
}
