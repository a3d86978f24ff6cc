/*
 * Builds a key under documentReferences → referred type, named after the referring type, so each
 * pair of types gets its own entry. Both constructors give the same path; the first one reuses an
 * existing parent key.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Makes access to a document reference configurable 
 */
public class DocumentReferenceKey extends SimpleKey {

    public DocumentReferenceKey( DocumentReferencesKey parent, String referingType ) {
        super( parent, referingType, new LocalizedString( "Document", referingType ) );
    }
    
    public DocumentReferenceKey( String referredType, String referingType ) {
        super( 
                new DocumentReferencesKey( referredType ), 
                referingType, new LocalizedString( "Document", referingType ) );
    }    
    
}
