/*
 * Holds the active archives, ordered by Order then name, and publishes their names in the
 * ArchiveManagers server collection. reload rebuilds everything from the ArchiveConfig documents
 * in the ConfigDatastore and creates managers only for active configs. store and prepareForDelete
 * route a request by archive name: Shredder archives nothing, a null name picks the first default
 * archive accepting the document's datastore and type, and any other name is looked up exactly.
 * Nothing is archived while the container config is inactive or the document has no datastore.
 */
package com.cyteto.v20.archive;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ArchiveManagerContainer implements StandardArchives, ServerComponent {


    private ArchiveContainerConfig config;

    private ServerCollectionManager serverCollectionManager;

    private Application application;

    private ConfigDatastore configDatastore;


    public ArchiveManagerContainer(Application application, ArchiveContainerConfig config,
                                   ServerCollectionManager serverCollectionManager,
                                   ConfigDatastore configDatastore) {

        this.application = application;
        this.config = config;
        this.serverCollectionManager = serverCollectionManager;
        this.configDatastore = configDatastore;
        // names must exist before reload, which clears and fills it; managers is already set by
        // its field initializer, which runs before this body.
        names = new SimpleServerCollection(serverCollectionManager, "ArchiveManagers");
        reload();

    }


    /**
     * Sorted by Order ascending, then name; e.g. orders 1 and 3 give -2, so the first sorts ahead.
     * The TreeSet treats a compare result of 0 as a duplicate, so a second manager with the same
     * order and name is not added.
     */
    private SortedSet<ArchiveManager> managers = new TreeSet<ArchiveManager>(new Comparator<ArchiveManager>() {

        @Override
        public int compare(ArchiveManager o1, ArchiveManager o2) {

            int result = o1.getOrder() - o2.getOrder();
            if (result != 0) {

                return result;

            }

            return o1.getName().compareTo(o2.getName());

        }

    });


    private SimpleServerCollection names;



    /**
     * Linear scan by exact name; returns null when none matches, including for a null name.
     */
    public ArchiveManager get(String name) {

        for (ArchiveManager manager : managers) {

            if (manager.getName().equals(name)) {

                return manager;
            }

        }

        return null;
    }



    /**
     * Also registers an attic template factory under Archive_ plus the name, the same name
     * getDatastoreNameForArchiveName gives this archive's datastore.
     */
    public void add(ArchiveManager manager) {

        managers.add(manager);
        names.add(new Value(manager.getName()), ValueList.OVERWRITE_DUPLICATE);

        // register attic templates for the archive's datastore
        Templates.addFactory(new AtticTemplates("Archive_" + manager.getName()));

    }



    private void clear() {

        managers.clear();
        names.clear();

    }



    public RegisteredCollection getNames() {

        return names;

    }



    /**
     * Read-only view in comparator order; getDefault relies on it, so the lowest Order wins.
     */
    public Collection<ArchiveManager> getAll() {

        return Collections.unmodifiableCollection(managers);

    }



    /**
     * The sorted set locates the manager through the comparator, by order and name.
     */
    public void remove(ArchiveManager manager) {

        // The published names are rebuilt from the remaining managers.
        managers.remove(manager);
        names.clear();
        for (ArchiveManager remaining : managers) {
            names.add(new Value(remaining.getName()), ValueList.OVERWRITE_DUPLICATE);
        }

    }



    public ArchiveContainerConfig getConfig() {

        return config;

    }



    /**
     * Example routing: Shredder stores nothing, null calls getDefault with the document's
     * datastore name and type, and Finance calls get(Finance). If no archive matches, nothing is
     * stored and no error is raised.
     */
    public void store(String archiveName, Document document) throws DatastoreException {

        if (config.getActive()) {
            Datastore datastore = document.getDatastore();
            if (datastore != null && (archiveName == null || !archiveName.equals(SHREDDER))) {
                ArchiveManager archive = null;
                // DEFAULT is null, so this reference test selects exactly the null name; the
                // shredder test above uses equals and lets null through.
                if (archiveName == DEFAULT) {
                    archive = getDefault(datastore.getName(), document.getType());
                } else {
                    archive = get(archiveName);
                }
                if (archive != null) {
                    archive.store(document);
                }
            }
        }

    }



    public ArchiveManager getDefault(String datastoreName) {

        for (ArchiveManager archive : getAll()) {
            if (archive.isDefaultHandlerFor(datastoreName)) {
                return archive;
            }
        }
        return null;

    }



    /**
     * Returns the first archive, in Order, that is default handler for the datastore and accepts
     * the type; null if none.
     */
    public ArchiveManager getDefault(String datastoreName, String documentType) {

        for (ArchiveManager archive : getAll()) {
            if (archive.isDefaultHandlerFor(datastoreName) && archive.isHandlerFor(datastoreName, documentType)) {
                return archive;
            }
        }
        return null;

    }



    /**
     * The container config reloads first so its Active flag is current. Inactive archive configs
     * are skipped, so get returns null for their names. The local config variable shadows the
     * field.
     */
    @Override
    public void reload() {

        this.config.reload();
        clear();

        for (Document document : configDatastore.getConfigDocuments("ArchiveConfig")) {
            final ArchiveConfig config = new ArchiveConfig(configDatastore, document);
            if (config.getActive()) {
                ArchiveManager archive = new ArchiveManager(application, config, this, serverCollectionManager);
                add(archive);
            }
        }

    }



    /**
     * Routes like store, but chooses the archive from the top-level document's datastore and type
     * and hands over all deletables at once.
     */
    public void prepareForDelete(String archiveName, Application application, Document topLevel, ValueList deletables) {

        if (config.getActive() && topLevel.getDatastore() != null
                && (archiveName == null || !archiveName.equals(SHREDDER))) {
            ArchiveManager archive = null;
            if (archiveName == DEFAULT) {
                archive = getDefault(topLevel.getDatastore().getName(), topLevel.getType());
            } else {
                archive = get(archiveName);
            }
            if (archive != null) {
                archive.prepareForDelete(application, deletables);
            }
        }

    }



    public Document getArchiveDocument(String clientId, DocumentLink link, Application application) throws DataNotFoundException,
            AccessException {

        // StringUtils.after takes the link's datastore name relative to the Archive_ marker, the
        // counterpart of getDatastoreNameForArchiveName; an unknown archive raises
        // DataNotFoundException.
        String archiveName = getArchiveNameForDatastoreName(link.getDatastore());
        ArchiveManager archive = get(archiveName);
        if (archive == null) {
            throw new DataNotFoundException(link);
        }
        return archive.getArchiveDocument(clientId, link, application);

    }



    public String getArchiveNameForDatastoreName(String datastoreName) {

        return StringUtils.after(datastoreName, "Archive_");

    }



    public String getDatastoreNameForArchiveName(String name) {

        return "Archive_" + name;

    }



    /**
     * Builds a new collection on each call, named after names plus PlusShredder. It copies the
     * current archive names via client id 0, then appends the Shredder entry and the NOFLAG action
     * caption.
     */
    public RegisteredCollection getNamesPlusShredder() {

        RegisteredCollection names = getNames();
        String collectionName = names.getCollectionName() + "PlusShredder";
        SimpleServerCollection collection = new SimpleServerCollection(serverCollectionManager, collectionName);
        String clientId = "0";
        collection.add(serverCollectionManager.getCollection(clientId, names.getCollectionName()), // add all server collection entries of "names"
                       false);
        collection.add(new Value(SHREDDER));
        collection.add(new Value(FlagType.NOFLAG.getActionCaption()));
        return collection;

    }



    public static ArchiveManagerContainer getInstance(Application application) {

     return application.getComponentOfType(ArchiveManagerContainer.class);

     }


}
