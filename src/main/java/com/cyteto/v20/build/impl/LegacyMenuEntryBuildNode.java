/*
 * Turns an existing MenuEntry tree into build nodes. Each child entry gets its own node, but only
 * the first time the children are read, through the checkUpToDate override. The name, icon and
 * access key are derived from the menu entry on first request and then cached. Performing a node
 * with children browses into it; performing a leaf forwards the click to the menu entry.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuUtils;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.browse.AbstractBrowseView;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.browse.SimpleBrowseView;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.util.Iterator;

public class LegacyMenuEntryBuildNode extends AbstractBuildNode implements Action {
    
    private MenuEntry menuEntry;
    private String icon;
    private AccessControlKey accessControlKey;
    private String name;
    
    /**
     * Ensures the children are wrapped only once; without it, every getChildren call would append
     * duplicate child nodes.
     */
    private boolean loaded = false;

    /**
     * Derives the icon from the entry's image; if that gives null, getIcon falls back to its own
     * lookup.
     */
    public LegacyMenuEntryBuildNode ( BuildKey key, MenuEntry menuEntry ) {
        this ( key, menuEntry, ImageUtils.iconFromImage ( menuEntry.getImage () ) );
    }
    
    public LegacyMenuEntryBuildNode ( BuildKey key, MenuEntry menuEntry, String icon ) {
        // Passes no action to the superclass, because this node is its own action through
        // getAction.
        super ( key, null );
        this.menuEntry = menuEntry;
        this.icon      = icon;
    }
    
    
    /**
     * Each child entry becomes a node whose key is this node's key plus the child's name. A null
     * iterator is treated as having no children.
     */
    public void checkUpToDate () {
        if ( !loaded ) {
            loaded = true;
            
            Iterator<MenuEntry> i = menuEntry.iterator ();
            while ( i != null && i.hasNext () ) {
                MenuEntry child = i.next ();
                add ( new LegacyMenuEntryBuildNode ( 
                          new SimpleBuildKey ( getKey (), child.getName () ), child ) );
            }
        }
    }

    /**
     * Cached after the first call. A name starting with "menu." has that prefix removed, and that
     * stripped name is also the one used for the access key.
     */
    public String getName () {
        if ( name == null ) {
            name = menuEntry.getName ();
            if ( name.startsWith ( "menu." ) ) name = StringUtils.after ( name, "menu." );
        }
        return name;
    }

    /**
     * Falls back in order: the constructor icon, then the icon extracted from the image, then
     * "folder" if the node has children or "perform" if it does not. Checking the children
     * triggers the lazy load.
     */
    public String getIcon () {
        if ( icon == null ) {
            icon = MenuUtils.extractIcon ( menuEntry.getImage () );
            if ( icon == null ) {
                if ( getChildren().size () > 0 ) {
                    icon = "folder";
                } else {
                    icon = "perform";
                }
            }
        }
        return icon;
    }

    public LocalizeableObject getCaption () {
        return menuEntry.getCaption ();
    }

    /**
     * Built once from the stripped name and reused on later calls.
     */
    public AccessControlKey getAccessControlKey () {
        if ( accessControlKey == null ) {
            accessControlKey = new MenuEntryKey ( getName () );
        }
        return accessControlKey;
    }

    public Action getAction () {
        return this;
    }

    /**
     * The application must be a ServletApplication, because of the cast. A node with no children
     * and no action does nothing.
     */
    public void perform ( Application application ) {
        if ( getChildren ().size () > 0 ) {
            AbstractBrowseView parentBrowser = BrowseUtils.findBrowseView ( 
                (ServletApplication)application, getKey ().getParent () );
            if ( parentBrowser != null ) {
                parentBrowser.browse ( this );
            } else {
                application.show ( new SimpleBrowseView ( application, this ) );
            }
        } else if ( menuEntry.hasAction ()  ) {
            menuEntry.click ();
        }
    }
    
    public Color getBackgroundColor () {
        return null;
    }
    
    public boolean isNewLine () {
        return false;
    }
    
    
    public String getGroup () {
        return null;
    }
    
    
    /**
     * Reads the menu entry's leaf flag directly instead of loading the children.
     */
    public boolean hasChildren () {
        return !menuEntry.isLeaf ();
    }

    
    private boolean ajax = false;
    
   
    public boolean getAjax () {
        return ajax;
    }
    
    public void setAjax ( boolean ajax ) {
        this.ajax = ajax;
    }

}
