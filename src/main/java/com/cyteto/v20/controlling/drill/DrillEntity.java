package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * Represents a concrete instance of a dimension, for
 * example:
 *
 * - Jan 2011
 * - 2010
 */
public interface DrillEntity extends DrillInstance {

    /**
     * Loads the backing document; fails with DataNotFoundException if it cannot be retrieved.
     */
    Document getDocument() throws DataNotFoundException;

    /**
     * Link to the backing document, available without loading it.
     */
    DocumentLink getDocumentLink();

}
