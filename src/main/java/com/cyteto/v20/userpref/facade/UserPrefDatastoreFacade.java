/*
 * Maps documents onto a shared UserPreferences store, field by field: each template field whose
 * PreferenceKey property is set is read from or written to the preference with that key, and all
 * other fields are ignored. Insert and update both go through store, and delete removes the keyed
 * preferences. Both load paths create a document of the requested type and fill it through
 * loadImpl(Document). A query returns one loaded document per global template registered under
 * this datastore's name. The constructor registers each new instance with the application's
 * datastores, and the client and structure hooks do nothing.
 */
package com.cyteto.v20.userpref.facade;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.GenericDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.util.UserPrefUtils;
import com.cyteto.v20.util.ObjectUtils;

import java.util.Set;

/**
 * Datastore that accesses and stores general application options in the
 * preference database.
 * 
 * 
 */
public class UserPrefDatastoreFacade extends GenericDatastore implements
    ApplicationComponent {

  private static final long serialVersionUID = 1L;

  /**
   * Key used to look up this datastore's configuration in DatastoreConfigs; the name of that
   * configuration, not this constant, becomes the datastore name.
   */
  public static final String DATASTORE_NAME = "UserPrefFacade";

  /**
   * Field property whose string value is the preference key for that field; a field without it is
   * never loaded, stored or deleted here.
   */
  public static final String PREFERENCE_KEY_ATTRIBUTE = "PreferenceKey";

  /**
   * Backing preference store; newInstance hands the same object to the copy, so all instances
   * created that way read and write the same preferences.
   */
  private UserPreferences userPrefs;

  public UserPrefDatastoreFacade(Application app, DocumentPoolConfig cache,
      UserPreferences userPrefs) {
    // Both the datastore name and the configuration come from the DatastoreConfigs entry for
    // DATASTORE_NAME.
    super(getMyConfig().getName(), app, null, getMyConfig(), cache);
    this.userPrefs = userPrefs;
    // Every construction, including the one in newInstance, adds the new instance to the
    // application's datastore list.
    app.getDatastores().add(this);
  }

  private static DatastoreConfiguration getMyConfig() {
    return DatastoreConfigs.get(DATASTORE_NAME);
  }

  @Override
  public void deleteImpl(Document doc, String comment)
      throws DataNotFoundException, DatastoreException {
    // Removes the preference of every keyed field in the template, whatever values the document
    // holds; a document without a template removes nothing, and the comment argument is not used.
    DocumentTemplate template = doc.getTemplate();
    if (template != null) {
      for (DocumentField f : template) {
        Value key = f.getProperty(PREFERENCE_KEY_ATTRIBUTE);
        if (ObjectUtils.isNotNull(key)) {
          userPrefs.remove(key.stringValue());
        }
      }
    }
  }

  @Override
  public boolean insertImpl(Document doc) throws DuplicateKeyException,
      DatastoreException {
    // Insert and update perform the same write of all keyed fields and both report success.
    store(doc);
    return true;
  }

  @Override
  public boolean updateImpl(Document doc, Set<String> attributesToBeChanged)
      throws DataNotFoundException, DatastoreException {
    // attributesToBeChanged is not consulted: every keyed field is written, changed or not.
    store(doc);
    return true;
  }

  /**
   * For each keyed field the document's current value is written under the key: collection values
   * through UserPrefUtils.setValues, all others as a single Value.
   */
  private void store(Document doc) {
    DocumentTemplate template = doc.getTemplate();
    if (template != null) {
      for (DocumentField f : template) {

        Value key = f.getProperty(PREFERENCE_KEY_ATTRIBUTE);
        if (ObjectUtils.isNotNull(key)) {
          String key2 = key.stringValue();

          Value value = doc.getValue(f.getName());

          // type 7: collection value
          if (value.getType() == Value.COLLECTION) {
            // store in Collection
            UserPrefUtils.setValues(userPrefs, key2, value.collectionValue());
          } else { // store in single value
            userPrefs.set(key2, value);
          }
        }

      }
    }
  }

  @Override
  public void loadImpl(Document doc) throws DataNotFoundException {
    // Fields whose key has no stored preference keep the value the document already has. The
    // field's declared type in the document, not the stored data, decides between a collection
    // read and a single-value read.
    DocumentTemplate template = doc.getTemplate();
    if (template != null) {
      for (DocumentField f : template) {
        Value key = f.getProperty(PREFERENCE_KEY_ATTRIBUTE);
        if (ObjectUtils.isNotNull(key)) {
          String key2 = key.stringValue();
          if (userPrefs.has(key.stringValue())) {
            Value value = null;
            // type 7: collection value
            if (doc.getType(f.getName()) == Value.COLLECTION) {
              // UserPrefUtils.getValues reads the entries under the key, and the result is wrapped
              // in a Value so doc.set can take it.
              value = new Value(UserPrefUtils.getValues(userPrefs, key2));
            } else {
              value = userPrefs.get(key.stringValue());
            }
            doc.set(f.getName(), value);
          }
        }
      }
    }
  }

  @Override
  public LoadedDocument loadImpl(String clientId, DocumentLink documentLink)
      throws DataNotFoundException, AccessException {
    // Only the link's type selects what is loaded; clientId and the rest of the link are not used.
    return new LoadedDocument(load(documentLink.getType()));
  }

  private Document load(String type) throws DataNotFoundException,
      AccessException {
    // The document is created for this datastore and then filled from the preferences by
    // loadImpl(Document).
    Document doc = application.create(this, type);
    loadImpl(doc);
    return doc;
  }

  @Override
  public CollectionDocument queryImpl(Query query, QueryIterator iter) {
    // The query and the iterator are not used. Each global template of this datastore yields one
    // document, and a template whose load throws DataNotFoundException or AccessException is left
    // out of the result.
    CollectionDocument col = new CollectionDocument(application);
    for (DocumentTemplate t : Templates.getGlobalTemplates(getName())) {
      try {
        Document doc = load(t.getType());
        col.addDocument(doc);
      } catch (DataNotFoundException e) {
      } catch (AccessException e) {
      }
    }
    return col;
  }

  @Override
  public Datastore newInstance() {
    // The copy shares this instance's cache configuration and preference store.
    return new UserPrefDatastoreFacade(application, getDocumentPoolConfig(),
        userPrefs);
  }

  @Override
  protected void checkStructureImpl(boolean addNewFields) {
  }

  @Override
  public void setDefinition(final Document configDocument) {
  }

  @Override
  public void deleteClientData(final Client client) throws DatastoreException {
  }

  @Override
  public void initialize(final Client client, final Client model,
      final MemoryLog log) {
  }

  @Override
  public boolean isInitializedForClient(final Client client,
      final boolean login) {
    // Reports every client as initialized, which matches the empty initialize and deleteClientData
    // hooks.
    return true;
  }

}
