/*
 * Copies documents from the old SQL datastores into new SqlDatastore2 stores, steered by system
 * properties. perform() works in fixed phases. First it creates a SqlDatastore2 for each datastore
 * and can drop its existing tables. Next it creates the tables in one pass and the foreign keys in
 * another. ImportIterator1 then copies the plain field values of each template. Last,
 * ImportIterator2 reads the new documents back and rewrites their single links and collections
 * through LinkMigrationService. The static include and exclude sets filter both datastores and
 * templates. The newDatastores map carries the new stores from the first phase into all later
 * ones.
 */
package com.cyteto.v20.datastore.migration;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SqlDatastore2;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.sql.LinkMigrationService;
import com.cyteto.v20.sql.util.PrimaryKeyServices;
import com.cyteto.v20.sql.util.StructureServices;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Migration {

    /**
     * This is the root property name, and every other key below adds a suffix to it, so the drop
     * key reads bsm.datastore.sql2.migration.drop.
     */
    static public final String MIGRATE_FLAG = "bsm.datastore.sql2.migration";

    static public final String MIGRATE_DROP_FLAG = MIGRATE_FLAG + ".drop";

    static public final String MIGRATE_CREATE_FLAG = MIGRATE_FLAG + ".create";

    static public final String MIGRATE_STEP1 = MIGRATE_FLAG + ".step1";

    static public final String MIGRATE_STEP2 = MIGRATE_FLAG + ".step2";
    
    static public final String MIGRATE_INCLUDED_TEMPLATES = MIGRATE_FLAG + ".includedTemplates";

    static public final String MIGRATE_EXCLUDED_TEMPLATES = MIGRATE_FLAG + ".excludedTemplates";

    static public final String MIGRATE_INCLUDED_DATASTORES = MIGRATE_FLAG + ".includedDatastores";

    static public final String MIGRATE_EXCLUDED_DATASTORES = MIGRATE_FLAG + ".excludedDatastores";

    static public final String MIGRATE_FULL_LOAD = MIGRATE_FLAG + ".fullLoad";

    
    private static Set<String> includedDatastores = new HashSet<>();

    private static Set<String> excludedDatastores = new HashSet<>();

    private static Set<String> excludedTemplates = new HashSet<>();

    private static Set<String> includedTemplates = new HashSet<>();
    
    /**
     * Read only once, when the class loads, so setting the property later has no effect. When it
     * is set, step 1 loads a template's whole result set into memory before copying, instead of
     * streaming through the iterator.
     */
    private static boolean fullLoad = Value.toBoolean(System.getProperty(MIGRATE_FULL_LOAD, "0"));
    
    
    static {

        // Each list property is split on spaces and commas, so "A, B" and "A B" both add A and B.
        String s = System.getProperty(MIGRATE_INCLUDED_DATASTORES );
        if ( J.notNull(s) ) {
            for ( String name : J.tokenize(s, " ,") ) {
                Migration.includedDatastores.add(name);
            }
        }

        // "Figures" is always put in the exclusion set. getSqlDatastores tests exclusion after
        // inclusion, so Figures stays out even when it is named in the included list.
        Migration.excludedDatastores.add("Figures");

        s = System.getProperty(MIGRATE_EXCLUDED_DATASTORES );
        if ( J.notNull(s) ) {
            for ( String name : J.tokenize(s, " ,") ) {
                Migration.excludedDatastores.add(name);
            }
        }

        // Template names are qualified as datastore.type, matching the keys built in perform().
        if ( BSM.deactivateTimeTracking() ) {
            Migration.excludedTemplates.add("Default.TimeTracking");
        }
        
        s = System.getProperty(MIGRATE_INCLUDED_TEMPLATES );
        if ( J.notNull(s) ) {
            for ( String name : J.tokenize(s, " ,") ) {
                Migration.includedTemplates.add(name);
            }
        }

        s = System.getProperty(MIGRATE_EXCLUDED_TEMPLATES );
        if ( J.notNull(s) ) {
            for ( String name : J.tokenize(s, " ,") ) {
                Migration.excludedTemplates.add(name);
            }
        }
        
    }

    
    /**
     * Unlike fullLoad, these getters read their property again on every call. The migrate and drop
     * flags default to "0", while step1, step2 and create default to "1".
     */
    public static boolean migrateFlag () {
        return Value.toBoolean(System.getProperty(MIGRATE_FLAG, "0"));
    }
    

    public static boolean migrateStep1Flag () {
        return Value.toBoolean(System.getProperty(MIGRATE_STEP1, "1"));
    }


    public static boolean migrateStep2Flag () {
        return Value.toBoolean(System.getProperty(MIGRATE_STEP2, "1"));
    }

    
    public static boolean migrateDropFlag () {
        return Value.toBoolean(System.getProperty(MIGRATE_DROP_FLAG, "0"));
    }


    public static boolean migrateCreateFlag () {
        return Value.toBoolean(System.getProperty(MIGRATE_CREATE_FLAG, "1"));
    }

    
    /**
     * Builds a fresh map on each call, so every phase of perform() looks up the configured
     * datastores again. Only SQLDatastore instances are kept. A non-empty included set admits only
     * the names it lists, and the excluded set is then subtracted. With included {A, Figures},
     * only A is returned.
     */
    public static Collection<SQLDatastore> getSqlDatastores () {

        Map<String, SQLDatastore> datastores = new HashMap();

        for ( String name : DatastoreConfigs.getNames() ) {

            Datastore d = Server.getServer().getDatastore(name);

            if ( d instanceof SQLDatastore ) {

                String dName = d.getName();

                if ( !includedDatastores.isEmpty() ) {

                    if ( !includedDatastores.contains(dName) ) {
                        continue;
                    }

                }

                if ( excludedDatastores.contains(dName) ) {
                    continue;
                }

                datastores.put(d.getName(), (SQLDatastore) d);

            }

        }

        return datastores.values();
    }


    /**
     * Returns false without migrating data in three cases: the data view service is active, tables
     * already exist while creation is on, or some datastore has no tables while creation is off.
     * The last two can return after tables were already dropped or created.
     */
    public static boolean perform ()
        throws IOException {

        if ( DataViewServiceImpl.isGloballyActive() ) {
            log("DataViewService must be deactivated for SQL2. Please migrate Processes first. (Use script MigrateProcesses)");
            return false;
        }

        
        Map<String, SqlDatastore2> newDatastores = new HashMap();
        boolean exit = false;


        Map<String, List<String>> allExistingTables = new HashMap();


        /*
         * Dropping old tables and sequences
         */

        QuartzCronManager.getInstance().shutdown();

        // Structure updates and primary-key initialisation are both held back while tables are
        // dropped. Structure updates resume right after the drop loop. Primary-key inits resume
        // only after all tables and foreign keys exist.
        StructureServices.suspendUpdates();
        PrimaryKeyServices.suspendInits();

        for ( SQLDatastore datastore : getSqlDatastores() ) {

            String datastoreName = datastore.getName();

            log("Check for drop: " + datastoreName);

            // The new store is built once here and kept under the datastore's name. All later
            // phases take it from newDatastores instead of creating another.
            SqlDatastore2 newDatastore = datastore.createSqlDatastore2();
            newDatastores.put(datastore.getName(), newDatastore);

            List<String> existingTables = newDatastore.getExistingTables();
            allExistingTables.put(datastoreName, existingTables);

            if ( !existingTables.isEmpty() ) {

                if ( migrateDropFlag() ) {

                    log("Flag " + MIGRATE_DROP_FLAG + " is set. Will drop existing tables");

                    newDatastore.dropExistingTables();

                    // Once the tables are dropped, the recorded table list is replaced with null,
                    // so later phases no longer count them as existing.
                    allExistingTables.put(datastoreName, null);

                }

            }

        }

        StructureServices.resumeUpdates();;

        /*
         * Step 1: Create tables
         */

        boolean createTables = true;
        // Table creation and foreign-key creation run as two full passes, so the tables of every
        // datastore exist before any foreign key is added.
        boolean createForeignKeys = false;
        for ( SQLDatastore datastore : getSqlDatastores() ) {

            String datastoreName = datastore.getName();

            log("Check for create table: " + datastoreName);

            List<String> existingTables = allExistingTables.get(datastoreName);

            // With creation on, any existing table stops the whole run. With creation off, a
            // datastore without tables only sets exit, and that flag is checked after both
            // structure passes.
            if ( migrateCreateFlag() ) {

                if ( J.notEmpty(existingTables) ) {

                    log("Some tables exist: " + existingTables);
                    log("Please drop existing tables or set flag " + MIGRATE_DROP_FLAG + " to true.");
                    return false;

                }

                log("Flag " + MIGRATE_CREATE_FLAG + " is set. Will create missing tables");

                SqlDatastore2 newDatastore = newDatastores.get(datastore.getName());

                newDatastore.checkStructureImpl(true, false, createTables, createForeignKeys);

            } else {

                if ( J.isEmpty(existingTables) ) {
                    exit = true;
                }

            }

        }

        
        /*
         * Step 2: Create foreign keys
         */

        createTables = false;
        createForeignKeys = true;
        for ( SQLDatastore datastore : getSqlDatastores() ) {

            String datastoreName = datastore.getName();

            log("Check for create foreign keys: " + datastoreName);

            List<String> existingTables = allExistingTables.get(datastoreName);

            if ( migrateCreateFlag() ) {

                if ( J.notEmpty(existingTables) ) {

                    log("Some tables exist: " + existingTables);
                    log("Please drop existing tables or set flag " + MIGRATE_DROP_FLAG + " to true.");
                    return false;

                }

                log("Flag " + MIGRATE_CREATE_FLAG + " is set. Will create foreign keys");

                SqlDatastore2 newDatastore = newDatastores.get(datastore.getName());

                newDatastore.checkStructureImpl(true, false, createTables, createForeignKeys);

            } else {

                if ( J.isEmpty(existingTables) ) {
                    exit = true;
                }

            }

        }

        // Reached only when creation is off and at least one datastore had no tables.
        if ( exit ) {

            log("No tables exist. Will exit.");
            return false;

        }

        
        //
        // Start initialing primary key server
        //
        
        PrimaryKeyServices.resumeInits(Server.getServer().toString());
                
        //
        //
        // Step 1: Migrate document fields except single links and collections
        //
        //

        if ( migrateStep1Flag() ) {

            log("Migration: Step 1 - Migrate document data");

            for ( SQLDatastore datastore : getSqlDatastores() ) {

                String datastoreName = datastore.getName();


                SqlDatastore2 newDatastore = newDatastores.get(datastoreName);

                // Calls activate(false) on the old datastore's document pool before its templates
                // are read.
                datastore.getDocumentPool().activate(false);

                if ( migrateStep1Flag() ) {

                    for ( DocumentTemplate template : Templates.getGlobalTemplates(newDatastore.getName()) ) {

                        // A qualified name such as Default.TimeTracking is what the include and
                        // exclude sets are matched against.
                        String qualifiedTemplateName = datastoreName + "." + template.getType();

                        // A non-empty included list takes over completely: the excluded set,
                        // including the built-in TimeTracking entry, is then not consulted at all.
                        if ( !J.isEmpty(includedTemplates) ) {
                            if ( !includedTemplates.contains(qualifiedTemplateName) ) {
                                continue;
                            }
                        } else {
                            if ( excludedTemplates.contains(qualifiedTemplateName) ) {
                                continue;
                            }
                        }

                        log("Step 1 - Migrating " + qualifiedTemplateName);

                        // The query covers every client, so documents of all clients are copied in
                        // one pass per template.
                        Query query = Query.create(false, template.getType());
                        query.setClientAccess(AllClients.ALL_CLIENTS);

                        SQLDatastore.loadAll(query);

                        ImportIterator1 iterator = new ImportIterator1(newDatastore, template);

                        // The full-load branch runs the same iterator over an in-memory collection
                        // and passes false for access control.
                        if ( fullLoad ) {
                            
                            CollectionDocument documents = datastore.query(query);
                            
                            for ( Document document : documents ) {
                                iterator.iterate(document, false);
                            }
                        } else {
                            datastore.query(query, iterator);
                        }

                        log("Step 1 - Migrated " + iterator.counter + " documents of " + qualifiedTemplateName);

                    }

                }

            }
        }

        //
        //
        // Step 2: Migrate document links, i.e. single links & collection values
        //
        //

        if ( migrateStep2Flag() ) {

            log("Migration: Step 2 - Migrate document relations");

            // One LinkMigrationService instance is shared by all templates, so links mapped for
            // one template can be resolved from another.
            LinkMigrationService linkMigrationService = LinkMigrationService.getInstance();


            for ( SQLDatastore datastore : getSqlDatastores() ) {

                String datastoreName = datastore.getName();

                SqlDatastore2 newDatastore = newDatastores.get(datastoreName);

                // Skips any datastore that did not get a SqlDatastore2 in the drop phase.
                if ( newDatastore == null ) {
                    continue;
                }

                for ( DocumentTemplate template : Templates.getGlobalTemplates(newDatastore.getName()) ) {

                    String qualifiedTemplateName = datastoreName + "." + template.getType();

                    if ( !J.isEmpty(includedTemplates) ) {
                        if ( !includedTemplates.contains(qualifiedTemplateName) ) {
                            continue;
                        }
                    } else {
                        if ( excludedTemplates.contains(qualifiedTemplateName) ) {
                            continue;
                        }
                    }

                    log("Step 2 - Migrating " + qualifiedTemplateName);

                    Query query = Query.create(false, template.getType());
                    query.setClientAccess(AllClients.ALL_CLIENTS);

                    SQLDatastore.loadAll(query);

                    ImportIterator2 iterator = new ImportIterator2(datastore.getApplication(), datastore, newDatastore, template, linkMigrationService);

                    // The query runs against the new store and walks the documents step 1 created,
                    // with relation loading turned off. Links are rebuilt from the old documents
                    // instead.
                    query.setSpecialProperty("LoadRelations", new Value(false));

                    newDatastore.query(query, iterator);

                    log("Step 2 - Migrated " + iterator.counter + " documents of " + qualifiedTemplateName);

                }

            }

        }

        return true;

    }


    /**
     * Step 1 iterator. For each old document it builds a new one from the template and copies the
     * client id, access rights and every field except single links and collections. It then
     * imports the new document together with a link to the old one. counter is read by perform()
     * for the summary log.
     */
    static class ImportIterator1
        implements QueryIterator {

        private SqlDatastore2 newDatastore;

        private DocumentTemplate template;

        private Application application;

        public int counter = 0;

        private String datastoreName;

        /**
         * Starts at construction, so the first speed report also covers the time before the first
         * document arrives.
         */
        private long lastMillis = System.currentTimeMillis();
        
        private String logSql;

        public ImportIterator1 ( SqlDatastore2 newDatastore, DocumentTemplate template ) {

            this.newDatastore = newDatastore;
            this.template = template;

            application = newDatastore.getApplication();
            datastoreName = newDatastore.getName();

            // The application's logging name is passed to importStep1 only when info logging is
            // on; otherwise it passes null.
            logSql = application.isInfo() ? application.getLoggingName() : null;
            
        }


        @Override
        public boolean iterate ( Document oldDocument, boolean useAccessControl ) {

            // Notification is switched off on the fresh document before fields are set on it.
            Document document = template.createQuietly(application, newDatastore);
            document.setNotifyOn(false);

            document.setClientId(oldDocument.getClientId());
            document.setAccessRights(oldDocument.getAccessRights());

            for ( int i = 0; i < oldDocument.size(); i++ ) {

                byte type = oldDocument.getType(i);

                // document link
                if ( type == Value.DOCUMENT_LINK ) {
                    // Links and collections are left empty here because their targets may not
                    // exist yet in the new store; step 2 fills them in.
                    continue;
                }

                // collection
                if ( type == Value.COLLECTION ) {
                    continue;
                }
                
                String fieldName = oldDocument.getName(i);

                Value value = oldDocument.getValue(i);

                document.set(fieldName, value);

            }

            // The old link goes into importStep1 with the document; step 2 reads it back through
            // getOldLink to find the original.
            DocumentLink oldDocumentLink = new DocumentLink(oldDocument);

            
            newDatastore.importStep1(document, oldDocumentLink, logSql);

            counter++;

            if ( counter % 1000 == 0 ) {

                long time = System.currentTimeMillis();
                // Speed is reported once per 1000 documents. For example, 1000 documents in 2.5
                // seconds gives secs 2.5 and speed 400. A zero interval makes the double division
                // infinite, and the int cast then yields Integer.MAX_VALUE.
                double secs = (double) (time - lastMillis) / 1000.0;
                int speed = (int) (1000.0 / secs);

                lastMillis = time;

                log("Step 1 - Migrated " + counter + " of document " + datastoreName + "." + template.getType() + " (Speed " + speed + " doc/s)");

            }

            return true;
        }

    }


    /**
     * Step 2 iterator. For each new document it reloads the old one through its stored old link.
     * Single links are mapped to their new targets, and each collection is rebuilt. Changed
     * collections and changed single links are then written back to the new store in separate
     * calls.
     */
    static class ImportIterator2
        implements QueryIterator {

        private SQLDatastore datastore;

        public int counter = 0;

        private SqlDatastore2 newDatastore;

        private LinkMigrationService linkMigrationService;

        private long lastMillis = System.currentTimeMillis();

        private Application application;
        
        private String qualifiedTemplateName;

        public ImportIterator2 ( Application application, SQLDatastore datastore, SqlDatastore2 newDatastore, DocumentTemplate template, LinkMigrationService linkMigrationService ) {

            this.application = application;
            this.datastore = datastore;
            this.newDatastore = newDatastore;
            this.linkMigrationService = linkMigrationService;

            this.qualifiedTemplateName = newDatastore.getName() + "." + template.getType();
            
        }


        @Override
        public boolean iterate ( Document newDocument, boolean useAccessControl ) {

            newDocument.setNotifyOn(false);

            // Load old document
            DocumentLink oldLink = newDocument.getOldLink();
            // Access control is switched off on the old link before the old document is loaded.
            oldLink.setAccessControl(false);

            Document oldDocument = null;
            try {
                oldDocument = datastore.load(newDocument.getClientId(), oldLink).getDocument();
            } catch ( Exception ex ) {
                // Any load failure becomes an unchecked exception, because iterate cannot throw
                // checked ones.
                throw new RuntimeException("Cannot load old document for new document", ex);
            }

            String clientId = newDocument.getClientId();
            boolean storeDocument = false;
            boolean storeCollections = false;

            for ( int i = 0; i < newDocument.size(); i++ ) {

                String fieldName = newDocument.getName(i);

                // Fields are looked up by the new document's field names; names missing from the
                // old document give null and are skipped.
                Value value = oldDocument.get(fieldName);
                
                if ( J.isNull(value) ) { // may occur if field is not in Template
                    continue;
                }
                
                byte type = value.getType();
                
                if ( type == Value.DOCUMENT_LINK ) { // document link

                    DocumentLink link = value.documentLinkValue();
                    // getNewLink can return null when the old target is missing, and that null is
                    // written into the field.
                    DocumentLink newLink = getNewLink(clientId, link);

                    newDocument.setValue(fieldName, newLink);
                    storeDocument = true;

                } else if ( type == Value.COLLECTION ) { // collection

                    DocumentField field = newDocument.getField(i);

                    // The field's default type decides the handling: link collections have each
                    // entry mapped to a new link, and other collections have their entries copied
                    // unchanged.
                    boolean documentLinks = field.getDefaultType() == Value.DOCUMENT_LINK;

                    ValueList newCollection = new ValueList();

                    ValueList oldCollection = value.collectionValue();

                    for ( Value entry : oldCollection ) {

                        
                        if ( documentLinks ) {
                            
                            DocumentLink link = entry.documentLinkValue();
                            
                            if ( J.notNull(link) ) {
                                
                                // A link whose type has no global template in the old datastore is
                                // logged and left out of the new collection.
                                if ( Templates.getGlobalTemplate(datastore.getName(), link.getType()) == null ) {
                                    
                                    log("Step 2 - Found Link without a template in field " + fieldName + " of " + newDocument + ". Link is: " + link);
                                    continue;
                                    
                                }
                                
                                // A link the service cannot map is dropped. An old collection of
                                // three links, with one lacking a template and one unmapped,
                                // becomes a collection of one.
                                DocumentLink newLink = linkMigrationService.old2new( clientId, link );
                                if ( newLink != null ) {
                                    newCollection.add(newLink);
                                }
                                
                            }
                            
                        } else {
                            newCollection.add( entry ); 
                        }

                    }

                    newDocument.setValue(fieldName, newCollection);

                    storeCollections = true;

                }

            }

            // Collections are written through their own call first. The CHANGED_ONLY update
            // follows only if a single link was set.
            if ( storeCollections ) {
                try {
                    newDatastore.storeCollectionsAfterImport(newDocument);
                } catch ( Exception ex ) {
                    throw new RuntimeException(ex);
                }
            }

            if ( storeDocument ) {
                try {
                    newDatastore.update( newDocument, UpdateHints.CHANGED_ONLY );
                } catch ( Exception ex ) {
                    throw new RuntimeException(ex);
                }
            }

            counter++;

            // Same per-batch speed figure as in step 1, with the batch size held in steps.
            int steps = 1000;
            if ( counter % steps == 0 ) {

                long time = System.currentTimeMillis();
                double secs = (double) (time - lastMillis) / 1000.0;
                int speed = (int) ((double) steps / secs);

                lastMillis = time;

                log("Step 2 - Migrated " + counter + " of document " + qualifiedTemplateName + " (Speed " + speed + " doc/s)");

            }

            return true;
        }


        /**
         * Loads the old target first only to prove it exists. A DataNotFoundException is logged
         * and turned into null instead of a new link.
         */
        private DocumentLink getNewLink ( String clientId, DocumentLink link ) {

            try {

                application.load(clientId, link);

                // check, if exists

                return linkMigrationService.old2new(clientId, link);
            }  catch ( DataNotFoundException ex ) {
                BsmLogger.logger.fatal("NOT FOUND " + link);
                return null;
            }

        }

    }


    /**
     * Every message, routine progress included, is logged at fatal level.
     */
    private static void log ( String message ) {
        BsmLogger.logger.fatal(message);
    }

    
}
