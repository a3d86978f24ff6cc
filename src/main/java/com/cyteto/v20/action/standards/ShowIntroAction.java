/*
 * Shows the intro page. perform casts the application to ServletApplication, so any other
 * application type throws ClassCastException.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

public class ShowIntroAction extends AbstractAction
{

    
    public ShowIntroAction()
    {
        super( StandardsAcl.SHOW_INTRO.getName(),
            "home",
            new LocalizedString( "NavigationBar", "Intro" ),
            StandardsAcl.SHOW_INTRO );
    }

    
    public void perform( Application application )
    {
        ( ( ServletApplication ) application ).showIntro();
    }
    
    
}
