/*
 * Print-version entry bound to StandardsAcl.PRINT_VIEW with the "home" icon; its perform leaves
 * the application unchanged.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

public class PrintViewAction extends AbstractAction
{

    
    public PrintViewAction()
    {
        super( StandardsAcl.PRINT_VIEW.getName(),
            "home",
            new LocalizedString( "Tooltip", "Print version" ),
            StandardsAcl.PRINT_VIEW );
    }

    
    public void perform( Application application )
    {
    }
    
    
}
