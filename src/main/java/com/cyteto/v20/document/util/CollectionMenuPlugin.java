/*
 * Builds a menu entry for a list of document-link values and lets a click switch it between two
 * views: a flat list of the documents and a grouped view. The constructor checks whether all
 * non-null links share one document type. If they do, the template's Hierarchy_ properties become
 * LazyDocumentHierarchy objects; if the types differ, the grouped view splits the list into one
 * submenu per localized type. update rebuilds all children from hierarchyMode, hierarchies and
 * documentType, so those three fields must be settled before the first update at the end of the
 * constructor.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Un menu su una collection di documenti. Con un click si passa dalla
 * lista dei documenti alle gerarchie definite nel template (o, se i
 * documenti hanno tipi diversi, ad una suddivisione per tipo) e viceversa.
 */

public class CollectionMenuPlugin
    extends DynamicMenu {

    /**
     * The entries shown; it may hold null values and non-link values, which every loop here skips,
     * though they still count toward the caption count and expandability.
     */
    private ValueList collection;
    /**
     * True shows the hierarchies or the per-type split, false shows the flat list; click flips it.
     */
    private boolean hierarchyMode = false;
    /**
     * Maps each localized hierarchy name to its LazyDocumentHierarchy, sorted by name; it stays
     * null unless the shared type's template defines at least one Hierarchy_ property, and null
     * disables the toggle for single-type lists.
     */
    private SortedMap hierarchies;
    private String documentType; // type of documents in this if same for each or null

    public CollectionMenuPlugin( MenuEntry parent,
                                 Application application,
                                 LocalizedString caption,
                                 ValueList collection,
                                 boolean hierarchyMode ) {
        super( parent, caption.toString() );
        this.application = application;
        this.collection = collection;
        // The caption gets the raw entry count, e.g. a list of 3 links and one null value reads
        // "Name (4)".
        caption.append( new LocalizedString( null, " (" + collection.size() + ")" ) );
        setCaption( caption );
        setImage( "folder_16.gif" );
        DocumentLink docLink = null;
        // Finds the shared type: a non-null link sets documentType while it is null, and a later
        // link whose type is null or differs resets it to null and stops the scan; a list with no
        // links also ends with null.
        for ( int i = 0; i < collection.size(); i++ ) {
            Value currentValue = collection.get( i );
            if ( (currentValue.getType() == Value.DOCUMENT_LINK) && (!currentValue.isNull()) ) {
                DocumentLink link = currentValue.documentLinkValue();
                if ( documentType == null ) {
                    documentType = link.getType();
                    // The first link is kept only to tell createHierarchies which datastore holds
                    // the template.
                    docLink = link;
                }
                else {
                    if ( (link.getType() != null) && (link.getType().equals( documentType )) ) {
                        // no op
                    }
                    else {
                        documentType = null;
                        break;
                    }
                }
            }
        }

        if ( documentType != null ) {
            // Hierarchies are looked up only for a single shared type, so mixed lists always leave
            // hierarchies null.
            createHierarchies( docLink );
        }
        // Hierarchy mode is kept only with hierarchies to show; a split would repeat itself.
        this.hierarchyMode = hierarchyMode && hierarchies != null;
        update();
    }

    public void update() {
        // Every call discards and recreates all children, so toggling rebuilds the whole submenu
        // tree below this entry.
        clear();
        if ( hierarchyMode ) {
            setScroller( null );
            setImage( "folder_16.gif" );
            if ( hierarchies != null ) {
                // TreeMap iteration gives the hierarchy submenus in sorted name order.
                Iterator i = hierarchies.keySet().iterator();
                while ( i.hasNext() ) {
                    String hierarchyName = (String)i.next();
                    LazyDocumentHierarchy hierarchy = (LazyDocumentHierarchy)hierarchies.get( hierarchyName );
                    add( new DocumentHierarchyMenuPlugin( application, new LocalizedString( null, hierarchyName ), hierarchy ) );
                }
            }
            else {
                // Reached only when the types differ or no links exist, since neither the
                // constructor nor click leaves hierarchyMode on for a single type without
                // hierarchies.
                SortedMap collections = splitByDocumentType( collection );
                Iterator i = collections.keySet().iterator();
                while ( i.hasNext() ) {
                    String singleDocumentType = (String)i.next();
                    ValueList singleTypeCollection = (ValueList)collections.get( singleDocumentType );
                    // The submenus inherit hierarchyMode, which is true here, so each single-type
                    // submenu opens directly on its own hierarchies, or as a list without any.
                    add( new CollectionMenuPlugin( this, application, new LocalizedString( null, singleDocumentType ), singleTypeCollection, hierarchyMode ) );
                }
            }
        }
        else {
            // Paging via Scroller is attached only above 15 entries, counted on the raw size; e.g.
            // 16 entries get a scroller and 15 do not.
            if ( collection.size() > 15 ) {
                setScroller( new Scroller( collection.size(), 15, 15 ) );
            }
            else {
                setScroller( null );
            }
            // The tree icon marks entries whose click toggles views, the same condition hasAction
            // and click test.
            if ( ( hierarchies != null ) || ( documentType == null ) ) {
                setImage( "folder_tree_16.gif" );
            }
            else {
                setImage( "folder_16.gif" );
            }
            for ( int i = 0; i < collection.size(); i++ ) {
                Value currentValue = collection.get( i );
                if ( (currentValue.getType() == Value.DOCUMENT_LINK) && (!currentValue.isNull()) ) {
                    try {
                        // The flag passed is true exactly when the list has no single shared type;
                        // an entry whose plugin constructor throws is left out of the menu without
                        // notice.
                        add( new DocumentMenuPlugin( application, null, currentValue.documentLinkValue(), documentType == null) );
                    }
                    catch ( Exception e ) {
                        // no op
                    }
                }
            }
        }
        // Expandability follows the raw size, so a list holding only null values still shows as
        // expandable.
        setExpandable( collection.size() > 0 );

    }

    public void checkUpToDate() {
        // Do nothing, collections handle children on their own
    }

    /**
     * Children are built eagerly in update, so nothing is ever left to resolve.
     */
    public boolean getChildrenResolved() {
        return true;
    }

    public boolean hasAction() {
        // Same condition as click: a toggle exists when hierarchies are defined or the types are
        // mixed.
        return (hierarchies != null) || (documentType == null);
    }

    public void click() {
        // For a single type without hierarchies the click is ignored and the flat list stays.
        if ( (hierarchies != null) || (documentType == null) ) {
            hierarchyMode = !hierarchyMode;
            update();
            // Expanding after the rebuild shows the new children at once.
            setExpanded( true );
        }
    }

    /**
     * Groups by the localized type caption rather than the raw type, so two types with the same
     * caption share one list; the TreeMap sorts the groups by caption.
     */
    public SortedMap splitByDocumentType( ValueList collection ) {
        SortedMap result = new TreeMap();
        for ( int i = 0; i < collection.size(); i++ ) {
            Value value = collection.get( i );
            if ( ( !value.isNull() ) && ( value.getType() == Value.DOCUMENT_LINK ) ) {
                String localizedType = application.getCaption( "Document", value.documentLinkValue().getType() );
                ValueList singleTypeCollection = (ValueList)result.get( localizedType );
                if ( singleTypeCollection == null ) {
                    singleTypeCollection = new ValueList();
                    result.put( localizedType, singleTypeCollection );
                }
                singleTypeCollection.add( value );
            }
        }
        return result;
    }

    /**
     * Reads every template property named Hierarchy_ plus a suffix: the suffix is localized as the
     * hierarchy name, and the value is split on spaces, tabs and commas into category names, e.g.
     * "Country, City" gives [Country, City]. A later property with the same localized name
     * replaces an earlier one.
     */
    public void createHierarchies( DocumentLink docLink ) {
        DocumentTemplate template = application.getTemplate( docLink.getDatastore(), documentType );
        Map properties = template.getProperties();
        Iterator p = properties.keySet().iterator();
        while ( p.hasNext() ) {
            String propertyName = (String)p.next();
            if ( !propertyName.startsWith( "Hierarchy_" ) ) continue;
            String propertyValue = ((Value)properties.get( propertyName )).stringValue();
            String hierarchyName = application.getCaption( "Document", StringUtils.after( propertyName, "Hierarchy_" ) );
            List categories = new ArrayList();
            StringTokenizer categoryTokens = new StringTokenizer( propertyValue, " \t," );
            while ( categoryTokens.hasMoreTokens() ) {
                categories.add( categoryTokens.nextToken() );
            }
            // Each hierarchy receives the whole collection and its category path; building the
            // tree is left to LazyDocumentHierarchy.
            LazyDocumentHierarchy hierarchy = new LazyDocumentHierarchy( application, collection, categories );
            if ( hierarchies == null ) {
                hierarchies = new TreeMap();
            }
            hierarchies.put( hierarchyName, hierarchy );
        }
    }

}
