/*
 * Acts as a menu folder that is also its own action: performing it opens a SimpleBrowseView over
 * this node and its children. subKey builds keys for children placed under this node.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.browse.SimpleBrowseView;
import com.cyteto.v20.locale.LocalizedString;

public class BrowserBuildNode extends SimpleBuildNode implements Action {

    public BrowserBuildNode ( BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
        super ( key, icon, caption, accessControlKey );
    }

    /**
     * The node is its own action, so callers that perform getAction() end up in perform below.
     */
    @Override
    public Action getAction () {
        return this;
    }

    @Override
    public void perform ( Application application ) {
        application.show ( new SimpleBrowseView ( application, this ) );
    }

    /**
     * Builds a child key whose parent is this node's key, for example for child nodes added under
     * this folder.
     */
    public BuildKey subKey ( String name ) {
        return new SimpleBuildKey ( getKey(), name );
    }

    @Override
    public String getGroup () {
        return null;
    }
    
    
    private boolean ajax = false;
    
   
    /**
     * Overrides the inherited getAjax, which reads the action field; that field is null here
     * because the constructor passes no action to super.
     */
    public boolean getAjax () {
        return ajax;
    }
    
    public void setAjax ( boolean ajax ) {
        this.ajax = ajax;
    }
    
}
