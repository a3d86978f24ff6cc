package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * Filter that finds all elements that fulfill a given query
 * and attaches them to a list of document links.
 * If the data item already has a list of values in the field, then
 * the query will be performed for each of them.
 */
public class FindDocumentsFilter extends AbstractFilter {

    private String field;
    private Query query;


    /**
     * Constructor
     *
     * @param target    The target to be executed when the filter is finished
     */
    public FindDocumentsFilter(
            Target target,
            String field,
            Query query) {
        super( target );
        this.field = field;
        this.query = query;
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {

        Application application = context.getApplication();

        // Access control is switched off on the shared query object for every later run too.
        query.setAccessControl( false );

        final CollectionDocument result = new CollectionDocumentImpl(
                application,
                false );

        // A missing field is created as an empty collection (type 7), so the next branch always
        // finds one.
        if ( !source.has( field )) {
            source.set( field, new Value( Value.COLLECTION ));
        }

        Value fieldValue = source.get( field );
        if ( fieldValue.getType() == Value.COLLECTION ) {
            final ValueList values = fieldValue.collectionValue();
            // Each existing value runs the query once on a copy of the item holding just that
            // value; all hits are gathered in one result.
            if ( values.size() > 0 ) {
                for ( Value value : values ) {
                    // The copy keeps the source field untouched while the single value is set for
                    // the query context.
                    FlowItem currentItem = source.duplicateFlowItem();
                    currentItem.get(field).convertTo(
                            value.getType());
                    currentItem.set(field, value);
                    performQuery(application, query, currentItem, result);
                }
            } else {
                // An empty list still runs the query once, with the original item as context.
                performQuery( application, query, source, result );
            }
        } else {
            performQuery( application, query, source, result );
        }

        // The field becomes a collection again before the collected links are stored, even if it
        // held a single value before.
        source.get( field ).convertTo( Value.COLLECTION );
        source.set( field, new Value( result.getCollection()));

        return source;

    }



    private void performQuery(
            Application application,
            Query query,
            FlowItem source,
            CollectionDocument result) {
        // The query's context is replaced on each call, so calls must not overlap on the same
        // Query.
        query.setContext( source );
        result.add( application.perform( query ), false );
    }

}
