/*
 * Runs a configured query with the incoming flow item as its context and access control switched
 * off, then writes a link to the first document found into a field of that same item. Two flags
 * decide whether finding nothing, or finding more than one document, logs an error and drops the
 * item by returning null. Otherwise the item passes on, unchanged when the query found nothing.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Find a document based on a query and store a link to it in the
 * given field of the flow item.
 */
public class FindDocumentFilter extends AbstractFilter {

    private String field;
    private Query query;
    private boolean dropOnNotFound;
    private boolean dropOnFoundMany;


    /**
     * Constructor
     *
     * @param target    The target to be executed when the filter is finished
     * @param field     Target field
     */
    public FindDocumentFilter(
            Target target,
            String field,
            Query query,
            boolean dropOnNotFound,
            boolean dropOnFoundMany) {
        super( target );
        this.field = field;
        this.query = query;
        this.dropOnNotFound = dropOnNotFound;
        this.dropOnFoundMany = dropOnFoundMany;
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {

        Application application = context.getApplication();

        // The query object is kept across calls and changed here, so its context is reset to the
        // current item before each run.
        query.setAccessControl( false );
        query.setContext( source );
        final CollectionDocument documents = application.perform( query );

        if ( documents.getDocumentCount() == 0 && dropOnNotFound ) {
            context.getLog().log(
                    LogLevel.ERROR,
                    new LocalizedString(
                            "Flow",
                            "No document found for '$0' using query '$1'",
                            application.getCaption( "Document", field ),
                            query.toIdql( application, true )));
            return null;
        }

        if ( documents.getDocumentCount() > 1 && dropOnFoundMany ) {
            context.getLog().log(
                    LogLevel.ERROR,
                    new LocalizedString(
                            "Flow",
                            "More than one document found for '$0' using query '$1'",
                            application.getCaption( "Document", field ),
                            query.toIdql( application, true )));
            return null;
        }

        // With several hits and dropOnFoundMany false, only the first document's link is stored.
        // For example, three hits leave link 0 in the field.
        if ( documents.getDocumentCount() > 0 ) {
            if ( source.has( field )) {
                // An existing field is converted to the document-link type before it is
                // overwritten, the same convert-then-set order the other filters use when a field
                // changes type.
                source.get( field ).convertTo( Value.DOCUMENT_LINK );
            }
            source.set( field, new Value( documents.getDocumentLink( 0 )));
        }

        return source;

    }

}
