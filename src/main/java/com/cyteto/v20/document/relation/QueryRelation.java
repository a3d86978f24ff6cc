/*
 * Supplies the flat links for AbstractQueryRelation by running one stored Query object with each
 * host document set as its context.
 */
package com.cyteto.v20.document.relation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class QueryRelation extends AbstractQueryRelation {


    /**
     * One query object serves every call; its context is overwritten each time, so concurrent
     * resolves take turns on it.
     */
    private Query flatQuery;


    public QueryRelation(
            String name,
            LocalizeableObject title,
            String deepField,
            Query flatQuery,
            boolean deep,
            String datastore,
            String... documentTypes
    ) {
        super( name, title, deepField, deep, datastore, documentTypes );
        this.flatQuery = flatQuery;
    }


    @Override
    protected ValueList getQueryResult(Document host) {
        // The lock spans setting the context, performing the query and taking its collection.
        // Without it, another thread could switch the context between these steps and return links
        // for the wrong host.
        synchronized ( flatQuery ) {
            flatQuery.setContext( host );
            Application application = host.getApplication();
            return application.perform( flatQuery ).getCollection();
        }
    }

}
