/*
 * Shows one LazyDocumentHierarchy as a menu tree: inner category nodes become nested
 * SimpleMenuEntry items, and nodes holding documents become CollectionMenuPlugin submenus in list
 * mode. checkUpToDate adds entries only while the hierarchy reports hasDocumentHierarchy false,
 * and getChildrenResolved reports that same check.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.List;

/**
  * Menu showing a LazyDocumentHierarchy. The entries
  * are built from the hierarchy when it has not been
  * resolved yet.
  */
public class DocumentHierarchyMenuPlugin
    extends DynamicMenu {

    private LazyDocumentHierarchy documentHierarchy;

    public DocumentHierarchyMenuPlugin( Application application, LocalizedString caption, LazyDocumentHierarchy documentHierarchy ) {
        super( null, application, caption.toString(), caption, null, null );
        this.documentHierarchy = documentHierarchy;
        setExpandable( true );
        setSelectable( true );
    }

    /**
     * Walks the children of node depth first and attaches each new entry to menuEntry; a node that
     * holds a document list is a leaf, and any other node has its own children added under its new
     * entry.
     */
    private void add( MenuEntry menuEntry, DocumentHierarchy node ) {
        Iterator children = node.iterator();
        while ( children.hasNext() ) {
            DocumentHierarchy childNode = (DocumentHierarchy)children.next();
            LocalizedString caption = new LocalizedString( null, childNode.getCategory() );
            if ( childNode.getDocuments() != null ) {
                ValueList collection = new ValueList();
                List documents = childNode.getDocuments();
                for ( int i = 0; documents != null && i < documents.size(); i++ ) {
                    // Each document is wrapped as a link value so the leaf can reuse
                    // CollectionMenuPlugin; passing false opens it as a flat list.
                    collection.add( new Value( new DocumentLink( (Document)documents.get( i ) ) ) );
                }
                menuEntry.add( new CollectionMenuPlugin( this, application, caption, collection, false ) );
            }
            else {
                SimpleMenuEntry childEntry = new SimpleMenuEntry( this, application, caption.toString(), caption );
                menuEntry.add( childEntry );
                add( childEntry, childNode );
            }
        }
    }

    public boolean getChildrenResolved() {
        return documentHierarchy.hasDocumentHierarchy();
    }

    public void checkUpToDate() {
        // getDocumentHierarchy supplies the root, whose children are added directly under this
        // menu.
        if ( !documentHierarchy.hasDocumentHierarchy() ) {
            add( this, documentHierarchy.getDocumentHierarchy() );
        }
    }
}
