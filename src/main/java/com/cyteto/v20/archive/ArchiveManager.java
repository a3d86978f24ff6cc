/*
 * Manages one archive, which stores copies of documents in a separate XML datastore whose
 * directory comes from the archive's config. The constructor and reload run configChanged, which
 * rebuilds the datastore and type include/exclude rules and refills the published collection of
 * managed document types. It swaps the internal datastore only when its directory moves. Deletion
 * is two-step within a transaction: prepareForDelete snapshots each deletable into a
 * per-transaction cache before it is removed, and store later saves the cached snapshot, or a
 * fresh one if none exists. Static registries shared by all archives mark documents currently
 * being restored or deleted.
 */
package com.cyteto.v20.archive;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.impl.XMLDatastoreConfig;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DocumentIncludeExclude;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ArchiveManager {


    private final static Logger logger = Logger.getLogger("bsm");


    private ArchiveConfig config;


    private ArchiveManagerContainer container;


    /**
     * Rebuilt from scratch by configChanged, so rules from a previous config never linger.
     */
    private DocumentIncludeExclude includeExclude;


    /**
     * Created once, then cleared and refilled on every config change, so the same server
     * collection stays registered under its name.
     */
    private SimpleServerCollection managedDocumentTypes;


    private ServerCollectionManager serverCollectionManager;


    /**
     * Used by store and prepareForDelete; search and getArchiveDocument build their own datastore
     * bound to the caller's application.
     */
    private Datastore internalDatastore;


    /**
     * Static, so shared by all archives and threads; the set itself is synchronized.
     */
    private static Set<DocumentLink> restoringDocuments = Collections.synchronizedSet(new HashSet<DocumentLink>());


    /**
     * Maps each document being deleted to the archive name it is going to; static and synchronized
     * like restoringDocuments.
     */
    private static Map<DocumentLink, String> deletingDocuments = Collections.synchronizedMap(new HashMap<DocumentLink, String>());


    private Application internalApplication;



    public ArchiveManager(Application application, ArchiveConfig config, ArchiveManagerContainer container,
            ServerCollectionManager serverCollectionManager) {

        this.internalApplication = application;
        this.config = config;
        this.container = container;
        this.serverCollectionManager = serverCollectionManager;
        // configChanged calls createDatastore, which needs container and config, so these fields
        // must be set first.
        configChanged();
    }



    public ArchiveConfig getConfig() {
        return config;
    }



    /**
     * Builds a query in which null arguments add no condition, then runs it against a new
     * datastore bound to the given application. Results sort by Attic_Deleted, then Attic_Millis,
     * Attic_SubTransaction and Attic_Order, all in the same direction, so entries deleted at the
     * same time keep their recorded order.
     */
    public CollectionDocument search(String freetext, String documentType, DateTime from, DateTime to, boolean ascending,
            Application application) {

        Query query = new Query();
        if (freetext != null) {
            query.setFreetext(freetext);
        }

        if (documentType != null) {
            query.add(Query.exp("Attic_DocumentType", "=", new Value(documentType)));
        }

        if (from != null) {
            query.add(Query.exp("Attic_Deleted", ">=", new Value(from)));
        }

        if (to != null) {
            query.add(Query.exp("Attic_Deleted", "<=", new Value(to)));
        }

        query.sort("Attic_Deleted", ascending);
        query.sort("Attic_Millis", ascending);
        query.sort("Attic_SubTransaction", ascending);
        query.sort("Attic_Order", ascending);

        Datastore datastore = createDatastore(application);
        return datastore.query(query);

    }



    /**
     * Does nothing while the archive is inactive. A snapshot cached by prepareForDelete in the
     * current transaction wins over a new one, because the cached copy holds the state from before
     * deletion. The lookup key is the DocumentLink string, the same key prepareForDelete writes.
     * An ApplicationException is logged and rethrown as DatastoreException.
     */
    public synchronized void store(Document document) throws DatastoreException {

        if (config.getActive()) {

            ArchiveDocument atticDocument = null;

            try {

                Application application = document.getApplication();
                Map atticCache = (Map)application.currentTransaction().get(this, "attic_cache");
                if (atticCache != null) {
                    atticDocument = (ArchiveDocument)atticCache.get(new DocumentLink(document).toString());
                }

                if (atticDocument == null) {
                    atticDocument = new ArchiveDocument(this, document, internalDatastore);
                }
                atticDocument.save(true);

            } catch (ApplicationException ex) {
                logger.error("Error while storing document in attic", ex);
                throw new DatastoreException(ex);
            }

        }

    }



    public boolean isDefaultHandlerFor(String datastoreName) {

        // Exact match of the datastore name against the DefaultHandlerFor list; an inactive
        // archive is never a handler.
        return config.getActive() && config.getDefaultHandlerFor().contains(new Value(datastoreName));

    }



    public boolean isHandlerFor(String datastoreName, String documentType) {

        // Applies the include/exclude rules built in configChanged.
        return config.getActive() && includeExclude.accept(datastoreName, documentType);

    }



    public String getName() {

        return config.getName();

    }



    public String getDescription() {

        return config.getDescription();

    }



    public RegisteredCollection getManagedDocumentTypes() {

        return managedDocumentTypes;

    }



    public void shutDown() {

        // The container also rebuilds its published names.
        container.remove(this);

    }



    public void reload() {

        // Config first, so configChanged sees the stored values rather than unsaved edits.
        config.reload();
        configChanged();

    }



    private void configChanged() {

        this.includeExclude = new DocumentIncludeExclude();

        Iterator includedTypesIterator = config.getIncludedTypes().iterator();
        while (includedTypesIterator.hasNext()) {
            String rule = ((Value)includedTypesIterator.next()).stringValue();
            // A rule without a comma names only a type and is widened to any datastore, e.g.
            // Invoice becomes *,Invoice.
            if (rule.indexOf(',') == -1) {
                rule = "*," + rule;
            }
            this.includeExclude.include(rule);
        }

        Iterator excludedTypesIterator = config.getExcludedTypes().iterator();
        while (excludedTypesIterator.hasNext()) {
            String rule = ((Value)excludedTypesIterator.next()).stringValue();
            if (rule.indexOf(',') == -1) {
                rule = "*," + rule;
            }
            this.includeExclude.exclude(rule);
        }
        
        if (managedDocumentTypes == null) {
            this.managedDocumentTypes = new SimpleServerCollection(serverCollectionManager, "Archive_" + getName() + "_ManagedDocumentTypes");
        }
        managedDocumentTypes.clear();
        
        Iterator defaultHandlerIterator = config.getDefaultHandlerFor().iterator();
        while (defaultHandlerIterator.hasNext()) {
            String datastoreName = ((Value)defaultHandlerIterator.next()).stringValue();
            addDocumentTypesFor(datastoreName);
        }
        // Types of the Default datastore are always managed, even when Default is not in
        // DefaultHandlerFor; the check avoids adding them twice.
        if (!config.getDefaultHandlerFor().contains(new Value("Default"))) {
            addDocumentTypesFor("Default");
        }
        
        // The first call creates the datastore. Later calls compare canonical paths, so two
        // spellings of the same directory keep the existing datastore.
        if (internalDatastore == null) {
            internalDatastore = createDatastore(internalApplication);
        } else {
            XMLDatastoreConfig datastoreConfig = (XMLDatastoreConfig)internalDatastore.getConfig();
            boolean pathChanged = false;
            // If either path cannot be resolved, pathChanged stays false and the current datastore
            // is kept.
            try {
                File currentPath = (new File(datastoreConfig.getPath())).getCanonicalFile();
                File configPath = (new File(Fullname.fullname(config.getDir()))).getCanonicalFile();
                pathChanged = !currentPath.equals(configPath);
            } catch (IOException ex) {
            }
            
            if (pathChanged) {
                this.internalDatastore = createDatastore(internalApplication);
            }
        }
        
    }


    /**
     * Adds the type of each global template registered for the named datastore.
     */
    private void addDocumentTypesFor(String datastoreName) {

        for (DocumentTemplate template : Templates.getGlobalTemplates(datastoreName)) {
            managedDocumentTypes.add(new Value(template.getType()));
        }

    }



    /**
     * Builds an XML datastore named by the container as Archive_ plus the archive name, rooted at
     * the config's Dir resolved through Fullname, using the Attic template factory. It registers
     * its config with DatastoreConfigs on each call.
     */
    private Datastore createDatastore(Application application) {

        String datastoreName = container.getDatastoreNameForArchiveName(getName());
        
        XMLDatastoreConfig datastoreConfig = new XMLDatastoreConfig(datastoreName, Fullname.fullname(config.getDir()), false, false);
        datastoreConfig.setTemplateFactoryName("Attic");
        datastoreConfig.setInitClient(false);
        DatastoreConfigs.addFixed(datastoreConfig);
        DocumentPoolConfig documentPoolConfig = DocumentPoolConfig.getInstance();
        return new XMLDatastore(application, datastoreConfig, documentPoolConfig);
        
    }



    /**
     * Register and unregister calls must be paired; an entry left behind keeps isRestoring true
     * for that document.
     */
    public static void registerAsRestoring(Document document) {

        restoringDocuments.add(document.createDocumentLink());

    }



    public static void unregisterAsRestoring(Document document) {

        restoringDocuments.remove(document.createDocumentLink());

    }



    public static boolean isRestoring(Document document) {

        return restoringDocuments.contains(document.createDocumentLink());

    }



    /**
     * A second registration for the same document replaces the archive name.
     */
    public static void registerAsDeleting(Document document, String archiveName) {

        deletingDocuments.put(document.createDocumentLink(), archiveName);

    }



    public static void unregisterAsDeleting(Document document) {

        deletingDocuments.remove(document.createDocumentLink());

    }



    public static boolean isDeleting(Document document) {

        return deletingDocuments.containsKey(document.createDocumentLink());

    }



    /**
     * Null when the document is not registered as deleting.
     */
    public static String getDeletingArchive(Document document) {

        return deletingDocuments.get(document.createDocumentLink());

    }



    /**
     * Snapshots each deletable while it still exists, so a later store can archive its pre-delete
     * state. The cache map is created on first use and kept in the current transaction under this
     * manager, keyed by DocumentLink string. A link that no longer resolves to a document is
     * skipped, and a repeated link overwrites the earlier snapshot.
     */
    public synchronized void prepareForDelete(Application application, ValueList deletables) {

        if (config.getActive()) {
            Map<String, ArchiveDocument> atticCache = (Map)application.currentTransaction().get(this, "attic_cache");
            if (atticCache == null) {
                atticCache = new HashMap<String, ArchiveDocument>();
                application.currentTransaction().put(this, "attic_cache", atticCache);
            }
            for (int i = 0; i < deletables.size(); ++i) {
                Document document = deletables.get(i).documentLinkValue().checkDocument();
                if (document != null) {
                    atticCache.put(new DocumentLink(document).toString(), new ArchiveDocument(this, document, internalDatastore));
                }
            }
        }

    }



    /**
     * Opens a new datastore bound to the caller's application and loads the document by client id
     * and link.
     */
    public Document getArchiveDocument(String clientId, DocumentLink link, Application application) throws DataNotFoundException,
            AccessException {

        Datastore datastore = createDatastore(application);
        return datastore.load(clientId, link).getDocument();

    }



    public int getOrder() {

        return config.getOrder();

    }



    /**
     * Equality and hashCode go by archive name only, while the container's sorted set compares
     * Order and then name.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof ArchiveManager) {
            return ((ArchiveManager)o).getName().equals(this.getName());
        } else {
            return false;
        }

    }



    @Override
    public int hashCode() {

        return this.getName().hashCode();
        
    }



    @Override
    public String toString() {

        return getName();
        
    }



}
