/*
 * Adapts an Action into a tree node: name comes from the key, and icon, caption, access key and
 * group come from the wrapped action. Target window and background colour are kept on the node
 * itself.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;

public class ActionBuildNode extends AbstractBuildNode {
    
    private String targetWindow;
    private Color backgroundColor;
  
    public ActionBuildNode ( BuildKey key, Action action ) {
        super ( key, action );
    }

    public String getName () {
        return getKey().getName();
    }

    /**
     * This getter and the next two read from the action, so this node needs a non-null action; a
     * null one would throw here.
     */
    public String getIcon () {
        return getAction().getIcon ();
    }

    public LocalizeableObject getCaption () {
        return getAction().getCaption ();
    }

    public AccessControlKey getAccessControlKey () {
        return getAction().getAccessControlKey ();
    }
    
    
    public String getTargetWindow () {
        return targetWindow;
    }
    
    
    public void setTargetWindow ( String targetWindow ) {
        this.targetWindow = targetWindow;
    }
    
    
    public Color getBackgroundColor () {
        return backgroundColor;
    }
    
    
    public void setBackgroundColor ( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }
    
    
    /**
     * An action node never starts a new line.
     */
    public boolean isNewLine () {
        return false;
    }
    
    
    /**
     * Replaces the inherited group field, so a value passed to setGroup has no effect on what this
     * returns.
     */
    public String getGroup() {
        return action.getGroup ();
    }

}
