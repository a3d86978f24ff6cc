/*
 * Builds the key for one referred document type under documentReferences; it is the parent of the
 * DocumentReferenceKey entries for types that refer to it.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentReferencesKey extends SimpleKey {

    public DocumentReferencesKey( String documentType ) {
        super( DocumentAcl.DOCUMENT_REFERENCES, documentType, 
                new LocalizedString( "Document", documentType ) );               
    }
    
}
