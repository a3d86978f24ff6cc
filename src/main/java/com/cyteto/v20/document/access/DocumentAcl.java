/*
 * Declares the fixed top of the document access-control tree: two branches directly under the
 * root, a Menus branch inside document actions, and two ready-made action keys for the
 * "Collection" type. Field order matters here, because DocumentActionKey reaches back to
 * DOCUMENT_ACTIONS while this interface is still being initialized.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Documents-specific access control definitions
 */
public interface DocumentAcl {
    
    static final SimpleKey DOCUMENT_ACTIONS = new SimpleKey( RootKey.ROOT, "documentActions", 
            new LocalizedString( "ACL", "Document actions" ) );
    static final SimpleKey DOCUMENT_REFERENCES =  new SimpleKey( RootKey.ROOT, "documentReferences", 
            new LocalizedString( "ACL", "Document references" ) );
    static final AccessControlKey DOCUMENT_MENUS = new SimpleKey( DOCUMENT_ACTIONS, "Menus", 
                new LocalizedString( "Document", "Menu" ) );
    
    static final AccessControlKey COLLECTION_REPORTMAKER = new DocumentActionKey( "Collection", "ReportMaker" );
    static final AccessControlKey COLLECTION_DELETE_SELECTION = new DocumentActionKey( "Collection", "DeleteSelected" );
    
}
