/*
 * Tree node for one segment of a dotted action name in the ACL browsing menu. AclTree gives each
 * node its full dotted action name and the application. Clicking then opens the action document,
 * toggles a folder and queries the actions under its prefix, or, when actions are not shown as a
 * list, fetches and shows the action document directly. Names under the "other" branch are turned
 * back into stored underscore-joined names before use. The entry reports itself visible and
 * enabled and is never selectable.
 */
package com.cyteto.v20.access.acl.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.TreeNode;
import com.cyteto.v20.util.tree.impl.AbstractTreeNode;

import java.util.ArrayList;
import java.util.Collection;

public class AclMenuEntry
    extends AbstractTreeNode
    implements MenuEntry, ApplicationComponent {

    /**
     * Flipped by click on folder nodes and read by getImage to choose the open or closed folder
     * icon.
     */
    private boolean expanded = false;

    private String name;
    /**
     * Full dotted path set by AclTree; click dereferences it, so it must be set before the node is
     * clicked.
     */
    private String actionName;
    /**
     * Used by click to show documents and run queries, so it must be set before the node is
     * clicked.
     */
    private Application application;
    private LocalizedString caption;

    private MenuEntry parent;
    
    /**
     * AclTree passes the inverse of application.gui4(); it switches between folder-and-list
     * behaviour and direct document display.
     */
    public boolean showActionsAsList;

    public AclMenuEntry( String name, boolean showActionsAsList ) {
        this.name = name;
        this.showActionsAsList = showActionsAsList;
    }

    // from MenuEntry --------------------------------------------------------

    public boolean getVisible() {
        return true;
    }

    public boolean getEnabled() {
        return true;
    }

    public String getImage() {
        // Icons appear only in list mode: leaves get the action icon, inner nodes the open or
        // closed folder.
        if ( showActionsAsList ) {
            if ( isLeaf() ) {
                return "menu_action_12.gif";
            } else {
                if ( expanded ) {
                    return "folderopen_16.gif";
                } else {
                    return "folder_16.gif";
                }
            }
        } else {
            return null;
        }
    }
    
    /**
     * @return Null always.
     */
    public String getDisabledImage() { return null; }

    public boolean getChildrenResolved() {
        return true;
    }

    public boolean hasAction() {
        // In list mode every node reacts to clicks, since folders toggle; otherwise only leaves
        // do.
        if ( showActionsAsList ) {
            return true;
        } else {
            return isLeaf();
        }
    }

    public void click() {
        String realActionName = actionName;
        String sep = ".";
        // Nodes under the "other" branch stand for stored names without a dot whose underscores
        // AclTree turned into dots, so they are turned back, e.g. "other.a.b" becomes "a_b", and
        // children are then matched with "_" instead of ".".
        if ( realActionName.startsWith( "other." ) ) {
            realActionName = 
                StringUtils.after( realActionName, "other." ).replace( 
                    '.', '_' );
            sep = "_";
        }
        if ( showActionsAsList ) {
            if ( isLeaf() ) {
                // Leaf in list mode: the Action document named by the real action name is shown
                // through a link.
                DocumentLink link = new DocumentLink( 
                    "Actions", 
                    "Action", 
                    new Value( realActionName ) );
                try {
                    application.show( link );
                } catch ( Exception ex ) {
                    application.show( ex );
                }
            } else {
                // Folder: the expansion state is flipped, and a query is run only when the folder
                // is being expanded.
                expanded = !expanded;
                // The bare "other" folder is no prefix of any stored action name, so no query is
                // run for it.
                if ( expanded &&
                    !actionName.equals( "other" ) ) {
                    Query query = Query.create( true, "Action" );
                    query.setName( realActionName );
                    // Filters Name with the "~*" operator against the real name plus separator,
                    // e.g. "sales." for a folder named "sales".
                    query.add( Query.exp(
                        "Name",
                        "~*",
                        new Value( realActionName + sep ) ) );
                    query.setSorting( new DescriptiveSorting( application ) );
                    try {
                        application.show( application.perform( query, "Actions" ) );
                    } catch ( ApplicationException ex ) {
                        application.show( ex );
                    }
                }
            }
        } else {
            // Outside list mode the document is fetched and shown directly, for leaves and folders
            // alike.
            DocumentLink link = new DocumentLink( 
                "Actions", 
                "Action", 
                new Value( realActionName ) );
            try {
                application.show( application.getDocument( link ) );
            } catch ( Exception ex ) {
                application.show( ex );
            }
        }
    }

    public boolean getSelectable() {
        return false;
    }

    public boolean getSelected() {
        return false;
    }

    /**
     * Ignored, since getSelectable reports that entries are never selectable.
     */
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
        // A node can be expanded exactly when it has children.
        return !isLeaf();
    }

    public boolean getBold() {
        return false;
    }
    
    public String getSecondaryImage() {
        return null;
    }
    
    public String getName() {
        return name;
    }

    // from AbstractTreeNode -------------------------------------------------
    
    
    protected Collection<TreeNode> createCollection() { 
        // Children are held in an ArrayList, so they keep the order in which they were added.
        return new ArrayList<TreeNode>(); 
    }

    // from ApplicationComponent --------------------------------------------

    public void setActionName( String actionName ) {
        this.actionName = actionName;
    }

    public void setApplication( Application application ) {
        this.application = application;
    }

    // from MenuEntry --------------------------------------------------------

    public LocalizedString getCaption() {
        if ( caption == null ) {
            // Without an explicit caption, the node name is used under "Acl".
            return new LocalizedString( "Acl", name );
        } else {
            return caption;
        }
    }

    public void setCaption( LocalizedString caption ) {
        this.caption = caption;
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
        // No secondary action exists, so clickSecondary below does nothing.
        return false;
    }

    @Override
    public void clickSecondary() {
        
    }


}
