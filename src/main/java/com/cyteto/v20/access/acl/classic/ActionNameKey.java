/*
 * Key whose name and description are read from an Action at call time; ActionBasedACL uses the
 * name verbatim as the action name instead of building a path from the parent.
 */
package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.locale.LocalizeableObject;

public class ActionNameKey implements AccessControlKey {

    private AccessControlKey parent;
    private Action action;

    public ActionNameKey( AccessControlKey parent, Action action ) {
        this.parent = parent;
        this.action = action;
    }

    public AccessControlKey getParent() { return parent; }
    
    public String getName() { return action.getName(); }
    
    public LocalizeableObject getDescription() { return action.getCaption(); }

}
