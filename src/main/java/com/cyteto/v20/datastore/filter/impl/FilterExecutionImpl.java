/*
 * Turns filter component settings into conditions on one query over the filter's document type,
 * with descriptive sorting. Each setter reads the component's query field name and builds an
 * expression; null input values add nothing. The private add method sends each expression either
 * straight into the query or, for linked components, into a LinksTo expression shared by every
 * component with the same link field. That shared expression is created and added to the query on
 * first use. Callers make their set calls and then read the assembled query through getQuery.
 */
package com.cyteto.v20.datastore.filter.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterExecutionImpl implements FilterExecution {
    
    private Query query;
    /**
     * Keyed by link field name, so every linked component over the same link field adds its
     * conditions to one LinksTo expression instead of creating another.
     */
    private Map<String, QueryExpression> linkExpressions =
                new HashMap<String, QueryExpression>();

    public FilterExecutionImpl(Application application,
                               FilterDefinition filter) {
        query = Query.create( true, filter.getDocumentType() );
        query.setSorting( new DescriptiveSorting( application ) );
    }
    
    public Query getQuery() {
        return query;
    }
    
    /**
     * Both bounds are built first, but only non-null ones are added. Both present gives an AND of
     * >= lo and <= hi; only lo gives >= lo; only hi gives <= hi; both null adds nothing. For
     * example, lo 5 with a null hi adds field >= 5.
     */
    public void setRange( FilterComponent filter, Value lo, Value hi ) {
        String fieldName = filter.getQueryFieldName();
        QueryExpression loExp =
                Query.exp( fieldName, ">=", lo );
        QueryExpression hiExp =
                Query.exp( fieldName, "<=", hi );
        if ( !lo.isNull() ) {
            if ( !hi.isNull() ) {
                add( filter, Query.and( loExp, hiExp ) );
            } else {
                add( filter, loExp );
            }
        } else {
            if ( !hi.isNull() ) {
                add( filter, hiExp );
            }
        }
    }
    
    public void setLike( FilterComponent filter, Value like ) {
        if ( !like.isNull() ) {
            String fieldName = filter.getQueryFieldName();
            add( filter, Query.exp( fieldName, "LIKE", like ) );
        }
    }
    
    /**
     * For a collection field, a value matches when the collection contains it; other fields use
     * equality. One selected value adds a single expression, several are joined with OR, and an
     * empty selection adds nothing.
     */
    public void setSelection( FilterComponent filter, Value selection ) {
        if ( !selection.isNull() ) {
            String fieldName = filter.getQueryFieldName();
            DocumentField field = filter.getField();
            List<QueryExpression> expressions = new ArrayList<QueryExpression>();
            for ( Value value : selection.collectionValue() ) {
                if ( field.getType() == Value.COLLECTION ) {
                    expressions.add( Query.exp( fieldName, Comparator.Type.ContainsElement, value ) );
                } else {                
                    expressions.add( Query.exp( fieldName, "=", value ) );
                }
            }
            if ( expressions.size() == 1 ) {
                add( filter, expressions.get( 0 ) );
            } else if ( expressions.size() > 1 ) {
                add( filter, Query.or( expressions.toArray(
                            new QueryExpression[ expressions.size() ] ) ) );
            }
        }
    }
    
    private void add( FilterComponent filter, QueryExpression expression ) {
        if ( filter.isLinkedFilter() ) {
            QueryExpression linkExpression = getLinkExpression( filter );
            linkExpression.add( expression );
        } else {
            query.add( expression );
        }
    }

    /**
     * Created lazily. The first request for a link field builds "linkField LinksTo linkedType",
     * adds it to the query and caches it. Later requests return the cached expression, so the
     * query holds at most one link expression per link field name.
     */
    private QueryExpression getLinkExpression( FilterComponent filter ) {
        String linkFieldName = filter.getLinkField().getName();
        QueryExpression linkExpression =
                    linkExpressions.get( linkFieldName );
        if ( linkExpression == null ) {
            linkExpression =
                    Query.exp( linkFieldName,
                               Comparator.Type.LinksTo,
                               filter.getTemplate().getType() );
            query.add( linkExpression );
            linkExpressions.put( linkFieldName, linkExpression );
        }
        return linkExpression;
    }

    /**
     * A null value adds no condition, so the field is left unfiltered.
     */
    public void setEqual(FilterComponent filter, Value value) {
        String fieldName = filter.getQueryFieldName();
        if ( !value.isNull() ) {
            // An unchecked boolean filter also matches empty values
            if ( value.getType() == Value.BOOLEAN
                 && !value.booleanValue() ) {
                add( filter, Query.or(
                        Query.exp( fieldName, "=", new Value( false ) ),
                        Query.exp( fieldName, "=", new Value( "" ) ) ) );
            } else {
                // Any non-boolean value, and a true boolean, is matched by plain equality only.
                add( filter, Query.exp( fieldName, "=", value ) );
            }
        }
    }

}
