/*
 * Builds a menu of stored IDQL queries that show marked documents and mention BsmFlag, grouped by
 * the document type each query targets. On each setApplication, load scans all query names from
 * the IdqlQueryManager. It keeps a query only if its ShowMarkedDocuments value is present and true
 * and its Query text contains "BsmFlag", then parses it to learn the document type and collects
 * the query names per type. Each type becomes one QueryTypeMenu holding its list of names, stored
 * in children for find and size and in sortedChildren for display order. The name set by
 * setExtraParam plays no part in loading.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Dynamically creates report start entries for all idql queries with flag ShowMarkedDocuments.
 */
public class BsmFlagQueriesMenu implements MenuPlugin {
    
    private boolean expanded;
    private MenuEntry parent;
    private String name;
    
    /**
     * Keyed by the document type parsed from the queries; find expects that type string.
     */
    private Map<String,MenuEntry> children;
    private SortedMap<SimpleCompoundComparable,MenuEntry> sortedChildren;
    
    
    public BsmFlagQueriesMenu() {
        children = new HashMap<>();
        sortedChildren = new TreeMap<>();
    }
    
    @Override
    public boolean getVisible() {
        // Hidden when no stored query passes the filters in load.
        return !isLeaf();
    }
    
    
    @Override
    public boolean getEnabled() {
        return true;
    }
    
    
    @Override
    public LocalizeableObject getCaption() {
        // Fixed caption; the extra parameter does not change it.
        return Loc.name( "BsmFlagArchiveQueries");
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
        // Each call scans all stored queries again.
        load( application);
    }
    
    
    private void load( Application application) {
        
	// Groups query names by document type; a type appears only once at least one matching query
	// targets it.
	Map<String,List<String>> bsmFlagQueriesByType = new HashMap<>();
        IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance( application);
	Collection<String> names = idqlQueryManager.getNames( true, true);
	// This loop variable shadows the name field, so inside the loop name is the query name.
	for( String name : names) {
            Document query = idqlQueryManager.getIdqlDocument( name);
            // hasValue is checked first, so a query without the field is skipped instead of read.
            if( query.hasValue( "ShowMarkedDocuments") && query.booleanValue( "ShowMarkedDocuments")) {
		String text = query.stringValue( "Query");
                // A null Query text is skipped; the check is a plain substring match, so "BsmFlag"
                // anywhere in the text counts.
                if( text != null && text.contains( "BsmFlag")) {
                    try {
			// The query is parsed only to learn its document type; a ParseException drops just
			// this query after logging it, and the loop goes on.
			String type = Query.createFromIDQL( query).getDocumentType();
			List<String> bsmFlagQueries = bsmFlagQueriesByType.get( type);
			// The first query of a type creates its list; later ones append, keeping the order in
			// which getNames returned them.
			if( bsmFlagQueries == null) {
                            bsmFlagQueries = new ArrayList<>();
                            bsmFlagQueriesByType.put( type, bsmFlagQueries);
			}
			bsmFlagQueries.add( name);
                    }
                    catch( ParseException ex) {
                        application.log( ex, "could not parse idql query '" + name + "'");
                    }
                }
            }
        }
        // The HashMap order of types does not matter here, since the display order comes from
        // sortedChildren.
        for( String type : bsmFlagQueriesByType.keySet()) {
            // Each entry receives only the query names grouped under its type.
            MenuEntry entry = new QueryTypeMenu( this, application, type, bsmFlagQueriesByType.get( type));
            children.put( type, entry);
            int i = 0;
            String localizedEntryCaption = entry.getCaption().toString( application);
            // With two types both captioned "Tickets", the keys become (0, "Tickets", 0) and (0,
            // "Tickets", 1).
            SimpleCompoundComparable scc = new SimpleCompoundComparable( 0, localizedEntryCaption, i);
            // Equal captions are told apart by a counter, so no entry overwrites another in
            // sortedChildren.
            while( sortedChildren.containsKey( scc)) {
                scc = new SimpleCompoundComparable( 0, localizedEntryCaption, ++i);
            }
            sortedChildren.put( scc, entry);
        }
        
    }


    @Override
    public void setExtraParam( String param) {
        // Stored only for getName; load does not read it.
        name = param;
    }
    
}
