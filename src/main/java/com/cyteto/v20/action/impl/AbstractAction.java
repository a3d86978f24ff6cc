/*
 * Base for actions whose name, icon, caption and access key are fixed when they are built, with
 * group, ajax and front-end confirmation left changeable through setters. Subclasses only supply
 * perform, so everything this class holds is display and access data.
 */
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AbstractAction implements Action
{

    private String icon;
    private LocalizedString caption;
    private AccessControlKey accessControlKey;
    private String name;
    private String group;

    public AbstractAction(
        String name,
        String icon,
        LocalizedString caption,
        AccessControlKey accessControlKey)
    {
        this.name = name;
        this.icon = icon;
        this.caption = caption;
        this.accessControlKey = accessControlKey;
    }

    public String getIcon()
    {
        return icon;
    }

    public LocalizedString getCaption()
    {
        return caption;
    }

    public AccessControlKey getAccessControlKey()
    {
        return accessControlKey;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup( String group )
    {
        this.group = group;
    }

    public String getName()
    {
        return name;
    }
    
    /**
     * Set to false explicitly, while confirmOnFrontend gets the same false from Java's default
     * value.
     */
    private boolean ajax = false;
    private boolean confirmOnFrontend;

    public boolean getAjax()
    {
        return ajax;
    }
    
    public void setAjax( boolean ajax )
    {
        this.ajax = ajax;
    }
    
    
    public boolean getConfirmOnFrontend()
    {
        return confirmOnFrontend;
    }
    
    
    public void setConfirmOnFrontend( boolean confirm )
    {
        this.confirmOnFrontend = confirm;
    }
    
}
