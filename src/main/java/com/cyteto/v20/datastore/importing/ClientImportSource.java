/*
 * Supplies a two-step import with the global templates for the datastore's name as its document
 * types. For each type it runs a query limited to one client ID and passes every matching document
 * to the given iterator.
 */
package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

/**
 * Two-step import source reading the documents of one client from a datastore.
 */
public class ClientImportSource implements TwoStepImportSource {

    private String clientId;
    private Datastore datastore;


    public ClientImportSource( String clientId, Datastore datastore ) {
        this.clientId = clientId;
        this.datastore = datastore;
    }


    @Override
    public Iterable<DocumentTemplate> getDocumentTypes() {
        return Templates.getGlobalTemplates( datastore.getName() );
    }


    @Override
    public void getDocuments( String documentType, QueryIterator iterator ) {
        Query query = Query.create( false, documentType );
        // Restricting the query to clientId keeps documents of other clients out of the import.
        query.setClientId( clientId );
        datastore.query( query, iterator );
    }
}
