/*
 * Holds the shared tree behaviour for build nodes: a key, an optional action, and an ordered list
 * of child nodes that callers can insert into by position or relative to a sibling's name. Sibling
 * lookups go by the last segment of each child's key. getChildren and hasChildren call
 * checkUpToDate first, so a subclass can fill the list lazily before anyone reads it. The class
 * also keeps display flags (highlight, separator, group, frontend confirmation) and the selected
 * action string for menu rendering.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.SelectedAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class AbstractBuildNode implements BuildNode, SelectedAction {

    /**
     * The list is typed as Browseable, but the add methods accept only BuildNode, which is what
     * lets find cast each element to BuildNode.
     */
    private List<Browseable> children = new ArrayList<Browseable> ();
    private BuildKey key;

    protected Action action;

    private String selectedAction;

    public AbstractBuildNode ( BuildKey key, Action action ) {
        this.key    = key;
        this.action = action;
    }

    /**
     * Returns a read-only view over the live list, so later add or remove calls show up in a view
     * obtained earlier.
     */
    public Collection<Browseable> getChildren () {
        checkUpToDate ();
        return Collections.unmodifiableList ( children );
    }


    /**
     * Hook that runs before the children are read; it does nothing here, and
     * LegacyMenuEntryBuildNode overrides it to load its children on first use.
     */
    public void checkUpToDate () {
    }

    public void add ( BuildNode child ) {
        children.add ( child );
    }

    /**
     * Returns null when no child has that name; if two children share a name, the first one wins.
     */
    public Browseable getChild ( String name ) {
        int index = find ( name );
        if ( index == -1 ) return null;
        return children.get ( index );
    }

    public BuildKey getKey () {
        return key;
    }

    public Action getAction () {
        return action;
    }

    public String toString () {
        String result = "[" + key + "] ";
        if ( action != null ) result += action.getCaption().toString() + " ";
        result += "Size: " + children.size ();
        return result;
    }

    /**
     * Linear scan comparing each child's key name; returns -1 when nothing matches.
     */
    public int find ( String name ) {
        for ( int i = 0; i < children.size (); i++ ) {
            BuildNode current = (BuildNode)children.get ( i );
            if ( current.getKey().getName().equals ( name ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An unknown target name appends the child at the end instead of failing.
     */
    public void addBefore ( BuildNode child, String targetName ) {
        int index = find ( targetName );
        if ( index == -1 ) {
            add ( child );
        } else {
            add ( child, index );
        }
    }
    
    /**
     * With children [a,b,c], addAfter(x,"a") inserts at index 1 to give [a,x,b,c]; addAfter(x,"c")
     * or an unknown name appends, giving [a,b,c,x].
     */
    public void addAfter ( BuildNode child, String targetName ) {
        int index = find ( targetName );
        if ( index == -1 ) {
            add ( child );
        } else if ( index == children.size() - 1 ) {
            add ( child );
        } else {
            add ( child, index + 1 );
        }
    }

    public void add ( BuildNode child, int index ) {
        children.add ( index, child );
    }


    public void setSelectedAction ( String selectedAction ) {
        this.selectedAction = selectedAction;
    }

    public String getSelectedAction() {
        return selectedAction;
    }
    
    /**
     * Looks the child up by name, then removes that object from the list; an unknown name changes
     * nothing.
     */
    public void remove ( String name ) {
        Browseable child = getChild ( name );
        if ( child != null ) children.remove ( child );   
    }
    
    public void clearChildren () {
        children.clear ();
    }
    
    private boolean highlight = false;
    
    @Override
    public boolean getHighlight () {
        return highlight;
    }
    
    
    public void setHighlight ( boolean highlight ) {
        this.highlight = highlight;
    }
    
    
    private boolean separator = false;
    
    @Override
    public boolean isSeparator () {
        return separator;
    }
    
    public void setSeparator ( boolean separator ) {
        this.separator = separator;
    }
    
    
    private String group;
    
    
    public String getGroup () {
        return group;
    }
    
    public void setGroup ( String group ) {
        this.group = group;
    }
    
    
    /**
     * Goes through getChildren, so any lazy loading in checkUpToDate runs before the count is
     * taken.
     */
    public boolean hasChildren () {
        return getChildren ().size () > 0;
    }
    
   
    /**
     * With no action the node reports false; otherwise the answer comes from the action.
     */
    public boolean getAjax () {
        return action == null ? false : action.getAjax ();
    }
    
    
    private boolean confirmOnFrontend;
    
    
    public boolean getConfirmOnFrontend () {
        return confirmOnFrontend;
    }
    
    public void setConfirmOnFrontend ( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
