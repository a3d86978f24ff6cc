/*
 * Builds a read-only menu node whose children are query menu entries, one per query name. The
 * names come from the caller, or from IdqlQueryManager using this node's own name when the caller
 * passes none. Each child is stored in two maps: one keyed by name for lookup and counting, and
 * one keyed by localized caption for ordered iteration. Children are fixed once load finishes, so
 * the node is shown only when it has at least one entry, and it has no action or selection of its
 * own.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.impl.QueryMenuEntry;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class QueryTypeMenu extends AbstractMenuEntry {

    /**
     * Query name to entry; serves find and size, and a repeated name replaces the earlier entry
     * here.
     */
    private Map<String, MenuEntry> children = new HashMap<>();
    /**
     * Same entries ordered by the caption as localized for the application; a running counter in
     * the key keeps entries with equal captions from overwriting each other.
     */
    private SortedMap<SimpleCompoundComparable, MenuEntry> sortedChildren = new TreeMap<>();


    public QueryTypeMenu( MenuEntry parent, Application application, String name ) {
        super( parent, application, name );
        // Null entries makes load ask the query manager for the names.
        load( application, null );
    }

    public QueryTypeMenu( MenuEntry parent, Application application, String name, List<String> entries ) {
        super( parent, application, name );
        load( application, entries );
    }


    @Override
    public boolean getVisible() {
        // An empty query type is hidden rather than shown as an empty folder.
        return !isLeaf();
    }

    @Override
    public boolean getEnabled() {
        return true;
    }

    @Override
    public LocalizeableObject getCaption() {
        return Loc.name( getName() );
    }

    @Override
    public String getImage() {
        return "report";
    }

    @Override
    public String getDisabledImage() {
        return null;
    }

    @Override
    public boolean getChildrenResolved() {
        return true;
    }

    @Override
    public boolean hasAction() {
        return false;
    }

    @Override
    public void click() {

    }

    @Override
    public boolean getSelectable() {
        return false;
    }

    @Override
    public boolean getSelected() {
        return false;
    }

    @Override
    public void setSelected( boolean selected ) {

    }

    @Override
    public MenuEntryRenderer getRenderer() {
        return null;
    }

    @Override
    public Scroller getScroller() {
        return null;
    }

    @Override
    public boolean getExpandable() {
        return true;
    }

    @Override
    public boolean getBold() {
        return false;
    }

    @Override
    public String getSecondaryImage() {
        return null;
    }

    @Override
    public boolean hasSecondaryAction() {
        return false;
    }

    @Override
    public void clickSecondary() {

    }

    @Override
    public Iterator iterator() {
        // Iterates in localized caption order, not in the order the names were supplied.
        return sortedChildren.values().iterator();
    }

    @Override
    public int size() {
        return children.size();
    }

    @Override
    public void add( TreeNode child ) {
        // Children are only created by load during construction.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLeaf() {
        return size() == 0;
    }

    @Override
    public TreeNode find( String name ) {
        return children.get( name );
    }


    private void load( Application application, Collection<String> entries ) {
        if (entries == null) {
            IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance( application );
            // Names are looked up under this menu's own name, so the name passed to the
            // constructor selects which queries appear.
            entries = idqlQueryManager.getNames( true, getName(), true, true );
        }
        for (String idql : entries) {
            MenuEntry entry = new QueryMenuEntry( this, application, idql );
            children.put( idql, entry );

            //---
            // Sortierung nach Locale
            //---
            int i = 0;
            String localizedEntryCaption = entry.getCaption().toString( application );
            // Starts with counter 0 and increments until the key is unused: if two queries both
            // show as "Sales", the first gets counter 0 and the second probes 0, finds it taken,
            // and gets 1.
            SimpleCompoundComparable scc = new SimpleCompoundComparable( 0, localizedEntryCaption, i );
            while (sortedChildren.containsKey( scc )) {
                scc = new SimpleCompoundComparable( 0, localizedEntryCaption, ++i );
            }
            sortedChildren.put( scc, entry );
        }
    }


}
