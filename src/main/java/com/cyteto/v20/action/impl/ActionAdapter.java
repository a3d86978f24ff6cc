/*
 * Makes a com.cyteto.v20.action.Action usable where the application-level Action type is expected,
 * by copying its display data and delegating perform.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Application;

/**
 * Wraps a com.cyteto.v20.action.Action so it can be used where an application-level Action is
 * expected.
 */
public class ActionAdapter extends com.cyteto.v20.application.Action
{
    
    private com.cyteto.v20.action.Action action;
    
    public ActionAdapter( com.cyteto.v20.action.Action action )
    {
        // Only the name, caption and icon come from the wrapped action; the rest are fixed values,
        // including Access.ALL_RIGHTS.
        super( action.getName(),
            action.getCaption(),
            "dummy",
            true,
            true,
            null,
            null,
            null,
            null,
            action.getIcon(),
            null,
            Access.ALL_RIGHTS );
        
        this.action = action;
    }
    
    
    public void perform( Application application, Object object )
    throws Exception
    {
        // The object argument is dropped, because the wrapped action's perform takes only the
        // application.
        action.perform( application );
    }

}
