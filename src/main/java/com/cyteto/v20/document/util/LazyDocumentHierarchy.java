/*
 * Holds a list of document-link values and category settings, and builds a DocumentHierarchy from
 * them only when it is first asked for. getDocumentHierarchy loads each link through the
 * application, skips entries that are null, of another type, or fail to load, and caches the
 * result. hasDocumentHierarchy reports whether that build has already happened, without triggering
 * it.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the document hierarchy of a collection of document links
 * on first request.
 *
 * @see DocumentHierarchy
 */
public class LazyDocumentHierarchy {

    private Application application;

    private ValueList documents;

    /**
     * Passed unchanged to DocumentHierarchy.createHierarchy.
     */
    private List categories;

    private DocumentHierarchy documentHierarchy;

    public LazyDocumentHierarchy(
            Application application,
            ValueList documents,
            List categories ) {
        this.application = application;
        this.documents = documents;
        this.categories = categories;
    }

    public boolean hasDocumentHierarchy() {
        return documentHierarchy != null;
    }

    /**
     * The result is cached, so the links are loaded only on the first call. Later changes to the
     * documents list are not reflected in the cached hierarchy.
     */
    public DocumentHierarchy getDocumentHierarchy() {

        if( documentHierarchy == null ) {

            List documentList = new ArrayList();

            for ( int i = 0; i < documents.size(); i++ ) {

                Value value = documents.get( i );

                // Null values and values that are not document links are skipped without error.
                if ( !value.isNull()
                    && value.getType() == Value.DOCUMENT_LINK ) {
                    try {
                        // Any exception while loading drops just that document, so the hierarchy
                        // may hold fewer documents than the list has links.
                        Document document =
                                application.getDocument( value.documentLinkValue() );
                        documentList.add( document );
                    } catch ( Exception ex ) {
                        // Ignore documents that cannot be loaded
                    }
                }
            }

            this.documentHierarchy =
                    DocumentHierarchy.createHierarchy( documentList, categories );

        }

        return documentHierarchy;

    }

}
