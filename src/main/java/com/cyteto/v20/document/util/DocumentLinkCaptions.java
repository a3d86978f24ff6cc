/*
 * Clears the stored caption of the document links in every document of the given types and saves
 * each document. The constructor runs the whole job at once: for each type it queries all
 * documents, and a DocumentIterator passes each one to fix. Datastore actions stay deactivated for
 * the run and the BSM time-tracking switch is set around it; both are restored in finally, even if
 * a query throws.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.List;

public class DocumentLinkCaptions {

    public DocumentLinkCaptions( Application application, List documentTypes ) {
        executeUpdate( application, documentTypes );
    }

    private void executeUpdate( Application application, List<String> documentTypes ) {
        Datastore datastore = application.getDefaultDatastore();
        try {
            application.log( "Fixing document link captions" );
            datastore.activateActions( false );
            BSM.deactivateTimeTracking( false );
            long time = 0L;
            for ( String documentType : documentTypes ) {
                long start = System.currentTimeMillis();
                Query query = Query.create( false, documentType );
                SQLDatastore.loadAll( query );
                datastore.query( query, new DocumentIterator() );
                // Durations are whole seconds, summed and then divided into whole minutes, e.g.
                // 59s and 61s give 120s and a log of 2m; a type finished in under a second adds 0.
                long duration = ( System.currentTimeMillis() - start ) / 1000L;
                application.log( "All document link captions fixed in " + documentType + " (" + duration + "s)" );
                time += duration;
            }
            application.log( "Document link captions fixed (" + ( time / 60L ) + "m)" );
        } finally {
            BSM.deactivateTimeTracking( true );
            datastore.activateActions( true );
        }
    }

    private void fix( Document document ) {
        Value nullLink = new Value( Value.DOCUMENT_LINK );
        for ( int i = 0; i < document.size(); i++ ) {
            // Key fields are skipped, and so are null links and links to TimeTracking documents.
            if ( !document.isKey( i ) && document.getType( i ) == Value.DOCUMENT_LINK ) {
                if ( !document.getValue( i ).isNull() ) {
                    DocumentLink link = document.documentLinkValue( i );
                    if ( !link.getDocumentType().equals( "TimeTracking" ) ) {
                        link.setCaption( null );
                        // The field is set to an empty link first and then to the same link
                        // object, whose caption is now cleared.
                        document.setValue( i, nullLink );
                        document.setValue( i, link );
                    }
                }
            }
        }
        Datastore datastore = document.getDatastore();
        // The earlier action state is restored afterwards instead of being forced on, so this
        // nests inside executeUpdate's deactivation.
        boolean active = datastore.actionsActivated();
        try {
            datastore.activateActions( false );
            document.save( true, false );
        } catch ( Exception ex ) {
            // A failed save is only logged, so fix returns normally and iterate still returns
            // true.
            document.getApplication().log( ex );
        } finally {
            datastore.activateActions( active );
        }
    }

    private class DocumentIterator implements QueryIterator {

        public boolean iterate( Document document, boolean useAccessControl ) {
            fix( document );
            return true;
        }

    }

}
