/*
 * A build node whose icon, caption and access key are fixed at construction, with no action; the
 * name comes from the last segment of the key. It serves as the base for the root node and for
 * browser folder nodes.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

public class SimpleBuildNode extends AbstractBuildNode {

    /**
     * These fields are protected, so subclasses can change the displayed icon, caption or access
     * key after construction.
     */
    protected String icon;
    protected LocalizedString caption;
    protected AccessControlKey accessControlKey;
    
    private Color backgroundColor;
    
    public SimpleBuildNode ( BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
        // No action is passed, so getAction and getAjax of the superclass report null and false
        // unless a subclass overrides them.
        super ( key, null );
        this.icon             = icon;
        this.caption          = caption;
        this.accessControlKey = accessControlKey;
    }

    public String getName () {
        return getKey().getName();
    }

    public String getIcon () {
        return icon;
    }

    public LocalizedString getCaption () {
        return caption;
    }

    public AccessControlKey getAccessControlKey () {
        return accessControlKey;
    }
    
    
    public Color getBackgroundColor () {
        return backgroundColor;
    }
    
    
    public void setBackgroundColor ( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }
    
    
    /**
     * Nodes of this type never start a new line.
     */
    public boolean isNewLine () {
        return false;
    }
    
}
