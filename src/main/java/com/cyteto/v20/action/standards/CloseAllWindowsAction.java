package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class CloseAllWindowsAction extends AbstractAction
{

    
    public CloseAllWindowsAction()
    {
        // Uses the CLIPBOARD_AS_VIEW key and name, not CLOSE_ALL_WINDOWS, so it shares that
        // action's name and access rights.
        super( StandardsAcl.CLIPBOARD_AS_VIEW.getName(),
            "close_window",
            new LocalizedString( "Menu", "Close all windows" ),
            StandardsAcl.CLIPBOARD_AS_VIEW );
    }

    
    public void perform( Application application )
    {
    	( ( ServletApplication ) application ).getGuiHistoryManager().closeAll( true );
    }
    
    
}
