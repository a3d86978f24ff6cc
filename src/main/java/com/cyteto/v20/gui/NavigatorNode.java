/*
 * Wraps a Value as a node of a lazily expanded navigation tree. The constructors set type from the
 * kind of value: non-null document links become ROOT or DOCUMENT, non-null collections COLLECTION,
 * null links or collections EMPTY, and anything else VALUE. Linked documents are loaded on demand
 * by loadIfNecessary, called from childCount, get, getDocument and the access checks. A failed
 * load marks the node as broken or access-denied with a replacement caption, after which it
 * reports no children. get builds child nodes afresh from the navigatable fields of a linked
 * document or the items of a collection.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * 
 * May represent:
 * 1) a document in a collection
 * 2) a collection in a document
 * 3) an empty (not yet filled) collection
 * 4) the root document
 * 5) a plain value.
 * 
 */
public class NavigatorNode {
    
    
    /**
     * Node kinds stored in type; ROOT is 0, which is also the default value of the byte field
     * type.
     */
    public static byte ROOT = 0;
    public static byte DOCUMENT = 1;
    public static byte COLLECTION = 2;
    public static byte EMPTY = 3;
    public static byte VALUE = 4;
    
    /**
     * Set by loadIfNecessary when loading fails; once either flag is true, no further load is
     * tried and toString returns alternativeCaption.
     */
    protected boolean linkBroken = false;
    protected boolean accessDenied = false;
    protected String alternativeCaption;
    
    protected byte type;
    
    protected Application application;
    
