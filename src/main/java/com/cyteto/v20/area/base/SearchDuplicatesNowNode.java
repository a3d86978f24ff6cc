/*
 * Leaf build node and action that starts the duplicate search: perform hands control to the owning
 * SearchDuplicatesNode's searchDuplicatesNow. Its build and access keys nest under the parent's
 * keys under a fixed name. The remaining members report fixed display values or hold three flags
 * that default to false.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class SearchDuplicatesNowNode 
        implements BuildNode, Action {
    
    /**
     * Used as the build key name, the access key name and the node name.
     */
    private static final String NAME = "SearchDuplicatesNow";
    
    private SimpleBuildKey key;
    private SimpleKey accessKey;
    private LocalizedString caption;
    private SearchDuplicatesNode parent;
    
    
    public SearchDuplicatesNowNode(
                SearchDuplicatesNode parent ) {
        
        this.parent = parent;
        
        // Nesting under the parent's key places this action directly beneath its search node.
        key = new SimpleBuildKey( parent.getKey(), NAME );
        
        caption = new LocalizedString( "System", "Search duplicates" );
        
        accessKey = new SimpleKey( parent.getAccessControlKey(), 
            NAME, caption );
        
    }

    @Override
    public BuildKey getKey() {
        return key;
    }

    @Override
    public AccessControlKey getAccessControlKey() {
        return accessKey;
    }

    @Override
    public Action getAction() {
        return this;
    }

    @Override
    public LocalizedString getCaption() {
        return caption;
    }

    /**
     * A leaf: no child can be looked up by name and the child list is always empty.
     */
    @Override
    public Browseable getChild( String name ) {
        return null;
    }

    @Override
    public List<Browseable> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public String getIcon() {
        return "perform";
    }

    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void perform( Application application ) {
        parent.searchDuplicatesNow();
    }

    
    /**
     * Returned unchanged by getHighlight; false until setHighlight is called.
     */
    private boolean highlight = false;
    
    @Override
    public boolean getHighlight() {
        return highlight;
    }
    
    
    public void setHighlight( boolean f ) {
        highlight = f;
    }

    
    @Override
    public boolean isSeparator() {
        return false;
    }

    
    @Override
    public Color getBackgroundColor() {
        return null;
    }

    @Override
    public boolean isNewLine() {
        return false;
    }

    @Override
    public String getGroup() {
        return null;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    
    
    /**
     * Returned by getAjax; false until setAjax changes it.
     */
    private boolean ajax = false;
    
    
    @Override
    public boolean getAjax() {
        return ajax;
    }
    
    public void setAjax( boolean f ) {
        ajax = f;
    }

    
    /**
     * Defaults to false like the other flags, so no frontend confirmation is requested unless the
     * setter turns it on.
     */
    private boolean confirmOnFrontend;
    
    
    @Override
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }
    
    
    public void setConfirmOnFrontend( boolean f ) {
        confirmOnFrontend = f;
    }

    
}
