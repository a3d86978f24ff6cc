/*
 * Builds the query submenu of one area. Once setExtraParam names the area, setApplication creates
 * a QueryTypeMenu for each document type of that area. Entries that report themselves invisible
 * are dropped. The rest go into children for find and size, and into sortedChildren for display
 * order by localized caption. Unlike the chart menu, no ACL keys are checked here: each
 * QueryTypeMenu decides its own visibility, and the bsm.gui.menu.showAreaReports system property
 * can turn off the whole menu.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Dynamically creates report start entries based on area reports.
 */
public class AreaQueriesMenu implements MenuPlugin {
    
    private boolean expanded;
    private MenuEntry parent;
    private String name;
    
    /**
     * Keyed by the document type string produced by J.afterFirst in load, which is the string find
     * expects.
     */
    private Map<String,MenuEntry> children;
    /**
     * Holds the same entries as children, keyed by (0, caption, counter); iterator walks this map,
     * so display follows these keys.
     */
    private SortedMap<SimpleCompoundComparable,MenuEntry> sortedChildren;
    
    
    public AreaQueriesMenu() {
        children = new HashMap<>();
        sortedChildren = new TreeMap<>();
    }
    
    @Override
    public boolean getVisible() {
        // Hidden when no document type of the area produced a visible entry.
        return !isLeaf();
    }
    
    
    @Override
    public boolean getEnabled() {
        return true;
    }
    
    
    @Override
    public LocalizeableObject getCaption() {
        return Loc.system( "Queries");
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
    public void setSelected( boolean selected) {
    }
    
    
    @Override
    public boolean getExpanded() {
        return expanded;
    }
    
    
    @Override
    public void setExpanded( boolean expanded) {
        this.expanded = expanded;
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
    public MenuEntry getParent() {
        return parent;
    }
    
    
    @Override
    public void setParent( MenuEntry parent) {
        this.parent = parent;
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
        return sortedChildren.values().iterator();
    }
    
    
    @Override
    public int size() {
        return children.size();
    }
    
    
    @Override
    public void add( TreeNode child) {
        // Entries come only from load; additions from outside are refused.
        throw new UnsupportedOperationException();
    }
    
    
    @Override
    public boolean isLeaf() {
        return size() == 0;
    }
    
    
    @Override
    public TreeNode find( String name) {
        return children.get( name);
    }
    
    
    @Override
    public String getName() {
        return name;
    }
    
    
    @Override
    public void setApplication( Application application) {
        // setExtraParam must have set the area name before this call.
        load( application);
    }
    
    
    private void load( Application application) {
        
        Area area = Areas.getInstance().getArea( name);
        
        // An unknown or unset area name leaves the menu empty, so getVisible returns false.
        if( area == null) return;

        // When the property is unset, the default "true" keeps area reports enabled.
        if( !Value.toBoolean( System.getProperty( "bsm.gui.menu.showAreaReports", "true")))
            return;

        for( String documentType : area.getDocumentTypes()) {
            
            // The loop variable is overwritten with the result of J.afterFirst(documentType, "."),
            // and that value is both handed to QueryTypeMenu and used as the children key.
            documentType = J.afterFirst( documentType, ".");
            
            MenuEntry entry = new QueryTypeMenu( this, application, documentType);
            
            // Checked before storing, so size, isLeaf and getVisible of this menu count only
            // visible entries.
            if( !entry.getVisible()) continue;
            
            children.put( documentType, entry);
            // Duplicate captions get increasing indexes, so each entry with the same caption keeps
            // its own key.
            int i = 0;
            // Two entries captioned "Orders" would get the keys (0, "Orders", 0) and (0, "Orders",
            // 1), so both are listed.
            String localizedEntryCaption = entry.getCaption().toString( application);
            SimpleCompoundComparable scc = new SimpleCompoundComparable( 0, localizedEntryCaption, i);
            while( sortedChildren.containsKey( scc)) {
                scc = new SimpleCompoundComparable( 0, localizedEntryCaption, ++i);
            }
            sortedChildren.put( scc, entry);
        }
        
    }


    @Override
    public void setExtraParam( String param) {
        // Area name for load, also returned by getName.
        name = param;
    }
    
}
