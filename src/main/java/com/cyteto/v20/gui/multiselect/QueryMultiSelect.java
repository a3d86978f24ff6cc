/*
 * Query source around a Query object supplied by the caller. The result is produced by running
 * that query through application.perform whenever the base class asks for it. A datastore change
 * triggers a reload only when the query includes the changed document's type.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class QueryMultiSelect
        extends AbstractQuerySource {

    private Query query;


    public QueryMultiSelect(
            final Application APPLICATION, final LocalizeableObject TITLE, final Query QUERY ) {
        super( APPLICATION, TITLE );
        query = QUERY;
    }


    @Override
    public boolean needReloadOnChange( final Document DOCUMENT ) {
        // For example, a query over one document type reloads when a document of that type is
        // saved and ignores changes to documents of any other type.
        return query.includesType( DOCUMENT.getType( ) );
    }


    @Override
    protected Query getOriginalQuery( ) {
        return query;
    }


    @Override
    protected ValueList getOriginalQueryResult( ) {
        return application.perform( query ).getCollection( );
    }

}
