/*
 * Windows submenu whose children are rebuilt on every call to getChildren. The list holds the
 * shared close-all-windows entry first, then one ViewBuildAction per open view proxy, up to
 * MAX_SIZE, when the application is a ServletApplication. getChild and hasChildren both go through
 * getChildren, so each lookup rebuilds the list from the application's current views. The node has
 * no action of its own and only stores the selected action string it is given.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.standards.StandardActions;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.ViewProxy;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class WindowsMenuNode implements BuildNode, SelectedAction {


    /**
     * Caps the window entries only; with the close-all entry added, the list holds at most 16
     * children.
     */
    public static final int MAX_SIZE = 15;

    public final static BuildKey WINDOWS_KEY = new SimpleBuildKey( StandardApplicationBuilder.MAIN_MENU_KEY, "windows" );
    public final static BuildKey CLOSE_ALL_WINDOWS_KEY = new SimpleBuildKey( WINDOWS_KEY, "closeallwindows" );

    /**
     * One static node shared by every WindowsMenuNode instance.
     */
    public final static ActionBuildNode CLOSE_ALL_WINDOWS_NODE = new ActionBuildNode( CLOSE_ALL_WINDOWS_KEY,
            StandardActions.CLOSE_ALL_WINDOWS_ACTION );

    private Application application;
    private String selectedAction;



    public WindowsMenuNode( Application application ) {
        this.application = application;
    }



    @Override
    public BuildKey getKey() {
        return WINDOWS_KEY;
    }



    public String getName() {
        return WINDOWS_KEY.getName();
    }



    public String getIcon() {
        return "windows";
    }



    public LocalizedString getCaption() {
        return new LocalizedString( "System", "WINDOWS" );
    }



    public AccessControlKey getAccessControlKey() {
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }



    public List<Browseable> getChildren() {
        List<Browseable> children = new ArrayList<>();

        // the "close all windows" link
        children.add( CLOSE_ALL_WINDOWS_NODE );

        // The actual windows
        if ( application instanceof ServletApplication ) {
            List<ViewProxy> views = ((ServletApplication)application).getViewProxies();
            // Stops at whichever limit comes first: with 20 views, indexes 0 to 14 are added,
            // which makes 15 entries.
            for ( int i = 0; i < views.size() && i < MAX_SIZE; i++ ) {
                // Names are positions in the current list, so if views open or close between
                // calls, the same name can point to a different view.
                children.add( new ViewBuildAction( views.get( i ), WINDOWS_KEY, "" + i ) );
                // The views have integer names so that they are ordered.
            }
        }

        return children;
    }



    @Override
    public Browseable getChild( String name ) {
        // Linear search by key name over a freshly built list. It returns null when no child has
        // that name; for example, "15" never matches because window names run from 0 to 14.
        for ( Browseable child : getChildren() ) {
            if ( ((BuildNode)child).getKey().getName().equals( name ) ) {
                return child;
            }
        }
        return null;
    }



    public Action getAction() {
        return null;
    }



    public void setSelectedAction( String selectedAction ) {
        this.selectedAction = selectedAction;
    }



    public String getSelectedAction() {
        return selectedAction;
    }



    private boolean highlight = false;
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
        return null;
    }



    public boolean isNewLine() {
        return false;
    }



    public String getGroup() {
        return null;
    }



    @Override
    public boolean hasChildren() {
        // Always true, since the close-all entry is added unconditionally, but the full list is
        // still built to find that out.
        return getChildren().size() > 0;
    }



    public boolean getAjax() {
        return false;
    }



}
