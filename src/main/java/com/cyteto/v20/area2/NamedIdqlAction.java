/*
 * Runs a stored IDQL query by name. The constructor derives a localized caption from the name, and
 * perform looks up the query document at run time and either starts a search with it or reports it
 * as not found.
 */
package com.cyteto.v20.area2;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

/**
 * Fuehrt eine vorgespeicherte IDQL Query durch
 */
public class NamedIdqlAction extends Action {
    
    private static final String ICON = "report";
    
    
    /**
     * Resolved only in perform, so a query removed after construction is reported as not found
     * instead of failing early.
     */
    private String idqlQueryName;
    
    
    /**
     * @param idqlQueryName name of the idql query to perform
     */
    public NamedIdqlAction( String idqlQueryName) {
        // Names starting with "Menu_" are captioned as the plural of the document type after the
        // prefix; substring(5) drops the five characters of "Menu_", so "Menu_Keyword" gives
        // "Keyword". The name must not be null.
        super(
                null,
                idqlQueryName.startsWith( "Menu_")
                        ?
                        Loc.local( "Document.Plural", idqlQueryName.substring( 5))
                        :
                        Loc.query( idqlQueryName),
                null,
                true,
                true,
                null,
                null,
                null,
                null,
                ICON,
                null,
                Access.ALL_RIGHTS);
        
        this.idqlQueryName = idqlQueryName;
    }
    
    
    
    @Override
    public void perform( Application application, Object context) throws Exception {
        
        setContext( context);
        
        Document idqlDocument = IdqlQueryManager.getInstance( application).getIdqlDocument( idqlQueryName);
        
        // A missing query shows a message built from "Query" and the query name instead of
        // throwing.
        if( idqlDocument == null)
            application.showMessage( Phrase.notFound( Loc.name( "Query").append( Loc.query( idqlQueryName))));
        else
            QueryManager.getInstance( application).startSearch( idqlDocument);
    }
    
}
