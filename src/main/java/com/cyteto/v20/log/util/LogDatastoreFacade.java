/*
 * Presents the messages of a MemoryLog as documents whose key is the message's index in the log;
 * each load or query builds fresh documents through LogUtils from the current log contents.
 * Inserts, updates, deletes and client setup change nothing, and insert and update report success.
 * Every instance shares the static configuration named "Log".
 */
package com.cyteto.v20.log.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.AbstractDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.util.Set;

/**
 * Datastore view on a MemoryLog: each log message is presented as a document,
 * write operations are ignored.
 */
public class LogDatastoreFacade extends AbstractDatastore {


    private static final long serialVersionUID = 1L;

    private MemoryLog log;

    private DocumentTemplate template;

    /**
     * Static and mutable, so one configuration object serves all instances, including those made
     * by newInstance.
     */
    public static SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration();

    static {

        config.setName( "Log" );

    }

    public LogDatastoreFacade( Application application, MemoryLog log, DocumentPoolConfig docPoolConfig ) {

        super( application, null, config, docPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), createLocalTime( application ) );

        this.log = log;

        template = LogUtils.getTemplate( application );

    }

    protected void checkStructureImpl( boolean adapt ) {

    }


    /**
     * Loads by the document's own link through the two-argument loadImpl and copies the result
     * into doc; an AccessException leaves doc unchanged, while DataNotFoundException reaches the
     * caller.
     */
    public void loadImpl( Document doc ) throws DataNotFoundException {

        try {

            Document data = loadImpl( null, new DocumentLink( doc ) ).getDocument();
            doc.cloneFrom( data, true, false, false );

        } catch ( AccessException e ) {
        }

    }


    @Override
    public LoadedDocument loadImpl(String userId, DocumentLink dl) throws DataNotFoundException, AccessException {
        // The first key of the link is read as an int index; e.g. key 3 in a log of five messages
        // returns the fourth message, and key 5 throws DataNotFoundException.
        int index = new Value( Links.getFirstKey( application, dl )).intValue();

        if ( index < log.size() ) {

            LogMessage lm = log.getMessage( index );

            Document doc = LogUtils.createDocument( index, lm, application, template, this );

            return new LoadedDocument( doc );

        } else {
            throw new DataNotFoundException( dl );
        }


    }

    public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {

    }

    /**
     * Builds a document for every message in log order and keeps those the query accepts, so each
     * call costs work in proportion to the log size.
     */
    public CollectionDocument queryImpl(Query query, QueryIterator iter ) {

        CollectionDocument result = new CollectionDocument( application );

        for ( int i=0; i<log.size(); i++ ) {

            LogMessage lm = log.getMessage( i );

            Document doc = LogUtils.createDocument( i, lm, application, template, this );

            if ( query.evaluateDocument( doc ) )
                result.addDocument( doc );
        }

        return result;
    }

    /**
     * Returns true without storing anything; the log is only read here.
     */
    public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {
        return true;
    }

    public boolean updateImpl( Document doc, Set<String> updatedFields ) throws DataNotFoundException, DatastoreException {
        return true;
    }

    @Override
    public void deleteClientData( Client client ) throws DatastoreException {
    }

    @Override
    public void initialize( Client client, Client defaultsOf, MemoryLog log ) {

    }

    /**
     * Always true, as there is no per-client data to set up or delete.
     */
    @Override
    public boolean isInitializedForClient( Client customize, boolean clone ) {
        return true;
    }

    /**
     * The copy reads the same MemoryLog and document pool configuration.
     */
    @Override
    public Datastore newInstance() {
        return new LogDatastoreFacade( application, log, getDocumentPoolConfig() );
    }

}
