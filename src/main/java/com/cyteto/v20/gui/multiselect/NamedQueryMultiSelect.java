/*
 * Query source resolved by name. The query comes from the query manager for the application's
 * client id, and the result comes from the query cache using the given context document; both are
 * supplied to AbstractQuerySource. Datastore events never trigger a reload.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

public class NamedQueryMultiSelect
        extends AbstractQuerySource {

    private String queryName;
    private Document context;


    public NamedQueryMultiSelect(
            final Application APPLICATION, final LocalizeableObject TITLE, final String QUERY_NAME,
            final Document CONTEXT ) {
        super( APPLICATION, TITLE );
        queryName = QUERY_NAME;
        context = CONTEXT;
    }


    @Override
    public boolean needReloadOnChange( final Document DOCUMENT ) {
        return false;
    }


    @Override
    protected Query getOriginalQuery( ) {
        return application.getQueryManager( ).getQuery( application.getClientId( ), queryName );
    }


    /**
     * A null cache entry becomes a RuntimeException naming the query, so a missing result surfaces
     * as an error rather than an empty list.
     */
    @Override
    protected ValueList getOriginalQueryResult( ) {
        CollectionDocument result = application.getQueryCache( ).get( queryName, false, context );
        if ( result == null ) {
            throw new RuntimeException( "Cannot get query result for query '" + queryName + "'" );
        }
        return result.getCollection( );
    }
}
