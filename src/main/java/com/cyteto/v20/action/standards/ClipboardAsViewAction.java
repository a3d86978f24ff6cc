/*
 * Shows the user's personal clipboard. The caller picks the icon and caption, but the name and
 * access key are fixed, so instances differ only in how they look.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.locale.LocalizedString;

public class ClipboardAsViewAction extends AbstractAction
{

    
    public ClipboardAsViewAction(
        String icon,
        LocalizedString caption )
    {
        super( StandardsAcl.CLIPBOARD_AS_VIEW.getName(),
            icon,
            caption,
            StandardsAcl.CLIPBOARD_AS_VIEW );
    }

    
    public void perform( Application application )
    {
        try
        {
            application.show( application.getPersonalClipboard() );
        }
        catch ( ApplicationException ex )
        {
            // An ApplicationException from fetching or showing the clipboard is shown to the user
            // and not rethrown.
            application.show( ex );
        }
    }
    
    
}