    protected Value value;
    protected String role;
    protected boolean isExpanded = false;
    
    
    public NavigatorNode( Application application ) {
        this.application = application;
        this.type = EMPTY;
    }
    
    
    /**
     * Used for the root and for collection items: a non-null document link becomes ROOT and is
     * loaded at once, not on first use.
     */
    public NavigatorNode( Application application, Value value ) {
        this.application = application;
        this.value = value;
        // 8: document link
        if( value.getType() == Value.DOCUMENT_LINK ) {
            // type still holds its default 0, equal to ROOT, so loadIfNecessary does not return
            // early. A failed load only sets the flags, and type is still decided by whether the
            // link is null.
            loadIfNecessary();
            if( value.documentLinkValue() == null ) {
                type = EMPTY;
            }
            else {
                type = ROOT;
            }
        }
        // 7: collection
        else if( value.getType() == Value.COLLECTION ) {
            if( value.collectionValue() == null ) {
                type = EMPTY;
            }
            else {
                type = COLLECTION;
            }
        }
        else type = VALUE;
    }
    
    
    /**
     * Used by get for a document's fields: the field name becomes role, and a document link
     * becomes DOCUMENT without being loaded until children or the document are requested.
     */
    public NavigatorNode( Application application, Value value, String role ) {
        this.application = application;
        this.value = value;
        this.role = role;
        // 8: document link
        if( value.getType() == Value.DOCUMENT_LINK ) {
            if( value.documentLinkValue() == null ) {
                type = EMPTY;
            }
            else {
                type = DOCUMENT;
            }
        }
        // 7: collection
        else if( value.getType() == Value.COLLECTION ) {
            if( value.collectionValue() == null ) {
                type = EMPTY;
            }
            else {
                type = COLLECTION;
            }
        }
        else type = VALUE;
    }
    
    
    @Override
    public String toString() {
    	return toString( true );
    }
    
    
    /**
     * May return, for example:
     * the caption of the linked document, if the node is a document.
     * 5 x SubProducts, if the node is a collection of 5 products with a role SubProducts.
     * the string value, if the node is a plain value.
     * an empty string, if the node is empty.
     * An alternative caption is returned if the link is broken or access is denied.
     */
    public String toString( boolean showTypeInLinks ) {
    	
    	if( linkBroken ) return alternativeCaption;
        if( accessDenied ) return alternativeCaption;
        // Captions of links never trigger a load; a ROOT node with a null link, like an EMPTY
        // node, falls through to the empty string.
        if( type == ROOT && value.documentLinkValue() != null ) {
            return application.getCaption( value.documentLinkValue(), showTypeInLinks );
        }
        else if( type == DOCUMENT ) {
            if( value.documentLinkValue() != null ) {
                return application.getCaption( value.documentLinkValue(), showTypeInLinks );
            }
            else return "";
        }
        else if( type == COLLECTION ) {
            return value.collectionValue().size() + " x " + application.getCaption( role );
        }
        else if( type == VALUE ) {
            return value.stringValue();
        }
        else return "";
    }
    
    
    /**
     * Returns the number of children.
     */
    public int childCount() {
        
        if( linkBroken || accessDenied ) return 0;
                
        int count = 0;
        if( type == VALUE || type == EMPTY ) count = 0;
        else if( type == ROOT || type == DOCUMENT ) {
            // If loading fails, the flags are set but the link still has no document, so the count
            // stays 0.
            loadIfNecessary();
            if( value.documentLinkValue().getDocument() != null ) {
                count = value.documentLinkValue().getDocument().getNavigatableCount();
            }
        }
        else count = value.collectionValue().size();
        return count;
    }
    
    
    /**
     * Returns the child with a certain index.
     */
    public NavigatorNode get( Application application, int index ) {
        NavigatorNode result = null;
        if( type == VALUE || type == EMPTY ) result = null;
        else if( type == ROOT || type == DOCUMENT ) {
            loadIfNecessary();
            if( value.documentLinkValue().getDocument() != null ) {
                // index counts only navigatable fields, and getNavigatable maps it to the real
                // field position, whose value and name become the child's value and role. Children
                // are created anew on every call, so expansion state set on a returned node is not
                // kept.
                int navigatableIndex = value.documentLinkValue().getDocument().getNavigatable( index );
                result = new NavigatorNode( 
                        application, 
                        value.documentLinkValue().getDocument().getValue( navigatableIndex ),
                        value.documentLinkValue().getDocument().getName( navigatableIndex ) );
            }
        }
        else if( type == COLLECTION ) {
            // Collection items use the two-argument constructor, so an item linking to a document
            // becomes a ROOT node and is loaded immediately.
            result = new NavigatorNode( application, value.collectionValue().get( index ) );
        }
        return result;
    }
    
    
    public byte getType() {
        return type;
    }
    
    
    public Value getValue() {
        return value;
    }
    
    
    public Document getDocument() {
        // May trigger a load; the result is null for a null link or when loading failed.
        loadIfNecessary();
        if( value.documentLinkValue() == null ) return null;
        else return value.documentLinkValue().getDocument();
    }
    
    
    public void setExpanded( boolean what ) {
        isExpanded = what;
    }
    
    
    public boolean isExpanded() {
        return isExpanded;
    }
    
    
    public boolean isBrokenLink() {
        return linkBroken;
    }
    
    
    public boolean isAccessDenied() {
        return accessDenied;
    }
    
    
    public boolean isReadonly() {
        loadIfNecessary();
        // Loads first if needed and compares exactly with READ; false when there is no link or no
        // document could be loaded.
        if( value.documentLinkValue() != null && value.documentLinkValue().getDocument() != null ) {
            // 2: read access
            return value.documentLinkValue().getDocument().getAccess() == Access.READ;
        }
        else return false;
    }
    
    
    public boolean isExistenceOnly() {
        loadIfNecessary();
        if( value.documentLinkValue() != null && value.documentLinkValue().getDocument() != null ) {
            // 1: existence access
            return value.documentLinkValue().getDocument().getAccess() == Access.EXISTENCE;
        }
        else return false;
    }
    
    
    private void loadIfNecessary() {
        // Only link nodes load, and a failed load is never retried because the flags short-circuit
        // later calls.
        if( type != DOCUMENT && type != ROOT ) return;
        if( linkBroken || accessDenied ) return;
        // The loaded document is wrapped in a new DocumentLink and stored with setValue on the
        // same Value object, so every holder of that Value sees the loaded link and later calls
        // skip the load.
        if( value != null && !value.isNull() 
                && value.documentLinkValue().getDocument() == null ) {
            try {
                Document document = application.getDocument( value.documentLinkValue() );
                value.setValue( new DocumentLink( document ) );
            }
            catch( DataNotFoundException ex ) {
                // A missing document falls back to the link's own caption; denied access uses the
                // localized AccessDenied caption.
                alternativeCaption = application.getCaption( value.documentLinkValue() );
                linkBroken = true;
            }
            catch( AccessException ex ) {
                alternativeCaption = application.getCaption( "System", "AccessDenied" );
                accessDenied = true;
            }
        }
    }
    
    
}
