/*
 * Feeds collection values into a document, appending each one to the document's collection of the
 * given name.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class DocumentCollectionData implements CollectionData {

    private Document document;

    public DocumentCollectionData( Document document ) {
        this.document = document;
    }
    
    @Override
    public void addEntry( String collectionName, int index, Value value  ) {

        // Values are appended in call order.
        document.collectionValue( collectionName ).add( value );

    }
    
}
