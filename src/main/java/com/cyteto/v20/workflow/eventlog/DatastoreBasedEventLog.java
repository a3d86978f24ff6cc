/*
 * Stores workflow events as "Event" documents in the EventLog datastore and prunes them. The
 * constructor resolves that datastore and checks its structure. Each log call builds a document
 * from the Event template, fills the fixed fields and any extra fields the document accepts, and
 * saves it. cleanUp first deletes entries older than a maximum age across all clients through
 * Deleter. It then counts entries per related document with EntryCounter and deletes the oldest
 * surplus entries for each document over the limit.
 */
package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.cyteto.v20.util.collections.SoftHashMap;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DatastoreBasedEventLog implements EventLog, EventLogFields, ApplicationComponent {

    private static Logger logger = Logger.getLogger("bsm.workflow");

    public static final String DOCUMENT_TYPE_EVENT = "Event";

    private Datastore datastore;
    
    /**
     * Static, so every instance draws ids from the same generator; ids are stored as strings.
     */
    private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();
    
    public DatastoreBasedEventLog(DatastoreContainer datastores) {

        datastore = datastores.get(EventLogDatastoreConfiguration.DATASTORE_NAME);
        // The structure is checked once here, before any log call uses the datastore.
        datastore.checkStructure(false, true);

    }

    @Override
    public void log(
            User caller,
            String callerName,
            String type,
            String name,
            String description,
            String description2,
            String description3,
            DocumentLink relatedDocument,
            IndividualAccessRights accessRights) {

    	// The short form is the full form with no extra field values.
    	log(caller, callerName, type, name, description, description2, description3, relatedDocument, accessRights, null);
    	
    }

    @Override
    public void log(
            User caller,
            String callerName,
            String type,
            String name,
            String description,
            String description2,
            String description3,
            DocumentLink relatedDocument,
            IndividualAccessRights accessRights,
            Map<String, Value> extraFieldValues) {

        Application app = datastore.getApplication();
        DocumentTemplate template = checkInit();

        Document event = template.createNew(app, datastore);
        event.setApplication(app);
        // Both caller and its id are dereferenced, so a null caller or id fails before anything is
        // saved.
        event.setClientId(caller.getClientId());
        event.setValue(FIELD_ID, idGenerator.newId() + "");
        event.setValue(FIELD_TIME, app.getLocalTime().now());
        event.setValue(FIELD_CALLER_ID, caller.getId().intValue());
        event.setValue(FIELD_CALLER_NAME, callerName);
        event.setValue(FIELD_TYPE, type);
        event.setValue(FIELD_NAME, name);
        event.setValue(FIELD_DESCRIPTION, description);
        event.setValue(FIELD_DESCRIPTION2, description2);
        event.setValue(FIELD_DESCRIPTION3, description3);
        event.setValue(FIELD_DOCUMENT, relatedDocument);
        
        if (accessRights != null) {
            event.setAccessRights(accessRights);
        }
        
        // Extras are applied after the fixed fields, so a key such as "Name" overrides the name
        // argument; keys for which the event reports no value via hasValue are skipped silently.
        if (extraFieldValues != null) {
        	
        	Iterator<String> it = extraFieldValues.keySet().iterator();
        	
        	while (it.hasNext()) {
        		
        		String fieldName = it.next();
        		
        		if (event.hasValue(fieldName)) {
        		
        			event.setValue(fieldName, extraFieldValues.get(fieldName));
        		
        		}
        		
        	}
        	
        }

        // A save failure is only logged, so callers of log never learn that the entry was lost.
        try {

            event.save(true);

        } catch (BsmException ex) {

            logger.error("Problem writing event log", ex);

        }

    }

    /**
     * Only fetches the Event template; cleanUp calls it and ignores the result.
     */
    private DocumentTemplate checkInit() {

        Application app = datastore.getApplication();

        return app.getTemplate(datastore, DOCUMENT_TYPE_EVENT);

    }

    public void reload() {

    }
    
    @Override
    public void cleanUp(Application app, int workflowEventMaxAge, int maxEventsPerDocument) {
        
        checkInit();

        // cleanUp works on the caller's application datastore of the same name, not the field set
        // in the constructor.
        Datastore datastore = app.getDatastore(EventLogDatastoreConfiguration.DATASTORE_NAME);
        
        if (workflowEventMaxAge > 0) {
            
            // Example: with a max age of 30, the limit is today minus 30 days, and every entry
            // with a Time before that is deleted.
            DateTime dateLimit = app.getLocalTime().today();
            dateLimit.add(Calendar.DATE, -workflowEventMaxAge);
            
            Query query = Query.create(false, DOCUMENT_TYPE_EVENT);
            query.setClientAccess(AllClients.ALL_CLIENTS);
            query.add(Query.exp(FIELD_TIME, "<", new Value(dateLimit)));
            // The age query spans all clients, and Deleter loads each row through an application
            // for the caller's client id.
            datastore.query(query, new Deleter(app.getClientId()));
            
        }
        
        if (maxEventsPerDocument > 0) {
            
            Query query = Query.create(false, DOCUMENT_TYPE_EVENT);
            query.setClientAccess(AllClients.ALL_CLIENTS);
            // Early loading is requested for the Document field, which EntryCounter reads from
            // every row.
            SQLDatastore.earlyLoad(query, FIELD_DOCUMENT);
            
            EntryCounter entryCounter;
            
            // The count is retried up to three times if the soft map lost entries; after the third
            // incomplete pass, cleanup continues with the partial counts.
            int tries = 3;
            
            do {

                entryCounter = new EntryCounter();
                datastore.query(query, entryCounter);
                tries -= 1;
                
            } while (!entryCounter.getHashFinished() && tries > 0);
            
            Set<MultiClientDocumentKey> documentsToClean = new HashSet<MultiClientDocumentKey>();
            
            for (Object keyObject : entryCounter.countPerDocument.keySet()) {
                
                Integer count = (Integer)entryCounter.countPerDocument.get(keyObject);
                
                // Only documents strictly over the limit are cleaned; exactly maxEventsPerDocument
                // entries are kept.
                if (count != null && count.intValue() > maxEventsPerDocument) {
                    
                    documentsToClean.add((MultiClientDocumentKey)keyObject);
                    
                }
                
            }
            
            for (MultiClientDocumentKey documentWithTooManyEvents : documentsToClean) {
                
                query = Query.create(false, DOCUMENT_TYPE_EVENT);
                query.setClientId(documentWithTooManyEvents.getClientId());
                query.add(Query.exp(FIELD_DOCUMENT, "=", new Value(documentWithTooManyEvents.getDocumentLink())));
                // Sorted by time ascending, so the first entries are the oldest. Example: 120
                // events with a limit of 100 delete the first 20 rows as returned.
                query.sort(FIELD_TIME, true);
                
                CollectionDocument events = datastore.query(query);
                
                // If entries were deleted since counting, the surplus can be zero or negative and
                // the loop below does nothing.
                int surplusEntries = events.getDocumentCount();
                surplusEntries -= maxEventsPerDocument;
                
                for (int i=0; i<surplusEntries; i++) {
                    
                    Document event = events.get(i);
                    
                    try {
                        
                        event.delete(true, true, "Shredder");
                        
                    } catch (Exception ex) {
                        
                        // A failed delete is logged and the remaining surplus entries are still
                        // processed.
                        BsmLogger.logger.fatal("Error deleting event log entry '" + event + "'");
                        
                    }

                }
                
            }
            
        }
        
    }
    
    /**
     * Deletes each row matched by the age query by loading it again through a
     * ComponentApplication, with the link detached from the row and access control off. It always
     * returns true, including after a failed delete.
     */
    class Deleter implements QueryIterator {
        
        private Application app;
        
        public Deleter(String clientId) {

            app = new ComponentApplication(clientId);
            
        }
        
        @Override
        public boolean iterate(Document cf, boolean sealed) {

            DocumentLink dl = new DocumentLink(cf);
            String sessionClientId = cf.getClientId();
            dl.setDocument((Document)null);
            dl.setAccessControl(false);
            
            try {

                Document doc = app.getDocument(sessionClientId, dl, false);
                
                doc.delete(true, true, "Shredder");
                
            } catch (Exception ex) {
                
                BsmLogger.logger.fatal("Error deleting event log entry '" + cf + "'");
                
            }

            return true;

        }
        
    }
    
    /**
     * Counts event rows per key of client id and related document in a soft map, whose entries can
     * be dropped under memory pressure. documents counts keys first seen, so it diverges from the
     * map size once any entry is lost.
     */
    class EntryCounter implements QueryIterator {
        
        private SoftHashMap<MultiClientDocumentKey, Integer> countPerDocument = new SoftHashMap<MultiClientDocumentKey, Integer>();
        private int documents = 0;
        private boolean memoryLow = false;
        
        public EntryCounter() {
            
        }
        
        @Override
        public boolean iterate(Document cf, boolean sealed) {

            // The client id is part of the key, so the same document link in two clients is
            // counted separately.
            MultiClientDocumentKey key = new MultiClientDocumentKey(cf.getClientId(), cf.documentLinkValue(FIELD_DOCUMENT));
            
            Integer count = (Integer)countPerDocument.get(key);

            if (count == null) {

                count = 0;
                documents += 1;
                
            }
            
            count += 1;
            
            countPerDocument.put(key, count);
            
            // entries vanishing from the soft map mean memory ran low
            memoryLow = documents != countPerDocument.size();
            
            // Returns false once entries have been lost; getHashFinished reports the same state to
            // drive the retry loop in cleanUp.
            return !memoryLow;
            
        }

        
        public boolean getHashFinished() {

            return !memoryLow;

        }
        
    }

}
