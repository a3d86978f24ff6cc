/*
 * Translates old document links into links that carry the new primary key, caching the result in
 * memory per client id and old link. A lookup that misses the cache scans all rows of the link's
 * document type once through a find iterator and caches each row's old link with its primary key,
 * so later lookups for other links of that type are cache hits. Misses are remembered as well, and
 * lookups go through the synchronized old2new.
 */
package com.cyteto.v20.sql;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

public class LinkMigrationService {

    /**
     * Sentinels compared by identity: get returns this exact object on a miss, and NOT_EXISTING is
     * the object stored for links known to have no match, so a repeated miss returns null without
     * rescanning.
     */
    private static final Long NOT_IN_CACHE = -1L;

    private static final Long NOT_EXISTING = -2L;

    private static LinkMigrationService instance;

    private Map<String, Long> cache = new HashMap<String, Long>();

    private ComponentApplication application = new ComponentApplication( "0" );


    public synchronized DocumentLink old2new( String clientId, DocumentLink oldLink ) {
        Long newId = null;
        // try cache
        newId = get( clientId, oldLink );
        // Example: the first call for client 1 and some link misses, fillCache finds a row whose
        // old link equals it with primary key 42, and a link to the same datastore and type with
        // id 42 is returned; the next call reads 42 from the cache.
        if ( newId == NOT_IN_CACHE ) newId = fillCache( clientId, oldLink );
        if ( newId != null && newId != NOT_EXISTING )
            return new DocumentLink( oldLink.getDatastore(), oldLink.getDocumentType(),
                newId );
        return null;
    }


    /**
     * get whole table, put each row into cache
     * 
     * @param clientId
     * @param oldLink
     * @return new link value
     */
    private Long fillCache( String clientId, DocumentLink oldLink ) {
        Long bsmId = null;
        Datastore datastore = application.getDatastore( oldLink.getDatastore() );
        // Only SQL datastores are scanned; otherwise null is returned and nothing is cached, so
        // the next call for that link tries again.
        if ( datastore != null && datastore instanceof SQLDatastore ) {
            // SqlDatastore2 instances are kept per datastore name in the application's data and
            // reused across scans.
            Map<String, SqlDatastore2> datastoreCache = 
                (Map<String, SqlDatastore2>)application.getData( "LinkMigrationService.datastoreCache" );
            if ( datastoreCache == null ) {
                datastoreCache = new HashMap<String, SqlDatastore2>();
                application.putData( "LinkMigrationService.datastoreCache", datastoreCache );
            }
            SqlDatastore2 sqlDatastore2 = datastoreCache.get( datastore.getName() );
            if ( sqlDatastore2 == null ) {
                sqlDatastore2 = ( (SQLDatastore)datastore ).createSqlDatastore2();
                datastoreCache.put( datastore.getName(), sqlDatastore2 );
            }
            SingleQuery query = new SingleQuery( Query.create( false, oldLink.getDocumentType() ) );
            query.setClientId( clientId );
            CacheFillIterator iterator = new CacheFillIterator( oldLink );
            FindFields fields = new FindFields();
            sqlDatastore2.find( query, fields, iterator );
            bsmId = iterator.getNewLink();
            String key = createKey( clientId, oldLink );
            cache.put( key, ( bsmId == null ? NOT_EXISTING : bsmId ) );
        }
        return bsmId;
    }


    class CacheFillIterator implements FindIterator {

        private DocumentLink oldLink;
        private Long newId;


        public CacheFillIterator( DocumentLink oldLink ) {
            this.oldLink = oldLink;
        }


        @Override
        public IteratorControl iterate( FindRow row ) {
            Long id = row.getPrimaryKey();
            DocumentLink currentOldLink = row.getOldLink();
            if ( currentOldLink != null ) {
                if ( oldLink.equals( currentOldLink ) ) {
                    newId = id;
                }
                // Every row with an old link is cached under the row's own client id, not only the
                // link being searched for.
                cache.put( createKey( row.getClientId(), currentOldLink ), id );
            }
            return IteratorControl.CONTINUE;
        }


        public Long getNewLink() {
            return newId;
        }
    }


    private Long get( String clientId, DocumentLink oldLink ) {
        String key = createKey( clientId, oldLink );
        Long id = cache.get( key );
        if ( id == null ) return NOT_IN_CACHE;
        return id;
    }


    private String createKey( String clientId, DocumentLink oldLink ) {
        return clientId + ":" + oldLink.toString();
    }


    public static LinkMigrationService getInstance() {
        if ( instance == null ) instance = new LinkMigrationService();
        return instance;
    }

}
