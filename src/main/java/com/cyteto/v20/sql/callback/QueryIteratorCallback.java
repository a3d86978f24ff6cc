/*
 * Turns each result row into a document built from the template. With change notification switched
 * off, it fills in the primary key, old link, client id, access rights and field values, then
 * marks the document as saved and unchanged. The document goes to the QueryIterator together with
 * the access-control flag, and the iterator's answer decides whether row feeding continues.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.J;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.ResultRow;

import java.text.ParseException;

public class QueryIteratorCallback implements ResultCallback {

    private QueryIterator iterator;
    private boolean accessControl;
    private DocumentTemplate template;
    private Application application;
    private Datastore datastore;


    public QueryIteratorCallback( QueryIterator iterator, Application application, Datastore datastore, boolean accessControl, DocumentTemplate template ) {
        this.iterator = iterator;
        this.application = application;
        this.datastore = datastore;
        this.accessControl = accessControl;
        this.template = template;
    }



    @Override
    public boolean processRow( ResultRow row, long counter ) {
        Document document = template.createQuietly( application, datastore, null );

        try {
            document.setNotifyOn( false );

            document.setPrimaryKey( row.getPrimaryKey() );

            DocumentLink oldLink = row.getOldLink();
            if( J.notNull( oldLink ) )
                document.setOldLink( oldLink );

            document.setClientId( row.getClientId() );

            String accessRichtsString = row.getAccessRights();
            if( J.notNull( accessRichtsString ) ) {
                try {
                    document.setAccessRights( new IndividualAccessRights( accessRichtsString ) );
                } catch( ParseException ex ) {
                    // An unparsable access-rights string is logged and skipped; the row is still
                    // processed.
                    BsmLogger.log( ex );
                }
            }

            for( String name : row.getNames() ) {
                document.set( name, row.getValue( name ) );
            }
        } finally {
            // This runs even if filling fails, so notification is always switched back on. Marking
            // the document unchanged and Saved after filling keeps the loaded values from counting
            // as edits.
            document.setUnchanged();
            document.setChangeState( ChangeState.Saved );
            document.setNotifyOn( true );
        }

        return iterator.iterate( document,
                                 accessControl );
    }
}
