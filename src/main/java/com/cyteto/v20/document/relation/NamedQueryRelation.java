/*
 * Supplies the flat links for AbstractQueryRelation by running a query that the application's
 * query manager finds by name. Deep recursion and collecting the results stay in the superclass.
 */
package com.cyteto.v20.document.relation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class NamedQueryRelation extends AbstractQueryRelation {


    public String getFlatQueryName() {
        return flatQueryName;
    }


    /**
     * The name of the query that produces the flat datasets of the relation.
     */
    private String flatQueryName;


    public NamedQueryRelation(
            String name,
            LocalizeableObject title,
            String deepField,
            String flatQueryName,
            boolean deep,
            String datastore,
            String... documentTypes
    ) {
        super( name, title, deepField, deep, datastore, documentTypes );
        this.flatQueryName = flatQueryName;
    }


    @Override
    protected ValueList getQueryResult(Document host) {
        Application application = host.getApplication();
        // Runs once per host the superclass visits, with that host passed in. The query can
        // therefore give each document in the deep recursion its own links.
        return application.getQueryManager().getQueryResult( application, flatQueryName, false, host ).getCollection();
    }

}
