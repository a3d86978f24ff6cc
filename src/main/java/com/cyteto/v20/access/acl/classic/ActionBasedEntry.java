/*
 * Entry view over a single Action: the access level and caption are read from the action at call
 * time, while the key is an ActionNameKey built once under the given parent.
 */
package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.locale.LocalizeableObject;

public class ActionBasedEntry implements AccessControlEntry {
    
    private Action action;
    private AccessControlKey key;
    
    public ActionBasedEntry( AccessControlKey parentKey, Action action ) {
        this.action = action;
        this.key = new ActionNameKey( parentKey, action );
    }

    public AccessControlKey getKey() { return key; }
    
    public LocalizeableObject getDescription() {
        return action.getCaption();
    }

    public byte getAccess() {
        return action.getAccessRights();
    }

}
