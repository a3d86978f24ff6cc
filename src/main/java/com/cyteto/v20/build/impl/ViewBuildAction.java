/*
 * Leaf menu node that shows one view when performed. It is its own Action: getAction returns this
 * object, and perform asks the ViewProxy for its view and passes it to the application. The key is
 * built from the parent key and the given name. The icon is taken from the proxy once, at
 * construction, while the caption reads the proxy's current title on every call. Highlight,
 * background colour, ajax and frontend confirmation are plain settable flags.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.impl.ViewProxy;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * A menu node which shows a view when performed.
 */
public class ViewBuildAction implements BuildNode, Action {



    private SimpleBuildKey key;
    private String icon;
    private ViewProxy view;



    public ViewBuildAction( ViewProxy view, BuildKey parentKey, String name ) {
        this.view = view;
        this.key = new SimpleBuildKey( parentKey, name );
        // Read once here, so getIcon keeps returning this value even if the proxy's icon changes
        // later.
        this.icon = view.getIcon();
    }



    @Override
    public BuildKey getKey() {
        return key;
    }



    @Override
    public String getName() {
        return key.getName();
    }



    /**
     * The icon.
     */
    public String getIcon() {
        return icon;
    }



    /* (non-Javadoc)
     * @see com.cyteto.v20.build.BuildNode#getCaption()
     */
    @Override
    public LocalizedString getCaption() {
        // Built anew on each call, so a changed view title shows up the next time the caption is
        // asked for.
        return new LocalizedString( null, view.getTitle() );
    }



    /* (non-Javadoc)
     * @see com.cyteto.v20.build.BuildNode#getAccessControlKey()
     */
    @Override
    public AccessControlKey getAccessControlKey() {
        // Every instance returns the same shared static key rather than one derived from the view.
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }



    /* (non-Javadoc)
     * @see com.cyteto.v20.build.BuildNode#getChildren()
     */
    @Override
    public List<Browseable> getChildren() {
        // A leaf: there are no children, getChild yields null for any name and hasChildren is
        // false, so all three agree.
        return Collections.emptyList();
    }



    @Override
    public Browseable getChild( String name ) {
        return null;
    }



    /* (non-Javadoc)
     * @see com.cyteto.v20.build.BuildNode#getAction()
     */
    @Override
    public Action getAction() {
        return this;
    }



    @Override
    public void perform( Application application ) {
        // The view is obtained through get(true) on the proxy at the moment of performing, not
        // when the node is built.
        application.show( view.get( true ).getView() );
    }



    /**
     * highlight starts false, and backgroundColor stays null until its setter is called.
     */
    private boolean highlight = false;
    private Color backgroundColor;

    public boolean getHighlight() {
        return this.highlight;
    }



    public void setHighlight( boolean highlight ) {
        this.highlight = highlight;
    }



    public boolean isSeparator() {
        return false;
    }



    public Color getBackgroundColor() {
        return this.backgroundColor;
    }



    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }



    public boolean isNewLine() {
        return false;
    }



    public String getGroup() {
        return null;
    }



    @Override
    public boolean hasChildren() {
        return false;
    }



    private boolean ajax = false;
    public boolean getAjax() {
        return this.ajax;
    }



    public void setAjax( boolean ajax ) {
        this.ajax = ajax;
    }



    /**
     * Defaults to false, like the ajax flag.
     */
    private boolean confirmOnFrontend;
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }

    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }



}
