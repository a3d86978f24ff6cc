/*
 * Implements NewDocumentCreator by delegation: each createNewDocument call passes the stored index
 * and backlink flag to the stored document's createNew.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.list.NewDocumentCreator;

public class DocumentBasedNewDocumentCreator
    implements NewDocumentCreator {

    private Document document;
    private int index;
    private boolean createBacklink;

    public DocumentBasedNewDocumentCreator( Document document, int index, boolean createBacklink ) {
        this.document = document;
        this.index = index;
        this.createBacklink = createBacklink;
    }

    public Document createNewDocument() {
        return document.createNew( index, createBacklink );
    }
}
