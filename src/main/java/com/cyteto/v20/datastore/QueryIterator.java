package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * The same iterator gets every matching document. Collecting implementations also let the store
 * sort and return the results.
 */
public interface QueryIterator {

    /**
     * Iterates a document returned by the query.
     *
     * @param document      The document to iterate.
     * @param accessControl Whether to check access rights.
     * @return Whether access rights have allowed to use the document.
     */
    public boolean iterate(Document document, boolean accessControl);

}
