/*
 * Menu action bound to the ToolAcl.CHANGE_PASSWORD key. perform asks the application for its
 * PasswordView component and drops the returned value.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.access.password.gui.PasswordView;
import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.access.ToolAcl;
import com.cyteto.v20.locale.LocalizedString;

public class ChangePasswordAction extends AbstractAction
{

    
    public ChangePasswordAction()
    {
        super( ToolAcl.CHANGE_PASSWORD.getName(),
            "password",
            new LocalizedString( "System", "Change Password" ),
            ToolAcl.CHANGE_PASSWORD );
    }

    
    public void perform( Application application )
    {
        application.getComponentOfType( PasswordView.class );
    }
    
    
}
