/*
 * Top-level ACL menu entry, itself protected by KEY under GuiAcl.MENU: its visibility and
 * enablement come from the access level of the ACL entry fetched at construction. Its children are
 * those of the root of an AclTree built from the ActionManager on first use, so iterator, size,
 * isLeaf and find all load the tree once and then delegate to that root. The entry has no click
 * action of its own and ignores children added from outside.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.ActionManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.impl.AbstractTree;

import java.util.Iterator;

public class AclRootMenuEntry
    implements MenuEntry, ApplicationComponent {
    
    private static final String NAME = "ACL";
    private static final LocalizedString CAPTION = new LocalizedString(
        "Menu",
        "ACL" );
    /**
     * Checked against the ACL in the constructor to decide whether the menu is shown and usable.
     */
    public static final AccessControlKey KEY = new SimpleKey( 
        GuiAcl.MENU, 
        NAME, 
        new LocalizedString(
            "ACL",
            "Browse the ACL" )
    );
    
    private static final String IMAGE = "lock_i1_16.gif";
    
    private boolean expanded = false;
    
    private AclTree tree;
    private AccessControlEntry access;
    private Application application;
	private ActionManager actionManager;
    
    private MenuEntry parent;
    
    // constructor -----------------------------------------------------------
    
    public AclRootMenuEntry( 
        ActionManager actionManager,
        Application application, 
        AccessControlList accessControlList ) {
        // Creation is allowed, so the ACL may create the entry if it is missing; getVisible and
        // getEnabled read it without a null check.
        access = accessControlList.get( KEY, true );
        this.application = application;
        this.actionManager = actionManager;
    }

    // from MenuEntry --------------------------------------------------------
    
    public boolean getVisible() {
        // Shown when the entry's level is at least EXISTENCE, compared as signed byte values.
        return access.getAccess() >= Access.EXISTENCE;
    }

    public boolean getEnabled() {
        // Enabled only when the entry's level is at least WRITE.
        return access.getAccess() >= Access.WRITE;
    }

    public LocalizedString getCaption() {
        return CAPTION;
    }

    public String getImage() {
        return IMAGE;
    }

    public String getDisabledImage() { 
        return null;
    }

    public boolean getChildrenResolved() {
        return true;
    }

    public boolean hasAction() {
        // The root has no action of its own; click below does nothing.
        return false;
    }

    public void click() {
    }

    public boolean getSelectable() {
        return false;
    }
    
    public boolean getSelected() {
        return false;
    }

    public void setSelected( boolean selected ) {
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded( boolean expanded ) {
        this.expanded = expanded;
    }

    public MenuEntryRenderer getRenderer() {
        return null;
    }

    public Scroller getScroller() {
        return null;
    }

    public boolean getExpandable() {
        // Reported as expandable without loading the tree.
        return true;
    }

    public boolean getBold() {
        return false;
    }
    
    public String getSecondaryImage() {
        return null;
    }
    
    public String getName() { return NAME; }
    
    // from TreeNode ---------------------------------------------------------
    
    public Iterator<TreeNode> iterator() {
        // Each TreeNode method first loads the tree through getTree, then delegates to its root.
        return getTree().getRoot().iterator();
    }

    public int size() {
        return getTree().getRoot().size();
    }

    /**
     * Children come only from the loaded AclTree; nodes added here are ignored.
     */
    public void add( TreeNode child ) {
    }

    public boolean isLeaf() {
        return getTree().getRoot().isLeaf();
    }

    public TreeNode find( String name ) {
        return getTree().getRoot().find( name );
    }
    
    // private ---------------------------------------------------------------
    
    
    private AbstractTree getTree() {
        // The tree is built and loaded from the action manager on first access, then reused for
        // the life of this entry; later changes to the actions are not reloaded here.
        if ( tree == null ) {
            tree = new AclTree( actionManager, application );
            tree.load();
        }
        return tree;
    }

	@Override
	public MenuEntry getParent() {
		return parent;
	}

	@Override
	public void setParent(MenuEntry parent) {
		this.parent = parent;
	}

    @Override
    public boolean hasSecondaryAction() {
        return false;
    }

    @Override
    public void clickSecondary() {
        
    }


}
