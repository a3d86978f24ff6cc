/*
 * Action whose perform passes its stored call string to a SimpleCallback. With a
 * CallbackForwarder, that string names the handler method to invoke. The callback must not be
 * null.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

public class SimpleCallbackAction extends AbstractAction
{

    private SimpleCallback callback;
    private String call;

    public SimpleCallbackAction(
        String name,
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey,
        SimpleCallback callback,
        String call )
    {
        super( name, icon, caption, accessControlKey );
        this.callback = callback;
        this.call = call;
    }

    
    @Override
    public void perform( Application application )
    {
        callback.callback( call );
    }
    
}
